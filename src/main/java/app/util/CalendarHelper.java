/*
 * Computes time boundaries as epoch-millisecond lists in the default time zone and locale, for
 * days, hours, weeks, billing-style periods and years, and logs timestamps for debugging. Many
 * methods taking monthDay rest on getMonthDayCalendar, which finds midnight of the latest day
 * monthDay at or before a time, so a period runs from that day to the same day of the next month.
 * Lists hold either a start followed by one boundary per unit, or a start/end pair, with week
 * bounds adding a middle split when a week crosses a period start. No state is kept between calls;
 * each call builds fresh Calendar objects.
 */
package app.util;

import android.util.Pair;

import com.mirilin.lib.utils.CalendarUtils;

import app.log.AppLog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarHelper {

    /**
     * Logs each timestamp under the fixed CalendarHelper tag; an empty list logs nothing.
     */
    public static void logTimestamps(List<Long> timestampList) {
        for(Long timestamp: timestampList){
            logCurrentTimestamp(timestamp);
        }
    }
    /**
     * Formats in the default time zone to the millisecond; a null timestamp throws
     * NullPointerException when unboxed for setTimeInMillis.
     */
    public static void logCurrentTimestamp(Long timestamp) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd, EEE, HH:mm:ss:SSS");
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(timestamp);
        AppLog.debugTagged("CalendarHelper", "timestamp: " + timestamp + "\tformat: " + f.format(c1.getTime()));
    }

    /**
     * Same output as logCurrentTimestamp but under the caller's tag.
     */
    public static void logTimestamp(String debugTag, Long timestamp) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd, EEE, HH:mm:ss:SSS");
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(timestamp);
        AppLog.debugTagged(debugTag, "timestamp: " + timestamp + "\tformat: " + f.format(c1.getTime()));
    }

    /**
     * Same as logTimestamps except the tag comes from the caller.
     */
    public static void logTimestampsWithTag(String debugTag, List<Long> timestampList) {
        Long timestamp;
        for(int i=0;i< timestampList.size(); i++){
            timestamp = timestampList.get(i);
            logTimestamp(debugTag, timestamp);
        }
    }

    /**
     * Start of the period beginning on day monthDay of a month that contains the given time.
     */
    public static Calendar getMonthDayCalendar(long timeInMillis, int monthDay) {
        Calendar curCalendar = Calendar.getInstance();
        curCalendar.setTimeInMillis(timeInMillis);
        // The default Calendar is lenient, so a monthDay past the month's length rolls forward: 31
        // in April resolves to May 1.
        curCalendar.set(Calendar.DAY_OF_MONTH, monthDay);
        curCalendar.set(Calendar.HOUR_OF_DAY, 0);
        curCalendar.set(Calendar.MINUTE, 0);
        curCalendar.set(Calendar.SECOND, 0);
        curCalendar.set(Calendar.MILLISECOND, 0);

        long calendarTimeInMillis = curCalendar.getTimeInMillis();
        // A time before that midnight belongs to the period that began in the previous month:
        // March 10 with monthDay 15 first gives March 15, which is later, so the result is
        // February 15 00:00; March 20 keeps March 15.
        if (timeInMillis < calendarTimeInMillis) {
            curCalendar.add(Calendar.MONTH, -1);
        }
        return curCalendar;
    }

    /**
     * Returns the current period's start, then one day boundary from
     * CalendarUtils.alignToEndOfTheDay per day. With monthDay 15 in March the list has 32 entries:
     * March 15 00:00, then boundaries for March 15 through April 14.
     */
    public static List<Long> getCurrentMonthDays(int monthDay) {
        List<Long> startTimestampList = new ArrayList<>();
        long curTime = System.currentTimeMillis();
        Calendar startCalendar = getMonthDayCalendar(curTime, monthDay);
        startTimestampList.add(startCalendar.getTimeInMillis());
        Calendar endCalendar = CalendarUtils.alignToEndOfTheDay(startCalendar);
        // The day count is taken from the month the period starts in, not the month it ends in.
        int maxDays = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for(int i=0; i< maxDays ;i++){
            startTimestampList.add(endCalendar.getTimeInMillis());
            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return startTimestampList;
    }

    public static List<Long> getPreviousMonthDays(int monthDay) {
        Calendar c1 = getMonthDayCalendar(System.currentTimeMillis(), monthDay);
        // Anchors one millisecond before the current period starts, so the period resolved is the
        // one just before it. With monthDay 15 on March 20 the period returned begins Feb 15.
        long curTimeMillis = c1.getTimeInMillis() - 1;
        // The result has the same layout as getCurrentMonthDays.
        return getMonthTimestamps(curTimeMillis, monthDay);
    }

    /**
     * Returns [start, end] of yesterday; the end is the next midnight minus one second, so it
     * reads 23:59:59.000 rather than .999.
     */
    public static List<Long> getYesterdayBounds() {
        List<Long> pairList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Stepping back a day before clearing the time fields lets Calendar handle month and year
        // rollover: on March 1 this yields the last day of February.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTimeLong = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, -1);

        long endTimeLong = calendar.getTimeInMillis();

        pairList.add(startTimeLong);
        pairList.add(endTimeLong);
        return pairList;
    }

    /**
     * Same two-element layout as getYesterdayBounds, for today.
     */
    public static List<Long> getTodayBounds() {
        List<Long> pairList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTimeLong = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.SECOND, -1);

        long endTimeLong = calendar.getTimeInMillis();

        pairList.add(startTimeLong);
        pairList.add(endTimeLong);
        return pairList;
    }

    /**
     * Returns the current Sunday-to-Saturday week as [start, end], or [start, split, end] when the
     * week crosses the start of a period.
     */
    public static List<Long> getCurrentWeekBounds(int monthDay) {
        List<Long> pairList = new ArrayList<Long>();
        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the current week as the default locale defines it, so
        // where weeks begin on Monday the Sunday found is the week's last day.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long weekStartT = calendar.getTimeInMillis();
        Calendar startMonthCalendar = getMonthDayCalendar(weekStartT, monthDay);

        // The same calendar is still inside that week, so setting Saturday and the last
        // millisecond gives the week's end.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long weekEndT = calendar.getTimeInMillis();
        Calendar endMonthCalendar = getMonthDayCalendar(weekEndT, monthDay);
        // The week spans two periods: split it at the end of the first one
        if (startMonthCalendar.getTimeInMillis() != endMonthCalendar.getTimeInMillis()) {
            // The split is one millisecond before the later period begins: monthDay 1 with a week
            // from Sunday Jan 28 to Saturday Feb 3 yields Jan 28 00:00, Jan 31 23:59:59.999, Feb 3
            // 23:59:59.999.
            long separatePoint = endMonthCalendar.getTimeInMillis() - 1;
            pairList.add(weekStartT);
            pairList.add(separatePoint);
            pairList.add(weekEndT);
        } else {
            pairList.add(weekStartT);
            pairList.add(weekEndT);
        }
        return pairList;
    }

    /**
     * Builds the same list shape as getCurrentWeekBounds, for the week before the current one.
     */
    public static List<Long> getRecentWeekBounds(int monthDay) {
        List<Long> pairList = new ArrayList<Long>();
        Calendar calendar = Calendar.getInstance();
        long lastWeekT = getCurrentWeekBounds(monthDay).get(0);
        calendar.setTimeInMillis(lastWeekT);
        // Adding -1 to WEEK_OF_MONTH moves back seven days from the current week's Sunday
        // midnight.
        calendar.add(Calendar.WEEK_OF_MONTH, -1);

        lastWeekT = calendar.getTimeInMillis();
        Calendar startMonthCalendar = getMonthDayCalendar(lastWeekT, monthDay);

        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long lastWeekEndT = calendar.getTimeInMillis();
        Calendar endMonthCalendar = getMonthDayCalendar(lastWeekEndT, monthDay);
        if (startMonthCalendar.getTimeInMillis() != endMonthCalendar.getTimeInMillis()) {
            // Here the split value is the later period's starting midnight itself.
            long separatePoint = endMonthCalendar.getTimeInMillis();
            pairList.add(lastWeekT);
            pairList.add(separatePoint);
            pairList.add(lastWeekEndT);
        } else {
            pairList.add(lastWeekT);
            pairList.add(lastWeekEndT);
        }
        return pairList;
    }

    /**
     * Returns [start, end] of the current period: monthDay 15 on March 20 gives March 15 00:00 to
     * April 14 23:59:59.999.
     */
    public static List<Long> getCurrentMonthBounds(int monthDay) {
        List<Long> pairList = new ArrayList<Long>();
        long curTime = Calendar.getInstance().getTimeInMillis();
        Calendar calendar = getMonthDayCalendar(curTime, monthDay);
        long startMonthTime = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        long endMonthTime = calendar.getTimeInMillis() - 1;
        pairList.add(startMonthTime);
        pairList.add(endMonthTime);
        return pairList;
    }

    public static List<Long> getPreviousMonthBounds(int monthDay) {
        List<Long> pairList = new ArrayList<Long>();
        long curTime = Calendar.getInstance().getTimeInMillis();
        Calendar calendar = getMonthDayCalendar(curTime, monthDay);
        // The end is taken before the calendar moves back, so it lies one millisecond before the
        // current period; on March 20 with monthDay 15 the bounds are Feb 15 00:00 and March 14
        // 23:59:59.999.
        long endMonthTime = calendar.getTimeInMillis() - 1;
        calendar.add(Calendar.MONTH, -1);
        long startMonthTime = calendar.getTimeInMillis();
        pairList.add(startMonthTime);
        pairList.add(endMonthTime);
        return pairList;
    }

    /**
     * Midnight of the Sunday in the time's week, with the week defined by the default locale.
     */
    public static long getWeekStart(long eTimeLong) {
        long curTimestamp = getStartOfDay(eTimeLong);
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(curTimestamp);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return c1.getTimeInMillis();
    }

    public static long getStartOfHour(long eTimeLong) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(eTimeLong);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);

        return c1.getTimeInMillis();
    }

    public static long getStartOfDay(long eTimeLong) {
        Calendar c1 = Calendar.getInstance();
        // Starting from the hour-aligned value means only the hour remains to be cleared for
        // midnight.
        c1.setTimeInMillis(getStartOfHour(eTimeLong));
        c1.set(Calendar.HOUR_OF_DAY, 0);
        return c1.getTimeInMillis();
    }

    public static long getNextDayStart(long eTimeLong) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(getStartOfDay(eTimeLong));
        // Adding a calendar day keeps the time at midnight, where adding a fixed number of
        // milliseconds would not across a clock change.
        c1.add(Calendar.DAY_OF_MONTH, 1);
        return c1.getTimeInMillis();
    }

    public static List<Long> getHoursOfDay(long eTimeLong) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(eTimeLong);
        int year = c1.get(Calendar.YEAR);
        int month = c1.get(Calendar.MONTH);
        int day = c1.get(Calendar.DAY_OF_MONTH);
        // The month is turned 1-based because buildHourTimestamps subtracts one again.
        return buildHourTimestamps(Integer.toString(year), Integer.toString(month + 1), Integer.toString(day));
    }

    /**
     * Resolves the period containing the time, then moves that start to January of the same year:
     * March 20 with monthDay 15 gives Jan 15 00:00, while Jan 5 resolves to Dec 15 of the prior
     * year and so to Jan 15 of that prior year.
     */
    public static long getStartOfYear(long timeInMillis, int monthDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.setTimeInMillis(CalendarHelper.getMonthDayCalendar(calendar.getTimeInMillis(), monthDay).getTimeInMillis());
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTimeInMillis();
    }

    /**
     * Year is the one getStartOfYear resolves, which in early January can be the previous calendar
     * year.
     */
    public static List<Long> getYearMonths(int monthDay){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfYear(calendar.getTimeInMillis(), monthDay));
        String yearStr = Integer.toString(calendar.get(Calendar.YEAR));
        return CalendarHelper.buildMonthTimestamps(yearStr, monthDay);
    }

    /**
     * Uses the plain calendar year of the given time, without resolving the period first.
     */
    public static List<Long> getYearMonthsOf(long timeInMillis, int monthDay){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return buildMonthTimestamps(Integer.toString(calendar.get(Calendar.YEAR)), monthDay);
    }

    public static List<Long> getPreviousYearMonths(int monthDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfYear(calendar.getTimeInMillis(), monthDay));
        calendar.add(Calendar.YEAR, -1);
        // Steps one year back from the year getStartOfYear resolves for now.
        return buildMonthTimestamps(Integer.toString(calendar.get(Calendar.YEAR)), monthDay);
    }

    /**
     * Moves to the week's Sunday and passes its date, month made 1-based, to buildWeekTimestamps.
     */
    public static List<Long> getWeekDays(long timeLong){
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(timeLong);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return buildWeekTimestamps(Integer.toString(c1.get(Calendar.YEAR)), Integer.toString(c1.get(Calendar.MONTH) + 1),
                Integer.toString(c1.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Delegates to getTimeRange with every field of the time's own hour filled in.
     */
    public static Pair<Long, Long> getHourBounds(long eTimeLong) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(eTimeLong);
        int year = c1.get(Calendar.YEAR);
        int month = c1.get(Calendar.MONTH);
        int day = c1.get(Calendar.DAY_OF_MONTH);
        int hour = c1.get(Calendar.HOUR_OF_DAY);
        return getTimeRange(Integer.toString(year), Integer.toString(month + 1),
                Integer.toString(day), Integer.toString(hour));
    }

    /**
     * Start and end of the hour given by the fields; an empty field keeps the current value.
     */
    public static Pair<Long, Long> getTimeRange(String year, String month, String day, String hour) {
        // The year is always parsed, so an empty or non-numeric year throws NumberFormatException.
        int yearVal= Integer.parseInt(year);
        int monthVal;
        // Month input is 1-based: "3" becomes Calendar's 2 for March, and an empty month becomes
        // -1, which skips the set below.
        if(month.length()>0) {
            monthVal = Integer.parseInt(month) - 1;
        } else{
            monthVal = -1;
        }
        int dayVal;
        if(day.length()>0) {
            dayVal = Integer.parseInt(day);
        } else {
            dayVal = -1;
        }
        int hourVal;
        if(hour.length()>0){
            hourVal = Integer.parseInt(hour);
        } else{
            hourVal = -1;
        }

        // The calendar starts at the current time, so any field left empty keeps today's value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearVal);
        if(monthVal>=0) {
            calendar.set(Calendar.MONTH, monthVal);
        }
        if(dayVal>=0) {
            calendar.set(Calendar.DATE, dayVal);
        }
        if(hourVal>=0) {
            calendar.set(Calendar.HOUR_OF_DAY, hourVal);
        }
        long minTime;
        long maxTime;
        // Min is the hour's first millisecond and max its last: hour "14" gives 14:00:00.000 and
        // 14:59:59.999.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        minTime = calendar.getTimeInMillis();

        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        maxTime = calendar.getTimeInMillis();

        return new Pair<>(minTime, maxTime);
    }

    /**
     * Returns the day's midnight followed by 24 hourly boundaries from
     * CalendarUtils.alignToEndOfTheHour, 25 entries in all.
     */
    public static List<Long> buildHourTimestamps(String year, String month, String day) {
        int yearVal = Integer.parseInt(year);
        int monthVal;
        if(month.length()>0){
            monthVal = Integer.parseInt(month)-1;
        } else{
            monthVal = -1;
        }

        int dayVal;
        if(day.length()>0){
            dayVal = Integer.parseInt(day);
        } else{
            dayVal = -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearVal);
        if(monthVal>=0){
            calendar.set(Calendar.MONTH, monthVal);
        }
        // A day of 0 is skipped here as well, since the check is greater than zero.
        if(dayVal>0){
            calendar.set(Calendar.DATE, dayVal);
        }
        Calendar startOfDayCalendar = CalendarUtils.alignToStartOfTheDay(calendar);
        List<Long> hourTimeStampList = new ArrayList<>();
        hourTimeStampList.add(startOfDayCalendar.getTimeInMillis());
        Calendar calendarCursor  = CalendarUtils.alignToEndOfTheHour(startOfDayCalendar);
        for(int i=0; i<24; i++){
            hourTimeStampList.add(calendarCursor.getTimeInMillis());
            calendarCursor.add(Calendar.HOUR_OF_DAY, 1);
        }
        return hourTimeStampList;
    }

    /**
     * Returns the given day's midnight followed by seven daily boundaries, eight entries in all.
     */
    public static List<Long> buildWeekTimestamps(String year, String month, String day) {
        int yearVal = Integer.parseInt(year);
        int monthVal;
        if(month.length()>0){
            monthVal = Integer.parseInt(month)-1;
        } else{
            monthVal = -1;
        }

        int dayVal;
        if(day.length()>0){
            dayVal = Integer.parseInt(day);
        } else{
            dayVal = -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearVal);
        if(monthVal>=0){
            calendar.set(Calendar.MONTH, monthVal);
        }
        if(dayVal>0){
            calendar.set(Calendar.DATE, dayVal);
        }
        Calendar startOfDayCalendar = CalendarUtils.alignToStartOfTheDay(calendar);
        List<Long> weekDayTimestampList = new ArrayList<>();
        weekDayTimestampList.add(startOfDayCalendar.getTimeInMillis());
        Calendar calendarCursor  = CalendarUtils.alignToEndOfTheDay(startOfDayCalendar);
        for(int i=0; i<7; i++){
            weekDayTimestampList.add(calendarCursor.getTimeInMillis());
            calendarCursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        return weekDayTimestampList;
    }

    /**
     * Returns 13 values: January eBillDay 00:00 of the year, then the millisecond before the same
     * day of each following month; "2024" with 10 gives Jan 10 00:00, Feb 9 23:59:59.999, through
     * Jan 9 of 2025.
     */
    public static List<Long> buildMonthTimestamps(String year, int eBillDay) {
        int yearVal = Integer.parseInt(year);

        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // The six-argument set leaves milliseconds from the current time, hence the separate
        // reset.
        calendar.set(yearVal, Calendar.JANUARY, eBillDay, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        List<Long> yearTimestampList = new ArrayList<Long>();
        long startTimeInMillis = calendar.getTimeInMillis();
        yearTimestampList.add(startTimeInMillis);
        calendar.add(Calendar.MONTH, 1);
        for(int i=0; i<12; i++){
            long t = calendar.getTimeInMillis();
            yearTimestampList.add(t-1);
            calendar.add(Calendar.MONTH, 1);
        }
        return yearTimestampList;
    }

    /**
     * Same layout as getCurrentMonthDays, for the period containing curTimeMillis.
     */
    public static List<Long> getMonthTimestamps(long curTimeMillis, int monthDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(curTimeMillis);
        List<Long> monthTimestampList = new ArrayList<Long>();
        Calendar monthCalendar = getMonthDayCalendar(cal.getTimeInMillis(), monthDay);
        monthTimestampList.add(monthCalendar.getTimeInMillis());
        Calendar dayCalendar = CalendarUtils.alignToEndOfTheDay(monthCalendar);
        int maxDays = dayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for(int i=0; i< maxDays;i++){
            monthTimestampList.add(dayCalendar.getTimeInMillis());
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return monthTimestampList;
    }

    /**
     * Output follows the formatter's own time zone; the Calendar only turns the millis into a
     * Date.
     */
    public static String formatTime(long nTime, SimpleDateFormat sdf) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nTime);
        return sdf.format(calendar.getTime());
    }
}
