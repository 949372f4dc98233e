/*
 * Turns cumulative meter readings from an energy device's gateway into consumption (degree) and
 * charge (fee) entries under a PricingPlan. Both public methods request readings for a list of
 * timestamps and process the events on a new thread. Each entry needs the cumulative reading at
 * the start of its billing period, which getBaseConsumptionAmount supplies from EnergyDataCache or
 * from another gateway request. The worker waits on a per-call lock for each base, sharing a
 * MonthAccumulator with those callbacks. Charges are computed from usage measured since a period's
 * base reading, and results or failures go to the caller's callback.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGateway.INDGatewayResultCallback;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import electricity.plan.PricingPlan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FeeHelper {

    /**
     * One result row: timestamp is the sample the row belongs to, degree the consumption
     * attributed to it, fee the charge for it. The setters are private, so only FeeHelper fills
     * entries.
     */
    public static class FeeEntry {

        private long timestamp;
        private double fee;
        private double degree;

        public long getTimestamp() {
            return timestamp;
        }

        public double getFee() {
            return fee;
        }

        private void setFee(double fee) {
            this.fee = fee;
        }

        public double getDegree() {
            return degree;
        }

        private void setDegree(double degree) {
            this.degree = degree;
        }

        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Produces entries for the timestamps after the first; each holds the usage and charge from
     * the start of that timestamp's billing period up to the reading at it. Events are paired with
     * timestamps by list index. When no gateway exists for the device's host, the method fails at
     * once and passes a null gateway to onFailure.
     */
    public static void getMonthConsumptionAmount(Context context, NDEnergyDevice energyDevice, List<Long> timestamps,
                                                 final PricingPlan pricingPlan, final INDGatewayResultCallback<List<FeeEntry>> callback) {

        GenericNDGateway gateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(energyDevice.getEnergyDeviceHostId());

        AppLog.debugTagged("FeeHelper", "getMonthConsumptionAmount(): energyDevice: " + energyDevice.getEnergyDeviceName());

        if (gateway != null) {
            gateway.getCumulativeData(energyDevice, timestamps, new INDGatewayResultCallback<List<AccessoryEvent>>() {
                @Override
                public void onSuccess(final NDGateway gateway, final List<AccessoryEvent> events) {
                    // Processing runs on its own thread because the loop blocks in lock.wait()
                    // while each base reading is fetched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (events != null) {
                                    final Object lock = new Object();

                                    final List<FeeEntry> entries = new ArrayList<>();

                                    // current month
                                    Calendar calendar = Calendar.getInstance();

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

                                    // skip first event
                                    final MonthAccumulator monthAccumulator = new MonthAccumulator();
                                    // i indexes both events and timestamps, and index 0 never
                                    // becomes an entry; with three timestamps the result holds at
                                    // most two entries, for timestamps 1 and 2.
                                    for (int i = 1; i < events.size(); i++) {

                                        FeeEntry feeEntry = new FeeEntry();

                                        AccessoryEvent event = events.get(i);
                                        // An event with an empty value produces no entry, so the
                                        // result can be shorter than the timestamps and its
                                        // positions need not match theirs.
                                        if (!TextUtils.isEmpty(event.msg_value)) {
                                            // get consumption amount
                                            double amount0 = Double.parseDouble(event.msg_value);

                                            // get time
                                            final Long timestamp0 = timestamps.get(i);

                                            feeEntry.setTimestamp(timestamp0);

                                            AppLog.info("FeeHelper", "** raw_time: " + sdf.format(new Date(event.timestamp)) + ": " + event.timestamp);
                                            AppLog.info("FeeHelper", "** amount0 of month: " + sdf.format(new Date(timestamp0)) + ":" + amount0);

                                            calendar.setTimeInMillis(timestamp0);
                                            // month is read from the calendar that CalendarHelper
                                            // builds from timestamp0 and the plan's billing day;
                                            // this reassignment discards the value set by
                                            // setTimeInMillis just above.
                                            calendar = CalendarHelper.getMonthDayCalendar(timestamp0, pricingPlan.getBillingDay());
                                            final int month = calendar.get(Calendar.MONTH);

                                            // get base consumption amount of month
                                            synchronized (lock) {
                                                // -1 marks the base as not yet known, and the wait
                                                // check below relies on it. On a cache hit
                                                // getBaseConsumptionAmount calls back synchronously
                                                // on this thread, which re-enters this lock because
                                                // Java monitors are reentrant, so the base may
                                                // already be set when the call returns.
                                                monthAccumulator.setBaseAmount(-1);
                                                FeeHelper.getBaseConsumptionAmount(context,
                                                        energyDevice,
                                                        timestamp0,
                                                        pricingPlan.getBillingDay(),
                                                        new INDGatewayResultCallback<AccessoryEvent>() {
                                                            @Override
                                                            public void onSuccess(NDGateway innerGateway, AccessoryEvent event) {
                                                                synchronized (lock) {
                                                                    // get base consumption amount of month
                                                                    monthAccumulator.setBaseAmount(Double.parseDouble(event.msg_value));

                                                                    // The month is stored with the base so the
                                                                    // accumulator records which period the base belongs
                                                                    // to; this method never reads it back.
                                                                    monthAccumulator.setMonth(month);

                                                                    AppLog.info("FeeHelper", "baseAmount0 of Month: " + month + ": " + monthAccumulator.getBaseAmount());
                                                                    // Wakes the worker waiting below; on a synchronous
                                                                    // callback nobody waits yet and the notify has no
                                                                    // effect.
                                                                    lock.notify();
                                                                }

                                                            }

                                                            @Override
                                                            public void onFailure(NDGateway innerGateway, Throwable throwable) {
                                                                synchronized (lock) {
                                                                    monthAccumulator.setFailed(true);
                                                                    // The caller's failure callback runs here, inside
                                                                    // the lock and on the thread delivering the failure.
                                                                    // The worker then sees failed and returns, so the
                                                                    // caller gets this failure and no success.
                                                                    callback.onFailure(innerGateway, throwable);

                                                                    AppLog.info("FeeHelper", "fail0: " + throwable.getMessage());

                                                                    lock.notify();
                                                                }

                                                            }
                                                        });

                                                // Checking and waiting in the same synchronized
                                                // block prevents a lost wake-up. An asynchronous
                                                // callback cannot take the lock until wait()
                                                // releases it, so its notify always arrives after
                                                // the wait has begun.
                                                if (monthAccumulator.getBaseAmount() < 0 && !monthAccumulator.isFailed()) {
                                                    lock.wait();
                                                }
                                            }

                                            if (monthAccumulator.isFailed()) {
                                                return;
                                            }

                                            // calculate fee 0
                                            double degree0 = amount0 - monthAccumulator.baseAmount;

                                            // calculate consumption fee
                                            double fee0 = pricingPlan.computeCharge(degree0);

                                            AppLog.info("FeeHelper", "consumption of Month: " + sdf.format(new Date(timestamp0)) + ": " + (amount0 - monthAccumulator.getBaseAmount()));

                                            // Worked example: a reading of 1250.5 against a period
                                            // base of 1200.0 gives degree0 50.5 and fee0
                                            // computeCharge(50.5). Events whose own gateway
                                            // timestamp, not the requested one, is before the
                                            // fixed cutoff constant are still added, with both
                                            // values zeroed.
                                            if (event.timestamp < 1451610061000l) {
                                                fee0 = degree0 = 0;
                                            }

                                            feeEntry.setDegree(degree0);
                                            feeEntry.setFee(fee0);
                                            feeEntry.setTimestamp(timestamp0);
                                            entries.add(feeEntry);
                                        }
                                    }

                                    // Delivered on the worker thread; gateway here is the
                                    // NDGateway passed to this onSuccess, which shadows the outer
                                    // GenericNDGateway local.
                                    callback.onSuccess(gateway, entries);
                                } else {
                                    callback.onFailure(gateway, new Exception("accessory event is null"));
                                }

                            } catch (final InterruptedException e) {
                                // An interrupt while waiting for a base reading ends the run with
                                // a failure instead of partial entries.
                                callback.onFailure(gateway, e);
                            }
                        }
                    }).start();
                }

                @Override
                public void onFailure(NDGateway innerGateway, Throwable throwable) {
                    callback.onFailure(innerGateway, throwable);
                }
            });
        } else {
            callback.onFailure(gateway, new Exception("gateway not exist"));
        }

    }

    /**
     * Produces one entry per pair of consecutive timestamps, holding the usage between the two
     * readings and the charge that usage adds within its billing period. Entry i covers timestamps
     * i to i+1 and is stamped with the later one, so n timestamps give n-1 entries.
     * Collections.sort reorders the caller's list in place before it is sent to the gateway, and
     * events are then paired with the sorted timestamps by index.
     */
    public static void getConsumptionAmounts(Context context, NDEnergyDevice energyDevice, List<Long> timestamps,
                                             final PricingPlan pricingPlan, final INDGatewayResultCallback<List<FeeEntry>> callback) {
        Collections.sort(timestamps);

        GenericNDGateway gateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(energyDevice.getEnergyDeviceHostId());

        if (gateway != null) {
            gateway.getCumulativeData(energyDevice, timestamps, new INDGatewayResultCallback<List<AccessoryEvent>>() {
                @Override
                public void onSuccess(final NDGateway gateway, final List<AccessoryEvent> events) {
                    // Same off-thread processing as getMonthConsumptionAmount, but one lock and
                    // accumulator serve all pairs so a pair can reuse the charge saved by the one
                    // before it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (events != null) {
                                    final Object lock = new Object();

                                    final List<FeeEntry> entries = new ArrayList<>();

                                    // current date
                                    Calendar calendar = Calendar.getInstance();

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    final MonthAccumulator monthAccumulator = new MonthAccumulator();
                                    for (int i = 0; i < events.size() - 1; i++) {

                                        FeeEntry feeEntry = new FeeEntry();

                                        AccessoryEvent event0 = events.get(i);
                                        AccessoryEvent event1 = events.get(i + 1);

                                        // If either reading is empty the pair still gets an entry,
                                        // with zero degree and fee in the else branch below, so
                                        // each pair keeps one slot.
                                        if (!TextUtils.isEmpty(event0.msg_value) && !TextUtils.isEmpty(event1.msg_value)) {

                                            // get consumption amount
                                            double amount0 = Double.parseDouble(event0.msg_value);
                                            double amount1 = Double.parseDouble(event1.msg_value);

                                            // get time
                                            final Long timestamp0 = timestamps.get(i);
                                            final Long timestamp1 = timestamps.get(i + 1);

                                            feeEntry.setTimestamp(timestamp1);

                                            AppLog.info("FeeHelper", "t0: " + sdf.format(new Date(timestamp0)) + "/" + event0.msg_value);
                                            AppLog.info("FeeHelper", "t1: " + sdf.format(new Date(timestamp1)) + "/" + event1.msg_value);

                                            // Before the cutoff constant the consumption is still
                                            // reported but charged nothing; this branch fetches no
                                            // base and leaves the accumulator's saved fee
                                            // unchanged.
                                            if (event1.timestamp < 1451610061000l) {
                                                feeEntry.setDegree(amount1 - amount0);
                                                feeEntry.setFee(0);
                                                entries.add(i, feeEntry);
                                            } else {

                                                final int month0;
                                                final int month1;
                                                double fee0 = 0;

                                                feeEntry.setDegree(amount1 - amount0);

                                                // month0 and month1 are the Calendar.MONTH values of
                                                // the billing-day calendars; comparing them decides
                                                // whether the pair crosses into another billing
                                                // period.
                                                month0 = CalendarHelper.getMonthDayCalendar(timestamp0, pricingPlan.getBillingDay()).get(Calendar.MONTH);
                                                AppLog.info("FeeHelper", sdf.format(new Date(timestamp0)) + ", month" + (0) + ": " + month0);

                                                month1 = CalendarHelper.getMonthDayCalendar(timestamp1, pricingPlan.getBillingDay()).get(Calendar.MONTH);
                                                AppLog.info("FeeHelper", sdf.format(new Date(timestamp1)) + ", month" + (1) + ": " + month1);

                                                // get base consumption amount of month
                                                synchronized (lock) {
                                                    // Each pair refetches the base of timestamp0's
                                                    // period, with the same reset-then-wait handshake as
                                                    // getMonthConsumptionAmount; this callback also
                                                    // records month0 as the accumulator's month.
                                                    monthAccumulator.setBaseAmount(-1);
                                                    FeeHelper.getBaseConsumptionAmount(context,
                                                            energyDevice,
                                                            timestamp0,
                                                            pricingPlan.getBillingDay(),
                                                            new INDGatewayResultCallback<AccessoryEvent>() {
                                                                @Override
                                                                public void onSuccess(NDGateway innerGateway, AccessoryEvent event) {
                                                                    synchronized (lock) {
                                                                        // get base consumption amount of month
                                                                        monthAccumulator.setBaseAmount(Double.parseDouble(event.msg_value));

                                                                        monthAccumulator.setMonth(month0);

                                                                        AppLog.debugTagged("FeeHelper", "baseAmount0 of Month: " + month0 + ": " + monthAccumulator.getBaseAmount());
                                                                        lock.notify();
                                                                    }

                                                                }

                                                                @Override
                                                                public void onFailure(NDGateway innerGateway, Throwable throwable) {
                                                                    synchronized (lock) {
                                                                        monthAccumulator.setFailed(true);
                                                                        callback.onFailure(innerGateway, throwable);

                                                                        AppLog.info("FeeHelper", "fail0: " + throwable.getMessage());

                                                                        lock.notify();
                                                                    }

                                                                }
                                                            });

                                                    if (monthAccumulator.getBaseAmount() < 0 && !monthAccumulator.isFailed()) {
                                                        lock.wait();
                                                    }
                                                }

                                                if (monthAccumulator.isFailed()) {
                                                    return;
                                                }

                                                // calculate fee 0
                                                if (i != 0 && entries.size() == i && month1 == month0) {
                                                    // fee0 is the charge already counted in this period
                                                    // up to timestamp0, so fee1 - fee0 below is what
                                                    // this pair adds. If this is not the first pair,
                                                    // every earlier pair has added its entry and both
                                                    // ends share a month, then the fee1 saved by the
                                                    // previous pair, the charge from the base to this
                                                    // same timestamp0, is reused instead of recomputed.
                                                    if (monthAccumulator.getFee() >= 0) {
                                                        fee0 = monthAccumulator.getFee();
                                                    }

                                                } else if (month1 == month0) {
                                                    // The first pair has no saved charge, so fee0 is
                                                    // computed from the reading at timestamp0. Example:
                                                    // base 1000, amount0 1100 and amount1 1150 give fee0
                                                    // = calculateCharge(100) and fee1 =
                                                    // calculateCharge(150), so the entry gets their
                                                    // difference as fee for a degree of 50.
                                                    fee0 = pricingPlan.calculateCharge(amount0 - monthAccumulator.getBaseAmount());
                                                    AppLog.info("FeeHelper", "fee0 degree: " + (amount0 - monthAccumulator.getBaseAmount()) + ", fee0: " + fee0);
                                                } else {
                                                    // The pair crosses into another period. fee0 stays 0
                                                    // and the base is replaced by that of timestamp1's
                                                    // period, so the fee covers only usage from the new
                                                    // base to timestamp1 while the degree still spans
                                                    // the whole pair.
                                                    synchronized (lock) {
                                                        final int month = monthAccumulator.getMonth();

                                                        FeeHelper.getBaseConsumptionAmount(context,
                                                                energyDevice,
                                                                timestamp1,
                                                                pricingPlan.getBillingDay(),
                                                                new INDGatewayResultCallback<AccessoryEvent>() {
                                                                    @Override
                                                                    public void onSuccess(NDGateway innerGateway, AccessoryEvent event) {
                                                                        synchronized (lock) {
                                                                            // get base consumption amount of month
                                                                            monthAccumulator.setBaseAmount(Double.parseDouble(event.msg_value));

                                                                            monthAccumulator.setMonth(month1);

                                                                            lock.notify();
                                                                        }

                                                                    }

                                                                    @Override
                                                                    public void onFailure(NDGateway innerGateway, Throwable throwable) {
                                                                        synchronized (lock) {
                                                                            monthAccumulator.setFailed(true);
                                                                            callback.onFailure(innerGateway, throwable);

                                                                            AppLog.info("FeeHelper", "fail1: " + throwable.getMessage());

                                                                            lock.notify();
                                                                        }

                                                                    }
                                                                });

                                                        // baseAmount was not reset to -1 before this
                                                        // request, so the wait is keyed on the month
                                                        // instead: it ends when the callback changes the
                                                        // month from month0 to month1. After a synchronous
                                                        // callback the month has already changed and there
                                                        // is no wait.
                                                        if (month == monthAccumulator.getMonth() && !monthAccumulator.isFailed()) {
                                                            lock.wait();
                                                        }
                                                    }
                                                }

                                                if (monthAccumulator.isFailed()) {
                                                    return;
                                                }

                                                // calculate fee 1
                                                AppLog.info("FeeHelper", "fee1_time: " + sdf.format(new Date(event1.timestamp)));

                                                AppLog.info("FeeHelper", "fee1 degree: " + String.format("%f-%f = %f", amount1, monthAccumulator.getBaseAmount(), amount1 - monthAccumulator.getBaseAmount()));

                                                // fee1 is the charge from the current base to
                                                // timestamp1; saving it lets the next pair in the
                                                // same period use it as its fee0.
                                                final double fee1 = pricingPlan.calculateCharge(amount1 - monthAccumulator.getBaseAmount());

                                                // save month fee
                                                monthAccumulator.setFee(fee1);

                                                AppLog.info("FeeHelper", "fee1_result: " + String.format("%s-%f = %f", fee1, fee0, fee1 - fee0));
                                                AppLog.info("FeeHelper", "========");

                                                feeEntry.setFee(fee1 - fee0);

                                                // Inserting at i is the same as appending, because
                                                // each earlier pair added exactly one entry.
                                                entries.add(i, feeEntry);
                                            }
                                        } else {
                                            // Pairs with a missing reading are logged and kept as
                                            // zero entries rather than dropped.
                                            AppLog.warn("FeeHelper", "[" + gateway.getName() + "] find null data event.");

                                            feeEntry.setDegree(0);
                                            feeEntry.setFee(0);
                                            entries.add(i, feeEntry);
                                        }
                                    }

                                    callback.onSuccess(gateway, entries);
                                } else {
                                    callback.onFailure(gateway, new Exception("accessory event is null"));
                                }

                            } catch (final InterruptedException e) {
                                callback.onFailure(gateway, e);
                            }
                        }
                    }).start();
                }

                @Override
                public void onFailure(NDGateway innerGateway, Throwable throwable) {
                    callback.onFailure(innerGateway, throwable);
                }
            });
        } else {
            callback.onFailure(gateway, new Exception("gateway not exist"));
        }
    }

    /**
     * Mutable state shared by one call's worker thread and its base-reading callbacks; the
     * callbacks write it under that call's lock. baseAmount -1 means no base yet, month is the
     * Calendar.MONTH the base belongs to, fee is the last saved fee1, and failed stops the loop
     * after a failure has been reported.
     */
    private static final class MonthAccumulator {

        private double fee = 0;
        private double baseAmount = -1;
        private int month;
        private boolean failed;

        public boolean isFailed() {
            return failed;
        }

        public void setFailed(boolean failed) {
            this.failed = failed;
        }

        public double getFee() {
            return fee;
        }

        public int getMonth() {
            return month;
        }

        public double getBaseAmount() {
            return baseAmount;
        }

        public void setFee(double fee) {
            this.fee = fee;
        }

        public void setBaseAmount(double baseAmount) {
            this.baseAmount = baseAmount;
        }

        public void setMonth(int month) {
            this.month = month;
        }
    }

    /**
     * Finds the cumulative reading at the start of the billing period containing eventTime. A
     * cached value from EnergyDataCache is reported at once through callback.onSuccess on the
     * calling thread. Otherwise readings from the period start to now are requested from the
     * gateway, and the first one is used and cached. A negative cached value counts as absent.
     */
    @SuppressLint("ApplySharedPref")
    private static void getBaseConsumptionAmount(final Context context, NDEnergyDevice energyDevice, long eventTime, int billingDay,
                                                  final INDGatewayResultCallback<AccessoryEvent> callback) {
        // get first day of month
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The period start comes from CalendarHelper with the billing day; its millisecond value,
        // together with host and device id, is the cache key.
        Calendar cal = CalendarHelper.getMonthDayCalendar(eventTime, billingDay);
        final long firstDayTimestamp = cal.getTimeInMillis();


        double firstDayBaseValue = EnergyDataCache.getInstance(context)
                .getBaseConsumption(energyDevice.getEnergyDeviceHostId(), energyDevice.getEnergyDeviceId(), firstDayTimestamp);

        final GenericNDGateway gateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(energyDevice.getEnergyDeviceHostId());

        if (firstDayBaseValue < 0) {

            List<Long> timestamps = new ArrayList<>(1);

            // The request spans the period start to the current time; only the first returned
            // event is used.
            timestamps.add(cal.getTimeInMillis());
            timestamps.add(System.currentTimeMillis());

            // A missing or disconnected gateway fails at once with "not connected"; a null gateway
            // is passed on as it is.
            if (gateway != null && gateway.isConnected()) {
                gateway.getCumulativeData(energyDevice, timestamps, new INDGatewayResultCallback<List<AccessoryEvent>>() {

                    @Override
                    public void onSuccess(NDGateway gateway, List<AccessoryEvent> events) {
                        AccessoryEvent result = null;

                        if (events != null && events.size() > 0) {
                            result = events.get(0);
                            double value;

                            // A first event stamped before the cutoff constant or after the
                            // current time is not trusted. Its msg_value is overwritten with the
                            // cache's first value for the device, so the callback receives that
                            // value in place of the reading.
                            if (result.timestamp < 1451610061000l || result.timestamp > System.currentTimeMillis()) {
                                // use default value
                                EnergyDataCache energyDataCache = EnergyDataCache.getInstance(context);
                                value = Double.parseDouble(String.valueOf(energyDataCache.getFirstValue(
                                        energyDevice.getEnergyDeviceHostId(),
                                        energyDevice.getEnergyDeviceId(),
                                        false)));

                                result.msg_value = String.valueOf(value);
                            } else {
                                if (TextUtils.isEmpty(result.msg_value)) {
                                    // An in-range event without a value fails and nothing is
                                    // cached.
                                    callback.onFailure(gateway, new IllegalArgumentException("event data is null"));

                                    return;
                                } else {
                                    value = Double.parseDouble(result.msg_value);
                                }
                            }

                            // The value is cached as a float, so later cache hits return it at
                            // float precision; the returned event keeps the reading's own
                            // timestamp.
                            AppLog.info("FeeHelper", "getBaseConsumptionAmount onSuccess: " + sdf.format(new Date(firstDayTimestamp)) + "/" + value);

                            // update base consumption amount
                            EnergyDataCache.getInstance(context)
                                    .setBaseConsumption(energyDevice.getEnergyDeviceHostId(), energyDevice.getEnergyDeviceId(), firstDayTimestamp, (float) value);
                        } else {
                            AppLog.info("FeeHelper", "getBaseConsumptionAmount(): not found");
                        }

                        // An empty event list is reported as a failure.
                        if (result == null) {
                            callback.onFailure(gateway, new Exception("base consumption not found"));
                            return;
                        }
                        callback.onSuccess(gateway, result);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable throwable) {
                        AppLog.info("FeeHelper", "getBaseConsumptionAmount onFailure 1");

                        callback.onFailure(gateway, throwable);
                    }
                });
            } else {
                AppLog.info("FeeHelper", "getBaseConsumptionAmount onFailure 2");
                callback.onFailure(gateway, new Exception("not connected"));
            }
        } else {
            // Cache hit: a synthetic event carries the cached base as its string value and the
            // period start as its timestamp. The gateway argument may be null here, since only the
            // cache was consulted.
            callback.onSuccess(gateway, new AccessoryEvent(
                    -1,
                    energyDevice.getEnergyDeviceId(),
                    energyDevice.getEnergyDeviceHostId(),
                    energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL),
                    energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL),
                    String.valueOf(firstDayBaseValue),
                    firstDayTimestamp,
                    false));
        }

    }


}
