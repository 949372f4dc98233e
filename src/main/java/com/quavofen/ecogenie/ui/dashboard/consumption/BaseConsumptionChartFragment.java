/*
 * Base fragment for a dashboard energy card that shows a consumption, reverse-consumption, instant
 * or budget chart, with optional summary and detail tables. onViewInflated inflates only the view
 * stubs that the subclass's chart type and summary flag call for. A shared Calendar holds the
 * selected time and a DataRange field holds the selected period. The day, week, month and year
 * tabs and the picker dialogs update both, then report the change through onRangeChanged. onResume
 * and onPause add and remove a gateway status listener, which drives the connection banner and
 * calls onGatewayReady. A stateful loading dialog and setContentHidden switch between the content
 * and a no-data layout.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.gateway.manager.GatewayManager;
import app.ui.base.CardFragment;
import app.util.DialogHelper;
import app.util.DimensionUtils;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart.DataRange;
import com.quavofen.ecogenie.ui.dashboard.widget.GradientFilledLineChart;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * T is the detail item type accepted by updateDetailTable, and T2 is the card data bound by
 * bindCard; subclasses supply the chart type, energy type, gateway and summary flags, and react to
 * onGatewayReady and onRangeChanged.
 */
public abstract class BaseConsumptionChartFragment<T, T2 extends EnergyBaseCard> extends CardFragment<T2>
        implements StateDialogBuilder.StateListener, ConsumptionChart.ChartListener,
        NDGateway.INDGatewayStatusChangeListener, DialogInterface.OnCancelListener, ConsumptionChart.TimeFormatter {

    /**
     * Heights in dp, converted to pixels by inflateConsumptionChart: the two consumption types use
     * 300 dp and Budget uses 250 dp.
     */
    private static final int CONSUMPTION_CHART_HEIGHT = 300;
    private static final int BUDGET_CHART_HEIGHT = 250;

    /**
     * Created in onViewInflated; stays null if DialogHelper throws there, and showLoading,
     * hideLoading and setLoadingState all go through it.
     */
    private StateDialogBuilder loadingDialog;
    /**
     * The dialog states registered on loadingDialog: id 1 is the cancelable loading state and id 3
     * is a non-cancelable message with an OK button. onButtonClick reacts only to id 1.
     */
    private StateDialogBuilder.DialogState[] chartConfigs;

    /**
     * Builds the two dialog states once per instance, so they exist before onViewInflated
     * registers them on the dialog.
     */
    public BaseConsumptionChartFragment() {
        StateDialogBuilder.DialogState loadingState = new StateDialogBuilder.DialogState();
        loadingState.setCancelable(true);
        loadingState.setId(1);
        StateDialogBuilder.DialogState virginState = new StateDialogBuilder.DialogState();
        virginState.setCancelable(false);
        virginState.setId(3);
        virginState.setMessageRes(R.string.str_dashboard_card_consump_virgin_title);
        virginState.setPositiveRes(R.string.str_general_ok);
        chartConfigs = new StateDialogBuilder.DialogState[]{loadingState, virginState};
    }

    /**
     * Chooses which view stubs onViewInflated inflates; NONE inflates no chart and no time tabs.
     */
    public enum ChartType {
        NONE, Consumption, ConsumptionReverse, Instant, Budget
    }

    /**
     * Cached from getChartType() in onViewInflated. bindCard runs earlier and calls getChartType()
     * itself instead.
     */
    private ChartType chartType = ChartType.NONE;

    /**
     * Read once in onViewInflated to pick the layout, and again in bindCard through
     * isHokkaidoPlan.
     */
    public abstract ChartType getChartType();

    /**
     * Only CUMULATIVE_REVERSE changes behaviour here: it makes onResume ask the cache for the
     * first reverse-data timestamp.
     */
    public abstract NDEnergyDevice.EnergyType getEnergyType();

    /**
     * Earliest year offered by the year picker and the date picker's minimum date. onResume sets
     * it from the first cached data point and falls back to 2017 when there is none.
     */
    private int startYear = 2017;

    /**
     * The shared selected time: the pickers read it; dateSetListener, the range dialog's OK
     * button, setCalendarTime and some selectRangeAt calls write it.
     */
    private final Calendar calendar = Calendar.getInstance();

    public ConnectionStatusBanner connectionBanner;
    private TableLayout summaryTable;
    private ConsumptionChart consumptionChart;
    private TextView dayTab;
    private TextView weekTab;
    private TextView monthTab;
    private TextView yearTab;
    private TextView pickerText;
    /**
     * Starts at day; selectRangeAt and setDataRange change it. updatePickerText, formatTime and
     * dateSetListener read it.
     */
    private ConsumptionChart.DataRange dataRange = ConsumptionChart.DataRange.DATA_RANGE_DAY;
    private LinearLayout noDataLayout;
    private ViewStub extraTitleStub;
    private ScrollView scrollView;
    private TableLayout detailTable;
    private TextView detailButton;
    /**
     * The two divider views, hidden and shown together with the chart content by setContentHidden.
     */
    private View[] dividers;
    /**
     * Set in bindCard; when true, the info menu item replaces the default menu items and opens the
     * help fragment.
     */
    private boolean showInfoMenu = false;
    private GradientFilledLineChart instantChart;
    private View rootView;

    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat yearFormat;
    private String hourRangeFormat;

    /**
     * Incremented by every showLoading call and by every cancel of the loading dialog. A value
     * returned by showLoading therefore no longer matches getLoadAttempts once another load starts
     * or the dialog is cancelled.
     */
    private int loadAttempts = 0;

    @Override
    public int[] getMenuItemIds() {
        // When the info menu applies, it replaces the default menu item ids.
        return showInfoMenu ? new int[]{R.id.dashboard_menu_info} : super.getMenuItemIds();
    }

    /**
     * A ViewStub can be inflated only once, so this can be called at most once per inflated view;
     * it returns the view that replaced the stub.
     */
    public View inflateExtraTitle(int res) {
        extraTitleStub.setLayoutResource(res);
        return extraTitleStub.inflate();
    }

    /**
     * Does nothing when the summary table was not inflated, that is, when shouldShowSummary
     * returned false.
     */
    public void setSummaryVisibility(int visibility) {
        if (summaryTable != null) {
            summaryTable.setVisibility(visibility);
        }
    }

    /**
     * connectionBanner is created in onViewInflated, and the listener is only added in onResume,
     * so the banner exists when this runs. Only READY_TO_USE counts as connected and triggers the
     * subclass's data load through onGatewayReady.
     */
    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        if (availability.equals(NDGateway.Availability.READY_TO_USE)) {
            connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
            onGatewayReady();
        } else {
            connectionBanner.showStatus(R.string.str_webchart_disconnect_message,
                    ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
        }
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
        // Ignore.
    }

    /**
     * Used for the Instant chart type only; does nothing when the stub is not found in the root
     * view.
     */
    private void inflateInstantChart() {
        ViewStub viewStub = rootView.findViewById(R.id.fragment_dashboard_instant_chart_view_stub);
        if (viewStub != null) {
            instantChart = (GradientFilledLineChart) viewStub.inflate();
        }
    }

    /**
     * A cancelled loading dialog counts as a new attempt, so a caller still holding the number
     * from showLoading sees a mismatch; the content is then replaced by the no-data layout.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ++loadAttempts;
        setContentHidden(true);
        dialog.dismiss();
    }

    /**
     * Adapts a plain Runnable to TaskRunnableBasic with URGENT priority; run only delegates to the
     * wrapped task.
     */
    public static class UrgentRunnableTask implements TaskRunnableBasic {
        final Runnable task;

        public UrgentRunnableTask(Runnable runnable) {
            task = runnable;
        }

        @Override
        public TaskPriority getPriority() {
            return TaskPriority.URGENT;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item is handled only while showInfoMenu is true. The cast assumes the host
        // activity is a DashboardActivity.
        if (showInfoMenu && item.getItemId() == R.id.dashboard_menu_info) {
            EtimeHelpFragment fragment = new EtimeHelpFragment();
            ((DashboardActivity) getActivity()).openFragment(fragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getLogTag() {
        return "ConsumpChart";
    }

    @Override
    public String getServiceName() {
        return "BaseChart";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_consumption_chart;
    }

    /**
     * Mirrors onResume: the same gateway's status listener is removed, and only when the card has
     * a gateway. A card-data failure is printed and otherwise ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (hasGateway()) {
            try {
                GatewayManager.getInstance(getContext()).getNDGateway(getCardData()
                        .getGatewayId()).removeStatusChangeListener(this);
            } catch (CardDataException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here means availability callbacks arrive only while the fragment is resumed,
        // and always after onViewInflated has created the banner.
        if (hasGateway()) {
            try {
                GatewayManager.getInstance(getContext()).getNDGateway(getCardData()
                        .getGatewayId()).addStatusChangeListener(this);
                // Local Calendar that shadows the field, so the shared selection time is not
                // changed. For example, a first cached point in 2019 makes startYear 2019.
                Calendar calendar = Calendar.getInstance();
                long timestamp = EnergyDataCache.getInstance(getContext())
                        .getFirstDataTimestamp(getCardData().getGatewayId(), getCardData()
                                .getDeviceId(), isCumulativeReverse());
                if (timestamp > 0) {
                    calendar.setTimeInMillis(timestamp);
                    startYear = calendar.get(Calendar.YEAR);
                } else {
                    startYear = 2017;
                }
            } catch (CardDataException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the incremented attempt count, so a later getLoadAttempts can show whether another
     * load or a cancel has happened since.
     */
    public int showLoading() {
        loadingDialog.show();
        return ++loadAttempts;
    }

    public void hideLoading() {
        loadingDialog.dismissNow();
    }

    /**
     * Writes the first cell of the first summary row; requires the summary table to have been
     * inflated.
     */
    public void setSummaryTitle(String title) {
        ((TextView) ((TableRow) summaryTable.getChildAt(0)).getChildAt(0)).setText(title);
    }

    /**
     * Non-null only for the Consumption, ConsumptionReverse and Budget chart types, after
     * onViewInflated.
     */
    public ConsumptionChart getConsumptionChart() {
        return consumptionChart;
    }

    public DataRange getDataRange() {
        return dataRange;
    }

    public int getLoadAttempts() {
        return loadAttempts;
    }

    /**
     * Left empty because all views are looked up in onViewInflated.
     */
    @Override
    protected void bindViews(View view) {
    }

    /**
     * Non-null only for the Instant chart type, after onViewInflated.
     */
    public GradientFilledLineChart getInstantChart() {
        return instantChart;
    }

    /**
     * Guards the listener registration in onResume and onPause; when false, startYear keeps its
     * value.
     */
    public abstract boolean hasGateway();

    /**
     * Checked once in onViewInflated; when false, summaryTable stays null and the summary methods
     * must not be used.
     */
    public abstract boolean shouldShowSummary();

    /**
     * Returns null when the card data cannot be read, so callers must handle a missing plan.
     */
    protected final RatePlan getRatePlan() {
        try {
            return getCardData().getElectricPlan();
        } catch (CardDataException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called on every availability change to READY_TO_USE, which may happen more than once while
     * the fragment is resumed.
     */
    public abstract void onGatewayReady();

    public void addDetailView(View view) {
        detailTable.addView(view);
    }

    /**
     * True only for CUMULATIVE_REVERSE; every other energy type falls through to false.
     */
    private boolean isCumulativeReverse() {
        switch (getEnergyType()) {
            case CUMULATIVE_REVERSE:
                return true;
        }
        return false;
    }

    /**
     * Overrides the inflated chart's layout height. For example, 300 dp becomes 600 px on a
     * density-2 screen.
     */
    private void inflateConsumptionChart(int height) {
        ViewStub viewStub = rootView.findViewById(R.id.fragment_dashboard_consumption_chart_view_stub);
        if (viewStub != null) {
            consumptionChart = (ConsumptionChart) viewStub.inflate();
            consumptionChart.getLayoutParams().height = DimensionUtils.dpToPx(height);
        }
    }

    /**
     * The summary starts hidden. setContentHidden(false) or setSummaryVisibility shows it.
     */
    private void inflateSummaryTable() {
        ViewStub viewStub = rootView.findViewById(R.id.fragment_dashboard_consumption_chart_summarize_stub);
        if (viewStub != null) {
            summaryTable = (TableLayout) viewStub.inflate();
            summaryTable.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps between the no-data layout on a white background and the content on a light gray
     * background. Charts and summary are touched only when they were inflated. detailTable's tag
     * must hold an Integer, set in onViewInflated, or unboxing it throws.
     */
    public void setContentHidden(boolean hidden) {
        if (hidden) {
            noDataLayout.setVisibility(View.VISIBLE);
            if (consumptionChart != null) {
                consumptionChart.setVisibility(View.GONE);
            }
            if (instantChart != null) {
                instantChart.setVisibility(View.GONE);
            }
            if (summaryTable != null) {
                summaryTable.setVisibility(View.GONE);
            }
            detailButton.setVisibility(View.GONE);
            detailTable.setVisibility(View.GONE);
            for (int i = 0; i < dividers.length; i++) {
                dividers[i].setVisibility(View.GONE);
            }
            rootView.setBackgroundColor(0xFFFFFFFF);
        } else {
            noDataLayout.setVisibility(View.GONE);
            if (consumptionChart != null) {
                consumptionChart.setVisibility(View.VISIBLE);
            }
            if (instantChart != null) {
                instantChart.setVisibility(View.VISIBLE);
            }
            if (summaryTable != null) {
                summaryTable.setVisibility(View.VISIBLE);
            }
            detailButton.setVisibility(View.VISIBLE);
            // The detail table restores the visibility last chosen by the user.
            detailTable.setVisibility((int) detailTable.getTag());
            for (int i = 0; i < dividers.length; i++) {
                dividers[i].setVisibility(View.VISIBLE);
            }
            rootView.setBackgroundColor(0xFFF1F1F1);
        }
    }

    /**
     * Parses the month number with pattern "M" to get a Date in that month. It reformats that Date
     * with the localized resource pattern and inserts it into the month-picker string. For
     * example, 3 gives a March date. If parsing fails, the bare number is inserted instead.
     */
    @SuppressLint("SimpleDateFormat")
    protected String formatMonthLabel(int month) {
        SimpleDateFormat parser = new SimpleDateFormat("M");

        try {
            Date date = parser.parse(Integer.toString(month));
            parser = new SimpleDateFormat(getString(R.string.str_pattern_chart_data_button_text_range_year));
            return String.format(getString(R.string.str_power_usage_month_picker), parser.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(getString(R.string.str_power_usage_month_picker), Integer.toString(month));
    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType type, int state) {
        // Only the loading state (id 1) reacts here; a button in the message state (id 3) leaves
        // the content and dialog as they are.
        if (state == 1) {
            setContentHidden(true);
            dialog.dismiss();
        }
    }

    /**
     * Switches the dialog to a registered state id at once, for example 3 for the message state.
     */
    public void setLoadingState(int state) {
        loadingDialog.showStateImmediately(state);
    }

    @SuppressLint("SimpleDateFormat")
    private void updatePickerText(long timestamp) {
        // pickerText exists only when the time tabs were inflated (the consumption chart types),
        // so other chart types skip this.
        if (pickerText == null) {
            return;
        }
        String text = "";
        SimpleDateFormat format;

        switch (getDataRange()) {
            case DATA_RANGE_DAY:
                format = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_day));
                text = format.format(timestamp);
                break;
            // Shows the Sunday and Saturday of the week containing timestamp, as the default
            // Calendar locale defines that week, joined by "~".
            case DATA_RANGE_WEEK:
                format = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_week));
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestamp);
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                text = format.format(c.getTime());
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                text += ("~" + format.format(c.getTime()));
                break;
            // Shows one billing period, from the billing day of timestamp's month at midnight to
            // one millisecond before the same day a month later. For example, a 10 March timestamp
            // with billing day 15 gives 15 March 00:00. Adding March's 31 days gives 15 April
            // 00:00, minus 1 ms is 14 April. Billing day 1 is used when there is no plan.
            case DATA_RANGE_MONTH:
                format = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_month));
                int billingDay = 1;
                try {
                    if (getCardData().getElectricPlan() != null) {
                        billingDay = getCardData().getElectricPlan().getBillingDay();
                    }
                } catch (CardDataException e) {
                    e.printStackTrace();
                }
                // Local Calendar that shadows the field, so computing the range leaves the shared
                // selection unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.DATE, billingDay);
                text = format.format(calendar.getTimeInMillis());
                // getActualMaximum is read after the day is set, so it is the length of the
                // period's first month. For February with billing day 15 that is 28, landing on 15
                // March.
                calendar.add(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));

                text += ("~" + format.format(calendar.getTimeInMillis() - 1));
                break;
            case DATA_RANGE_YEAR:
                format = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_year));
                text = format.format(timestamp);
                break;
        }
        pickerText.setText(text);
    }

    /**
     * Only moves the shared selection; the tabs and picker text are not refreshed.
     */
    public void setCalendarTime(long time) {
        calendar.setTimeInMillis(time);
    }

    @Override
    protected void onViewInflated(View view) {
        // rootView must be set first because the inflate helpers and setContentHidden look up
        // views through it.
        rootView = view;
        try {
            loadingDialog = DialogHelper.createOptionDialog(getContext(),
                    this, R.string.str_general_loading);
            // The states must be registered before any showLoading or setLoadingState call refers
            // to their ids.
            loadingDialog.registerStates(chartConfigs);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setOnCancelListener(this);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        connectionBanner = new ConnectionStatusBanner(view.findViewById(
            R.id.fragment_dashboard_consumption_chart_connection_banner),
            R.layout.fragment_dashboard_consumption_chart_alt);
        connectionBanner.setMoreVisible(false);

        View sepLine =  view.findViewById(R.id.fragment_dashboard_consumption_chart_mask);
        connectionBanner.setActionView(sepLine);
        dividers = new View[]{
                view.findViewById(R.id.fragment_dashboard_consumption_chart_divide1),
                view.findViewById(R.id.fragment_dashboard_consumption_chart_divide2)
        };
        noDataLayout = view.findViewById(R.id.fragment_dashboard_consumption_chart_nodata_layout);
        extraTitleStub = view.findViewById(R.id.fragment_dashboard_consumption_chart_extra_title_stub);
        scrollView = view.findViewById(R.id.fragment_dashboard_consumption_chart_scrollview);
        detailTable = view.findViewById(R.id.fragment_dashboard_consumption_chart_list_table);
        // The tag tracks the detail table's chosen visibility and must be an Integer before
        // setContentHidden unboxes it; it starts closed.
        detailTable.setTag(View.GONE);

        // Forward touches on the scroll view to the chart lying under them.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (consumptionChart != null) {
                    dispatchTouchToChart(motionEvent, consumptionChart);
                }
                if (instantChart != null) {
                    dispatchTouchToChart(motionEvent, instantChart);
                }
                // Returning false lets the scroll view still scroll while the charts also receive
                // the touch.
                return false;
            }
        });

        // Only the consumption types inflate the tabs, so dayTab, weekTab, monthTab, yearTab and
        // pickerText stay null for the other types. selectRangeAt therefore must not be called for
        // them.
        chartType = getChartType();

        switch (chartType) {
            case Consumption:
            case ConsumptionReverse:
                initTimeSectionTabs();
                inflateConsumptionChart(CONSUMPTION_CHART_HEIGHT);
                break;
            case Instant:
                inflateInstantChart();
                break;
            case Budget:
                inflateConsumptionChart(BUDGET_CHART_HEIGHT);
                break;
        }

        if (shouldShowSummary()) {
            inflateSummaryTable();
        }

        detailButton = view.findViewById(R.id.fragment_dashboard_consumption_chart_detail_button);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the list between open and closed and swaps the arrow icon. The tag is
                // updated afterwards so setContentHidden can restore this choice.
                if (detailTable.getVisibility() == View.GONE) {
                    detailButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_close, 0);
                    detailTable.setVisibility(View.VISIBLE);
                } else {
                    detailButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_list_open, 0);
                    detailTable.setVisibility(View.GONE);
                }
                detailTable.setTag(detailTable.getVisibility());
            }
        });

        // The month range starts from the previous period when today is before the billing day.
        // dataRange is only month here if setDataRange was called before inflation.
        if (dataRange == DataRange.DATA_RANGE_MONTH) {
            updatePickerText(adjustToPreviousMonth(calendar.getTimeInMillis(), false));
        } else {
            updatePickerText(calendar.getTimeInMillis());
        }
        // The base class is called last, after every field above has been assigned.
        super.onViewInflated(view);
    }

    private void initTimeSectionTabs() {
        // The cast and inflate assume the time-section stub is present and not yet inflated, so
        // this runs once per view.
        View tabs = ((ViewStub) rootView.findViewById(R.id.fragment_dashboard_consumption_chart_time_section_stub)).inflate();
        dayTab = tabs.findViewById(R.id.view_component_time_section_day_tab);
        weekTab = tabs.findViewById(R.id.view_component_time_section_week_tab);
        monthTab = tabs.findViewById(R.id.view_component_time_section_month_tab);
        yearTab = tabs.findViewById(R.id.view_component_time_section_year_tab);
        pickerText = tabs.findViewById(R.id.view_component_time_section_picker);

        // Marks the tab matching the current dataRange, which setDataRange may have changed before
        // inflation.
        switch (dataRange) {
            case DATA_RANGE_DAY:
                dayTab.setSelected(true);
                break;
            case DATA_RANGE_WEEK:
                weekTab.setSelected(true);
                break;
            case DATA_RANGE_MONTH:
                monthTab.setSelected(true);
                break;
            case DATA_RANGE_YEAR:
                yearTab.setSelected(true);
                break;
        }

        dayTab.setOnClickListener(tabClickListener);
        weekTab.setOnClickListener(tabClickListener);
        monthTab.setOnClickListener(tabClickListener);
        yearTab.setOnClickListener(tabClickListener);
        pickerText.setOnClickListener(tabClickListener);
    }


    /**
     * One listener serves the four tabs and the picker text. Day and week open a date picker;
     * month and year open the number-picker dialog.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the picker text opens a dialog without changing which tab is selected.
            if (v.getId() != R.id.view_component_time_section_picker) {
                dayTab.setSelected(false);
                weekTab.setSelected(false);
                monthTab.setSelected(false);
                yearTab.setSelected(false);
            }

            switch (v.getId()) {
                case R.id.view_component_time_section_day_tab:
                    dayTab.setSelected(true);
                    selectRange(DataRange.DATA_RANGE_DAY);
                    break;
                case R.id.view_component_time_section_week_tab:
                    weekTab.setSelected(true);
                    selectRange(DataRange.DATA_RANGE_WEEK);
                    break;
                case R.id.view_component_time_section_month_tab:
                    monthTab.setSelected(true);
                    selectRange(DataRange.DATA_RANGE_MONTH);
                    break;
                case R.id.view_component_time_section_year_tab:
                    yearTab.setSelected(true);
                    selectRange(DataRange.DATA_RANGE_YEAR);
                    break;
                case R.id.view_component_time_section_picker:
                    if (getDataRange().equals(DataRange.DATA_RANGE_DAY) ||
                            getDataRange().equals(DataRange.DATA_RANGE_WEEK)) {
                        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        // The date picker is bounded from 1 January of startYear to 31 December of
                        // the current year, both at the current time of day.
                        Calendar maxDate = Calendar.getInstance();
                        maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
                        maxDate.set(Calendar.DAY_OF_MONTH, 31);
                        dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

                        Calendar minDate = Calendar.getInstance();
                        minDate.set(Calendar.YEAR, startYear);
                        minDate.set(Calendar.MONTH, Calendar.JANUARY);
                        minDate.set(Calendar.DAY_OF_MONTH, 1);
                        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

                        dialog.show();
                        return;
                    }

                    createRangePickerDialog(getActivity(),
                            calendar.getTimeInMillis(), getDataRange()).show();
                    break;
            }
        }
    };

    /**
     * Moves the shared selection to midnight of the chosen date, then refreshes the label and
     * notifies the subclass with the current range.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            updatePickerText(calendar.getTimeInMillis());
            onRangeChanged(dataRange, calendar.getTimeInMillis());
        }
    };

    /**
     * Reuses the shared selected time, so switching tabs keeps the same point in time.
     */
    public void selectRange(DataRange range) {
        selectRangeAt(range, calendar.getTimeInMillis());
    }

    /**
     * Changes the field only; tabs, picker text and subclass are not notified.
     */
    public void setDataRange(DataRange dataRange) {
        this.dataRange = dataRange;
    }

    /**
     * The touch y is relative to the scroll view's viewport, so the scroll offset is added before
     * comparing with the chart's top and bottom. For example, y 100 with scroll 400 gives 500,
     * inside a chart at 300 with height 300. The event itself is forwarded with its coordinates
     * unchanged.
     */
    private void dispatchTouchToChart(MotionEvent motionEvent, View chart) {
        float y = motionEvent.getY() + scrollView.getScrollY();
        if (y > chart.getY() && y < (chart.getHeight() + chart.getY())) {
            chart.onTouchEvent(motionEvent);
        }
    }

    // Moves the time back one month when its day lies before the billing day (or when forced on the billing day).
    protected long adjustToPreviousMonth(long timestamp, boolean forceAdjust) {
        // With billing day 15, 10 May becomes 10 April and 20 May is returned unchanged. 15 May
        // moves back only when forceAdjust is true. A card-data failure returns the input
        // unchanged.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        int day = c.get(Calendar.DAY_OF_MONTH);
        try {
            if (day > getCardData().getElectricPlan().getBillingDay()) {
                return timestamp;
            } else if (day < getCardData().getElectricPlan().getBillingDay() || forceAdjust) {
                c.add(Calendar.MONTH, -1);
                timestamp = c.getTimeInMillis();
            }
        } catch (CardDataException e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    private AlertDialog createRangePickerDialog(Context context, long baseTime, final DataRange range) {
        List<String> items = new ArrayList<>(0);
        Calendar toDay = Calendar.getInstance();
        // currentYear is taken from today before baseTime is applied, so it bounds the year list
        // by the real current year.
        int currentYear = toDay.get(Calendar.YEAR);
        int defaultWheelIndex;

        toDay.setTimeInMillis(baseTime);
        if (range.equals(DataRange.DATA_RANGE_MONTH)) {
            for (int i = 1; i < 13; ++i) {
                items.add(formatMonthLabel(i));
            }
            // On or after the billing day the wheel starts one month ahead, naming the month the
            // period ends in. For example, 20 May with billing day 15 starts on June, index 5. The
            // OK button reverses this shift.
            try {
                if (toDay.get(Calendar.DAY_OF_MONTH) >= getCardData().getElectricPlan().getBillingDay()) {
                    toDay.add(Calendar.MONTH, 1);
                }
            } catch (CardDataException e) {
                e.printStackTrace();
            }
            defaultWheelIndex = toDay.get(Calendar.MONTH);
        } else {
            for (int i = startYear; i <= currentYear; ++i) {
                items.add(String.format("%d", i));
            }
            // The index counts from startYear. For example, startYear 2019 and a base year of 2021
            // give index 2.
            defaultWheelIndex = toDay.get(Calendar.YEAR) - startYear;
        }

        int year = toDay.get(Calendar.YEAR);
        int month = toDay.get(Calendar.MONTH);
        // Wrapping is allowed at first only when the year lies strictly between startYear and the
        // current year and the month is not December. For example, June 2021 with startYear 2019
        // in 2024 allows it.
        boolean dateOverlap = year > startYear && month != Calendar.DECEMBER && year != currentYear;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final TextView titleView = new TextView(new android.view.ContextThemeWrapper(context,
                R.style.Body_Bold), null, 0);
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        titleView.setPadding(0, DimensionUtils.dpToPx(16), 0, DimensionUtils.dpToPx(16));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setText(Integer.toString(year));
        builder.setCustomTitle(titleView);

        final NumberPicker numberPicker = new NumberPicker(getActivity());
        // The tag carries the year the wheel currently refers to; the OK button reads it.
        numberPicker.setTag(year);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(items.size() - 1);
        numberPicker.setDisplayedValues(items.toArray(new String[0]));
        numberPicker.setWrapSelectorWheel(dateOverlap);
        numberPicker.setValue(defaultWheelIndex);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                if (range.equals(DataRange.DATA_RANGE_MONTH)) {
                    // The tag holds the year; wrapping between December and January changes it.
                    int tagYear = (int) numberPicker.getTag();
                    // Month indexes match Calendar months, so December is 11. Wrapping from 11 to
                    // 0 moves the year forward and from 0 to 11 moves it back.
                    if (oldValue == Calendar.DECEMBER && newValue == 0) {
                        ++tagYear;
                        titleView.setText(Integer.toString(tagYear));
                        numberPicker.setTag(tagYear);
                    } else if (oldValue == 0 && newValue == Calendar.DECEMBER) {
                        --tagYear;
                        titleView.setText(Integer.toString(tagYear));
                        numberPicker.setTag(tagYear);
                    }
                    // Wrapping stays on only while moving toward a year that is still inside
                    // startYear to currentYear. For example, scrolling down in startYear turns it
                    // off, so the wheel cannot go before January of that year.
                    if (newValue < oldValue && tagYear > startYear) {
                        numberPicker.setWrapSelectorWheel(true);
                    } else if (newValue > oldValue && tagYear < currentYear) {
                        numberPicker.setWrapSelectorWheel(true);
                    } else {
                        numberPicker.setWrapSelectorWheel(false);
                    }
                } else {
                    // In year mode the tag is parsed back from the displayed label, so the labels
                    // must stay plain numbers.
                    titleView.setText(numberPicker.getDisplayedValues()[newValue]);
                    numberPicker.setTag(Integer.parseInt(numberPicker.getDisplayedValues()[newValue]));
                }
            }
        });
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // editing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        builder.setView(numberPicker);

        builder.setPositiveButton(R.string.str_general_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sets the chosen year and month, puts the day on the billing day, then
                        // steps back one month. This undoes the month-ahead shift. For example,
                        // June 2021 with billing day 15 becomes 15 May 2021, whose period runs to
                        // 14 June.
                        if (range.equals(DataRange.DATA_RANGE_MONTH)) {
                            calendar.set(Calendar.YEAR, (int) numberPicker.getTag());
                            calendar.set(Calendar.MONTH, numberPicker.getValue());
                            int billingDay = 1;
                            try {
                                if (getCardData().getElectricPlan() != null) {
                                    billingDay = getCardData().getElectricPlan().getBillingDay();
                                }
                            } catch (CardDataException e) {
                                e.printStackTrace();
                            }
                            calendar.set(Calendar.DATE, billingDay);
                            calendar.add(Calendar.MONTH, -1);
                        } else if (range.equals(DataRange.DATA_RANGE_YEAR)) {
                            calendar.set(Calendar.YEAR, (int) numberPicker.getTag());
                        }
                        updatePickerText(calendar.getTimeInMillis());
                        onRangeChanged(range, calendar.getTimeInMillis());
                        dialogInterface.dismiss();
                    }
                });

        builder.setNegativeButton(getString(R.string.str_general_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Receives every range or time change from the tabs and pickers; the subclass loads and draws
     * data for it.
     */
    abstract public void onRangeChanged(DataRange range, long timestamp);

    @Override
    public void onDataEmpty() {
        // Ignore.
    }

    @Override
    public void onPointSelected(long timestamp, DataRange range) {
        // Ignore.
    }

    @Override
    public void onPressChanged(boolean pressed) {
        // Ignore.
    }

    /**
     * Reads whether the year tab was selected before switching. Only then is the month adjustment
     * forced and the shared calendar moved. For example, leaving the year tab for month on billing
     * day 15 May stores 15 April. In every other case the calendar keeps its time while the
     * subclass gets the adjusted timestamp.
     */
    public void selectRangeAt(DataRange range, long timestamp) {
        boolean newSelection = yearTab.isSelected();
        dataRange = range;
        yearTab.setSelected(false);
        monthTab.setSelected(false);
        weekTab.setSelected(false);
        dayTab.setSelected(false);
        switch (range) {
            case DATA_RANGE_DAY:
                dayTab.setSelected(true);
                break;
            case DATA_RANGE_WEEK:
                weekTab.setSelected(true);
                break;
            case DATA_RANGE_MONTH:
                monthTab.setSelected(true);
                timestamp = adjustToPreviousMonth(timestamp, newSelection);
                break;
            case DATA_RANGE_YEAR:
                yearTab.setSelected(true);
                break;
        }
        if (newSelection) {
            setCalendarTime(timestamp);
        }
        // dataRange is already updated, so the subclass and the picker label both see the new
        // range.
        onRangeChanged(dataRange, timestamp);
        updatePickerText(timestamp);
    }

    /**
     * Arrays are read in parallel up to colors.length, and colors holds color resource ids. Each
     * entry appends one inflated row whose cells are found by the tags "rate", "fee" and "degree".
     */
    public void updateFeeSummary(int[] colors, String[] rates, String[] fees, String[] degrees) {
        if (rates.length != fees.length && rates.length != degrees.length) {
            return;
        }

        // The first two rows of the summary table are fixed; the rest are rebuilt.
        if (summaryTable.getChildCount() > 2) {
            for (int i = 0; i < colors.length; i++) {
                summaryTable.removeViewAt(2);
            }
        }
        for (int i = 0; i < colors.length; i++) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_component_electricity_fee_summarize_item,
                    summaryTable);
            TableRow row = (TableRow) summaryTable.getChildAt(i + 2);
            TextView view = row.findViewWithTag("rate");
            view.setText(rates[i]);
            // The drawable is copied and mutated so each row's color does not change other users
            // of the same resource. Bounds of 12 dp are needed because setCompoundDrawables uses
            // the drawable's own bounds.
            GradientDrawable circleIcon =
                    (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.ic_oval).
                            getConstantState().newDrawable().mutate();
            circleIcon.setBounds(0, 0, DimensionUtils.dpToPx(12), DimensionUtils.dpToPx(12));
            circleIcon.setColor(ContextCompat.getColor(getContext(), colors[i]));

            view.setCompoundDrawables(circleIcon, null, null, null);
            view.setCompoundDrawablePadding(DimensionUtils.dpToPx(10));

            view = row.findViewWithTag("fee");
            view.setText(fees[i]);

            view = row.findViewWithTag("degree");
            view.setText(degrees[i]);
        }
    }

    public void updateDetailTable(String timeString, String[] labels, List<T> details) {
        if (detailTable != null) {
            // Rebuilds the table with a header row whose single cell spans all label columns,
            // followed by one row of labels in the default style.
            detailTable.removeAllViews();
            detailTable.addView(createSummaryRow(new String[] {timeString},
                new int[]{labels.length}, new int[]{R.style.Subtitle2}));
            detailTable.addView(createSummaryRow(labels, null, null));
        }
    }

    @Override
    protected void bindCard(T2 data) {
        if (data != null) {
            // The card's listener is cleared before the fragment takes it over.
            data.setListener(null);
            // Runs before the view exists (CardFragment.create), so the chart type is asked for
            // here rather than read from the field that onViewInflated sets.
            showInfoMenu = isHokkaidoPlan(data.getElectricPlan().getMeterPlan());
        }
    }

    private boolean isHokkaidoPlan(MeterPlan p) {
        // True only for the plain Consumption chart type with that one meter plan;
        // ConsumptionReverse never shows the info menu.
        return ChartType.Consumption.equals(getChartType()) && (p == MeterPlan.Hokkaido_Etime3Plus);
    }

    /**
     * A dialog timeout is treated like a failed load and shows the no-data layout.
     */
    @Override
    public void onDialogTimeout(StateDialogBuilder builder) {
        setContentHidden(true);
    }

    /**
     * values, span and styles are parallel arrays; a null span keeps default layout parameters and
     * a null styles uses Callout_Gray for every cell.
     */
    public TableRow createSummaryRow(String[] values, int[] span, int[] styles) {
        TableRow row = new TableRow(getContext());
        int padding = DimensionUtils.dpToPx(11);
        for (int i = 0; i < values.length; ++i) {
            int style = styles != null ? styles[i] : R.style.Callout_Gray;
            TextView view = new TextView(new android.view.ContextThemeWrapper(getContext(),
                    style), null, 0);
            if (span != null) {
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.span = span[i];
                view.setLayoutParams(params);
            }

            view.setText(values[i]);
            view.setPadding(0, padding, 0, padding);
            row.addView(view);
        }
        return row;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public String formatTime(long time) {
        // Each format is built on first use for its range and then reused. Day shows an hour range
        // from time to time plus one hour; week and month share one format. Any other range
        // returns null.
        switch (getDataRange()) {
            case DATA_RANGE_DAY:
                if (dayFormat == null) {
                    dayFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_day_2));
                }
                if (hourRangeFormat == null) {
                    hourRangeFormat = "%s-%s" + getString(R.string.str_pattern_time_hour);
                }

                return String.format(hourRangeFormat, dayFormat.format(time),
                        dayFormat.format(time + DateUtils.HOUR_IN_MILLIS));
            case DATA_RANGE_WEEK:
            case DATA_RANGE_MONTH:
                if (monthFormat == null) {
                    monthFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_month_2));
                }
                return monthFormat.format(time);
            case DATA_RANGE_YEAR:
                if (yearFormat == null) {
                    yearFormat = new SimpleDateFormat(getString(R.string.str_pattern_chart_range_year_2));
                }
                return yearFormat.format(time);
        }
        return null;
    }
}
