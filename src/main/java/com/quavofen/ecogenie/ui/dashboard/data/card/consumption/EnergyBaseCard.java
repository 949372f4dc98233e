/*
 * Base for dashboard cards of energy devices: it ties accessory attach and detach to sensor
 * listening, gateway firmware reports, rate-plan subscription and a probe for the earliest
 * cumulative readings. On attach, the sensor listener is registered and, when a handler is
 * supplied, the earliest normal and reverse cumulative readings are fetched unless both are
 * already cached. Firmware listening is registered on every attach. A firmware report records
 * whether the version is supported, notifies the adapter and only then subscribes to plan changes,
 * so plan callbacks follow a firmware report. A plan with a different tariff clears subclass
 * state, and detach undoes the registrations and resets the firmware flag.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.consumption;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import app.util.CalendarHelper;
import app.gateway.manager.GatewayManager;
import app.electricity.plan.ElectricityPlanManager;
import app.electricity.plan.RatePlan;
import app.log.AppLog;
import electricity.plan.PlanCalculatorFactory;
import electricity.plan.PricingPlan;

import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.CountdownTask;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SensorListenerBase;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.ui.dashboard.widget.GradientFilledLineChart;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EnergyBaseCard<DATA extends EnergyBaseCard, K extends NDAccessory>
        extends BaseCardData<DATA, K>
        implements AccessoryUpdateListener<K>,
        ElectricityPlanManager.PlanListener,
        GatewayManager.FirmwareUpdateListener
{
    private static String TAG = "EnergyBaseCardData";

    protected K placeholderAccessory;

    /**
     * Set true by a firmware report and reset on detach, so after re-attach it stays false until
     * the gateway reports again; versionSupported keeps its last value across detach.
     */
    private boolean firmwareChecked = false;
    private boolean versionSupported = false;

    private RatePlan electricPlan;
    /**
     * -Double.MAX_VALUE is a sentinel for no reading received yet, which lets the first cumulative
     * update always trigger a refresh.
     */
    private double cumulativePower = -Double.MAX_VALUE;

    public EnergyBaseCard(Context context, int type, GenericNDGateway gateway, String accessoryId)
    {
        super(context, type, gateway, accessoryId);
    }


    // Getters //////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isFirmwareChecked()
    {
        return firmwareChecked;
    }

    public boolean isVersionSupported() {
        return versionSupported;
    }

    @Override
    public void onPlanChanged(RatePlan ratePlan) {
        // The first plan is always taken. Later plans are taken only when isSameTariff reports a
        // difference, so a repeated plan with the same tariff keeps the subclass's saved state.
        if (this.electricPlan == null || !this.electricPlan.isSameTariff(ratePlan)) {
            AppLog.debugTagged(TAG, "onElectricPlanChanged, SM_ID = " + getAccessoryId() + " " + "PlanModel:\n" +
                    "planId= " + ratePlan.getPlanId() + "\n" +
                    "capacity= " + ratePlan.getStartCapacity() + "\n" +
                    "billingDay= " + ratePlan.getBillingDay());
            this.electricPlan = ratePlan;
            // Runs after the new plan is stored, so a subclass that rebuilds its state can read
            // the new plan through getElectricPlan.
            clearSavedState();
        }
    }

    /**
     * 使用哪一种累计电量
     */
    public void fetchCumulativeData(Handler handler)
    {
        long timestamp = EnergyDataCache.getInstance(getContext())
                .getFirstDataTimestamp(getHostId(), getAccessoryId(), false);
        long reverseTimestamp = EnergyDataCache.getInstance(getContext())
                .getFirstDataTimestamp(getHostId(), getAccessoryId(), true);

        // A positive timestamp in both directions means both earliest readings are cached, so no
        // gateway query is made. If either is missing, both directions are queried again.
        if (timestamp > 0 && reverseTimestamp > 0)
        {
            EnergyDataCache.getInstance(getContext())
                    .updateHasFirstData(getHostId(), getAccessoryId());
            return;
        }

        // The group is sized to its two tasks, and each task writes its own direction's result
        // into EnergyDataCache.
        new CheckTaskGroup(
                new CumulativeCheckTask(getContext(), gateway, getEnergyDevice(),
                CumulativeCheckTask.Direction.NORMAL, handler),
                new CumulativeCheckTask(getContext(), gateway, getEnergyDevice(),
                        CumulativeCheckTask.Direction.REVERSE, handler))
                .execute();
    }

    @Override
    public void release()
    {
        super.release();

        // The plan subscription is made on a firmware report, so it is dropped here as well as on
        // detach.
        ElectricityPlanManager.getInstance(getContext()).unsubscribe(getAccessoryId(), this);
    }

    protected long getFirstDataTimestamp(boolean reverse)
    {
        return EnergyDataCache.getInstance(getContext())
                .getFirstDataTimestamp(getHostId(), getAccessoryId(), reverse);
    }

    public RatePlan getElectricPlan()
    {
        // A plan received through onPlanChanged takes precedence. Otherwise the manager is asked
        // on every call, and its answer is not stored in the field.
        if (electricPlan != null) {
            return electricPlan;
        }

        return ElectricityPlanManager.getInstance(getContext()).getPlan(getAccessoryId());
    }

    public String getGatewayId() {
        return getHostId();
    }

    public String getDeviceId() {
        return getAccessoryId();
    }

    public NDEnergyDevice getDevice() {
        return getEnergyDevice();
    }

    public RatePlan getRatePlan() {
        return getElectricPlan();
    }

    @Deprecated
    public PricingPlan getBillingData()
    {
        // The current plan is serialized to JSON and paired with its plan id to build a
        // calculator. getElectricPlan is called twice, so both calls see the same plan only if it
        // is not replaced in between.
        String pricingPlanJson = PricingPlan.toJson(getElectricPlan());
        return PlanCalculatorFactory.createCalculatorWithDetails(getContext(), getElectricPlan().getPlanId(), pricingPlanJson);
    }


    // Accessory attach support //////////////////////////////////////////////////////////////////////////

    @Override
    public void onAccessoryAttached(K accessory, Handler handler)
    {
        getSensorListener().setAgent(this);
        // Without a handler, neither sensor registration nor the cumulative probe happens, yet the
        // firmware listener below is still added.
        if (handler != null) {
            getSensorListener().register(accessory, handler);
            fetchCumulativeData(handler);
        }

        // Register for firmware update
        GatewayManager.getInstance(getContext()).addFirmwareUpdateListener(getHostId(), this, handler);
    }

    @Override
    public void onAccessoryDetached(K accessory)
    {
        getSensorListener().unregister(accessory);

        GatewayManager.getInstance(getContext()).removeFirmwareUpdateListener(getHostId(), this);
        ElectricityPlanManager.getInstance(getContext()).unsubscribe(getAccessoryId(), this);

        // Cleared so that isFirmwareChecked reports false until a fresh firmware report arrives
        // after the next attach.
        firmwareChecked = false;
    }

    @Override
    public void onFirmwareVersion(String gatewayId, NDGatewayFWVersion version) {
        AppLog.debugTagged(TAG, gatewayId + " firmware is: " + version.major + "." + version.minor + "." + version.patch);

        // Both flags are set before the adapter is notified, so a redraw triggered by the
        // notification reads the new values.
        firmwareChecked = true;
        versionSupported = checkVersion(version);
        notifyAdapter(65524);

        // Plan subscription waits until the firmware version is known, so onPlanChanged can only
        // follow a firmware report.
        ElectricityPlanManager.getInstance(getContext()).subscribe(getAccessoryId(), this, getHandler());
    }

    // AccessoryUpdateListener* ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStatusUpdated(K accessory, int status)
    {
        applyStatus(accessory, status);
    }

    @Override
    public void onCumulativeUpdated(K accessory, double cumulativePower) {
        AppLog.debugTagged(TAG, getAccessoryName() + ": " + ("onCumulativePowerUsageUpdate()"));
        AppLog.debugTagged(TAG, "cumulativePowerInited: " + this.cumulativePower + ", " + cumulativePower );
        AppLog.debugTagged(TAG, "isCubeFWChecked: " + isFirmwareChecked());
        // Refreshes only on the first reading or on a changed value. For example, from the
        // sentinel a reading of 12.5 is stored and refreshes, and a second 12.5 does nothing. A
        // NaN reading compares unequal to itself and so refreshes every time.
        if (this.cumulativePower == -Double.MAX_VALUE || this.cumulativePower != cumulativePower)
        {
            this.cumulativePower = cumulativePower;
            refreshView();
        }
    }


    // Helpers /////////////////////////////////////////////////////////////////////////////////////////////
    public void loadChartData(long timeStamp, ChartDataCallback listener)
    {
        // The query covers the range CalendarHelper.getHourBounds returns for the given timestamp,
        // not the timestamp itself.
        Pair<Long, Long> dateRange = CalendarHelper.getHourBounds(timeStamp);

        long startTime = dateRange.first;
        long endTime = dateRange.second;

        gateway.getInstantData(getEnergyDevice(), startTime, endTime,
                new NDGateway.INDGatewayResultCallback<List<AccessoryEvent>>() {
                    @Override
                    public void onSuccess(NDGateway gateway, List<AccessoryEvent> events) {
                        // A null list and an empty list both reach the listener as a "no data"
                        // error. A null listener is tolerated on every path.
                        if (events == null) {
                            if (listener != null) {
                                listener.onError(new Exception("no data"));
                            }
                            return;
                        }
                        if (events.size() > 0) {
                            List<GradientFilledLineChart.DataPoint> dataPoints = new ArrayList<>(events.size());
                            for (int i = 0; i < events.size(); i++)
                            {
                                GradientFilledLineChart.DataPoint point =  new GradientFilledLineChart.DataPoint();
                                float value = 0;
                                // An empty msg_value yields a point with value 0 and a null label,
                                // so the point keeps its timestamp. A non-numeric value throws
                                // NumberFormatException out of this callback.
                                if (!TextUtils.isEmpty(events.get(i).msg_value)) {
                                    value = Float.parseFloat(events.get(i).msg_value);
                                    point.label =  String.valueOf(value);
                                } else {
                                    point.label = null;
                                }
                                point.timestamp = events.get(i).timestamp;
                                point.value = value;
                                dataPoints.add(point);
                            }

                            if (listener != null) {
                                // The caller's original timeStamp is passed back rather than the
                                // range start, so the caller can match the reply to its request.
                                listener.onData(timeStamp, dataPoints);
                            }
                        }
                        else
                        {
                            if (listener != null) {
                                listener.onError(new Exception("no data"));
                            }
                        }

                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable throwable){
                        if (listener != null) {
                            listener.onError(throwable);
                        }
                    }
                });
    }

    private boolean checkVersion(NDGatewayFWVersion version)
    {
        if (version == null) // no version known, treat as incompatible
        {
            return false;
        }

        // The comparison is inclusive, so a gateway reporting exactly this version counts as
        // supported.
        return NDGatewayFWVersion.isVersionHigherOrEqual(version, "3.2.46");
    }


    // Interface //////////////////////////////////////////////////////////////////////////////////////////

    public interface ChartDataCallback {
        void onData(long timeStamp, List<GradientFilledLineChart.DataPoint> dataPoints);
        void onError(Throwable throwable);
    }

    public interface ConsumptionCallback {
        void onUsageLoaded(long timeStamp, List<ConsumptionChart.DataPoint> usages, boolean isReversed);
        void onError(Throwable throwable);
    }

    public abstract void refreshView();
    public abstract void applyStatus(K accessory, int status);
    public abstract void clearSavedState();
    public abstract NDEnergyDevice getEnergyDevice();

    protected abstract SensorListenerBase<K> getSensorListener();


    /**
     * Probes one direction of cumulative data. The group attaches the task, onReady sends the
     * gateway request, and both success and failure call signalTask, so each task signals the
     * group once per reply.
     */
    private static class CumulativeCheckTask extends CountdownTask.CountdownCallback
            implements NDGateway.INDGatewayResultCallback<List<AccessoryEvent>>
    {
        enum Direction {
            NORMAL,
            REVERSE
        }

        private Context appContext;
        private GenericNDGateway gateway;
        private NDEnergyDevice energyDevice;
        private Direction direction;
        private Handler handler;

        private List<Long> cumulativeBuffer = new ArrayList<>();

        CumulativeCheckTask(Context context, GenericNDGateway gateway,
                            NDEnergyDevice energyDevice,
                            Direction direction,
                            Handler handler)
        {
            // Holding the application context keeps the caller's context, such as an activity,
            // from being retained by a pending gateway call.
            this.appContext = context.getApplicationContext();
            this.gateway = gateway;
            this.energyDevice = energyDevice;
            this.direction = direction;
            this.handler = handler;

            cumulativeBuffer.add(0L);
            cumulativeBuffer.add(0L);
        }

        @Override
        public void onSuccess(NDGateway gateway, List<AccessoryEvent> events)
        {
            boolean hasData;
            boolean reverse = (direction == Direction.REVERSE);
            // Only the first event is examined. When the list is empty, or the first value is
            // empty, the cache for this direction is left untouched and fetchCumulativeData will
            // query again later.
            if (events.size() > 0)
            {
                if (!TextUtils.isEmpty(events.get(0).msg_value))
                {
                    hasData = true;
                    AppLog.debugTagged(TAG, gateway.getName() + " " +
                            "check cumulative(" + direction.toString() + ") " +
                            "has data: " + hasData + ", " +
                            "value: " + events.get(0).msg_value + " " +
                            "time: " + events.get(0).timestamp);

                    // The value is parsed as a double and stored as a float, together with the
                    // event's timestamp and this task's direction.
                    double value = Double.valueOf(events.get(0).msg_value);
                    EnergyDataCache.getInstance(appContext)
                            .setFirstData(this.gateway.getID(), energyDevice.getEnergyDeviceId(), events.get(0).timestamp, (float)value, reverse);
                }
                else
                {
                    hasData = false;
                    AppLog.debugTagged(TAG, gateway.getName() + " " +
                            "check cumulative(" + direction.toString() + ") " +
                            "has data: " + hasData + ", first value is empty");
                }
            }
            else
            {
                hasData = false;
                AppLog.debugTagged(TAG, gateway.getName() + " " +
                        "check cumulative(" + direction.toString() + ") " +
                        "has data: " + hasData);
            }

            // The cache is written before the signal, so by the time the group is signalled, this
            // direction's result is already stored.
            signalTask();
        }

        @Override
        public void onReady()
        {
            // The direction chooses between the two gateway queries. Both share the same buffer
            // and handler and report back to this task.
            if (direction == Direction.REVERSE)
            {
                gateway.getCumulativeDataReverse(energyDevice, cumulativeBuffer, this, handler);
            }
            else
            {
                gateway.getCumulativeData(energyDevice, cumulativeBuffer, this, handler);
            }
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable throwable)
        {
            AppLog.debugTagged(TAG, gateway.getName() + " " +
                    "check cumulative(" + direction.toString() + ") " +
                    "Failure: " + throwable);

            // A failed query still signals, so it counts toward the number of signals the group
            // was sized for.
            signalTask();
        }
    }

    /**
     * Countdown group created with one slot per task. execute attaches every task to the group,
     * and the URGENT priority is handed to the task machinery.
     */
    private class CheckTaskGroup extends CountdownTask {
        List<CumulativeCheckTask> tasks;

        CheckTaskGroup(CumulativeCheckTask... taskItems) {
            super(taskItems.length);
            tasks = new ArrayList<>(taskItems.length);
            Collections.addAll(tasks, taskItems);
        }

        @Override
        protected void execute()
        {
            for (CumulativeCheckTask task : tasks) {
                task.attach(this);
            }
        }

        /**
         * Nothing is done on completion because each task has already written its result to
         * EnergyDataCache.
         */
        @Override
        protected void onComplete() {

        }

        @Override
        public TaskRunnableBasic.TaskPriority getPriority() {
            return TaskRunnableBasic.TaskPriority.URGENT;
        }
    }
}
