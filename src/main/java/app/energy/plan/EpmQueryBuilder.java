/*
 * Builds the JSON query that describes an electricity rate plan's charges over a day, week,
 * billing month or year around a base time. buildQueryJson walks that range hour by hour from
 * local midnight, asks the plan which season applies to each hour, and groups hours into buckets
 * keyed by period start plus season key. The buckets, sorted by first hour, become charge entries
 * via buildChargeContent. Fifteen monthly billing days and the plan's basic fees are then added.
 * QueryResult moves the range's start and end out of the JSON into its own fields.
 */
package app.energy.plan;

import app.electricity.plan.RatePlan;
import app.log.AppLog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電気料金プランのクエリJSONを作成する。
 */
public final class EpmQueryBuilder {

    /**
     * 電気料金契約プランのクエリを作成する。
     * @return QueryResult、失敗した場合はnullが返ります。例外は発生しません。
     */
    public static QueryResult buildQuery(RatePlan plan, long baseT, TimeInterval interval) {
        // An empty special-day array means no day is ever treated as a holiday.
        return buildQueryOrNull(plan, baseT, interval, new long[0]);
    }

    /**
     * 電気料金契約プランのクエリを作成する。
     * @return QueryResult、失敗した場合はnullが返ります。例外は発生しません。
     */
    public static QueryResult buildQueryOrNull(RatePlan plan, long baseT, TimeInterval interval, long[] specialDays) {
        // Any failure, including a bad time range or a JSON error, is printed and turned into a
        // null result, so callers must check for null.
        try {
            JSONObject json = buildQueryJson(plan, baseT, interval, specialDays);
            return new QueryResult(json);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 暦月が請求月と異なる場合は前月の時刻を返す。
     */
    private static long alignMonthTime(Calendar c, int month, boolean prev) {
        // Lets hours that have run past the calendar month, but still belong to the billing month,
        // use the billing month's season. Example: month is February and c is March 2, so the time
        // of February 2 is returned; Calendar.add clamps March 31 to the last day of February.
        long time = c.getTimeInMillis();
        if (month != c.get(Calendar.MONTH)) {
            Calendar prevMonth = Calendar.getInstance();
            prevMonth.setTimeInMillis(time);
            prevMonth.add(Calendar.MONTH, -1);
            time = prevMonth.getTimeInMillis();
        }
        return time;
    }

    /**
     * Hours with no matching season are skipped. The first hour seen for a season within one
     * period creates the bucket, so its baseTime is that hour. With ignoreEqual set, each later
     * hour of the same key moves lastTime forward; otherwise only the first hour is kept.
     */
    private static void addToBucket(RatePlan plan, Map<String, Bucket> map, long baseT, long periodTime, long detailT, long[] specialDays, boolean ignoreEqual) {
        // The season is looked up at periodTime, which may be shifted back a month, but the
        // holiday check uses the real hour detailT.
        RatePlan.Season period = plan.getUsageFee().findSeason(periodTime, isHoliday(detailT, specialDays));
        if (null != period) {
            // A key such as base 86400000 with season "A" gives "86400000_A", so the same season
            // in two periods makes two buckets.
            String key = formatKey(baseT, period.getKey());
            if (null == map.get(key)) {
                map.put(key, new Bucket(detailT, period));
            }
            else if (ignoreEqual) {
                Objects.requireNonNull(map.get(key)).lastTime = detailT;
            }
        }
    }

    /**
     * Truncating to local midnight makes every hour step and bucket time start on the hour.
     */
    private static JSONObject buildQueryJson(RatePlan plan, long baseT, TimeInterval interval, long[] specialDays) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(baseT);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long baseTime = c.getTimeInMillis();
        JSONArray charges = new JSONArray();
        Map<String, Bucket> buckets = new HashMap<>(0);

        long startTime = -1, endTime = -1;

        switch (interval) {
            case DAY: {
                // All 24 hours share the midnight base, so a day yields one bucket per season.
                long dayT = c.getTimeInMillis();

                startTime = c.getTimeInMillis();

                for (int hour = 0; hour < 24; hour++) {
                    long time = c.getTimeInMillis();
                    addToBucket(plan, buckets, dayT, time, time, specialDays, false);
                    c.add(Calendar.HOUR_OF_DAY, 1);
                }
                endTime = c.getTimeInMillis();
                break;
            }
            case WEEK: {
                // Moves to the Sunday of the base day's week, and the seven days are walked from
                // there.
                c.set(Calendar.DAY_OF_WEEK, 1 /* Sunday */);
                long weekT;
                int lastMonth = c.get(Calendar.MONTH);

                startTime = c.getTimeInMillis();
                weekT = c.getTimeInMillis();

                boolean ignoreDigestedIfEqual = true;
                int period = 0;
                do {
                    int currMonth = c.get(Calendar.MONTH);
                    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                    // A new key base starts only once the month has changed and the billing day
                    // has been reached. Example: billing day 10, week January 29 to February 4:
                    // February 1 to 4 keep January as currMonth, so alignMonthTime looks their
                    // season up as January 1 to 4.
                    if (lastMonth != currMonth && dayOfMonth >= plan.getBillingDay()) {
                        lastMonth = currMonth;
                        ignoreDigestedIfEqual = false;
                        weekT = c.getTimeInMillis();
                    }
                    else {
                        currMonth = lastMonth;
                    }

                    for (int hour = 0; hour < 24; hour++) {
                        long time = alignMonthTime(c, currMonth, ignoreDigestedIfEqual);
                        addToBucket(plan, buckets, weekT, time, c.getTimeInMillis(), specialDays,true);
                        c.add(Calendar.HOUR_OF_DAY, 1);
                    }

                } while (++period < 7 /* 週間の総日数 */);
                endTime = c.getTimeInMillis();
                break;
            }
            case MONTH: {
                // The range runs from the billing day of the base month for as many days as that
                // month has. Example: billing day 15 in a 28-day February covers February 15 to
                // March 15, and the March hours are looked up as February.
                c.set(Calendar.DAY_OF_MONTH, plan.getBillingDay());
                long monthT;
                startTime = c.getTimeInMillis();
                monthT = c.getTimeInMillis();

                final int curMonth = c.get(Calendar.MONTH);
                int actualMaxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int day = 0; day < actualMaxDay; day++) {
                    for (int hour = 0; hour < 24; hour++) {
                        long time = alignMonthTime(c, curMonth, true);
                        addToBucket(plan, buckets, monthT, time, c.getTimeInMillis(), specialDays,true);
                        c.add(Calendar.HOUR_OF_DAY, 1);
                    }
                }
                endTime = c.getTimeInMillis();
                break;
            }
            case YEAR: {
                // Starts at the billing day of December in the year before the base year and walks
                // twelve billing months. Each month's length is read at its own start, so the
                // range follows real month lengths.
                c.add(Calendar.YEAR, -1);
                c.set(Calendar.MONTH, 11);
                c.set(Calendar.DAY_OF_MONTH, plan.getBillingDay());

                startTime = c.getTimeInMillis();
                long monthT;

                for (int month = 0; month < 12; month++) {
                    monthT = c.getTimeInMillis();

                    int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int currentMonth = c.get(Calendar.MONTH);

                    for (int day = 0; day < maxDay; day++) {
                        for (int hour = 0; hour < 24; hour++) {
                            long time = alignMonthTime(c, currentMonth, true);
                            addToBucket(plan, buckets, monthT, time, c.getTimeInMillis(), specialDays,true);
                            c.add(Calendar.HOUR_OF_DAY, 1);
                        }
                    }
                }
                endTime = c.getTimeInMillis();
                break;
            }
        }

        // 無効な検索範囲はエラーにする
        if (startTime < 0 || endTime < 0) {
            // Reached only if no case above set the range; the exception becomes a null result in
            // buildQueryOrNull.
            throw new IllegalArgumentException("query time range not correct...");
        }

        // HashMap order is arbitrary, so sorting by first hour puts the charge entries in time
        // order.
        List<Bucket> sortedBuckets = new ArrayList<>(buckets.values());
        Collections.sort(sortedBuckets, new Comparator<Bucket>() {
            @Override
            public int compare(Bucket a, Bucket b) {
                return Long.compare(a.baseTime, b.baseTime);
            }
        });

        for (Bucket b: sortedBuckets) {
            charges.put(buildChargeContent(interval, b));
        }

        // 請求日は前年11月の請求日から15ヵ月分
        long[] billingDays = new long[15];

        JSONArray billingDayArray = new JSONArray();
        // From November of the year before the base year, month by month: November, December, all
        // twelve months of the base year, and January of the next year make 15.
        c.setTimeInMillis(baseTime);
        c.add(Calendar.YEAR, -1);
        c.set(Calendar.MONTH, 10);
        c.set(Calendar.DAY_OF_MONTH, plan.getBillingDay());
        for (int i = 0; i < billingDays.length; i++) {
            billingDays[i] = c.getTimeInMillis();
            billingDayArray.put(billingDays[i]);
            c.add(Calendar.MONTH, 1);
        }

        // JSONを作成する
        JSONObject query = new JSONObject();
        JSONObject elePlan = new JSONObject();
        elePlan.put("discount", null);
        elePlan.put("charge", charges);
        elePlan.put("timeIntervalUnit", interval.getUnitName());
        // The fees come from the plan's current step.
        elePlan.put("zeroBasicFee", plan.getCurrentStep().getUnusedFee());
        elePlan.put("normalBasicFee", plan.getCurrentStep().getUsedFee());

        elePlan.put("billingDay", billingDayArray);
        query.put("elePlan", elePlan);
        query.put("query_start", startTime);
        query.put("query_end", endTime);

        return query;
    }

    /**
     * Matches only when a special day equals this hour's local midnight exactly, so special days
     * must be given as local-midnight millis. An empty array always gives false.
     */
    private static boolean isHoliday(long detailT, long[] specialDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(detailT);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayT = c.getTimeInMillis();
        for (long day: specialDays) {
            if (dayT == day) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject buildChargeContent(TimeInterval interval, Bucket bucket) throws JSONException {

        final Calendar c = Calendar.getInstance();
        AppLog.debug("EPMQueryBuilder", "generatorChargeContent base time:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(bucket.baseTime)));
        c.setTimeInMillis(bucket.baseTime);
        JSONObject content = new JSONObject();

        JSONArray periods = new JSONArray();
        JSONArray fees = new JSONArray();

        // One hour in milliseconds.
        final int timeLen = 3600000;

        // Each time slot of the season becomes one period: a window from start to end, repeated
        // count times every repeat milliseconds.
        for (RatePlan.Season.TimeSlot timeSlot: bucket.period.getTimeSlots()) {
            JSONObject period = new JSONObject();

            long start = timeSlot.startMillis(bucket.baseTime);
            long end = timeSlot.endMillis(bucket.baseTime);
            int repeat;
            int count;

            // For a day, each slot is expressed as a one-hour window repeated hourly, once per
            // hour of the slot's length.
            if (interval == TimeInterval.DAY) {
                repeat = timeLen;
                count = timeSlot.getLength();
                end = start + timeLen;
            }
            else if (interval == TimeInterval.WEEK) {
                // Counts the bucket's first day, then each following day up to six more, while the
                // season still matches at the same clock time and the day falls before the
                // bucket's last hour. The first mismatch stops the count, so a broken run is not
                // counted past the gap.
                repeat = 24 * timeLen;
                count = 1;

                for (int i = 1; i < 7 /* 週間の日数*/; i++) {
                    c.add(Calendar.DAY_OF_WEEK, 1);

                    // Calendar months are zero-based; matches gets them one-based.
                    int month = c.get(Calendar.MONTH) + 1;

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    // 同じシーズンで最終時刻より前の日だけ数える
                    if (bucket.period.matches(month, hour, minute) && c.getTimeInMillis() < bucket.lastTime) {
                        count++;
                    }
                    else {
                        break;
                    }
                }
            }
            else if (interval == TimeInterval.MONTH) {
                repeat = 24 * timeLen;
                count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            else if (interval == TimeInterval.YEAR) {
                // A slot covering all 24 hours becomes one window from its start to the same time
                // a month later, with no repeat.
                if (timeSlot.getLength() == 24) {
                    repeat = 0;
                    count = 1;
                    c.add(Calendar.MONTH, 1);
                    end = c.getTimeInMillis();
                } else {
                    repeat = 24 * timeLen;
                    count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
            }
            else {
                repeat = 24 * timeLen;
                count = 24;
            }

            period.put("start", start);
            period.put("end", end);
            period.put("repeat", repeat);
            period.put("count", count);
            period.put("condition", "inside");

            // The week and year branches move c, so it is reset before the next slot.
            c.setTimeInMillis(bucket.baseTime);

            periods.put(period);
        }

        for (RatePlan.Season.Fee f: bucket.period.getFees()) {
            JSONObject feeObj = new JSONObject();
            // Fixed fees are divided by their upper bound into a per-kWh price, e.g. fee 1000 with
            // upper 100 gives 10. Yearly queries keep them fixed.
            if (f.getType() == RatePlan.Season.Fee.FeeType.Fixed && interval != TimeInterval.YEAR) {
                // 固定料金は電力量従量料金に変換（年単位を除外）
                feeObj.put("unit", RatePlan.Season.Fee.FeeType.PerkWh.getLabel());
                feeObj.put("price", f.getFee() / f.getUpper());
            }
            else {
                feeObj.put("unit", f.getType().getLabel());
                feeObj.put("price", f.getFee());
            }
            feeObj.put("lower", f.getLower());
            feeObj.put("upper", f.getUpper());
            fees.put(feeObj);
        }

        content.put("periods", periods);
        content.put("fees", fees);

        return content;
    }

    private static String formatKey(long baseT, String period) {
        return String.format(Locale.getDefault(), "%d_%s", baseT, period);
    }

    private static class Bucket {
        /**
         * lastTime is the latest hour added to the bucket, baseTime the first; both are in epoch
         * millis.
         */
        long lastTime;
        long baseTime;
        RatePlan.Season period;
        Bucket(long detailT, RatePlan.Season season) {
            this.lastTime = detailT;
            this.baseTime = detailT;
            this.period = season;
        }
    }

    public static final class QueryResult {
        private JSONObject json;
        private long startTime;
        private long endTime;

        /**
         * The range is read, then removed, so getJson returns only the plan part. If either key is
         * missing, getLong throws.
         */
        QueryResult(JSONObject query) throws Exception {
            startTime = query.getLong("query_start");
            endTime = query.getLong("query_end");
            json = query;
            json.remove("query_start");
            json.remove("query_end");
        }

        public long getEndTime() {
            return endTime;
        }

        public JSONObject getJson() {
            return json;
        }

        public long getStartTime() {
            return startTime;
        }
    }

    public enum TimeInterval {
        DAY,    // 日単位
        WEEK,   // 週単位
        MONTH,  // 月単位
        YEAR;   // 年単位

        /**
         * The step unit of the charge periods: hourly for a day, daily for a week or month,
         * monthly for a year.
         */
        public String getUnitName() {
            switch (this) {
                case WEEK:
                case MONTH: return "day";
                case YEAR: return "month";
                case DAY:
                default: return "hour";
            }
        }
    }
}
