/*
 * Builds preset OptionList instances for the schedule pickers: numeric ranges, aircon modes
 * filtered by capability flags, fan levels, and hour and minute lists. Each default argument is a
 * list position, not a value.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.model.factory;

import android.content.Context;

import com.quavofen.ecogenie.ui.beep.BeepCapabilities;
import com.quavofen.ecogenie.ui.beep.scheduler.model.OptionList;
import com.quavofen.nextenergy.R;

public class OptionListFactory {
    private static OptionListFactory instance;

    /**
     * Created on first call and reused after that.
     */
    public static OptionListFactory getInstance() {
        if (instance == null) {
            instance = new OptionListFactory();
        }
        return instance;
    }

    /**
     * defaultValue is an index into the list. For example, rangeOptions(16, 30, 2) selects "18".
     */
    public OptionList rangeOptions(int startValue, int endValue, int defaultValue) {
        OptionList optionList = new OptionList();

        optionList.setSelectedIndex(defaultValue);
        for (int n = startValue; n <= endValue; ++n) {
            optionList.addItem(Integer.toString(n));
        }
        return optionList;
    }

    /**
     * Each localized mode name is stored as the key and its numeric code as the label. Unsupported
     * modes are left out.
     */
    public OptionList airconModeOptions(Context context, int defaultIndex, int functionOptionFlags) {
        OptionList optionList = new OptionList();
        // Positions shift with the flags. For example, if only heating and auto are supported,
        // index 1 is auto.
        optionList.setSelectedIndex(defaultIndex);

        if (BeepCapabilities.isCoolingModeSupported(functionOptionFlags)) {
            optionList.addPair(context.getString(R.string.str_control_aircon_cooling), "1");
        }
        if (BeepCapabilities.isHeatingModeSupported(functionOptionFlags)) {
            optionList.addPair(context.getString(R.string.str_control_heating), "2");
        }
        if (BeepCapabilities.isDryModeSupported(functionOptionFlags)) {
            optionList.addPair(context.getString(R.string.str_control_dry), "3");
        }
        if (BeepCapabilities.isWindModeSupported(functionOptionFlags)) {
            optionList.addPair(context.getString(R.string.str_control_wind), "4");
        }
        if (BeepCapabilities.isAutoModeSupported(functionOptionFlags)) {
            optionList.addPair(context.getString(R.string.str_control_auto), "0");
        }

        return optionList;
    }

    public OptionList fanLevelOptions(Context context, int defaultIndex) {
        OptionList optionList = new OptionList();
        optionList.setSelectedIndex(defaultIndex);

        // Auto maps to "0", and the three levels map to "3", "5" and "8".
        optionList.addPair(context.getString(R.string.str_control_auto), "0");
        optionList.addPair(context.getString(R.string.str_control_fan_level_1), "3");
        optionList.addPair(context.getString(R.string.str_control_fan_level_2), "5");
        optionList.addPair(context.getString(R.string.str_control_fan_level_3), "8");

        return optionList;
    }

    /**
     * Returns the hour list (00–23) and minute list (00–59), zero-padded, so each index equals its
     * value.
     */
    public OptionList[] hourMinuteOptions(int defaultHour, int defaultMin) {
        OptionList hourOtions = new OptionList();
        hourOtions.setSelectedIndex(defaultHour);
        for (int i = 0; i < 24; ++i) {
            hourOtions.addItem(String.format("%02d", i));
        }

        OptionList minOtions = new OptionList();
        minOtions.setSelectedIndex(defaultMin);
        for (int i = 0; i < 60; ++i) {
            minOtions.addItem(String.format("%02d", i));
        }
        return new OptionList[]{hourOtions, minOtions};
    }

    /**
     * Holds 13 entries, 0 through 12, and each index equals its value.
     */
    public OptionList twelveHourOptions(int defaultHour) {
        OptionList hourOtions = new OptionList();
        hourOtions.setSelectedIndex(defaultHour);
        for (int i = 0; i <= 12; ++i) {
            hourOtions.addItem(Integer.toString(i));
        }
        return hourOtions;
    }
}
