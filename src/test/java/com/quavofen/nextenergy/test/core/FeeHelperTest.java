/*
 * Checks FeeHelper's consumption and fee figures against meter readings recorded at the gateway
 * that GatewayTestBase starts. Each test records readings around billing-period starts, builds a
 * Tokyo_MeterLightB calculator for 30A with billing day 1, and passes FeeHelper a list of times.
 * The result callback stores either the entry list or the failure in an AtomicReference, which
 * await polls. The asserted fees give a contract charge of 858, plus 20 per unit for the first 120
 * units and 25 per unit beyond. getMonthConsumptionAmount measures each time from its own
 * billing-month start, while getConsumptionAmounts measures the interval since the previous time.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.electricity.plan.MeterPlan;
import app.util.FeeHelper;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.nextenergy.test.support.TestSupport;

import electricity.plan.PlanCalculatorFactory;
import electricity.plan.PricingPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The month's consumption is the meter's cumulative reading less the reading at the start
 * of the billing period, both fetched from the gateway, and its fee comes from the plan.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeHelperTest extends GatewayTestBase {

    /**
     * One minute in milliseconds; every reading is placed ten minutes before the time it is asked
     * for.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void monthConsumptionAndFeeComeFromTheGatewaysCumulativeReadings() throws Exception {
        GenericNDGateway gw = connect();
        NDEnergyDevice meter = (NDEnergyDevice) gw.getAccessory(METER);

        // Billing day 1 of last month, and a reading ten days into it.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        // Midnight on the first of last month, matching billing_day 1 in the plan details below.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long periodStart = start.getTimeInMillis();
        long tenDaysIn = periodStart + 10 * 24 * 60 * MINUTE;
        // 1000 is recorded just before the period start and 1200 just before day ten, so the
        // consumption asked for is 1200 - 1000 = 200.
        standIn.recordValue(METER, "288", "88e0", 1000.0, periodStart - 10 * MINUTE);
        standIn.recordValue(METER, "288", "88e0", 1200.0, tenDaysIn - 10 * MINUTE);

        PricingPlan plan = PlanCalculatorFactory.createCalculatorWithDetails(app,
                MeterPlan.Tokyo_MeterLightB.getCode(), "{\"amp_level\":\"30A\",\"billing_day\":1}");
        AtomicReference<Object> result = new AtomicReference<>();
        // The first time is the period start and yields no entry of its own: the single entry
        // belongs to the second time, as the size and timestamp asserts show.
        FeeHelper.getMonthConsumptionAmount(app, meter, new ArrayList<>(Arrays.asList(periodStart, tenDaysIn)), plan,
                new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
                    @Override
                    public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> entries) {
                        result.set(entries);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable throwable) {
                        result.set(throwable);
                    }
                });
        await("fee entries", () -> result.get() != null);

        // The assert message prints the stored value, so a failure shows its exception text.
        assertTrue(String.valueOf(result.get()), result.get() instanceof List);
        @SuppressWarnings("unchecked")
        List<FeeHelper.FeeEntry> entries = (List<FeeHelper.FeeEntry>) result.get();
        assertEquals(1, entries.size());
        assertEquals(tenDaysIn, entries.get(0).getTimestamp());
        assertEquals(200, entries.get(0).getDegree(), 0.001);
        // 858 contract + 80 * 25 + 120 * 20
        assertEquals(5258, entries.get(0).getFee(), 0.001);
    }

    /**
     * Readings of two past billing months (billing day 1), before the month the test above uses:
     * the later month's start reads 1300. No base reading is cached yet.
     */
    private long[] recordTwoMonths() throws Exception {
        // Clears the cached energy data so that no base reading from an earlier test is used.
        TestSupport.dropSingletons("com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -3);
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long firstStart = start.getTimeInMillis();
        start.add(Calendar.MONTH, 1);
        long secondStart = start.getTimeInMillis();
        long day = 24 * 60 * MINUTE;
        standIn.recordValue(METER, "288", "88e0", 1000.0, firstStart - 10 * MINUTE);
        standIn.recordValue(METER, "288", "88e0", 1100.0, firstStart + 5 * day - 10 * MINUTE);
        standIn.recordValue(METER, "288", "88e0", 1150.0, firstStart + 10 * day - 10 * MINUTE);
        standIn.recordValue(METER, "288", "88e0", 1300.0, secondStart - 10 * MINUTE);
        standIn.recordValue(METER, "288", "88e0", 1340.0, secondStart + 5 * day - 10 * MINUTE);
        // t[0] is the first month's start (reading 1000), t[1] day 5 (1100), t[2] day 10 (1150),
        // and t[3] day 5 of the second month (1340, against 1300 at that month's start).
        return new long[]{firstStart, firstStart + 5 * day, firstStart + 10 * day, secondStart + 5 * day};
    }

    /** Connects, records two billing months at the meter and asks for the fees at the given times of recordTwoMonths. */
    @SuppressWarnings("unchecked")
    private List<FeeHelper.FeeEntry> fees(boolean month, int... points) throws Exception {
        NDEnergyDevice meter = (NDEnergyDevice) connect().getAccessory(METER);
        long[] t = recordTwoMonths();
        List<Long> times = new ArrayList<>();
        for (int point : points) {
            times.add(t[point]);
        }
        PricingPlan plan = PlanCalculatorFactory.createCalculatorWithDetails(app,
                MeterPlan.Tokyo_MeterLightB.getCode(), "{\"amp_level\":\"30A\",\"billing_day\":1}");
        AtomicReference<Object> result = new AtomicReference<>();
        NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>> callback =
                new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
                    @Override
                    public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> entries) {
                        result.set(entries);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable throwable) {
                        result.set(throwable);
                    }
                };
        // true asks for month-to-date figures per billing period; false asks for the difference
        // from the previous time.
        if (month) {
            FeeHelper.getMonthConsumptionAmount(app, meter, times, plan, callback);
        } else {
            FeeHelper.getConsumptionAmounts(app, meter, times, plan, callback);
        }
        await("fee entries", () -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof List);
        return (List<FeeHelper.FeeEntry>) result.get();
    }

    @Test
    public void eachMonthsConsumptionIsMeasuredFromItsOwnBillingPeriodStart() throws Exception {
        // Month to date at day 10 of the first month, then at day 5 of the next one.
        List<FeeHelper.FeeEntry> entries = fees(true, 0, 2, 3);
        // Three times give two entries: day 10 of the first month, 1150 - 1000 = 150, and day 5 of
        // the second, 1340 - 1300 = 40, each counted from its own month start.
        assertEquals(2, entries.size());
        assertEquals(150, entries.get(0).getDegree(), 0.001);
        assertEquals(40, entries.get(1).getDegree(), 0.001);
        // 858 contract + 40 * 20
        assertEquals(1658, entries.get(1).getFee(), 0.001);
    }

    @Test
    public void anIntervalRunningIntoANewBillingMonthIsChargedFromThatMonthsStart() throws Exception {
        // Times t[1], t[2] and t[3] give two intervals: day 5 to day 10 of the first month, and
        // day 10 to day 5 of the next month.
        List<FeeHelper.FeeEntry> entries = fees(false, 1, 2, 3);
        assertEquals(2, entries.size());
        // Same month: charge(150) - charge(100) = (858 + 120 * 20 + 30 * 25) - (858 + 100 * 20)
        assertEquals(50, entries.get(0).getDegree(), 0.001);
        // 4008 - 2858 = 1150: the interval is charged as the difference between the month-to-date
        // charges at its two ends.
        assertEquals(1150, entries.get(0).getFee(), 0.001);
        // Into the next month: only the 40 used since its start, 858 contract + 40 * 20
        assertEquals(190, entries.get(1).getDegree(), 0.001);
        // The degree keeps the whole 1340 - 1150 = 190, while the fee counts only the 1340 - 1300
        // = 40 units of the new month.
        assertEquals(1658, entries.get(1).getFee(), 0.001);
    }
}
