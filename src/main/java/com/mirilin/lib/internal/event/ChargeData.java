/*
 * Collects one charge period, given by a start and an end time, and a list of cost entries. Each
 * entry pairs a time span, a cost and a degree with the fee level that priced it. Callers set the
 * times and append entries; the class does no arithmetic of its own.
 */
package com.mirilin.lib.internal.event;

import java.util.ArrayList;
import java.util.List;

public class ChargeData {
    private long startTime;
    private long endTime;
    private List<CostInfo> costInfoList = new ArrayList<>();

    public void addCostInfo(CostInfo costInfo) {
        costInfoList.add(costInfo);
    }

    public List<CostInfo> getCostInfoList() {
        // Returns the live list, so changes made through it show in this object.
        return costInfoList;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public static class CostInfo {
        private FeeLevel feeLevel;
        public long start;
        public long end;
        public float cost;
        public double degree;

        public FeeLevel getFeeLevel() {
            return feeLevel;
        }

        public void setFeeLevel(FeeLevel feeLevel) {
            this.feeLevel = feeLevel;
        }

        /**
         * A price band with lower and upper bounds, a price and a unit string; nothing here checks
         * degree against the bounds.
         */
        public static class FeeLevel {
            public float lower;
            public float upper;
            public float price;
            public String unit;
        }
    }
}
