/*
 * Holds one compiled regular expression with its error message and tests whole inputs against it.
 * Length rules are turned into patterns of the same kind, so each set or add call replaces
 * whatever rule came before.
 */
package com.quavofen.ecogenie.widget.edittext.rule;

import java.util.regex.Pattern;

public class FormatRule {

    private Pattern pattern;
    private String message;

    public FormatRule setPattern(String pattern, String message) {
        this.message = message;
        // Pattern.compile throws PatternSyntaxException on a malformed expression, and by then
        // message has already been replaced.
        this.pattern = Pattern.compile(pattern);
        return this;
    }

    public FormatRule setRegex(String pattern, String message) {
        return setPattern(pattern, message);
    }

    public FormatRule setRule(String pattern, String message) {
        return setPattern(pattern, message);
    }

    public FormatRule addRegexRule(String pattern, String message) {
        return setPattern(pattern, message);
    }

    public FormatRule addRule(RuleFlag ruleFlag, int length, String message) {
        return setLength(ruleFlag, length, message);
    }

    public FormatRule addLengthRule(RuleFlag ruleFlag, int length, String message) {
        return setLength(ruleFlag, length, message);
    }

    /**
     * Every branch builds a pattern that counts characters of any kind, "[\\S\\s]", so line breaks
     * count too. For length 5, EQ gives {5,5}, LT {0,4}, GT {6,}, LE {0,5} and GE {5,}.
     */
    public FormatRule setLength(RuleFlag ruleFlag, int length, String message) {
        String pattern = "";
        switch (ruleFlag) {
            case EQ:
                pattern = String.format("[\\S\\s]{%d,%d}", length, length);
                break;
            case LT:
                pattern = String.format("[\\S\\s]{0,%d}", length - 1);
                break;
            case GT:
                pattern = String.format("[\\S\\s]{%d,}", length + 1);
                break;
            case LE:
                pattern = String.format("[\\S\\s]{0,%d}", length);
                break;
            case GE:
                pattern = String.format("[\\S\\s]{%d,}", length);
                break;
        }
        return setPattern(pattern, message);
    }

    public boolean isValid(CharSequence input) {
        // With no rule set, any input is valid. matches() requires the whole input to fit, not
        // just a part of it.
        return (pattern == null || pattern.matcher(input).matches());
    }

    public boolean validate(CharSequence input) {
        return isValid(input);
    }

    public String getMessage() {
        return getErrorMessage();
    }

    public String getErrorMessage() {
        return message;
    }

    public enum RuleFlag {
        EQ, LT, GT, LE, GE
    }

}
