/*
 * Loads and charts the aggregated history of one accessory reading over a day, week, month or year
 * range. The chart type comes from the arguments set by newInstance and drives the unit, title,
 * help button and y-axis bounds. bindViews wires the four range tabs and starts the day load. Each
 * tab click calls loadHistory, which asks the gateway for aggregation data and gives an
 * AggregationCallback the request number and range. The callback draws only if its number is still
 * the latest, and for the year range it first merges the results into one point per month.
 */
package app.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.util.DecimalMath;
import app.util.DialogHelper;
import app.util.UnitFormatter;

import com.quavofen.ecogenie.ui.dashboard.widget.GradientFilledLineChart;
import com.quavofen.ecogenie.ui.dashboard.widget.LockableScrollView;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.AccessoryAggregationData;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows the history chart of one sensor reading of an accessory.
 */
@SuppressLint("DefaultLocale")
public class HistoryDetailFragment<T extends NDAccessory> extends AccessoryFragment<T>
        implements NDAccessory.IStatusChangeListener,
        View.OnClickListener, GradientFilledLineChart.ChartListener {

    /**
     * Bundle key under which newInstance stores the chart type; bindViews reads it back so the
     * type survives fragment recreation.
     */
    private static final String KEY_CHART_TYPE = "chart_type";

    private T chartAccessory;

    /**
     * Number of the latest history request. loadHistory increments it for each request, and
     * cancelling the loading dialog increments it too, so any callback holding an older number is
     * ignored.
     */
    private int requestCounter = 0;

    private TextView dayTab;
    private TextView weekTab;
    private TextView monthTab;
    private TextView yearTab;
    /**
     * Tab currently marked selected; it stays null until bindViews first picks the day tab.
     */
    private TextView selectedTab;

    private TextView accessoryNameView;

    private StateDialogBuilder loadingDialog;

    private GradientFilledLineChart chartView;
    private LockableScrollView scrollView;

    /**
     * Chart type code sent to the gateway and switched on for the title, unit, help button and
     * y-axis bounds; setChartType keeps unit in step with it.
     */
    private String chartType;
    private String unit;
    /**
     * Device code sent with each aggregation request. It is set from the accessory class in
     * onValue and updateAccessoryName, and left unchanged for any other accessory type.
     */
    private String deviceCode;

    private String accessoryTypeName;

    /**
     * Labels for the light help dialog, paired by index with lightDescriptions; both hold ten
     * entries and the list adapter reads the same position from each.
     */
    private String[] lightThresholds = {
            "0.007",
            "0.02",
            "0.2",
            "30",
            "100",
            "200",
            "2,000",
            "20,000",
            "30,000",
            "100,000"
    };

    /**
     * Built the first time the light help dialog opens, then reused.
     */
    private String[] lightDescriptions;

    @SuppressLint("SimpleDateFormat")
    private void loadHistory(int index) {
        long endTime;
        long startTime;

        // Bucket of one day, used by the week, month and year ranges; the day range replaces it
        // with one hour.
        long period = 24 * 60 * 60 * 1000L;

        GregorianCalendar calendar = new GregorianCalendar();
        // Midnight at the start of today in the default time zone, built from year, month and day
        // only.
        GregorianCalendar currentDay = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Any index other than 1, 2 or 3 falls to the day branch; placing the default label before
        // case 2 does not change which case matches.
        switch (index) {
            // week
            case 1:
                // Midnight six days back, counted through today, gives seven daily buckets ending
                // now.
                currentDay.add(Calendar.DATE, -6);
                startTime = currentDay.getTimeInMillis();
                endTime = System.currentTimeMillis();
                break;
            // day
            default:
                // Truncates to the start of the current hour; going back 23 hours then gives 24
                // hourly buckets. For example, at 14:37 the window starts at 15:00 the previous
                // day and ends now.
                calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR));
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                endTime = System.currentTimeMillis();
                calendar.add(Calendar.HOUR, -23);
                startTime = calendar.getTimeInMillis();
                period = 60 * 60 * 1000L;
                break;
            // month
            case 2:
                endTime = System.currentTimeMillis();
                // Today plus the 29 days before it make a thirty-day window of daily buckets.
                currentDay.add(Calendar.DATE, -29);
                startTime = currentDay.getTimeInMillis();
                break;
            // year
            case 3:
                // Moving to the first of the current month and then eleven months back covers
                // twelve calendar months. On the 15th, for example, the window starts on the first
                // of the same month eleven months earlier; the daily buckets are merged per month
                // on success.
                currentDay.set(Calendar.DATE, 1);
                endTime = System.currentTimeMillis();
                currentDay.add(Calendar.MONTH, -11);
                startTime = currentDay.getTimeInMillis();
                break;
        }

        // Used only to log the window in local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss, EEE");
        AppLog.debug("getHistoryData(): " + sdf.format(new Date(startTime)) + " - " + sdf.format(new Date(endTime)));

        if (gateway != null && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE &&
                chartAccessory != null) {
            // isAdded keeps the dialog from being shown once the fragment is detached; a dialog
            // that is already showing is reused across overlapping requests.
            if (!loadingDialog.isDialogShowing() && isAdded()) {
                loadingDialog.show();
            }

            // The new number makes replies to all earlier requests stale. For example, tapping
            // week (request 3) and then month (request 4) means the week reply is ignored when it
            // arrives.
            requestCounter++;

            gateway.getAggregationData(chartAccessory, deviceCode, chartType, startTime, endTime, period,
                    new AggregationCallback(requestCounter, index));
        } else {
            AppLog.errorTagged("HistoryDetail", "fail to get history");

            if (getActivity() != null) {
                try {
                    DialogHelper.createDialogFromResIds(getActivity(),
                            R.string.str_general_query_data_fail, -1,
                            null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries the request number and range index of one loadHistory call, so the reply can be
     * matched against requestCounter and drawn for the right range.
     */
    private class AggregationCallback implements
            NDGateway.INDGatewayResultCallback<AccessoryAggregationData> {

        final int requestId;
        final int rangeType;

        private AggregationCallback(int requestId, int rangeType) {
            this.requestId = requestId;
            this.rangeType = rangeType;
        }

        @Override
        public void onSuccess(NDGateway gateway, AccessoryAggregationData result) {
            // Stale replies, and replies that arrive after the fragment left its activity, are
            // dropped without touching the dialog or the chart.
            if (requestId == requestCounter && isAdded() && getActivity() != null) {
                if (loadingDialog.isDialogShowing()) {
                    loadingDialog.dismissNow();
                }
                if (chartView != null) {
                    // Clears the bounds from the previous chart type before applying this type's
                    // own; types not listed below get no fixed bound here.
                    chartView.resetYRange();
                    chartView.setDataDigits(1);
                    switch (chartType) {
                        // Type "10" is pinned to 0 through 100, while the following types only get
                        // a floor of 0.
                        case "10":
                            chartView.setMinYAxis(0);
                            chartView.setMaxYAxis(100);
                            break;
                        case "fe10":
                        case "fe16":
                        case "fe15":
                            chartView.setMinYAxis(0);
                            break;

                        case "fe11":
                            chartView.setMinYAxis(0);
                            break;
                    }
                    try {
                        // the year range is aggregated per month on the client side
                        List<AccessoryAggregationData.AggregationData> aggregationResult =
                                rangeType == 3 ? aggregateByMonth(result.getAggregationResult())
                                        : result.getAggregationResult();

                        // The 1 rounds each average to one digit, matching setDataDigits(1) above.
                        List<GradientFilledLineChart.DataPoint> chartPoints =
                                toChartPoints(aggregationResult, 1);
                        chartView.setData(chartPoints, unit, rangeType);
                    } catch (GradientFilledLineChart.DataRangeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable cause) {
            // Same guard as onSuccess, so a stale failure neither dismisses the dialog of a newer
            // request nor shows an error.
            if (requestId == requestCounter && isAdded() && getActivity() != null) {
                if (loadingDialog.isDialogShowing()) {
                    loadingDialog.dismissNow();
                }
                // Logs the nested cause of the failure, which can be null.
                AppLog.errorTagged("HistoryDetail", "fail to get history: " + cause.getCause());

                if (getActivity() != null) {
                    try {
                        DialogHelper.createDialogFromResIds(getActivity(),
                                R.string.str_general_query_data_fail, -1, null)
                                .show();
                    } catch (DialogHelper.DialogException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens the help dialog for the two chart types that have one: a threshold and description
     * list for "fe10" and a message dialog for "de13". Other types do nothing.
     */
    private void showDescriptionDialog() {
        if (getActivity() != null) {
            InfoDialog dialog;
            switch (chartType) {
                case "fe10":
                    if (lightDescriptions == null) {
                        lightDescriptions = new String[]{
                                getString(R.string.str_light_description_starry_dark_night),
                                getString(R.string.str_light_description_starry_night),
                                getString(R.string.str_light_description_full_moon_night),
                                getString(R.string.str_light_description_bedroom),
                                getString(R.string.str_light_description_street_light),
                                getString(R.string.str_light_description_living_room),
                                getString(R.string.str_light_description_baseball_field),
                                getString(R.string.str_light_description_surgical_table),
                                getString(R.string.str_light_description_cloudy),
                                getString(R.string.str_light_description_sunny)
                        };
                    }

                    // Each threshold fills the first text of a row and the matching description
                    // fills the second.
                    dialog = new ListInfoDialog(getActivity(), getString(R.string.str_light_description_pagename),
                            lightThresholds,
                            lightDescriptions);

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setListener(null);
                    dialog.show();
                    break;
                case "de13":
                    dialog = DialogHelper.createMessageDialog(getActivity(),
                            getString(R.string.str_pressure_description_pagename),
                            getString(R.string.str_pressure_description));

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setListener(null);
                    dialog.show();
                    break;
            }
        }
    }

    /**
     * Reveals the help icon and wires it to showDescriptionDialog only for the chart types that
     * method handles; for other types the icon is left as the layout defines it.
     */
    private void showHelpButton(View view) {
        switch (chartType) {
            case "fe10":
            case "de13":
                TintableImageView helpBtn = view.findViewById(R.id.help);
                helpBtn.setVisibility(View.VISIBLE);
                helpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDescriptionDialog();
                    }
                });
                break;
        }
    }

    /**
     * Keeps unit derived from the chart type; both newInstance and bindViews call it.
     */
    private void setChartType(String chartType) {
        this.chartType = chartType;
        unit = UnitFormatter.getUnitSymbol(chartType);
    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory ndAccessory) {

    }

    /**
     * ChartListener callback; it shows the no-data dialog.
     */
    @Override
    public void onEmptyData() {
        try {
            DialogHelper.createDialogFromResIds(getActivity(),
                    R.string.no_data, -1, null).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getServiceName() {
        // Falls back to a fixed name until an accessory has been delivered.
        return chartAccessory != null ? chartAccessory.getName() : "HistoryDetail";
    }

    @Override
    public void onAccessoryDestroy(NDAccessory ndAccessory) {
        // Closes the loading dialog when the accessory goes away, so it does not stay up waiting
        // for a reply.
        if (isAdded() && loadingDialog.isDialogShowing()) {
            loadingDialog.dismissNow();
        }
    }

    @Override
    protected String getLogTag() {
        return "HistoryDetail";
    }

    @Override
    public void onClick(View v) {

        // Tapping the already selected tab does nothing, so the same range is not reloaded.
        if (selectedTab != null && selectedTab.equals(v)) {
            return;
        }

        // v is still unselected at this point, so the old tab is cleared and the new one is
        // toggled on.
        selectedTab.setSelected(v.isSelected());
        selectedTab = (TextView) v;
        selectedTab.setSelected(!selectedTab.isSelected());

        // Each tab id maps to the range index that loadHistory expects.
        switch (v.getId()) {
            case R.id.dashboard_history_month_tab:
                loadHistory(2);
                break;
            case R.id.dashboard_history_week_tab:
                loadHistory(1);
                break;
            case R.id.dashboard_history_day_tab:
                loadHistory(0);
                break;
            case R.id.dashboard_history_year_tab:
                loadHistory(3);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Status listening follows the resumed state, matching onResume; chartAccessory may still
        // be null if onValue has not run yet.
        if (chartAccessory != null) {
            chartAccessory.removeStatusChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chartAccessory != null) {
            chartAccessory.addStatusChangeListener(this);
        }
    }

    @Override
    protected void onValue(T accessory) {
        // Receives the accessory from AccessoryFragment, picks the device code from its class, and
        // starts status listening when attached to an activity.
        chartAccessory = accessory;

        if (accessory instanceof NDThermoPixi) {
            deviceCode = "ff01";
        } else if (accessory instanceof NDOmronRbtSensor) {
            deviceCode = "ef02";
        } else if (accessory instanceof NDOmronEnvSensor) {
            deviceCode = "ef01";
        }

        if (getActivity() != null && chartAccessory != null) {
            chartAccessory.addStatusChangeListener(this);
        }
    }

    @Override
    public void onSelectionChanged(boolean selected) {
        // Page scrolling is disabled while the chart has a selection and enabled again when the
        // selection ends.
        if (scrollView != null) {
            if (selected) {
                scrollView.setScrollingEnabled(false);
            } else {
                scrollView.setScrollingEnabled(true);
            }
        }
    }

    /**
     * @return Accessory fragment of the specified type
     */
    public static <T extends NDAccessory>
    HistoryDetailFragment newInstance(T accessory, String chartType) {

        // The chart type goes into the arguments so bindViews can restore it; setChartType also
        // sets it on this instance right away.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CHART_TYPE, chartType);

        HistoryDetailFragment frag = createWithAccessory(HistoryDetailFragment.class, accessory, bundle);
        frag.setChartType(chartType);

        return frag;
    }

    /**
     * Builds the label above the chart as "type name: accessory name" and also sets the device
     * code for the two sensor types. An accessory of none of the three classes leaves the label
     * untouched, unless a type name was set earlier.
     */
    private void updateAccessoryName(T accessory) {
        if (getActivity() != null) {
            if (accessory instanceof NDThermoPixi) {
                accessoryTypeName = getActivity().getString(R.string.thermo_pixi);
            } else if (accessory instanceof NDOmronRbtSensor) {
                deviceCode = "ef02";
                accessoryTypeName = getActivity().getString(R.string.str_general_omron_rbt);
            } else if (accessory instanceof NDOmronEnvSensor) {
                deviceCode = "ef01";
                accessoryTypeName = getActivity().getString(R.string.str_accessory_omron);
            }

            if (accessoryTypeName != null)
                accessoryNameView.setText(String.format("%s: %s", accessoryTypeName, accessory.getName()));
        }
    }

    @Override
    public String getTitle(Context context) {
        // Formats the shared history title resource with a label for the chart type; unknown types
        // give an empty title.
        String title;

        switch (chartType) {
            case "10":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.humidity));
                break;
            case "11":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.temperature));
                break;
            case "fe10":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.lab_val_lt));
                break;
            case "de13":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.lab_val_atm));
                break;
            case "fe11":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        "UV");
                break;
            case "fe12":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.lab_val_n));
                break;
            case "fe16":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.str_dashboard_fragment_omron_rbt_card_eco2_title));
                break;
            case "fe15":
                title = String.format(context.getString(R.string.str_environmental_information_chart_history),
                        context.getString(R.string.str_dashboard_fragment_omron_rbt_card_etvoc_title));
                break;
            default:
                title = "";
        }

        return title;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_history_detail_main;
    }

    @Override
    protected void bindViews(View rootView) {
        // Order matters here. The loading dialog must exist before loadHistory runs, the chart
        // type must be restored before showHelpButton and loadHistory switch on it, and the
        // gateway must be resolved before the first request.
        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.loading);

            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // a cancelled load must ignore the pending result
                    requestCounter++;
                }
            });

        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        scrollView = rootView.findViewById(R.id.lockable_scroll_view);

        chartView = rootView.findViewById(R.id.chart_view);
        chartView.setCallback(this);

        dayTab = rootView.findViewById(R.id.dashboard_history_day_tab);
        weekTab = rootView.findViewById(R.id.dashboard_history_week_tab);
        monthTab = rootView.findViewById(R.id.dashboard_history_month_tab);
        yearTab = rootView.findViewById(R.id.dashboard_history_year_tab);

        accessoryNameView = rootView.findViewById(R.id.accessory_name_tv);

        dayTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        yearTab.setOnClickListener(this);

        Bundle argument = getArguments();
        if (argument != null && argument.get(KEY_CHART_TYPE) != null) {
            setChartType(argument.getString(KEY_CHART_TYPE));
            showHelpButton(rootView);
        }

        if (chartAccessory != null) {
            // Looks up the gateway that hosts the accessory by its host id and casts it to
            // GenericNDGateway.
            gateway = (GenericNDGateway) GatewayManager.getInstance(getActivity()).getNDGateway(chartAccessory.getHostID());
            updateAccessoryName(chartAccessory);
        }

        // Only the first bind picks the day tab and loads the day range; if a tab is already
        // chosen, no load is started here.
        if (selectedTab == null) {
            selectedTab = dayTab;
            selectedTab.setSelected(true);
            loadHistory(0);
        }
    }

    /**
     * Converts aggregation entries to chart points in input order, keeping only the first entry
     * for each timestamp. Each check scans the points built so far, so the work grows with the
     * square of the input size. Values are rounded to dataDigits, and the label is the rounded
     * value as text.
     */
    private List<GradientFilledLineChart.DataPoint> toChartPoints(
            List<AccessoryAggregationData.AggregationData> aggregationData, int dataDigits) {
        List<GradientFilledLineChart.DataPoint> result = new ArrayList<>();

        for (int i = 0; i < aggregationData.size(); i++) {
            AccessoryAggregationData.AggregationData data = aggregationData.get(i);

            // Check if the same timestamp exists in the final result
            boolean exists = false;
            for (GradientFilledLineChart.DataPoint point : result) {
                if (point.timestamp == data.time()) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                GradientFilledLineChart.DataPoint point = new GradientFilledLineChart.DataPoint();
                point.timestamp = data.time();
                point.value = DecimalMath.roundHalfUp(data.avg(), dataDigits);
                point.label = String.valueOf(point.value);
                result.add(point);
            }
        }

        return result;
    }

    /**
     * Merges entries into one per calendar month: it sums averages and counts, keeps the lowest
     * min and the highest max, and stamps each month at midnight on its first day. The average is
     * the plain mean of the entry averages, so 20, 22 and 24 in one month give 22. Null or empty
     * input returns an empty list.
     */
    private List<AccessoryAggregationData.AggregationData>
    aggregateByMonth(List<AccessoryAggregationData.AggregationData> aggregationData) {
        List<AccessoryAggregationData.AggregationData> monthlyData = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if (aggregationData != null && aggregationData.size() > 0) {
            SparseArray<Double> avgArray = new SparseArray<>(12);
            SparseArray<Double> minArray = new SparseArray<>(12);
            SparseArray<Double> maxArray = new SparseArray<>(12);
            SparseIntArray countArray = new SparseIntArray(12);
            SparseLongArray monthArray = new SparseLongArray(12);

            for (AccessoryAggregationData.AggregationData data : aggregationData) {
                calendar.setTimeInMillis(data.time());

                // The data may contain combination of two different years (e.g. 01/2005 and 01/2006),
                // Make sure the month array will be unique by calculating like so:
                // [year (4 digits)] * 1000 + [month (1 - 2 digits)]
                int yearMonth = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.MONTH);

                double avg = avgArray.get(yearMonth, 0d);
                avgArray.put(yearMonth, avg + data.avg());

                int count = countArray.get(yearMonth, 0) + 1;
                countArray.put(yearMonth, count);

                // These defaults make the first entry of a month always win the min and max
                // comparisons.
                double min = minArray.get(yearMonth, Double.MAX_VALUE);
                if (data.min() < min) {
                    minArray.put(yearMonth, data.min());
                }

                double max = maxArray.get(yearMonth, -Double.MAX_VALUE);
                if (data.max() > max) {
                    maxArray.put(yearMonth, data.max());
                }

                // Keeps the last timestamp seen for the month; only its year and month are used
                // later.
                monthArray.put(yearMonth, data.time());

                AppLog.debug("generateMonthlyData():" + sdf.format(new Date(data.time())));
            }

            // Sparse array keys iterate in ascending order, and year times 1000 plus month rises
            // with time, so months come out oldest first.
            for (int i = 0; i < countArray.size(); i++) {
                int month = countArray.keyAt(i);
                double sum = avgArray.get(month);
                int count = countArray.get(month);
                double min = minArray.get(month);
                double max = maxArray.get(month);
                long time = monthArray.get(month);

                currentCalendar.setTimeInMillis(time);
                time = new GregorianCalendar(currentCalendar.get(Calendar.YEAR),
                        currentCalendar.get(Calendar.MONTH), 1).getTimeInMillis();

                AccessoryAggregationData.AggregationData data = new AccessoryAggregationData.AggregationData();
                data.setAvg(sum / count);
                data.setMax(max);
                data.setMin(min);
                data.setTime(time);
                monthlyData.add(data);
            }
        }

        return monthlyData;
    }

    /**
     * Help dialog listing rows of two texts built from parallel title and detail arrays. Details
     * must be at least as long as titles, because each row reads both arrays at the same position.
     */
    private static class ListInfoDialog extends InfoDialog {
        private String titles[];
        private String details[];

        private ListView listView;

        private Context context;

        public ListInfoDialog(Context context, String title,
                              String[] titles, String[] details) {
            super(context, title, null);
            this.titles = titles;
            this.details = details;
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Drops the platform title and background so the custom layout supplies both.
            // titleView and okView are the inherited InfoDialog fields, and the OK button reports
            // to this dialog's own click handler.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.widget_list_info_dialog_body);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            titleView = findViewById(R.id.dialog_title_tv);
            listView = findViewById(R.id.dialog_content_lv);
            listView.setDivider(new ColorDrawable(Color.parseColor("#ebebeb")));
            listView.setDividerHeight(2);
            listView.setAdapter(new DialogListAdapter(context, titles, details));
            okView = findViewById(R.id.dialog_ok_tv);

            okView.setOnClickListener(this);

            if (title != null) {
                titleView.setText(title);
            }
        }

        /**
         * Supplies one row per title, using the position as the item id.
         */
        private class DialogListAdapter extends BaseAdapter {
            private String titles[];
            private String details[];
            private LayoutInflater inflater;

            private DialogListAdapter(Context context,
                                      String[] titles,
                                      String[] details) {

                inflater = LayoutInflater.from(context);

                this.titles = titles;
                this.details = details;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Object getItem(int position) {
                return titles[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                ItemViewHolder holder;

                // New rows are inflated once and tagged with a holder; recycled rows reuse that
                // holder, so view lookups are not repeated.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.widget_list_info_dialog_item, null);
                    holder = new ItemViewHolder(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ItemViewHolder) view.getTag();
                }

                TextView first = holder.getFirstText();
                TextView second = holder.getSecondText();

                first.setText(titles[position]);
                second.setText(details[position]);

                return view;
            }

            /**
             * Caches the two text views of a row, looking each one up on first use.
             */
            private class ItemViewHolder {
                private View row;
                private TextView firstText;
                private TextView secondText;

                private ItemViewHolder(View row) {
                    this.row = row;
                }

                private TextView getFirstText() {
                    if (firstText == null) {
                        firstText = row.findViewById(android.R.id.text1);
                    }
                    return firstText;
                }

                private TextView getSecondText() {
                    if (secondText == null) {
                        secondText = row.findViewById(android.R.id.text2);
                    }
                    return secondText;
                }
            }
        }
    }
}
