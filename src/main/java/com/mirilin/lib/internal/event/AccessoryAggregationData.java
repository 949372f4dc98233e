package com.mirilin.lib.internal.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregation query result of one accessory: a min, max, avg and time entry per interval, kept in
 * the order they were added.
 */
public class AccessoryAggregationData {
    public String accessory_id;
    private final List<AggregationData> aggregationResult;

    public AccessoryAggregationData(int capacity) {
        aggregationResult = new ArrayList<>(capacity);
    }

    public void addData(AggregationData data) {
        aggregationResult.add(data);
    }

    public List<AggregationData> getAggregationResult() {
        return aggregationResult;
    }

    /**
     * Values of one interval; time is the interval's start in milliseconds.
     */
    public static class AggregationData {
        private double min;
        private double max;
        private double avg;
        private long time;

        public double min() {
            return min;
        }

        public double max() {
            return max;
        }

        public double avg() {
            return avg;
        }

        public long time() {
            return time;
        }

        public void setMin(double min) {
            this.min = min;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public void setAvg(double avg) {
            this.avg = avg;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
