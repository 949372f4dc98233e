/*
 * Holds the dashboard card state for one electric water heater accessory and keeps three of its
 * values: the auto water heating setting, the water heating status and the hot water supply
 * status. Attaching the accessory registers the card as its sensor-data listener, and detaching
 * removes it. Each of the three value callbacks stores its value, marks that value as received,
 * calls notifyAdapter() with a field code and then tries markInitialized(). That call reaches the
 * base class only after all three values have arrived. areContentsTheSame() and getChangePayload()
 * compare two instances field by field, and getChangePayload() uses the same field codes as the
 * callbacks.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.waterheater;

import android.content.Context;
import android.os.Handler;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.accessory.device.limited.waterheater.listener.INDEleWaterHeaterSensorDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

/**
 * Also acts as the accessory's listener, so the stored fields are written from the listener
 * callbacks and read through the getters and the comparison methods.
 */
public class WaterHeaterCardData  extends BaseCardData<WaterHeaterCardData, NDElecWaterHeater> implements INDEleWaterHeaterSensorDataListener {
    /**
     * These three flags start false and are set only by the matching callbacks. Nothing here
     * clears them, so detaching and re-attaching keeps both the flags and the last values.
     */
    private boolean autoSettingReceived = false;
    private boolean waterHeatingReceived = false;
    private boolean hotWaterReceived = false;

    /**
     * Reads false until the first water heating status update arrives.
     */
    private boolean waterHeatingStatus;

    private boolean hotWaterSupplyStatus;

    /**
     * Stays null until the first auto heating setting update. The comparison methods handle null
     * explicitly.
     */
    private NDElecWaterHeater.AutoWaterHeatingStatus autoWaterHeatingStatus;

    public WaterHeaterCardData(Context context, GenericNDGateway genericNDGateway, String accessoryId) {
        super(context, 9, genericNDGateway, accessoryId);
        AppLog.debug("WaterHeaterCardData");
    }

    @Override
    public boolean areContentsTheSame(WaterHeaterCardData oldItem, WaterHeaterCardData newItem) {
        // Returns true only when the base fields are unchanged, both heating flags match, both hot
        // water flags match, and both auto statuses are non-null with equal codes. If either auto
        // status is still null, the result is false even when both are null. Codes are compared
        // rather than object identity.
        if (!isContentChanged(oldItem, newItem) && oldItem.waterHeatingStatus==newItem.waterHeatingStatus && oldItem.autoWaterHeatingStatus!=null && newItem.autoWaterHeatingStatus!=null && oldItem.autoWaterHeatingStatus.getCode()==newItem.autoWaterHeatingStatus.getCode() && oldItem.hotWaterSupplyStatus==newItem.hotWaterSupplyStatus) {
            return true;
        }
        return false;
    }

    @Override
    public Object getChangePayload(WaterHeaterCardData oldItem, WaterHeaterCardData newItem) {
        // The first element is whatever computeChanges() reports for the base fields. It is
        // followed by one Integer code for each field of this class that changed. If only
        // waterHeatingStatus went from false to true, the list is that result followed by 902.
        ThreadSafeList updates = new ThreadSafeList<>();
        updates.add(computeChanges(oldItem, newItem));
        if (oldItem.waterHeatingStatus != newItem.waterHeatingStatus) {
            updates.add(Integer.valueOf(902));
        }
        // The null-aware test adds 901 when exactly one side is null, or when both are non-null
        // with different codes. For example, old null and new non-null adds 901. Both null adds
        // nothing. Old non-null and new null adds 901 without calling getCode() on the null side.
        if (oldItem.autoWaterHeatingStatus == null ? newItem.autoWaterHeatingStatus != null : newItem.autoWaterHeatingStatus == null || oldItem.autoWaterHeatingStatus.getCode() != newItem.autoWaterHeatingStatus.getCode()) {
            updates.add(Integer.valueOf(901));
        }
        if (oldItem.hotWaterSupplyStatus != newItem.hotWaterSupplyStatus) {
            updates.add(Integer.valueOf(903));
        }
        return updates;
    }

    @Override
    public void onAccessoryAttached(NDElecWaterHeater accessory, Handler handler) {
        // With a null handler no listener is added, so this accessory sends no updates to these
        // callbacks.
        if (handler != null) {
            accessory.addSensorDataListener(this, handler);
        }
    }

    @Override
    public void onAccessoryDetached(NDElecWaterHeater accessory) {
        // Unregisters this card so later sensor changes stop reaching it. The stored values are
        // left as they were.
        accessory.removeSensorDataListener(this);
    }

    // Only reports ready once all three tracked values have been received.
    @Override
    public void markInitialized() {
        // Suppose the auto setting and water heating updates have arrived but hot water has not.
        // Those calls return without reaching the base class. The hot water update then forwards.
        // Because the flags stay true, every later update of any of the three forwards again.
        if (autoSettingReceived && waterHeatingReceived && hotWaterReceived) {
            super.markInitialized();
        }
    }

    /**
     * Returns null until the first auto heating setting update.
     */
    public NDElecWaterHeater.AutoWaterHeatingStatus getAutoWaterHeatingStatus() {
        return autoWaterHeatingStatus;
    }

    public String getDeviceName() {
        return getAccessoryName();
    }

    public boolean getWaterHeatingStatus() {
        return waterHeatingStatus;
    }

    /**
     * Every callback here, apart from the three that store values, either only logs or does
     * nothing. Those callbacks change no field, trigger no notifyAdapter() call and do not affect
     * getChangePayload().
     */
    @Override
    public void onAlarmStatusUpdated(NDElecWaterHeater accessory, int alarmCode) {
        AppLog.debugTagged("WaterHeater", "onAlarmStatusUpdated(): " + accessory.getName() + ":" + alarmCode);
    }

    @Override
    public void onAutoBathWaterHeatingModeUpdated(NDElecWaterHeater accessory, boolean allowAutoBathHeating) {
        AppLog.debugTagged("WaterHeater", "onAutoBathWaterHeatingModeUpdated(): " + accessory.getName() + ":" + allowAutoBathHeating);
    }

    @Override
    public void onAutoWaterHeatingSettingUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.AutoWaterHeatingStatus status) {
        AppLog.debugTagged("WaterHeater", "onAutoWaterHeatingSettingUpdated(): " + accessory.getName() + ":" + status);
        // The received flag is set before markInitialized() so that its check counts this value.
        // The value is stored before notifyAdapter() so that whatever the notification triggers
        // reads the new status rather than the previous one.
        autoSettingReceived = true;
        autoWaterHeatingStatus = status;
        // The code 901 is the same one that getChangePayload() adds when the auto status differs.
        notifyAdapter(901);
        // Called on every update, not just the first, so readiness is rechecked each time.
        markInitialized();
    }

    @Override
    public void onAutoWaterTemperatureCtrlSettingUpdated(NDElecWaterHeater accessory, boolean allowAutoHeatingSet) {
        AppLog.debugTagged("WaterHeater", "onAutoWaterTemperatureCtrlSettingUpdated(): " + accessory.getName() + ":" + allowAutoHeatingSet);
    }

    @Override
    public void onBathOperationStatusUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.BathOperationStatus status) {
        AppLog.debugTagged("WaterHeater", "onBathOperationStatusUpdated(): " + accessory.getName() + ":" + status);
    }

    @Override
    public void onBathWaterTemperatureSettingUpdated(NDElecWaterHeater accessory, int temp) {
        AppLog.debugTagged("WaterHeater", "onBathWaterTemperatureSettingUpdated(): " + accessory.getName() + ":" + temp);
    }

    @Override
    public void onBathWaterVolSetting1Updated(NDElecWaterHeater accessory, int barthWaterVol) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolSetting1Updated(): " + accessory.getName() + ":" + barthWaterVol);
    }

    @Override
    public void onBathWaterVolSetting2Updated(NDElecWaterHeater accessory, NDElecWaterHeater.BathWaterVolumeLevel bathWaterVolumeLevel) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolSetting2Updated(): " + accessory.getName() + ":" + bathWaterVolumeLevel);
    }

    @Override
    public void onBathWaterVolSetting3Updated(NDElecWaterHeater accessory, int barthWaterVol) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolSetting3Updated(): " + accessory.getName() + ":" + barthWaterVol);
    }

    @Override
    public void onBathWaterVolSetting4MaxStepUpdated(NDElecWaterHeater accessory, int maxStep) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolSetting4MaxStepUpdated(): " + accessory.getName() + ":" + maxStep);
    }

    @Override
    public void onBathWaterVolSetting4Updated(NDElecWaterHeater accessory, int barthWaterVol) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolSetting4Updated(): " + accessory.getName() + ":" + barthWaterVol);
    }

    @Override
    public void onBathWaterVolumeSettingUpdated(NDElecWaterHeater accessory, int barthWaterVol) {
        AppLog.debugTagged("WaterHeater", "onBathWaterVolumeSettingUpdated(): " + accessory.getName() + ":" + barthWaterVol);
    }

    @Override
    public void onBathroomPrioritySettingUpdated(NDElecWaterHeater accessory, boolean bathroomPrioritySetting) {
        AppLog.debugTagged("WaterHeater", "onBathroomPrioritySettingUpdated(): " + accessory.getName() + ":" + bathroomPrioritySetting);
    }

    @Override
    public void onDaytimeHeatingShiftTime1ElectricEnergyUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime1 daytimeHeatingShiftTime1) {
        AppLog.debugTagged("WaterHeater", "onDaytimeHeatingShiftTime1ElectricEnergyUpdated(): " + accessory.getName() + ":" + daytimeHeatingShiftTime1);
    }

    @Override
    public void onDaytimeHeatingShiftTime1Updated(NDElecWaterHeater accessory, NDElecWaterHeater.HeatingShiftTime daytimeHeatingShiftTime1) {
        AppLog.debugTagged("WaterHeater", "onDaytimeHeatingShiftTime1Updated(): " + accessory.getName() + ":" + daytimeHeatingShiftTime1);
    }

    @Override
    public void onDaytimeHeatingShiftTime2ElectricEnergyUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime2 daytimeHeatingShiftTime2) {
        AppLog.debugTagged("WaterHeater", "onDaytimeHeatingShiftTime2ElectricEnergyUpdated(): " + accessory.getName() + ":" + daytimeHeatingShiftTime2);
    }

    @Override
    public void onDaytimeHeatingShiftTime2Updated(NDElecWaterHeater accessory, NDElecWaterHeater.HeatingShiftTime daytimeHeatingShiftTime2) {
        AppLog.debugTagged("WaterHeater", "onDaytimeHeatingShiftTime2Updated(): " + accessory.getName() + ":" + daytimeHeatingShiftTime2);
    }

    @Override
    public void onDaytimeReheatingPermissionUpdated(NDElecWaterHeater accessory, boolean allowDayTimeReheating) {
        AppLog.debugTagged("WaterHeater", "onDaytimeReheatingPermissionUpdated(): " + accessory.getName() + ":" + allowDayTimeReheating);
    }

    @Override
    public void onElectricEnergyConsumptionPerHour1Updated(NDElecWaterHeater accessory, NDElecWaterHeater.ElectricEnergyConsumption1 consumption) {
        AppLog.debugTagged("WaterHeater", "onElectricEnergyConsumptionPerHour1Updated(): " + accessory.getName() + ":" + consumption);
    }

    @Override
    public void onElectricEnergyConsumptionPerHour2Updated(NDElecWaterHeater accessory, NDElecWaterHeater.ElectricEnergyConsumption2 consumption) {
        AppLog.debugTagged("WaterHeater", "onElectricEnergyConsumptionPerHour2Updated(): " + accessory.getName() + ":" + consumption);
    }

    @Override
    public void onEnergyShiftParticipationUpdated(NDElecWaterHeater accessory, boolean energyShiftParticipation) {
        AppLog.debugTagged("WaterHeater", "onEnergyShiftParticipationUpdated(): " + accessory.getName() + ":" + energyShiftParticipation);
    }

    @Override
    public void onHotWaterSupplyStatusUpdated(NDElecWaterHeater accessory, boolean hotWaterSupplyStatus) {
        AppLog.debugTagged("WaterHeater", "onHotWaterSupplyStatusUpdated(): " + accessory.getName() + ":" + hotWaterSupplyStatus);
        // The flag and value are set before notifying and before markInitialized(), for the same
        // reasons as in the auto-heating setting callback. Code 903 is the same one that getChangePayload()
        // uses for this field.
        hotWaterReceived = true;
        this.hotWaterSupplyStatus = hotWaterSupplyStatus;
        notifyAdapter(903);
        markInitialized();
    }

    @Override
    public void onKeepBathTemperatureRelativeTimeUpdated(NDElecWaterHeater accessory, int hour, int min) {
        AppLog.debugTagged("WaterHeater", "onKeepBathTemperatureRelativeTimeUpdated(): " + accessory.getName() + ":" + hour + "/" + min);
    }

    @Override
    public void onLukewarmWaterTemperatureLowerSettingUpdated(NDElecWaterHeater accessory, boolean lukewarmWaterTemperatureSetting) {
        AppLog.debugTagged("WaterHeater", "onLukewarmWaterTemperatureLowerSettingUpdated(): " + accessory.getName() + ":" + lukewarmWaterTemperatureSetting);
    }

    @Override
    public void onManualBathHotWaterAdditionSettingUpdated(NDElecWaterHeater accessory, boolean manualBathHotWaterAdditionSetting) {
        AppLog.debugTagged("WaterHeater", "onManualBathHotWaterAdditionSettingUpdated(): " + accessory.getName() + ":" + manualBathHotWaterAdditionSetting);
    }

    @Override
    public void onManualBathReheatingOperationSettingUpdated(NDElecWaterHeater accessory, boolean manualBathReheatingOperationSetting) {
        AppLog.debugTagged("WaterHeater", "onManualBathReheatingOperationSettingUpdated(): " + accessory.getName() + ":" + manualBathReheatingOperationSetting);
    }

    @Override
    public void onManualWaterHeatingOffRelativeTimeSettingUpdated(NDElecWaterHeater accessory, int hour, int min) {
        AppLog.debugTagged("WaterHeater", "onManualWaterHeatingOffRelativeTimeSettingUpdated(): " + accessory.getName() + ":" + hour + "/" + min);
    }

    @Override
    public void onManualWaterHeatingStopDaysSettingUpdated(NDElecWaterHeater accessory, int manualWaterHeatingStopDays) {
        AppLog.debugTagged("WaterHeater", "onManualWaterHeatingStopDaysSettingUpdated(): " + accessory.getName() + ":" + manualWaterHeatingStopDays);
    }

    @Override
    public void onMuteSettingUpdated(NDElecWaterHeater accessory, boolean allowMuteOperation) {
        AppLog.debugTagged("WaterHeater", "onMuteSettingUpdated(): " + accessory.getName() + ":" + allowMuteOperation);
    }

    @Override
    public void onNumberOfEnergyShiftUpdated(NDElecWaterHeater accessory, int numberOfEnergyShift) {
        AppLog.debugTagged("WaterHeater", "onNumberOfEnergyShiftUpdated(): " + accessory.getName() + ":" + numberOfEnergyShift);
    }

    @Override
    public void onRatedHeatPumpPowerConsumptionUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.RatedPowerConsumptionCategory category, int ratedPowerConsumption) {
        // Only the category is logged; the rated consumption value is neither logged nor kept.
        AppLog.debugTagged("WaterHeater", "onRatedHeatPumpPowerConsumptionUpdated(): " + accessory.getName() + ":" + category);
    }

    @Override
    public void onRemainingHotWaterVolUpdated(NDElecWaterHeater accessory, int remainingHotWaterVol) {
        // The remaining hot water volume is logged but not stored, so a change in it leaves both
        // comparison methods unaffected.
        AppLog.debugTagged("WaterHeater", "onRemainingHotWaterVolUpdated(): " + accessory.getName() + ":" + remainingHotWaterVol);
    }

    @Override
    public void onRemainingWaterInTankUpdated(NDElecWaterHeater accessory, int remainingWaterVol) {
        AppLog.debugTagged("WaterHeater", "onRemainingWaterInTankUpdated(): " + accessory.getName() + ":" + remainingWaterVol);
    }

    @Override
    public void onStartHeatingStandardTimeUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.HeatingShiftTime heatingShiftTime) {
        AppLog.debugTagged("WaterHeater", "onStartHeatingStandardTimeUpdated(): " + accessory.getName() + ":" + heatingShiftTime);
    }

    @Override
    public void onSuppliedWaterTemperatureSettingUpdated(NDElecWaterHeater accessory, int suppliedWaterTemperatureSetting) {
        AppLog.debugTagged("WaterHeater", "onSuppliedWaterTemperatureSettingUpdated(): " + accessory.getName() + ":" + suppliedWaterTemperatureSetting);
    }

    @Override
    public void onTankCapacityUpdated(NDElecWaterHeater accessory, int tankCapacityInLiter) {
        // The tank capacity is only logged and is not available from any getter here.
        AppLog.debugTagged("WaterHeater", "onTankCapacityUpdated(): " + accessory.getName() + ":" + tankCapacityInLiter);
    }

    @Override
    public void onTankOperationSettingUpdated(NDElecWaterHeater accessory, NDElecWaterHeater.TankOperationMode tankOperationMode) {
        AppLog.debugTagged("WaterHeater", "onTankOperationSettingUpdated(): " + accessory.getName() + ":" + tankOperationMode);
    }

    @Override
    public void onTimerReservationUpdated(NDElecWaterHeater accessory, boolean timerReservationMode) {
        AppLog.debugTagged("WaterHeater", "onTimerReservationUpdated(): " + accessory.getName() + ":" + timerReservationMode);
    }

    @Override
    public void onTimerSettingUpdated(NDElecWaterHeater accessory, int hour, int min) {
        AppLog.debugTagged("WaterHeater", "onTimerSettingUpdated(): " + accessory.getName() + ":" + hour + "/" + min);
    }

    @Override
    public void onVolumeSettingUpdated(NDElecWaterHeater accessory, int tankOperationMode) {
        AppLog.debugTagged("WaterHeater", "onVolumeSettingUpdated(): " + accessory.getName() + ":" + tankOperationMode);
    }

    @Override
    public void onOperationStatusUpdated(NDElecWaterHeater accessory, boolean isOperation) {

    }

    @Override
    public void onWaterHeatingStatusUpdated(NDElecWaterHeater accessory, boolean waterHeatingStatus) {
        AppLog.debugTagged("WaterHeater", "onWaterHeatingStatusUpdated(): " + accessory.getName() + ":" + waterHeatingStatus);
        // The flag and value are set before notifying and before markInitialized(), for the same
        // reasons as in the auto-heating setting callback. Code 902 is the same one that getChangePayload()
        // uses for this field.
        waterHeatingReceived = true;
        // Storing the value before notifyAdapter(902) matters for the same reason as with the auto
        // setting: whatever the notification triggers must see the new flag.
        this.waterHeatingStatus = waterHeatingStatus;
        notifyAdapter(902);
        markInitialized();
    }

    @Override
    public void onWaterHeatingTemperatureSettingUpdated(NDElecWaterHeater accessory, int temperatureSetting) {
        AppLog.debugTagged("WaterHeater", "onWaterHeatingTemperatureSettingUpdated(): " + accessory.getName() + ":" + temperatureSetting);
    }

    @Override
    public void onWaterTemperatureUpdated(NDElecWaterHeater accessory, int temperature) {
        // The water temperature is only logged. The card keeps no temperature field, so the
        // temperature plays no part in the change payload.
        AppLog.debugTagged("WaterHeater", "onWaterTemperatureUpdated(): " + accessory.getName() + ":" + temperature);
    }

    /**
     * Reads false until the first hot water supply update arrives.
     */
    public boolean getHotWaterSupplyStatus() {
        return hotWaterSupplyStatus;
    }
}
