/*
 * Shows electricity consumption as a bar chart for one gateway energy device over a day, week,
 * month or year range, with an optional per-period cost summary for time-based rate plans.
 * onGatewayReady and onRangeChanged both go through loadData, which records the query time, takes
 * a loading token and runs ConsumptionLoadTask on the ExecuteManager executor. For supported
 * versions the task builds a rate-plan query and asks the gateway for fee data, and
 * ElectricityFeeCallback turns the reply into chart items and calls renderChartWithCosts or
 * renderChart. For unsupported versions the card data is queried directly and the result returns
 * through onUsageLoaded. renderChartWithCosts draws only when the fragment is attached and the
 * token still matches, and tapping a bar opens a finer view through onPointSelected.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.log.AppLog;
import app.electricity.plan.ConsumptionChartBuilder;
import app.electricity.plan.RatePlan;
import app.energy.plan.EpmQueryBuilder;
import app.energy.plan.PlanLevelColorUtil;
import app.ui.base.CardFragment;
import app.util.CalendarHelper;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.ConsumptionDataCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart.DataRange;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConsumptionFragment extends BaseConsumptionChartFragment<ConsumptionChart.DataPoint, ConsumptionDataCard>
        implements EnergyBaseCard.ConsumptionCallback{

    /**
     * When true, the menu holds only the info item and selecting it opens EtimeHelpFragment; it
     * starts false, so the base menu is used until it is set.
     */
    private boolean showInfoMenu = false;

    @Override
    public boolean hasGateway() {
        return true;
    }

    @Override
    public boolean shouldShowSummary() {
        // The summary depends only on whether the rate plan's meter plan is time based, so a rate
        // plan must already be set when this is called.
        if (getRatePlan().getMeterPlan().isTimeBased())
            return true;
        else
            return false;
    }

    @Override
    public void onGatewayReady() {
        // A negative queryTime means nothing has been loaded yet, so the current time is used;
        // otherwise the last loaded time is reused, so the same period reloads when the gateway
        // becomes ready again.
        long time = queryTime < 0? System.currentTimeMillis() : queryTime;
        DataRange dataRange = getDataRange();
        // Only the month range is moved with adjustToPreviousMonth before loading; the other
        // ranges load at the chosen time as is.
        if (dataRange == DataRange.DATA_RANGE_MONTH) {
            time = adjustToPreviousMonth(time, false);
        }
        loadData(getDataRange(), time);
    }

    @Override
    public int[] getMenuItemIds() {
        // The info item replaces the base menu rather than being added to it.
        if (showInfoMenu) {
            return new int[] { R.id.dashboard_menu_info };
        }
        return super.getMenuItemIds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, or the info item while showInfoMenu is false, is handled by the base
        // class.
        if (showInfoMenu && item.getItemId() == R.id.dashboard_menu_info) {
            EtimeHelpFragment f = new EtimeHelpFragment();
            ((DashboardActivity)getActivity()).openFragment(f);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getTitleResId() {
        return R.string.lab_nav_eug;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Get DataRange
        String dataRange = args.getString("range");
        // Bundle.getString returns null for a missing "range" key, and a switch on a null String
        // throws NullPointerException, so callers must always pass it. A value other than the four
        // names leaves the current range unchanged.
        switch (dataRange) {
            case "DAY":
                setDataRange(DataRange.DATA_RANGE_DAY);
                break;
            case "WEEK":
                setDataRange(DataRange.DATA_RANGE_WEEK);
                break;
            case "MONTH":
                setDataRange(DataRange.DATA_RANGE_MONTH);
                break;
            case "YEAR":
                setDataRange(DataRange.DATA_RANGE_YEAR);
                break;
        }
    }

    @Override
    public BaseConsumptionChartFragment.ChartType getChartType() {
        return BaseConsumptionChartFragment.ChartType.Consumption;
    }

    @Override
    public NDEnergyDevice.EnergyType getEnergyType() {
        return NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL;
    }

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat createDateFormat(DataRange dataRange) {
        // Week and month share one pattern resource and year uses its own, so a week header and a
        // month header are formatted the same way.
        SimpleDateFormat dateFormat = new SimpleDateFormat("");

        switch (dataRange) {
            case DATA_RANGE_DAY:
                dateFormat = new SimpleDateFormat("");
                break;

            case DATA_RANGE_WEEK:
            case DATA_RANGE_MONTH:
                dateFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_month_2));
                break;

            case DATA_RANGE_YEAR:
                dateFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_year_2));
                break;
        }

        return dateFormat;
    }

    @Override
    public void updateDetailTable(String title, String[] timeList, List<ConsumptionChart.DataPoint> dataList) {
        // The base class builds the table first, and then one summary row is appended for each
        // data point, in list order.
        super.updateDetailTable(title, timeList, dataList);
        for (ConsumptionChart.DataPoint data : dataList) {
            // A negative primary sum marks a point with no reading, and it is shown as "--" rather
            // than as a number.
            String redValue = (data.getPrimarySum() < 0 ? "--" : String.format("", data.getPrimarySum()));
            // The second value is left blank when the primary sum is negative or the secondary sum
            // plus the extra value is negative. For example, a primary sum of 1.2 with a secondary
            // sum of -0.5 and an extra value of 0.3 gives -0.2, so the value is blank.
            String greenValue = (data.getSecondarySum() + data.getExtraValue() < 0 || data.getPrimarySum() < 0 ? "" : String.format("", data.getSecondarySum() + data.getExtraValue()));
            addDetailView(createSummaryRow(new String[]{}, new int[]{}, new int[]{}));
        }
    }

    @Override
    public void onPressChanged(boolean pressed) {
        // Nothing to do
    }

    // ================================================================================================
    // load data
    // ================================================================================================

    private void loadData(DataRange dataRange, long time) {
        // Storing the time here lets onGatewayReady reload the same period later.
        queryTime = time;

        // The token from showLoading is what renderChartWithCosts later compares with
        // getLoadAttempts, so a result is drawn only if no other loading attempt has started
        // since.
        loadToken = showLoading();
        // The task runs on the executor, not on the calling thread, so everything in
        // ConsumptionLoadTask.run runs off the caller.
        UrgentRunnableTask task = new UrgentRunnableTask(new ConsumptionLoadTask(this, dataRange, time));
        ExecuteManager.getInstance().executeOnExecutor(task);
    }

    @Override
    public void onRangeChanged(DataRange dataRange, long time) {
        // This formatter is used only for the debug log line.
        SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Start of the selected day
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startOfDay = cal.getTimeInMillis();
        AppLog.debug("onTimeTabSelected(): " + dataRange + ", " + logFormat.format(new Date(startOfDay)));
        loadData(dataRange, startOfDay);
    }

    /**
     * Captures the fragment, range and time when the load is submitted, so its queryTime stays
     * fixed even if the fragment starts another load before this one finishes.
     */
    private static class ConsumptionLoadTask implements Runnable {
        final ConsumptionFragment fragment;
        final DataRange dataRange;
        final long queryTime;

        ConsumptionLoadTask(ConsumptionFragment fragment, DataRange dataRange, long queryTime) {
            this.fragment = fragment;
            this.dataRange = dataRange;
            this.queryTime = queryTime;
        }

        @Override
        public void run() {
            try {
                // Supported versions get rate-plan based usage with costs; other versions fall
                // back to a plain bar chart from the card data.
                if (fragment.getCardData().isVersionSupported()) {
                    // This is the earliest timestamp cached for this gateway and data key, and it
                    // is used below to skip ranges that hold no data.
                    long earliestDataTs = EnergyDataCache.getInstance(fragment.getContext()).getFirstDataTimestamp(
                            fragment.getCardData().getGatewayId(),
                            fragment.getCardData().getDataKey(),
                            false);

                    RatePlan ratePlan = fragment.getRatePlan();
                    if (ratePlan == null) {
                        // No ratePlan, don't continue
                        return;
                    }

                    EpmQueryBuilder.TimeInterval interval;
                    // Only the year range sets this flag, and it is passed to the fee callback as
                    // its yearly flag for toChartItems.
                    boolean monthly = false;
                    switch (dataRange) {
                        case DATA_RANGE_WEEK:
                            interval = EpmQueryBuilder.TimeInterval.WEEK;
                            break;

                        case DATA_RANGE_MONTH:
                            interval = EpmQueryBuilder.TimeInterval.MONTH;
                            break;

                        case DATA_RANGE_YEAR:
                            interval = EpmQueryBuilder.TimeInterval.YEAR;
                            monthly = true;
                            break;

                        default:
                            // The day range and any other value both use a daily interval.
                            interval = EpmQueryBuilder.TimeInterval.DAY;
                    }

                    // A null result means no query can be built for this plan and interval;
                    // otherwise it gives the request JSON and the range end time.
                    EpmQueryBuilder.QueryResult result = EpmQueryBuilder.buildQuery(ratePlan, queryTime, interval);
                    if (result == null) {
                        // No query for this plan, set error state
                        fragment.setLoadingState(1);
                        return;
                    }

                    // The comparison is strict, so a range that ends exactly at the first data
                    // timestamp is still queried. For example, a range ending at 1000 with first
                    // data at 1500 stops here with the error state.
                    if (result.getEndTime() < earliestDataTs) {
                        // Range ends before the first data timestamp, don't continue
                        fragment.setLoadingState(1);
                        return;
                    }

                    // Get electricity fee details, and extract chart data from the result
                    fragment.getCardData().getGateway().getElectricityFee(fragment.getCardData().getEnergyDevice(), result.getJson(),
                            new ElectricityFeeCallback(this, ratePlan, monthly));

                } else {
                    // Version not supported, draw plain bar chart only
                    PlanLevelColorUtil.PlanColorSet planColorSet = PlanLevelColorUtil.getLevelSet(1);
                    // The colours come from a one-level set and are resolved against the
                    // fragment's context into barColors, which queryChartData receives along with
                    // the fragment as its callback.
                    fragment.barColors = new int[planColorSet.getColors().length];
                    for (int i = 0; i < planColorSet.getColors().length; i++) {
                        fragment.barColors[i] = planColorSet.getColors()[i].getColor(fragment.getContext());
                    }
                    fragment.getCardData().queryChartData(dataRange, queryTime, fragment.barColors, fragment);
                }
            } catch (CardFragment.CardDataException e) {
                // A card data failure anywhere in the task ends in the error state, whichever
                // branch it came from.
                e.printStackTrace();
                fragment.setLoadingState(1);
            }
        }

        /**
         * Receives the gateway's fee reply for one load, with the rate plan that was current when
         * the query was built.
         */
        private class ElectricityFeeCallback implements NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> {
            final ConsumptionLoadTask task;
            final RatePlan ratePlan;
            final boolean yearly;

            ElectricityFeeCallback(ConsumptionLoadTask task, RatePlan ratePlan, boolean yearly) {
                this.task = task;
                this.ratePlan = ratePlan;
                this.yearly = yearly;
            }

            @Override
            public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData result) {
                // The reply can arrive after the fragment has been removed, and then it is dropped
                // without touching the UI.
                if (!task.fragment.isAdded()) {
                    return;
                }

                // If the fragment's tariff changed while the request was in flight, the reply
                // belongs to the old plan and is ignored. If the fragment has no rate plan now,
                // the reply is still processed.
                if (task.fragment.getRatePlan() != null && !ratePlan.isSameTariff(task.fragment.getRatePlan())) {
                    // Changed plan, ignore
                    return;
                }

                ConsumptionChartBuilder.ConsumptionChartData data = ConsumptionChartBuilder.buildChart(task.fragment.getContext(),
                        result, task.fragment.getRatePlan());
                // Cost groups go to the chart only for time-based plans; other plans draw through
                // renderChart with null costs, which hides the summary.
                if (data.hasCost()) {
                    if (ratePlan.getMeterPlan().isTimeBased()) {
                        task.fragment.renderChartWithCosts(task.queryTime, data.toChartItems(yearly), data.getGroups());
                    } else {
                        task.fragment.renderChart(task.queryTime, data.toChartItems(yearly));
                    }
                } else {
                    // No cost data, set error state
                    task.fragment.setLoadingState(1);
                }
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable error) {
                // Failures are shown only while the fragment is still attached.
                if (task.fragment.isAdded()) {
                    task.fragment.setLoadingState(1);
                }
            }
        }
    }

    @Override
    public void onUsageLoaded(long queryTime, List<ConsumptionChart.DataPoint> items, boolean success) {
        // This is the return path of the plain-chart query started by the task for unsupported
        // versions.
        if (success) {
            renderChart(queryTime, items);
        } else {
            // Error on query, set to an error state
            setLoadingState(1);
        }
    }

    public void renderChart(long queryTime, List<ConsumptionChart.DataPoint> dps) {
        // Passing null costs hides the summary and skips every summary title below.
        renderChartWithCosts(queryTime, dps, null);
    }

    // ================================================================================================
    // Chart
    // ================================================================================================
    @SuppressLint("SimpleDateFormat")
    public void renderChartWithCosts(long queryTime, List<ConsumptionChart.DataPoint> dps, Map<String, ConsumptionChartBuilder.CostGroup> costs) {
        // Results from either load path can arrive after the fragment is detached, and then they
        // are not drawn.
        if (!isAdded()) {
            // Not in this activity anymore
            return;
        }

        // A result is drawn only while loadToken still equals getLoadAttempts.
        if (loadToken != getLoadAttempts()) {
            // Caused by previous loading request, abandoned.
            return;
        }

        hideLoading();
        setContentHidden(false);
        // Old bars are cleared and the chart is reset before it is set up again, so no setting
        // from the previous range carries over.
        getConsumptionChart().clearData();
        try {
            getConsumptionChart().setCallback(this);

            getConsumptionChart().reset();
            // Values are shown with two decimal digits, and the Y unit is kWh.
            getConsumptionChart().setDataDigits(2);
            getConsumptionChart().setUnitInfo(getString(R.string.lab_val_cur));
            getConsumptionChart().setUnitY(getString(R.string.str_general_kwh));
            getConsumptionChart().setDataAggregateRange(getDataRange());

            // Format queryTime to Current Request Date
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(queryTime);

            // Set range sensitive attributes
            switch (getDataRange()) {
                // Day view: both titles use queryTime, and the summary title uses a day-and-month
                // format.
                case DATA_RANGE_DAY: {
                    getConsumptionChart().setUnitX(getString(R.string.lab_list_t));

                    SimpleDateFormat dataButtonTextFormat = new SimpleDateFormat(getString(R.string.str_pattern_aggregation_range_month));
                    getConsumptionChart().setInfoBtnTimeFormat(this);
                    getConsumptionChart().setDateFormat(dataButtonTextFormat, getString(R.string.btn_ieug));
                    getConsumptionChart().setDrawStartEndX(false);

                    // Set Detail Table Title
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("");
                    SimpleDateFormat summaryDateFormat = new SimpleDateFormat(getString(R.string.str_pattern_aggregation_range_month));

                    String date = "";
                    String dayAndMonth = "";

                    cal.setTimeInMillis(queryTime);

                    date = simpleDateFormat.format(cal.getTime());
                    dayAndMonth = summaryDateFormat.format(cal.getTime());

                    updateDetailTable(String.format(getString(R.string.lab_eul_d), date), new String[]{}, dps);

                    // Set summary title
                    if (costs != null) {
                        setSummaryTitle(String.format(getString(R.string.str_tou_rate_total_usage_cost_d), dayAndMonth));
                    }

                    break;
                }

                // Week view: the dates come from the first data point rather than from queryTime,
                // so dps must not be empty, because get(0) throws IndexOutOfBoundsException on an
                // empty list.
                case DATA_RANGE_WEEK: {
                    getConsumptionChart().setUnitX(getString(R.string.lab_list_w));

                    SimpleDateFormat dataButtonTextFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_week));
                    getConsumptionChart().setInfoBtnTimeFormat(this);
                    getConsumptionChart().setDateFormat(dataButtonTextFormat, getString(R.string.lab_eul_d));
                    getConsumptionChart().setDrawStartEndX(false);

                    // Set Detail Table Title
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("");
                    SimpleDateFormat summaryDateFormat = new SimpleDateFormat(getString(R.string.str_pattern_aggregation_range_month));
                    String dayAndMonth = "";
                    String startDate = "";
                    String endDate = "";
                    String startDayAndMonth = "";
                    String endDayAndMonth = "";

                    cal.setTimeInMillis(dps.get(0).getTimestamp());
                    startDate = simpleDateFormat.format(cal.getTime());
                    startDayAndMonth = summaryDateFormat.format(cal.getTime());

                    // Adding six days gives an inclusive seven-day span. For example, a week
                    // starting on the 3rd is shown as running to the 9th.
                    cal.add(Calendar.DAY_OF_MONTH, 6);
                    endDate = simpleDateFormat.format(cal.getTime());
                    endDayAndMonth = summaryDateFormat.format(cal.getTime());

                    updateDetailTable(String.format(getString(R.string.lab_eul_w), startDate, endDate), new String[]{}, dps);

                    // Set summary title
                    if (costs != null) {
                        dayAndMonth = startDayAndMonth + " ~ " + endDayAndMonth;
                        setSummaryTitle(String.format(getString(R.string.str_tou_rate_total_usage_cost_d), dayAndMonth));
                    }

                    break;
                }

                // Month view: the detail title uses queryTime, while the summary shows the billing
                // period, which starts on the rate plan's billing day.
                case DATA_RANGE_MONTH: {
                    getConsumptionChart().setUnitX(getString(R.string.lab_list_d));

                    SimpleDateFormat dataButtonTextFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_month));
                    getConsumptionChart().setInfoBtnTimeFormat(this);
                    getConsumptionChart().setDateFormat(dataButtonTextFormat, getString(R.string.lab_eul_d));
                    getConsumptionChart().setDrawStartEndX(true);

                    // Set Detail Table Title
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_data_button_text_range_year));
                    SimpleDateFormat summaryDateFormat = new SimpleDateFormat(getString(R.string.str_pattern_aggregation_range_month));

                    String date = "";
                    String startDayAndMonth = "";
                    String endDayAndMonth = "";

                    cal.setTimeInMillis(queryTime);
                    date = simpleDateFormat.format(cal.getTime());


                    updateDetailTable(String.format(getString(R.string.btn_eug_m), date), new String[]{}, dps);

                    // Set summary title
                    List<Long> list = CalendarHelper.getMonthTimestamps(queryTime, getRatePlan().getBillingDay());
                    startDayAndMonth = summaryDateFormat.format(list.get(0));
                    endDayAndMonth = summaryDateFormat.format(list.get(list.size() - 1));

                    if (costs != null) {
                        // Show the billing month range
                        setSummaryTitle(String.format(getString(R.string.str_tou_rate_total_usage_cost_d), startDayAndMonth + " ~ " + endDayAndMonth));
                    }

                    break;
                }

                // Year view: every point is moved forward one month in place, so the detail table
                // and the bars both see the shifted timestamps.
                case DATA_RANGE_YEAR: {
                    // Transpose dps to next month
                    for (ConsumptionChart.DataPoint dp : dps) {
                        Calendar pointCal = Calendar.getInstance();
                        pointCal.setTimeInMillis(dp.getTimestamp());
                        // Calendar.add clamps the day to the length of the target month. For
                        // example, 15 March becomes 15 April, and 31 January becomes the last day
                        // of February.
                        pointCal.add(Calendar.MONTH, 1);
                        dp.setTimestamp(pointCal.getTimeInMillis());
                    }

                    getConsumptionChart().setUnitX(getString(R.string.lab_list_m));

                    SimpleDateFormat dataButtonTextFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_data_button_text_range_year));
                    getConsumptionChart().setInfoBtnTimeFormat(this);
                    getConsumptionChart().setDateFormat(dataButtonTextFormat, getString(R.string.btn_eug_m));
                    getConsumptionChart().setDrawStartEndX(false);

                    // Set Detail Table Title
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
                    String yearDisplay = "";

                    cal.setTimeInMillis(queryTime);
                    yearDisplay = dateFormat.format(cal.getTime());

                    updateDetailTable(String.format(getString(R.string.lab_eul_y), yearDisplay), new String[]{}, dps);

                    // Set summary title
                    if (costs != null) {
                        // cal still holds queryTime here, so the summary year is the queried year
                        // and not a shifted point's year.
                        setSummaryTitle(String.format(getString(R.string.str_tou_rate_total_usage_cost_y), String.valueOf(cal.get(Calendar.YEAR))));
                    }

                    break;
                }
            }

            // Draw chart
            getConsumptionChart().addBarData(getDataRange().toString(), dps);

            // Display summary
            if (costs == null || costs.size() <= 0) {
                // No cost groups means no summary, whatever the plan type.
                setSummaryVisibility(View.GONE);

            } else {
                RatePlan plan = getRatePlan();
                // For a plan that is not time based but still has costs, the summary visibility is
                // left as it was.
                if (plan.getMeterPlan().isTimeBased()) {
                    // Cost and usage strings are collected in the map's iteration order, and the
                    // colour set is sized by the number of groups.
                    List<String> costList = new ArrayList<>(costs.size());
                    List<String> usageList = new ArrayList<>(costs.size());
                    for (Map.Entry<String, ConsumptionChartBuilder.CostGroup> entry : costs.entrySet()) {
                        costList.add(String.format("", entry.getValue().cost));
                        usageList.add(String.format("", entry.getValue().usage));
                    }
                    PlanLevelColorUtil.PlanColorSet colorSet = PlanLevelColorUtil.getLevelSet(costs.size());
                    updateFeeSummary(colorSet.getColorIds(), PlanLevelColorUtil.buildLevelLabels(getContext(), plan.getMeterPlan(), costs),
                            costList.toArray(new String[0]), usageList.toArray(new String[0]));
                    setSummaryVisibility(View.VISIBLE);
                }
            }
        } catch (ConsumptionChart.ChartException e) {
            // A chart error is only logged, and the chart keeps whatever was set before the
            // failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onDataEmpty() {
        // Nothing to do
    }

    @Override
    public void onError(Throwable error) {
        // Any error reported through this callback moves the fragment into the error state.
        setLoadingState(1);
    }

    @Override
    public void onPointSelected(long timestamp, DataRange currentDataRange) {
        // The tapped time is stored first, and the next view depends on the current range: each
        // range drills down one level.
        setCalendarTime(timestamp);
        switch (getDataRange()) {
            case DATA_RANGE_DAY: {
                try {
                    Bundle extras = new Bundle();
                    // The instant chart gets the tapped point's time and theme 1 through its
                    // extras.
                    extras.putLong("query_time", timestamp);
                    extras.putInt("theme", 1);
                    // Show an instant chart with this point's timestamp as date
                    ((DashboardActivity) getActivity()).openFragment(CardFragment.create(InstantChartFragment.class,
                            getCardData(), extras));
                }
                catch(CardFragment.CardDataException e){
                    e.printStackTrace();
                }
                break;
            }

            // Tapping a week or month bar reloads the day range at that bar's time.
            case DATA_RANGE_WEEK:
            case DATA_RANGE_MONTH: {
                // Switch to day view
                selectRangeAt(DataRange.DATA_RANGE_DAY, timestamp);
                break;
            }

            case DATA_RANGE_YEAR: {
                // Tapping a year bar reloads the month range at that bar's time.
                selectRangeAt(DataRange.DATA_RANGE_MONTH, timestamp);
                break;
            }
        }
    }


    // ================================================================================================

    private long queryTime = -1;
    /**
     * This stays at -1 until the first load takes a token from showLoading.
     */
    private int loadToken = -1;
    /**
     * The load task writes these colours on its executor thread, only for the unsupported-version
     * path.
     */
    int[] barColors;

}
