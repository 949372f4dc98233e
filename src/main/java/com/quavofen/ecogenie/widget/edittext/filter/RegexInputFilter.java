/*
 * Keeps only those typed characters that each match the pattern on their own, and returns null to
 * accept an insertion unchanged.
 */
package com.quavofen.ecogenie.widget.edittext.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class RegexInputFilter implements InputFilter {
    private String pattern;

    public RegexInputFilter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        synchronized (this) {
            if (source.equals("")) {
                return null;
            }

            StringBuilder allowedString = new StringBuilder();
            boolean allCharacterMatch = true;
            // Each character is tested alone with String.matches, so the pattern must describe one
            // whole character. With "[0-9]" and source "a1b2", the loop keeps "12", and the filter
            // returns that in place of the insertion.
            for (int i = 0; i < source.length(); i++) {
                String character = Character.toString(source.charAt(i));
                if (character.matches(pattern)) {
                    allowedString.append(character);
                } else {
                    allCharacterMatch = false;
                }
            }

            if (allCharacterMatch) {
                return null;
            } else {
                return allowedString.toString();
            }
        }
    }
}
