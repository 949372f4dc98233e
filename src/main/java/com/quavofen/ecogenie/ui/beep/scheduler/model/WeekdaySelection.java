/*
 * Tracks seven on/off day flags and packs them into a bitmask. The OptionList parts it inherits
 * are not used here.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.model;

public class WeekdaySelection extends OptionList {
    boolean[] dayFlags;

    public WeekdaySelection() {
        dayFlags = new boolean[]{
                false, false, false, false, false, false, false
        };
    }

    public void setDay(int day, boolean selection) {
        dayFlags[day] = selection;
    }

    /**
     * Day i sets bit i. For example, days 0 and 2 give 1 + 4 = 5.
     */
    public int toBitmask() {
        int value = 0;
        for (int i = 0; i < 7; ++i) {
            if (dayFlags[i]) {
                value += 1 << i;
            }
        }
        return value;
    }
}
