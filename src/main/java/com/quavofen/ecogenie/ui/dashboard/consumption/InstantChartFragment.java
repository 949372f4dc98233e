/*
 * Shows one hour of instant power readings as a line chart and as a time/value detail table.
 * setArguments reads the query start time and the theme from the bundle. bindViews then uses that
 * time to build the title, the chart color and an "HH:mm ~ HH:mm" header, and onGatewayReady asks
 * the card for chart data at the same time. The async callback fills the chart and table only if
 * the fragment is still added and the reply belongs to the latest load attempt. queryCalendar is
 * shared by bindViews and the callback, and each sets its time before reading it.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.CardFragment;

import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.ui.dashboard.widget.GradientFilledLineChart;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for showing instant consumption chart data.
 */

public class InstantChartFragment extends BaseConsumptionChartFragment<GradientFilledLineChart.DataPoint, EnergyBaseCard> {
    /**
     * Start of the queried hour in epoch milliseconds, or -1 when the bundle has no "query_time".
     */
    private long queryTime;
    private String title = "";
    /**
     * Load attempt number returned by showLoading for the current request; stays -1 until the
     * first load starts.
     */
    private int requestVersion = -1;
    /**
     * Value 3 selects the solar-panel strings and the yellow chart style; any other value,
     * including the default 1, selects the other set.
     */
    private int theme;
    private final Calendar queryCalendar = Calendar.getInstance();
    /**
     * Formats each detail-table row time to the second.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    @Override
    public void onGatewayReady() {
        try {
            // The attempt number is kept so the callback can compare it with getLoadAttempts() and
            // tell whether a newer load has started since.
            requestVersion = showLoading();
            getCardData().loadChartData(queryTime, new EnergyBaseCard.ChartDataCallback() {
                @Override
                @SuppressLint("SimpleDateFormat")
                public void onData(long requestDate, List<GradientFilledLineChart.DataPoint> data) {
                    // The callback can arrive after the fragment is detached, and the context and
                    // resource lookups below need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }

                    // Ignore results of an outdated request
                    if (requestVersion != getLoadAttempts()) {
                        // For example, if a reload raised the attempt count to 2 while request 1
                        // was pending, request 1's data stops here and only request 2's data is
                        // drawn.
                        return;
                    }

                    hideLoading();
                    setContentHidden(false);

                    getInstantChart().setDataDigits(0);
                    getInstantChart().setYAxisUnitVisible(true);

                    try {
                        // Values carry the unit "w" and two date patterns from resources. A
                        // DataRangeException is only logged, so the detail table below is still
                        // filled when the chart rejects the data.
                        getInstantChart().setDataWithFormats(data,"w", 0,
                                new SimpleDateFormat(getContext().
                                        getString(R.string.str_pattern_instant_range_day)),
                                new SimpleDateFormat(getContext().
                                        getString(R.string.str_pattern_aggregation_range_hour)));
                    } catch (GradientFilledLineChart.DataRangeException e) {
                        e.printStackTrace();
                    }
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
                    // The title date comes from the date reported with the data, not from
                    // queryTime.
                    queryCalendar.setTimeInMillis(requestDate);
                    // Theme 3 picks the solar-panel title and value-column strings; other themes
                    // pick the usage strings.
                    String titleFormat = theme == 3 ? getResources().getString(R.string.str_solar_panel_generated_power_list_d) : getResources().getString(R.string.lab_eul_d);
                    String valueLabel = theme == 3 ? getString(R.string.str_solar_panel_generated_power_watt) : getString(R.string.str_used_i_usage);
                    updateDetailTable(
                            String.format(titleFormat, dateFormat.format(queryCalendar.getTime())),
                            new String[] { getString(R.string.lab_list_t), valueLabel },
                            data);
                }

                @Override
                public void onError(Throwable error) {
                    // A failed load sets loading state 1, the same state as the CardDataException
                    // path below.
                    setLoadingState(1);
                }
            });
        } catch (CardFragment.CardDataException e) {
            // If the card data can't be obtained, no request is made and the screen gets the same
            // state 1 as a failed load.
            e.printStackTrace();
            setLoadingState(1);
        }

    }

    @Override
    public void onRangeChanged(ConsumptionChart.DataRange range, long rangeData) {}

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args is read without a null check, so the caller must pass a bundle; these values must
        // be set before bindViews and onGatewayReady use them.
        queryTime = args.getLong("query_time", -1);
        theme = args.getInt("theme", 1);
    }

    @Override
    public boolean hasGateway() {
        return true;
    }

    @Override
    public boolean shouldShowSummary() { return false; }

    @Override
    public ChartType getChartType() {
        return ChartType.Instant;
    }

    @Override
    public NDEnergyDevice.EnergyType getEnergyType() {
        return NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL;
    }

    @Override
    public String getTitle(Context context) {
        // Empty until bindViews builds the month/day title.
        return title;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);

        // Calendar.MONTH is zero-based, hence the +1 below; for example, month index 2 is shown as
        // "3".
        queryCalendar.setTimeInMillis(queryTime);
        if (theme != 3) {
            title = String.format(getResources().getString(R.string.lab_nav_ieug),
                    Integer.toString(queryCalendar.get(Calendar.MONTH) + 1),
                    Integer.toString(queryCalendar.get(Calendar.DAY_OF_MONTH)));
            getInstantChart().setChartColorStyle(GradientFilledLineChart.ColorStyle.BLUE);
        } else {
            title = String.format(getResources().getString(R.string.str_general_chart_date_title),
                    Integer.toString(queryCalendar.get(Calendar.MONTH) + 1),
                    Integer.toString(queryCalendar.get(Calendar.DAY_OF_MONTH)),
                    getResources().getString(R.string.str_general_solar_panel));
            getInstantChart().setChartColorStyle(GradientFilledLineChart.ColorStyle.YELLOW);
        }

        // The inflated layout's root must be a TextView for this cast to succeed.
        TextView header = (TextView) inflateExtraTitle(R.layout.view_component_instant_title);
        // The header spans one hour from queryTime, e.g. 14:00 ~ 15:00. A separate calendar is
        // used so queryCalendar keeps the start time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTimeInMillis(queryTime);
        // Adding an hour rolls the day over when needed, so a 23:00 start gives the header "23:00
        // ~ 00:00".
        toCalendar.add(Calendar.HOUR_OF_DAY, 1);

        header.setText(String.format("%s ~ %s", dateFormat.format(queryCalendar.getTime()), dateFormat.format(toCalendar.getTime())));
    }

    @Override
    public void updateDetailTable(String title, String[] headers, List<GradientFilledLineChart.DataPoint> data) {
        // The base class sets up the table title and headers; the loop below then appends one row
        // per data point.
        super.updateDetailTable(title, headers, data);

        for (GradientFilledLineChart.DataPoint point : data) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(point.timestamp);
            String value;
            // A point with no label and an attached activity shows the not-found string. Otherwise
            // the value is rounded to a whole number by "%.0f", so 1234.6 becomes "1235".
            if (point.label == null) {
                if (getActivity() != null) {
                    value = getActivity().getString(R.string.str_used_data_not_found);
                } else {
                    value = String.format("%.0f", point.value);
                }
            } else {
                value = String.format("%.0f", point.value);
            }
            // Each row has two equally weighted columns, time and value, both in the Footnote
            // style.
            String[] rowData = new String[]{timeFormat.format(calendar.getTime()), value};
            addDetailView(createSummaryRow(rowData, new int[]{1, 1}, new int[]{R.style.Footnote, R.style.Footnote}));
        }

    }
}
