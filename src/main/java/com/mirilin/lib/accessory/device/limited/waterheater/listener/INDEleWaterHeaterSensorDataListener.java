/*
 * Callback contract through which electric water heater property values reach a listener, one
 * method per property. Each method first receives the NDElecWaterHeater that reported the value.
 * Values arrive as booleans, ints, or types nested in NDElecWaterHeater, and relative times and
 * clock settings come as separate hour and minute ints. No state or call order is defined here,
 * and with no default methods every implementer must provide every callback.
 */
package com.mirilin.lib.accessory.device.limited.waterheater.listener;

import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;

public interface INDEleWaterHeaterSensorDataListener {

    void onOperationStatusUpdated(NDElecWaterHeater waterHeater, boolean operationStatus);

    void onTankOperationSettingUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.TankOperationMode tankOperationSetting);

    void onAutoWaterHeatingSettingUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.AutoWaterHeatingStatus autoWaterHeatingSetting);

    /**
     * Hours and minutes come as separate ints, the same shape used by
     * onKeepBathTemperatureRelativeTimeUpdated and onTimerSettingUpdated, so a listener wanting
     * total minutes computes hours times 60 plus minutes, for example 2 and 30 giving 150.
     */
    void onManualWaterHeatingOffRelativeTimeSettingUpdated(NDElecWaterHeater waterHeater, int hours, int minutes);

    void onManualWaterHeatingStopDaysSettingUpdated(NDElecWaterHeater waterHeater, int manualWaterHeatingStopDaysSetting);

    void onLukewarmWaterTemperatureLowerSettingUpdated(NDElecWaterHeater waterHeater, boolean lukewarmWaterTemperatureLowerSetting);

    /**
     * HeatingShiftTime is shared by both daytime shift slots and by
     * onStartHeatingStandardTimeUpdated, so one handling routine can serve all three.
     */
    void onDaytimeHeatingShiftTime1Updated(NDElecWaterHeater waterHeater, NDElecWaterHeater.HeatingShiftTime daytimeHeatingShiftTime1);

    void onDaytimeHeatingShiftTime2Updated(NDElecWaterHeater waterHeater, NDElecWaterHeater.HeatingShiftTime daytimeHeatingShiftTime2);

    void onKeepBathTemperatureRelativeTimeUpdated(NDElecWaterHeater waterHeater, int hours, int minutes);

    void onWaterHeatingTemperatureSettingUpdated(NDElecWaterHeater waterHeater, int operationTemperatureSetting);

    void onAutoWaterTemperatureCtrlSettingUpdated(NDElecWaterHeater waterHeater, boolean withDryWaterHeatingPreventionSetting);

    void onBathWaterTemperatureSettingUpdated(NDElecWaterHeater waterHeater, int bathWaterTemperatureSetting);

    void onBathWaterVolumeSettingUpdated(NDElecWaterHeater waterHeater, int waterAmountSetting);

    void onManualBathHotWaterAdditionSettingUpdated(NDElecWaterHeater waterHeater, boolean isWaterHeatingWhileAdding);

    void onVolumeSettingUpdated(NDElecWaterHeater waterHeater, int waterVolumeSetting);

    void onManualBathReheatingOperationSettingUpdated(NDElecWaterHeater waterHeater, boolean bathReheatingOperationSetting);

    void onTimerSettingUpdated(NDElecWaterHeater waterHeater, int hour, int minute);

    void onTimerReservationUpdated(NDElecWaterHeater waterHeater, boolean timerReservation);

    void onAutoBathWaterHeatingModeUpdated(NDElecWaterHeater waterHeater, boolean bathWaterIsWarmingUp);

    /**
     * Alarm status arrives as a bare int, not a nested type, so any interpretation of the code is
     * left to the listener.
     */
    void onAlarmStatusUpdated(NDElecWaterHeater waterHeater, int alarmStatus);

    /**
     * Bath water volume setting 2 is the one in its series delivered as BathWaterVolumeLevel;
     * settings 1, 3 and 4 and the setting 4 max step arrive as raw ints.
     */
    void onBathWaterVolSetting2Updated(NDElecWaterHeater waterHeater, NDElecWaterHeater.BathWaterVolumeLevel bathWaterVolumeLevel);

    void onEnergyShiftParticipationUpdated(NDElecWaterHeater waterHeater, boolean isEnabledShift);

    void onNumberOfEnergyShiftUpdated(NDElecWaterHeater waterHeater, int numberOfEnergyShift);

    void onStartHeatingStandardTimeUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.HeatingShiftTime standardTimeToStartHeating);

    void onDaytimeReheatingPermissionUpdated(NDElecWaterHeater waterHeater, boolean daytimeReheatingPermission);

    void onBathroomPrioritySettingUpdated(NDElecWaterHeater waterHeater, boolean bathroomPrioritySetting);

    void onTankCapacityUpdated(NDElecWaterHeater waterHeater, int tankCapacity);

    void onWaterTemperatureUpdated(NDElecWaterHeater waterHeater, int waterTemperature);

    void onRemainingHotWaterVolUpdated(NDElecWaterHeater waterHeater, int remainingHotWaterVol);

    void onRemainingWaterInTankUpdated(NDElecWaterHeater waterHeater, int remainingCapacityInTank);

    void onSuppliedWaterTemperatureSettingUpdated(NDElecWaterHeater waterHeater, int furoYusoTempSet);

    void onWaterHeatingStatusUpdated(NDElecWaterHeater waterHeater, boolean isWaterHeating);

    /**
     * Unlike the hour and minute pairs, the two values here differ in kind: the
     * RatedPowerConsumptionCategory tells which rating the int belongs to, so a listener keeping
     * several ratings stores them by category.
     */
    void onRatedHeatPumpPowerConsumptionUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.RatedPowerConsumptionCategory category, int ratedHeatPumpPowerConsumption);

    void onMuteSettingUpdated(NDElecWaterHeater waterHeater, boolean muteSetting);

    void onHotWaterSupplyStatusUpdated(NDElecWaterHeater waterHeater, boolean hotWaterSupplyStatus);

    void onBathWaterVolSetting3Updated(NDElecWaterHeater waterHeater, int bathWaterVolumeLevel);

    void onBathWaterVolSetting4Updated(NDElecWaterHeater waterHeater, int bathWaterVolumeLevel);

    void onBathWaterVolSetting1Updated(NDElecWaterHeater waterHeater, int bathWaterVolumeLevel);

    void onBathWaterVolSetting4MaxStepUpdated(NDElecWaterHeater waterHeater, int bathWaterVolumeLevel);

    void onBathOperationStatusUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.BathOperationStatus bathOperationStatus);

    /**
     * Each per-hour consumption slot and each expected-energy shift slot has its own nested type,
     * ElectricEnergyConsumption1 versus 2 and ExpectedEnergyDaytimeHeatingShiftTime1 versus 2,
     * rather than one type with a slot index.
     */
    void onElectricEnergyConsumptionPerHour1Updated(NDElecWaterHeater waterHeater, NDElecWaterHeater.ElectricEnergyConsumption1 electricEnergyConsumption1);

    void onElectricEnergyConsumptionPerHour2Updated(NDElecWaterHeater waterHeater, NDElecWaterHeater.ElectricEnergyConsumption2 electricEnergyConsumption2);

    void onDaytimeHeatingShiftTime1ElectricEnergyUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime1 expectedEnergyDaytimeHeatingShiftTime1);

    void onDaytimeHeatingShiftTime2ElectricEnergyUpdated(NDElecWaterHeater waterHeater, NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime2 expectedEnergyDaytimeHeatingShiftTime2);
}
