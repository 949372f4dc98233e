package com.quavofen.ecogenie.ui.dashboard.data.card.consumption;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.util.CalendarHelper;
import app.util.FeeHelper;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Consumption card: the cost of the current and of the last day, week, month or year, one period
 * at a time (the selected tab). Costs come from the meter's cumulative readings priced by the
 * card's plan (FeeHelper); a loaded period is announced with payload 401.
 */
public abstract class ConsumptionDataCard<DATA extends ConsumptionDataCard, K extends NDAccessory>
        extends EnergyCardData<DATA, K> {

    public enum TimeRange {
        DAY, WEEK, MONTH, YEAR
    }

    /** Costs of one tab; ready once both periods are priced. */
    public static class TabCost {
        public int lastCost = -1;
        public int currentCost = -1;
        public Pair<Long, Long> lastRange;
        public Pair<Long, Long> currentRange;

        public boolean isReady() {
            return lastCost >= 0 && currentCost >= 0;
        }
    }

    private TimeRange period = TimeRange.DAY;
    private final Map<TimeRange, TabCost> tabCosts = new EnumMap<>(TimeRange.class);

    public ConsumptionDataCard(Context context, int type) {
        super(context, type);
    }

    public ConsumptionDataCard(Context context, int type, GenericNDGateway gateway, String accessoryId) {
        super(context, type, gateway, accessoryId);
    }

    public TimeRange getPeriod() {
        return period;
    }

    public TimeRange getSelectedPeriod() {
        return period;
    }

    public void setPeriod(TimeRange period) {
        this.period = period;
        notifyAdapter(401);
        if (getTabCost(period) == null) {
            loadTabCost(period);
        }
    }

    public TabCost getTabCost(TimeRange range) {
        return tabCosts.get(range);
    }

    /** Basic fee of the plan's current step when used, as a whole number (0 without a plan). */
    public int getPeakRate() {
        return getRatePlan() == null ? 0 : (int) Math.round(getRatePlan().getCurrentStep().getUsedFee());
    }

    /** Basic fee of the plan's current step when unused, as a whole number (0 without a plan). */
    public int getOffPeakRate() {
        return getRatePlan() == null ? 0 : (int) Math.round(getRatePlan().getCurrentStep().getUnusedFee());
    }

    public String getDataKey() {
        return getAccessoryId();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (gateway != null) {
            loadTabCost(period);
        }
    }

    @Override
    public void clearSavedState() {
        super.clearSavedState();
        tabCosts.clear();
    }

    private void loadTabCost(final TimeRange range) {
        if (gateway == null || getRatePlan() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CalendarHelper.getStartOfDay(now));
        long currentStart;
        long lastStart;
        switch (range) {
            case WEEK:
                cal.add(Calendar.DAY_OF_MONTH, -6);
                currentStart = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_MONTH, -7);
                lastStart = cal.getTimeInMillis();
                break;
            case MONTH:
                currentStart = CalendarHelper.getCurrentMonthBounds(getRatePlan().getBillingDay()).get(0);
                lastStart = CalendarHelper.getPreviousMonthBounds(getRatePlan().getBillingDay()).get(0);
                break;
            case YEAR:
                currentStart = CalendarHelper.getStartOfYear(now, getRatePlan().getBillingDay());
                cal.setTimeInMillis(currentStart);
                cal.add(Calendar.YEAR, -1);
                lastStart = cal.getTimeInMillis();
                break;
            default:
                currentStart = cal.getTimeInMillis();
                cal.add(Calendar.DAY_OF_MONTH, -1);
                lastStart = cal.getTimeInMillis();
                break;
        }
        final TabCost tabCost = new TabCost();
        tabCost.currentRange = new Pair<>(currentStart, now);
        tabCost.lastRange = new Pair<>(lastStart, currentStart - 1);
        // Readings at the last period's start, the current period's start and now give one row
        // for each period.
        FeeHelper.getConsumptionAmounts(getContext(), getEnergyDevice(),
                new ArrayList<>(Arrays.asList(lastStart, currentStart, now)), getBillingData(),
                new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
                    @Override
                    public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> result) {
                        if (result != null && result.size() >= 2) {
                            tabCost.lastCost = (int) Math.round(Math.max(0, result.get(0).getFee()));
                            tabCost.currentCost = (int) Math.round(Math.max(0, result.get(1).getFee()));
                        }
                        tabCosts.put(range, tabCost);
                        notifyAdapter(401);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable t) {
                        tabCosts.put(range, tabCost);
                        notifyAdapter(301);
                    }
                });
    }

    /**
     * Bars of the range that holds the timestamp, priced by the plan, for gateways whose firmware
     * has no fee query.
     */
    public void queryChartData(final ConsumptionChart.DataRange range, final long timestamp, final int[] colors,
                               final ConsumptionCallback callback) {
        List<Long> timestamps;
        int billingDay = getRatePlan() != null ? getRatePlan().getBillingDay() : 1;
        switch (range) {
            case DATA_RANGE_YEAR:
                // As the gateway's fee query (EpmQueryBuilder YEAR): the twelve billing months from
                // the previous December's billing day, each shown on the month after its start.
                timestamps = CalendarHelper.getYearMonthsOf(timestamp, billingDay);
                Calendar december = Calendar.getInstance();
                december.setTimeInMillis(timestamps.get(0));
                december.add(Calendar.MONTH, -1);
                timestamps.set(0, timestamps.get(0) - 1);
                timestamps.add(0, december.getTimeInMillis());
                timestamps.remove(timestamps.size() - 1);
                break;
            case DATA_RANGE_MONTH:
                timestamps = CalendarHelper.getMonthTimestamps(timestamp, billingDay);
                break;
            case DATA_RANGE_WEEK:
                timestamps = CalendarHelper.getWeekDays(timestamp);
                break;
            default:
                timestamps = CalendarHelper.getHoursOfDay(timestamp);
                break;
        }
        FeeHelper.getConsumptionAmounts(getContext(), getEnergyDevice(), new ArrayList<>(timestamps), getBillingData(),
                new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
                    // FeeHelper answers on its worker thread; the chart is drawn on the main one.
                    final Handler main = new Handler(Looper.getMainLooper());

                    @Override
                    public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> result) {
                        List<ConsumptionChart.DataPoint> points = new ArrayList<>();
                        boolean hasData = false;
                        for (FeeHelper.FeeEntry entry : result) {
                            hasData |= entry.getDegree() > 0;
                            // A year bar is stamped with its billing month's start, as the gateway's are.
                            long time = range == ConsumptionChart.DataRange.DATA_RANGE_YEAR
                                    ? CalendarHelper.getMonthDayCalendar(entry.getTimestamp(), billingDay).getTimeInMillis()
                                    : entry.getTimestamp();
                            points.add(new ConsumptionChart.DataPoint(new double[]{entry.getDegree()},
                                    new double[]{entry.getFee()}, colors, time));
                        }
                        final boolean loaded = hasData;
                        if (callback != null) {
                            main.post(() -> callback.onUsageLoaded(timestamp, points, loaded));
                        }
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable t) {
                        if (callback != null) {
                            main.post(() -> callback.onError(t));
                        }
                    }
                });
    }
}
