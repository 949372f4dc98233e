/*
 * Checks the input's length in bytes rather than characters against a limit. It keeps its own
 * comparison, limit and message in place of the parent's pattern and message, which stay unset.
 */
package com.quavofen.ecogenie.widget.edittext.rule;

public class MaxLengthRule extends FormatRule {


    FormatRule.RuleFlag comparison;
    int length;
    String message;

    public MaxLengthRule(int length, RuleFlag ruleFlag, String message) {
        this.comparison = ruleFlag;
        this.length = length;
        this.message = message;
    }

    @Override
    public boolean isValid(CharSequence input) {
        String inputString = input.toString();
        switch (comparison) {
            case EQ:
                // getBytes uses the platform default charset, and under UTF-8 "é" counts as 2. So
                // with LE and length 3, "abé" (4 bytes) fails.
                return (inputString.getBytes().length == length);
            case LT:
                return (inputString.getBytes().length < length);
            case GT:
                return (inputString.getBytes().length > length);
            case LE:
                return (inputString.getBytes().length <= length);
            case GE:
                return (inputString.getBytes().length >= length);
        }
        return false;
    }

    @Override
    public String getErrorMessage() {
        return this.message;
    }
}
