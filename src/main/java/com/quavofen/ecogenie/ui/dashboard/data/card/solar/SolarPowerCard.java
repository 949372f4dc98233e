/*
 * Shows a solar panel's live power, today's produced energy and panel information fetched through
 * a cloud weather call. queryEnergy starts a batch on the shared executor: a loader for today's
 * energy always, plus a panel-info fetch when none is held or it has expired. The loading flag is
 * raised before the batch and cleared once every member has signalled. Each setter stores its
 * value, posts its own change code followed by 65531, and retries markInitialized. markInitialized
 * only passes through once all three values are present.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.solar;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.api.HemsApi;
import app.energy.plan.EpmQueryBuilder;
import app.util.CalendarHelper;
import app.util.DecimalMath;

import com.quavofen.ecogenie.cloudapi.data.WeatherData;
import com.quavofen.ecogenie.ui.dashboard.data.card.CountdownTask;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SensorListenerBase;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SolarPanelListener;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.accessory.device.limited.solarpanel.NDExtendedSolarPowerPanel;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.util.ArrayList;
import java.util.List;

public class SolarPowerCard extends SaleEnergyCardData<SolarPowerCard, NDExtendedSolarPowerPanel> {

    // The listener to monitor solar panel status
    private SolarPanelListener sensorListener;

    // The property to hold the current power value
    private int currentPower = Integer.MIN_VALUE;

    // The property to hold the daily energy produced by the panel
    private float dailyEnergy = -Float.MIN_VALUE;

    // The panel info holder
    private WeatherData panelInfo = null;

    /**
     * Creates a new SolarPowerCard object.
     * @param context The context
     * @param host The gateway hosting the accessory
     * @param accessoryId The id of the accessory in the given gateway.
     */
    public SolarPowerCard(Context context, GenericNDGateway host, String accessoryId) {
        // Accessory type 11 is passed to SaleEnergyCardData together with the host and accessory
        // id.
        super(context, 11, host, accessoryId);
    }

    /**
     * Sets the given current power level.
     * @param currentPower The power level
     */
    private void setCurrentPower(int currentPower) {
        this.currentPower = currentPower;
        // Code 1001 marks the power value; the notifyAdapter override then posts 65531 as well.
        notifyAdapter(1001);
        markInitialized();
    }

    @Override
    public int[] getBarColors() {
        return new int[] {
                ContextCompat.getColor(getContext(), R.color.chart_bar_solar_power_color)
        };
    }

    @Override
    public int[] getLineColors() {
        return new int[] {
                ContextCompat.getColor(getContext(), R.color.chart_bar_solar_power_color)
        };
    }

    @Override
    public void queryEnergy() {

        // Holds one or two callbacks, and their count becomes the BatchTask countdown, so every
        // callback added must eventually signal.
        List<CountdownTask.CountdownCallback> callbacks = new ArrayList<>(0);
        // Elements 0 and 1 of the bounds serve as the start and end times of today's energy query.
        List<Long> todayBounds = CalendarHelper.getTodayBounds();
        callbacks.add(new PowerHistoryLoader(gateway, todayBounds.get(0), todayBounds.get(1)));

        // Panel info is refetched only when absent or expired, so a still-valid value skips the
        // network call on later refreshes.
        if (panelInfo == null || panelInfo.isExpired()) {
            callbacks.add(new PanelInfoFetcher(getContext(), gateway.getID()));
        }

        // Loading is switched on before the batch runs and switched off in BatchTask.onComplete.
        notifyLoading(true);
        ExecuteManager.getInstance().executeOnExecutor(new BatchTask(callbacks));
    }

    @Override
    protected SensorListenerBase<NDExtendedSolarPowerPanel> getSensorListener() {
        // Created lazily and kept, so every call returns the same listener.
        if (sensorListener == null) {
            sensorListener = new SolarPanelListener();
        }
        return sensorListener;
    }

    @Override
    public NDEnergyDevice getEnergyDevice() {
        // Falls back to getPanel when no accessory is attached yet, so callers always get a device
        // object.
        NDEnergyDevice accessory = (NDEnergyDevice) getAccessory();
        if (accessory != null) {
            return accessory;
        }

        return getPanel();
    }

    // Every notification is followed by a generic data notification
    @Override
    public void notifyAdapter(int status) {
        super.notifyAdapter(status);
        super.notifyAdapter(65531);
    }

    @Override
    public void onFirmwareVersion(String host, NDGatewayFWVersion version) {
        super.onFirmwareVersion(host, version);
        // A firmware report starts a fresh energy and panel-info query after the base class has
        // handled it.
        queryEnergy();
    }

    @Override
    public void clearSavedState() {
        // do nothing
    }

    protected NDExtendedSolarPowerPanel getPanel() {
        if (accessory == null) {
            // Builds a panel from the card's accessory and host ids, with empty strings and null
            // for the other arguments. It is cached in accessory so later calls reuse it.
            accessory = new NDExtendedSolarPowerPanel(getAccessoryId(), getHostId(), "", "", null);
        }
        return accessory;
    }

    /**
     * Gets the current solar power level.
     * @return The power level
     */
    public int getCurrentPower() {
        return currentPower;
    }

    /**
     * Gets the daily energy produced by the solar panel.
     * @return The energy
     */
    public float getDailyEnergy() {
        return dailyEnergy;
    }

    /**
     * Gets the information of the solar power panel.
     * @return The information
     */
    public WeatherData getPanelInfo() {
        return panelInfo;
    }

    @Override
    public void markInitialized() {
        // Example: after power and energy arrive but panel info is still null, the base call is
        // skipped. It runs on the call from setPanelInfo, provided that info is not expired.
        // dailyEnergy is compared with -Float.MIN_VALUE, a tiny negative unset marker, so a stored
        // 0 counts as set.
        if (dailyEnergy != -Float.MIN_VALUE && currentPower != Integer.MIN_VALUE && panelInfo != null && !panelInfo.isExpired()) {
            super.markInitialized();
        }
    }

    /**
     * Sets the given daily energy produced by the solar panel.
     * @param energy The energy
     */
    private void setDailyEnergy(float energy) {
        dailyEnergy = energy;
        notifyAdapter(1002);
        markInitialized();
    }

    /**
     * Sets information of the solar power panel.
     * @param panelInfo The information
     */
    private void setPanelInfo(WeatherData panelInfo) {
        this.panelInfo = panelInfo;
        notifyAdapter(1003);
        markInitialized();
    }

    /**
     * Gets the name of the solar panel.
     * @return The name
     */
    public String getPanelName() {
        return getAccessoryName();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getChangePayload(SolarPowerCard oldItem, SolarPowerCard newItem) {
        ThreadSafeList<Object> payloads = new ThreadSafeList<>();
        // The computeChanges result comes first; field codes follow in the order 1001, 1002, 1003.
        payloads.add(computeChanges(oldItem, newItem));
        if (oldItem.currentPower != newItem.currentPower) {
            payloads.add(1001);
        }
        if (oldItem.dailyEnergy != newItem.dailyEnergy) {
            payloads.add(1002);
        }
        // Code 1003 is added only when both cards hold panel info and it differs; a change from
        // null to a value adds no code.
        if (oldItem.getPanelInfo() != null && newItem.getPanelInfo() != null && !oldItem.getPanelInfo().equals(newItem.getPanelInfo())) {
            payloads.add(1003);
        }
        return payloads;
    }

    @Override
    public boolean areContentsTheSame(SolarPowerCard oldItem, SolarPowerCard newItem) {
        // Yields false whenever either card has no panel info, even if every other field matches.
        return !isContentChanged(oldItem, newItem) &&
                oldItem.currentPower == newItem.currentPower &&
                oldItem.dailyEnergy == newItem.dailyEnergy &&
                oldItem.getPanelInfo() != null && newItem.getPanelInfo() != null && oldItem.getPanelInfo().equals(newItem.getPanelInfo());
    }

    @Override
    public int getBillingDay() {
        // The billing day is fixed at 1 for this card.
        return 1;
    }

    @Override
    public void applyStatus(NDExtendedSolarPowerPanel accessory, int status) {
        // The raw status integer is taken directly as the current power value.
        setCurrentPower(status);
    }

    /**
     * Queries the energy between the bounds passed in through EnergyQueryTask, with day
     * granularity, and stores the result as daily energy.
     */
    class PowerHistoryLoader extends EnergyQueryTask {

        PowerHistoryLoader(GenericNDGateway host, long startTime, long endTime) {
            super(host, startTime, endTime);
        }

        @Override
        protected void onEnergyResult(float energy) {

            // Positive results are rounded half up to one decimal, so 3.46 becomes 3.5; zero or
            // negative results are stored unchanged.
            if (energy > 0) {
                // Round the result to one decimal place
                setDailyEnergy((float) DecimalMath.roundHalfUp(energy, 1));
            } else {
                setDailyEnergy(energy);
            }
        }

        @Override
        protected EpmQueryBuilder.TimeInterval getPeriod() {
            return EpmQueryBuilder.TimeInterval.DAY;
        }
    }

    /**
     * Joins the batch as one countdown member: onReady issues the weather request, and both
     * outcomes store a value and then signal.
     */
    class PanelInfoFetcher extends CountdownTask.CountdownCallback implements HemsApi.ApiCallback<WeatherData> {

        Context context;

        String gatewayId;

        PanelInfoFetcher(Context context, String gatewayId) {
            this.context = context;
            this.gatewayId = gatewayId;
        }

        @Override
        public void onSuccess(WeatherData data) {
            setPanelInfo(data);
            // signalTask counts the batch down; without it the countdown never reaches zero and
            // loading never clears.
            signalTask();
        }

        @Override
        public void onReady() {
            HemsApi.getWeather(context, gatewayId, this);
        }

        @Override
        public void onFailure(Throwable e, int code) {
            // On failure an empty WeatherData is stored, so panelInfo is no longer null, and the
            // batch is still signalled so it can complete.
            setPanelInfo(new WeatherData());
            signalTask();
        }
    }

    class BatchTask extends CountdownTask {

        List<CountdownCallback> callbacks;

        BatchTask(List<CountdownCallback> callbacks) {
            // The countdown starts at the number of callbacks, one or two here.
            super(callbacks.size());
            this.callbacks = callbacks;
        }

        @Override
        protected void onComplete() {
            SolarPowerCard.this.notifyLoading(false);
        }

        @Override
        protected void execute() {
            for (CountdownCallback callback : callbacks) {
                // Attaching each callback ties it to this task so its signal counts against the
                // countdown.
                callback.attach(this);
            }
        }

        @Override
        public TaskRunnableBasic.TaskPriority getPriority() {
            // Urgent priority asks the executor to run this refresh ahead of lower-priority tasks.
            return TaskRunnableBasic.TaskPriority.URGENT;
        }
    }
}
