/*
 * Holds the JSON form of a threshold rule: a data category, a period type string, a period length
 * and a threshold. PeriodType gives the wire strings for the period type, including an empty
 * string for NONE. The default constructor fills in empty strings and zeros. Rules compare by
 * value: equals and hashCode both use the same four fields, so equal rules hash alike.
 */
package com.quavofen.ecogenie.cloudapi.data;

import com.google.gson.annotations.SerializedName;

/**
 * JSON representation of threshold rule.
 */
public class ThresholdRule {
    /**
     * toString returns the wire string, not the constant name, so PeriodType.THRESHOLD.toString()
     * gives "power_amount_threshold".
     */
    public enum PeriodType {
        DAYS_AVG("period_power_amount"),
        THRESHOLD("power_amount_threshold"),
        NONE("");

        private String type;

        PeriodType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    @SerializedName("data_category")
    public final String dataCategory;

    @SerializedName("period_type")
    public final String periodType;

    @SerializedName("period_length")
    public final int periodLength;

    @SerializedName("threshold")
    public final int threshold;

    public ThresholdRule(String dataCategory, String periodType, int periodLength, int threshold) {
        this.dataCategory = dataCategory;
        this.periodType = periodType;
        this.periodLength = periodLength;
        this.threshold = threshold;
    }

    /**
     * Empty strings rather than null keep equals from calling a method on a null field for rules
     * built this way.
     */
    public ThresholdRule() {
        this("", "", 0, 0);
    }

    /**
     * Two rules are equal when all four fields match, with the string fields compared by content.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            ThresholdRule dat = (ThresholdRule) obj;
            return dataCategory.equals(dat.dataCategory) && periodLength == dat.periodLength &&
                    threshold == dat.threshold && periodType.equals(dat.periodType);
        }

        return false;
    }

    /**
     * Null strings count as 0. For the default rule ("", "", 0, 0) every step gives 0, so the hash
     * is 0.
     */
    @Override
    public int hashCode() {
        int result = dataCategory != null ? dataCategory.hashCode() : 0;
        result = 31 * result + (periodType != null ? periodType.hashCode() : 0);
        result = 31 * result + periodLength;
        result = 31 * result + threshold;
        return result;
    }
}
