/*
 * Backs a dashboard card with two energy figures for one device, yesterday's and the current
 * billing month's, taken from the gateway's reverse cumulative data or reverse fee data.
 * queryEnergy posts a QueryBatchTask holding a YesterdayQuery and an AccumulatedQuery. Each task
 * asks the gateway, reduces the answer to one float (or -1 on any failure) and hands it to
 * storeValue, which updates the field, notifies the adapter and marks the card initialized once
 * both values have arrived. getChangePayload and areContentsTheSame compare the two values for
 * list diffing. Separately, queryCumulativeData turns cumulative readings into chart bars, and
 * mergeByPeriod groups fee periods by day or hour.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.consumption;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.electricity.plan.ConsumptionChartBuilder;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.energy.plan.EpmQueryBuilder;
import app.log.AppLog;
import app.util.CalendarHelper;
import app.util.DecimalMath;

import com.quavofen.ecogenie.ui.dashboard.data.card.CountdownTask;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base class for sale energy cards.
 *
 * @param <DATA> Typically, this is equal to the type of this {@link SaleEnergyCardData}
 * @param <K>   Acccessory associated with this card
 */
public abstract class SaleEnergyCardData<DATA extends SaleEnergyCardData, K extends NDAccessory> extends EnergyBaseCard<DATA, K> {

    // Energy values start negative. They are replaced by the values from the gateway callbacks.
    private float yesterdayEnergy = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE as a float is about -2.1 billion, far below -1, so storeValue can tell a
     * query that has not reported yet from one that reported failure as -1.
     */
    private float accumulatedEnergy = Integer.MIN_VALUE;

    public SaleEnergyCardData(Context context, int cardType, GenericNDGateway gateway, String accessoryId) {
        super(context, cardType, gateway, accessoryId);
    }

    /**
     * Queries the energy values again once this card is initialized.
     */
    @Override
    public void refreshView() {
        // Refreshes are ignored until storeValue has seen both results once and called
        // markInitialized; clearSavedState, by contrast, always queries.
        if (!isInitialized()) { return; }

        queryEnergy();
    }

    public float getAccumulatedEnergy() {
        return accumulatedEnergy;
    }

    public int[] getBarColors() {
        // A new one-element array is built on each call, and queryCumulativeData calls this once
        // per bar.
        return new int[] { ContextCompat.getColor(getContext(), R.color.chart_bar_sale_energy_color) };
    }

    public int getBillingDay() {
        // The billing day sets where the accumulated month begins in queryEnergy, the month and
        // year boundaries in queryCumulativeData, and the plan built in queryFeeData.
        return getElectricPlan().getBillingDay();
    }

    /**
     * Return the color used to highlight the highest bar in the chart
     *
     * @return
     *         The highlight color
     */
    public int[] getLineColors() {
        return new int[] { Color.rgb(247, 80, 92) };
    }

    public float getYesterdayEnergy() {
        return yesterdayEnergy;
    }

    /**
     * Return value indicating whether this card has no data to display. This method returns true
     * when neither yesterday's energy nor the accumulated energy is available.
     *
     * @return
     *         <tt>true</tt> if this card has no data to show, and <tt>false</tt> otherwise.
     */
    public boolean hasNoData() {
        // A failed query leaves -1 and an unreported one leaves Integer.MIN_VALUE, so both count
        // as missing, while a real reading of 0 counts as data.
        return yesterdayEnergy <= -1.0f && accumulatedEnergy <= -1.0f;
    }

    public void queryEnergy() {

        // Each bounds list is read as start at index 0 and end at index 1.
        List<Long> yesterday      = CalendarHelper.getYesterdayBounds();
        // The accumulated range is derived from the plan's billing day, so it follows the billing
        // month.
        List<Long> accumulate     = CalendarHelper.getCurrentMonthBounds(getElectricPlan().getBillingDay());

        AppLog.debugTagged("SaleEnergyCardData", this +
                                                       "\npost sale energy query task to execute manager.");

        CalendarHelper.logTimestampsWithTag("SaleEnergyCardData", yesterday);
        CalendarHelper.logTimestampsWithTag("SaleEnergyCardData", accumulate);

        // query yesterday and accumulated energies asynchronously on a separate thread
        ExecuteManager.getInstance().executeOnExecutor (
                new QueryBatchTask (
                        new  YesterdayQuery (getGateway(), yesterday.get(0), yesterday.get(1)),
                        new AccumulatedQuery(getGateway(), accumulate.get(0), accumulate.get(1))
                )
        );
    }

    @Override
    public Object getChangePayload(DATA oldItem, DATA newItem) {
        // The first entry is the base class's change result; after it come the codes for changed
        // energy values, which are the same codes storeValue passes to notifyAdapter (502
        // accumulated, 503 yesterday).
        ThreadSafeList changes = new ThreadSafeList<>();

        changes.add(this.<DATA>computeChanges(oldItem, newItem));

        // Floats are compared exactly, so any difference in the value adds the code.
        if (oldItem.getAccumulatedEnergy() != newItem.getAccumulatedEnergy())
            changes.add(502);

        if (oldItem.getYesterdayEnergy() != newItem.getYesterdayEnergy())
            changes.add(503);

        return changes;
    }

    /**
     * Selects which field and which adapter code storeValue updates; YesterdayQuery and
     * AccumulatedQuery each use one value.
     */
    private enum Span {
        YESTERDAY,
        ACCUMULATED
    }

    @Override
    public void clearSavedState() {
        // Both values are queried again here without the initialization check that refreshView
        // applies.
        queryEnergy();
    }

    /**
     * Store the value into its corresponding time variable based on the given time span.
     *
     * @param span
     *        represent which kind of time span the energy value it will record
     *
     * @param value
     *        the value return from gateway
     */
    private void storeValue(Span span, float value) {
        // Stays 0 only if no case matches, which the two Span values never allow.
        int widgetCode = 0;
        switch (span) {
            case YESTERDAY:
                widgetCode = 503;
                yesterdayEnergy = value;
                break;
            case ACCUMULATED:
                widgetCode = 502;
                accumulatedEnergy = value;
                break;
        }
        // The changed value is notified first, on every result, before and after initialization.
        notifyAdapter(widgetCode);

        // Example: yesterday returns 2.5 while accumulated is still Integer.MIN_VALUE, so nothing
        // more happens; when accumulated then returns -1, hasNoData is false and both are at least
        // -1, so the card becomes initialized.
        if (!isInitialized()) {
            // If the first result to arrive is -1, the other is still Integer.MIN_VALUE, so
            // hasNoData is true and 301 is sent; it is sent again if the second result is also -1.
            if (hasNoData()) notifyAdapter(301);

            // Because -1 >= -1, a failed query still counts as reported; only the
            // Integer.MIN_VALUE start blocks initialization.
            if (accumulatedEnergy >= -1.0f && yesterdayEnergy >= -1.0f)
                markInitialized();
        }
    }

    /**
     * Queries the cumulative sale data for the given range and converts it into chart points.
     * @param range The query data range, such as year, month, week, day
     * @param timestamp The query timestamp
     * @param callback The query result callback
     */
    public void queryCumulativeData(final ConsumptionChart.DataRange range, final long timestamp, final ConsumptionCallback callback) {
        AppLog.debugTagged("SaleEnergyCardData", this +
                                                       "\nqueryCumulativeDataReverse(): " +
                                                       getAccessoryName());
        // The cache's first recorded timestamp for this host and accessory marks how far back
        // readings exist.
        long firstTimestamp = EnergyDataCache.getInstance(getContext()).getFirstDataTimestamp(getHostId(), getAccessoryId(), true);

        List<Long> timestamps = new ArrayList<>();
        // Each range yields a list of boundaries; neighbouring boundaries form one bar, so n
        // timestamps give n-1 bars, and the last one is treated as the latest.
        switch (range) {
            case DATA_RANGE_YEAR:
                timestamps = CalendarHelper.getYearMonthsOf(timestamp, getBillingDay());
                break;
            case DATA_RANGE_MONTH:
                timestamps = CalendarHelper.getMonthTimestamps(timestamp, getBillingDay());
                break;
            case DATA_RANGE_WEEK:
                timestamps = CalendarHelper.getWeekDays(timestamp);
                break;
            case DATA_RANGE_DAY:
                timestamps = CalendarHelper.getHoursOfDay(timestamp);
                break;
        }

        // Only the last boundary is checked: if even it precedes the first recorded data, the
        // whole range is empty and the gateway is not called.
        if (timestamps.get(timestamps.size() - 1) < firstTimestamp) {
            if (callback != null) {
                callback.onError(new Exception("Query time is too early"));
            }

            return;
        }

        // A final copy is needed because the anonymous callback reads the list.
        final List<Long> finalTimestamps = timestamps;
        // Returned events are matched to the boundary timestamps by index; bars with no matching
        // event are padded with -1 below.
        gateway.getCumulativeDataReverse(getEnergyDevice(), timestamps, new NDGateway.INDGatewayResultCallback<List<AccessoryEvent>>() {
            @Override
            public void onSuccess(NDGateway gateway, List<AccessoryEvent> accessoryEvents) {
                Calendar calendar = Calendar.getInstance();
                // At least two cumulative readings are needed to form one difference.
                if (accessoryEvents.size() >= 2) {
                    List<ConsumptionChart.DataPoint> list = new ArrayList<>(accessoryEvents.size());
                    boolean hasDelta = false;
                    int max = 0;

                    double maxDiff = 0.0d;
                    // Bar i-1 is the difference between readings i-1 and i.
                    for (int i = 1; i < accessoryEvents.size(); i++) {
                        AccessoryEvent prevEvent = accessoryEvents.get(i - 1);
                        AccessoryEvent currEvent = accessoryEvents.get(i);

                        // -1 marks a bar with no value; it stays so if either reading is empty.
                        float diff = -1.0f;
                        if (!TextUtils.isEmpty(currEvent.msg_value) && !TextUtils.isEmpty(prevEvent.msg_value)) {
                            float power1 = Float.parseFloat(currEvent.msg_value);
                            float power2 = Float.parseFloat(prevEvent.msg_value);
                            // Example: previous reading 120.40 and current 123.15 give 2.75.
                            diff = power1 - power2;
                        }

                        long startTime = 0L;
                        // The bar's time comes from boundary i, the later end of its interval,
                        // aligned to its hour or day.
                        if (range.equals(ConsumptionChart.DataRange.DATA_RANGE_DAY)) {
                            startTime = CalendarHelper.getStartOfHour(finalTimestamps.get(i));
                        } else if (range.equals(ConsumptionChart.DataRange.DATA_RANGE_YEAR)) {
                            calendar.setTimeInMillis(CalendarHelper.getStartOfDay(finalTimestamps.get(i)));
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            // For a year, the month is set from the bar index: i=1 gives Calendar
                            // month 0 (January), i=3 gives month 2 (March).
                            calendar.set(Calendar.MONTH, i - 1);
                            startTime = calendar.getTimeInMillis();
                        } else {
                            startTime = CalendarHelper.getStartOfDay(finalTimestamps.get(i));
                        }

                        // The first-data timestamp is read again for each bar; a reading older
                        // than it makes the bar -1.
                        if (currEvent.timestamp < EnergyDataCache.getInstance(getContext()).getFirstDataTimestamp(getHostId(), getAccessoryId(), true)) {
                            diff = -1.0f;
                        } else {
                            // A decrease is shown as -1, not as a negative bar.
                            if (diff >= 0.0f) {
                                // Example: 2.746 is stored as 2.75.
                                diff = DecimalMath.roundFloat(diff, 2);
                            } else {
                                diff = -1.0f;
                            }

                            // Only strictly positive bars set hasDelta; zero bars do not.
                            if (diff > 0.0d) {
                                hasDelta = true;
                            }
                        }

                        // The point carries the diff and is placed at the startTime computed
                        // above.
                        list.add(new ConsumptionChart.DataPoint(new double[] { diff }, new double[] { diff }, getBarColors(), startTime));

                        // Because of >=, ties go to the later bar; maxDiff starts at 0, so -1 bars
                        // never win, and if no bar is 0 or more, index 0 stays selected.
                        if (diff >= maxDiff) {
                            maxDiff = diff;
                            max = i - 1;
                        }
                    }

                    // The selected bar is recoloured with getLineColors to highlight the highest
                    // value.
                    list.get(max).setColors(getLineColors());

                    // Example: 8 timestamps and 5 events give 4 computed bars (i=1..4) plus 3
                    // padded ones (i=5..7), 7 bars in all, matching timestamps minus one.
                    for (int i = accessoryEvents.size(); i < finalTimestamps.size(); i++) {
                        long startTime = 0L;
                        if (range.equals(ConsumptionChart.DataRange.DATA_RANGE_DAY)) {
                            startTime = CalendarHelper.getStartOfHour(finalTimestamps.get(i));
                        } else if (range.equals(ConsumptionChart.DataRange.DATA_RANGE_YEAR)) {
                            calendar.setTimeInMillis(CalendarHelper.getStartOfDay(finalTimestamps.get(i)));
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.MONTH, i - 1);
                            startTime = calendar.getTimeInMillis();
                        } else {
                            startTime = CalendarHelper.getStartOfDay(finalTimestamps.get(i));
                        }

                        list.add(new ConsumptionChart.DataPoint(new double[] { -1.0d }, new double[] { -1.0d },
                                                                getBarColors(),
                                                                startTime));
                    }

                    if (callback != null) {
                        // hasDelta tells the caller whether any bar holds a positive value.
                        callback.onUsageLoaded(timestamp, list, hasDelta);
                    }
                } else {
                    // Reached when the gateway returns fewer than two events.
                    AppLog.warn("SaleEnergyCardData", this +
                                                           "\nqueryCumulativeDataReverse(): data not enough.");
                    if (callback != null) {
                        callback.onError(new Exception("data not enough"));
                    }
                }
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable t) {
                // Any gateway error goes to the callback as is.
                AppLog.warn("SaleEnergyCardData", this +
                                                       "\nqueryCumulativeDataReverse(): error: " +
                                                       t.getMessage());
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });

    }

    /**
     * Returns <tt>true</tt> if item1 and item2 are the same. For <tt>SaleEnergyCardData</tt>, it checks
     * that the base contents are unchanged and compares both the accumulated and yesterday's energy.
     *
     * @param oldItem
     *         The item in the old list
     * @param newItem
     *         The item in the new list
     * @return
     *         <tt>true</tt> if the contents are the same, and <tt>false</tt> otherwise.
     */
    @Override public boolean areContentsTheSame(DATA oldItem, DATA newItem) {
        return !this.isContentChanged(oldItem, newItem) &&
                oldItem.getAccumulatedEnergy() == newItem.getAccumulatedEnergy() &&
                oldItem.getYesterdayEnergy() == newItem.getYesterdayEnergy();
    }

    public List<ConsumptionChartBuilder.PeriodData> mergeByPeriod(List<ConsumptionChartBuilder.PeriodData> periods, ConsumptionChart.DataRange dataRange) {
        // Builds one entry per matching key in order of first appearance; each entry keeps the
        // startTime of its first member and collects the groups of all members.
        List<ConsumptionChartBuilder.PeriodData> result = new ArrayList<>();
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        for (ConsumptionChartBuilder.PeriodData periodData : periods) {
            ConsumptionChartBuilder.PeriodData targetData = null;
            for (ConsumptionChartBuilder.PeriodData updateData : result) {
                c1.setTimeInMillis(updateData.startTime);
                c2.setTimeInMillis(periodData.startTime);
                // Only the day of the month is compared, not the month or year.
                if (c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH)) {
                    continue;
                } else if (dataRange == ConsumptionChart.DataRange.DATA_RANGE_DAY) {
                    if (c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)) {
                        targetData = updateData;
                        break;
                    }
                } else {
                    targetData = updateData;
                    break;
                }
            }

            // No match: a new entry starts with this period's time.
            if (targetData == null) {
                targetData = new ConsumptionChartBuilder.PeriodData();
                targetData.startTime = periodData.startTime;
                result.add(targetData);
            }

            // Groups are appended, so merged entries keep every group of their members.
            targetData.groups.addAll(periodData.groups);
        }

        return result;
    }

    /**
     * This class retrieves energy for a time range from the gateway and reports it to its batch.
     */
    public abstract class EnergyQueryTask extends CountdownTask.CountdownCallback
                               implements NDGateway.INDGatewayResultCallback<List<AccessoryEvent>> {

        /**
         * Used only to format timestamps for the log lines in onSuccess.
         */
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        private GenericNDGateway gateway;
        private long startTime;
        private long endTime;

        /**
         * Creates a new task which when executed will send a request to the gateway to retrieve the
         * energy for a particular time range.
         *
         * @param startTime
         *         the start of the time range.
         * @param endTime
         *         the end of the time range.
         */
        protected EnergyQueryTask(GenericNDGateway gateway, long startTime, long endTime) {
            this.gateway = gateway;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Queries the fee data when supported, and the cumulative data of the time range otherwise.
         */
        @Override
        public void onReady() {
            // The fee path uses only startTime, with the range derived from the plan and
            // getPeriod(); the cumulative path uses both startTime and endTime.
            if (isVersionSupported()) {
                queryFeeData(startTime);
            } else {
                // This task is the callback, so the result arrives in onSuccess or onFailure
                // below.
                gateway.getCumulativeDataReverse(
                        getEnergyDevice(),
                        startTime,
                        endTime,
                        this);
            }
        }

        /**
         * The energy is the last cumulative reading of the range minus the first, for example
         * 350.5 - 340.0 = 10.5.
         */
        @Override public void onSuccess(NDGateway gateway, List<AccessoryEvent> events) {
            if (events != null) {
                if (events.size() > 0) {
                    try {
                        double value1;
                        double value2;
                        final AccessoryEvent eventHead = events.get(0);
                        final AccessoryEvent eventTail = events.get(events.size() - 1);
                        // A null value is treated as a parse failure, so it ends in the -1 path.
                        if (eventHead.msg_value == null || eventTail.msg_value == null) throw new NumberFormatException("missing value");
                        value1 = Double.parseDouble(eventHead.msg_value);
                        value2 = Double.parseDouble(eventTail.msg_value);

                        double diff = value2 - value1;
                        float energy = (float)diff;

                        AppLog.debugTagged("SaleEnergyCardData", this +
                                                              "\nquerySaleEnergyData(): month head: " +
                                                              dateFormat.format(new Date(events.get(0).timestamp)) +
                                                              ": " + value1);
                        AppLog.debugTagged("SaleEnergyCardData", this +
                                                              "\nquerySaleEnergyData(): month tail: " +
                                                              dateFormat.format(new Date(events.get(events.size() - 1).timestamp)) +
                                                              ": " + value2);

                        // The return skips the finish(-1.0f) call at the end.
                        finish(energy);
                        return;
                    } catch (NumberFormatException e) {
                        AppLog.errorTagged("SaleEnergyCardData", this +
                                                                "\nFailure: " + e);
                    }
                } else {
                    AppLog.errorTagged("SaleEnergyCardData", this + "\nnoData");
                }
            } else {
                AppLog.errorTagged("SaleEnergyCardData", this + "\nnoEvent");
            }

            // Empty lists, null lists and unparsable values all end here, so each path through
            // onSuccess calls finish once.
            finish(-1.0f);
        }

        private void finish(float energy) {
            // Hand the value to the subclass, then signal the batch that this task is done.
            onEnergyResult(energy);
            signalTask();
        }

        /**
         * A gateway error is reported as -1, like missing data.
         */
        @Override public void onFailure(NDGateway gateway, Throwable t) {
            AppLog.errorTagged("SaleEnergyCardData", this +
                                                    "\nFailure: " + t);
            finish(-1.0f);
        }

        /**
         * Handler on failure and success before signaling that the task's execution is finished.
         *
         * @param energy
         *        when success, the queried energy
         *        when failure, it should be -1
         */
        protected abstract void onEnergyResult(float energy);

        /**
         * Sets the interval of the fee query and, for time-based plans, the range used when
         * merging periods.
         */
        protected abstract EpmQueryBuilder.TimeInterval getPeriod();

        private void queryFeeData(long timestamp) {
            // Read once here so a query range that ends before any recorded data can be skipped.
            long firstTimestamp = EnergyDataCache.getInstance(getContext()).getFirstDataTimestamp(getHostId(), getAccessoryId(), true);

            // The plan uses the MiriLin_Custom meter code and the card's billing day; it serves
            // only to build the query and to test whether the meter plan is time-based.
            final RatePlan plan = ElectricityPlanFactory.createPlan(getContext(), MeterPlan.MiriLin_Custom.getCode(), 0, getBillingDay(), 0.0, 0.0);
            if (plan == null) {
                finish(-1.0f);
                return;
            }

            EpmQueryBuilder.QueryResult query = EpmQueryBuilder.buildQuery(plan, timestamp, getPeriod());
            if (query == null) {
                finish(-1.0f);
                return;
            }

            // The query range ends before the first recorded data, so the result is -1 and the
            // gateway is not called.
            if (query.getEndTime() < firstTimestamp) {
                finish(-1.0f);
                return;
            }

            // The fee result is handled asynchronously; both callbacks end in finish.
            getGateway().getReverseElectricityFee(getEnergyDevice(), query.getJson(), new NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData>() {
                @Override
                public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData result) {
                    ConsumptionChartBuilder.ConsumptionChartData chartData =
                            ConsumptionChartBuilder.buildChart(getContext(), result, getElectricPlan());
                    // Without cost data the result is -1.
                    if (chartData.hasCost()) {
                        List<ConsumptionChartBuilder.PeriodData> list = chartData.periods;
                        // For time-based plans, periods on the same day (and, for the day
                        // interval, the same hour) are merged first.
                        if (plan.getMeterPlan().isTimeBased()) {
                            ConsumptionChart.DataRange range = ConsumptionChart.DataRange.DATA_RANGE_DAY;
                            // DAY stays the default if getPeriod() matches no case.
                            switch (getPeriod()) {
                                case DAY:
                                    range = ConsumptionChart.DataRange.DATA_RANGE_DAY;
                                    break;
                                case WEEK:
                                    range = ConsumptionChart.DataRange.DATA_RANGE_WEEK;
                                    break;
                                case MONTH:
                                    range = ConsumptionChart.DataRange.DATA_RANGE_MONTH;
                                    break;
                                case YEAR:
                                    range = ConsumptionChart.DataRange.DATA_RANGE_YEAR;
                                    break;
                            }
                            list = mergeByPeriod(list, range);
                        }

                        // Only positive usage is added; if none is positive the result is 0, which
                        // counts as data, not as -1.
                        float value = 0;
                        for (ConsumptionChartBuilder.PeriodData periodData : list) {
                            for (ConsumptionChartBuilder.CostGroup group : periodData.groups) {
                                if (group.usage > 0) {
                                    value += group.usage;
                                }
                            }
                        }

                        finish(value);
                    } else {
                        finish(-1.0f);
                    }
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable t) {
                    // A fee query failure is reported as -1.
                    finish(-1.0f);
                }
            });
        }
    }

    class QueryBatchTask extends CountdownTask {
        List<EnergyQueryTask> tasks;

        /**
         * Creates a batch which is finished once all given tasks have signaled.
         *
         * @param tasks
         *         a list of EnergyQueryTasks to be executed by this batch
         */
        @SafeVarargs
        QueryBatchTask(EnergyQueryTask ...tasks) {
            // The batch is created with the number of tasks; each task calls signalTask once
            // through finish.
            super(tasks.length);
            this.tasks = new ArrayList<>(tasks.length);
            Collections.addAll(this.tasks, tasks);
        }

        @Override protected void onComplete() {
            // Turns off the card's loading state when the batch completes.
            notifyLoading(false);
        }

        @Override protected void execute() {
            for (EnergyQueryTask task : tasks) {
                // Attaching gives each task this batch to signal when it finishes.
                task.attach(this);
            }
        }

        @Override public TaskRunnableBasic.TaskPriority getPriority() {
            // The batch is posted with urgent priority.
            return TaskRunnableBasic.TaskPriority.URGENT;
        }

    }

    /**
     * A subclass of {@link EnergyQueryTask} which queries yesterday's energy.
     */
    class YesterdayQuery extends EnergyQueryTask {

        YesterdayQuery(GenericNDGateway gateway, long startTime, long endTime) { super(gateway, startTime, endTime); }

        @Override protected void onEnergyResult(float energy) {
            // Stores yesterday's result, -1 on failure.
            storeValue(Span.YESTERDAY, energy);
        }

        @Override protected EpmQueryBuilder.TimeInterval getPeriod() {
            // A one-day interval for the fee query.
            return EpmQueryBuilder.TimeInterval.DAY;
        }
    }

    /**
     * A subclass of {@link EnergyQueryTask} which queries the accumulated energy of the month.
     */
    class AccumulatedQuery extends EnergyQueryTask {
        AccumulatedQuery(GenericNDGateway gateway, long startTime, long endTime) { super(gateway, startTime, endTime); }

        @Override protected void onEnergyResult(float energy) {
            // Stores the month's accumulated result, -1 on failure.
            storeValue(Span.ACCUMULATED, energy);
        }

        @Override protected EpmQueryBuilder.TimeInterval getPeriod() {
            // A one-month interval for the fee query.
            return EpmQueryBuilder.TimeInterval.MONTH;
        }
    }
}
