/*
 * Holds one cached weather snapshot with a day and a night condition, and picks between them by
 * comparing the current time to a stored daylight range. Callers fill it through setLastUpdate,
 * setDaytimeRange and setConditions. getCondition then returns the matching Condition, whose
 * bindTo puts an icon from the weather_icons array and a text into a TextView. isExpired tells
 * callers when the stored data should be fetched again.
 */
package com.quavofen.ecogenie.cloudapi.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.AppLog;
import app.util.CalendarHelper;

import com.quavofen.nextenergy.R;

import java.util.Calendar;

public class WeatherData {
    private static String logTag = "WeatherData";
    private long lastUpdate = 0;
    private long dayStart = 0;
    private long dayEnd = 0;
    private WeatherData.Condition dayCondition;
    private WeatherData.Condition nightCondition;

    public WeatherData() {
        this.dayCondition = new WeatherData.Condition();
        this.nightCondition = new WeatherData.Condition();
    }

    /**
     * The range is half-open: with dayStart 1000 and dayEnd 2000, a time of 1999 is day and 2000
     * is night. With both left at 0, nothing counts as daytime, so the night condition is used.
     */
    private boolean isDaytime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis() >= this.dayStart && calendar.getTimeInMillis() < this.dayEnd;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Data stays valid until one millisecond before the start of the day after lastUpdate, so
     * anything stored on a given day expires at that day's end. A lastUpdate of 0 means nothing
     * was ever stored and always counts as expired.
     */
    public boolean isExpired() {
        long expireTime = CalendarHelper.getNextDayStart(this.lastUpdate) - 1L;
        return this.lastUpdate == 0L || System.currentTimeMillis() > expireTime;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else {
            return other instanceof WeatherData && this.lastUpdate == ((WeatherData) other).lastUpdate;
        }
    }

    public void setDaytimeRange(long dayStart, long dayEnd) {
        this.dayStart = dayStart;
        this.dayEnd = dayEnd;
    }

    /**
     * The night Condition passed in is kept by reference and its icon index is forced to 45, the
     * value getDescription answers with the night text, so the caller's own object changes too.
     */
    public void setConditions(WeatherData.Condition dayCondition, WeatherData.Condition nightCondition) {
        this.dayCondition = dayCondition;
        this.nightCondition = nightCondition;
        this.nightCondition.setCondition(45, nightCondition.description);
    }

    public WeatherData.Condition getCondition() {
        return this.isDaytime() ? this.dayCondition : this.nightCondition;
    }

    public static class Condition {
        private int iconIndex = 0;
        private String description = null;

        public Condition() {
        }

        String getDescription(Context context) {
            if (45 == this.iconIndex) {
                return context.getString(R.string.str_general_weather_night);
            } else {
                return this.description == null ? context.getString(R.string.str_general_error) : this.description;
            }
        }

        public void setCondition(int iconIndex, String description) {
            // An index of -1 is stored as 0, so that input uses the first entry of the icon array.
            this.iconIndex = iconIndex == -1 ? 0 : iconIndex;
            this.description = description;
        }

        /**
         * Starts from the error drawable and keeps it when the index is outside the array or the
         * array resource is missing. The TypedArray is recycled in the finally block on both
         * paths.
         */
        Drawable getIcon(Context context) {
            TypedArray icons = null;
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_weather_error);

            try {
                icons = context.getResources().obtainTypedArray(R.array.weather_icons);
                if (this.iconIndex >= 0 && this.iconIndex < icons.length()) {
                    icon = icons.getDrawable(this.iconIndex);
                } else {
                    AppLog.debugTagged(WeatherData.logTag, "weather icon index invalid. use default error icon.");
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                return icon;
            } finally {
                if (icons != null) {
                    icons.recycle();
                }

            }

            return icon;
        }

        public void bindTo(Context context, TextView view) {
            view.setCompoundDrawablesWithIntrinsicBounds(this.getIcon(context), null, null, null);
            view.setText(this.getDescription(context));
        }

        public void setScale(float scale) {
        }

        public void setLevel(int level) {
        }

        public void setOffset(int offset) {
        }

        public void setMode(int mode) {
        }
    }
}
