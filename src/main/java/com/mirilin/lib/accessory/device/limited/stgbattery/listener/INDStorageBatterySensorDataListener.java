/*
 * Callback contract through which storage battery property values reach a listener, one method per
 * property. Each method takes first the NDStorageBattery that reported the value, so one
 * implementation can serve several batteries. Values arrive as boolean flags, int or float
 * readings, NDStorageBattery.OperationMode or SystemInterconnectedType values, MaxMinValue pairs,
 * and a date and time split into plain ints. The interface holds no state and defines no call
 * order. It has no default methods, so every implementer must supply every callback, and adding
 * one here breaks each existing implementation until it does.
 */
package com.mirilin.lib.accessory.device.limited.stgbattery.listener;

import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;

public interface INDStorageBatterySensorDataListener {

    void onOperationStatusUpdated(NDStorageBattery battery, boolean operationStatus);

    /**
     * The type is the one nested in NDStorageBattery, not
     * NDSolarPowerPanel.SystemInterconnectedType, so a solar panel listener's method of the same
     * name has a different signature.
     */
    void onSystemInterconnectedTypeUpdated(NDStorageBattery battery, NDStorageBattery.SystemInterconnectedType systemInterconnectedType);

    void onOperationModeUpdated(NDStorageBattery battery, NDStorageBattery.OperationMode operationMode);

    /**
     * A single int carries both charging and discharging power, and no separate direction argument
     * is passed.
     */
    void onMeasuredInstantaneousChargingDischargingElectricPowerUpdated(NDStorageBattery battery, int measuredInstantaneousChargingDischargingElectricPower);

    void onMeasuredCumulativeChargingElectricEnergyUpdated(NDStorageBattery battery, float measuredCumulativeChargingElectricEnergy);

    void onMeasuredCumulativeDischargingElectricEnergyUpdated(NDStorageBattery battery, float measuredCumulativeDischargingElectricEnergy);

    void onACRatedElectricEnergyUpdated(NDStorageBattery battery, int ACRatedElectricEnergy);

    /**
     * The three remaining stored electricity variants differ in type: 1 and 3 come as int and 2 as
     * float, so one handler cannot take all three unchanged.
     */
    void onRemainingStoredElectricity1Updated(NDStorageBattery battery, int remainingStoredElectricity1);

    void onRemainingStoredElectricity2Updated(NDStorageBattery battery, float remainingStoredElectricity2);

    void onRemainingStoredElectricity3Updated(NDStorageBattery battery, int remainingStoredElectricity3);

    void onChargingElectricPowerSettingUpdated(NDStorageBattery battery, int chargingElectricPowerSetting);

    void onDischargingElectricPowerSettingUpdated(NDStorageBattery battery, int dischargingElectricPowerSetting);

    /**
     * Settings numbered 1 arrive as int and those numbered 2 as float, the same split used by the
     * charging-only and discharging-only amount settings further down.
     */
    void onChargingDischargingAmountSetting1Updated(NDStorageBattery battery, int chargingDischargingAmountSetting1);

    void onChargingDischargingAmountSetting2Updated(NDStorageBattery battery, float chargingDischargingAmountSetting2);

    void onACChargingEffectiveCapacityUpdated(NDStorageBattery battery, int chargingEffectiveCapacity);

    void onACDischargingEffectiveCapacityUpdated(NDStorageBattery battery, int dischargingEffectiveCapacity);

    void onBatteryTypeUpdated(NDStorageBattery battery, int batteryType);

    void onRatedVoltageUpdated(NDStorageBattery battery, int batteryRatedVoltage);

    void onRatedCapacityUpdated(NDStorageBattery battery, float ratedCapacity);

    void onRatedElectricEnergyUpdated(NDStorageBattery battery, int batteryRatedElectricity);

    /**
     * MaxMinValue is generic: current limits use Float and electric power limits use Integer,
     * matching the float current and int power readings elsewhere in this interface.
     */
    void onMaxMinimumDischargingCurrentUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Float> maxMinimumDischargingCurrent);

    void onMaxMinimumDischargingElectricPowerUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Integer> maxMinimumDischargingElectricPower);

    void onMaxMinimumChargingCurrentUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Float> maxMinimumChargingCurrent);

    void onMaxMinimumChargingElectricPowerUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Integer> maxMinimumChargingElectricPower);

    void onACChargeUpperLimitSettingUpdated(NDStorageBattery battery, int chargeUpperLimitSetting);

    void onACDischargeLowerLimitSettingUpdated(NDStorageBattery battery, int dischargeLowerLimitSetting);

    /**
     * Date and time come through two separate callbacks as plain ints, and nothing here pairs one
     * call with the other, so a listener needing a full timestamp must combine them itself.
     */
    void onCurrentDateUpdated(NDStorageBattery battery, int year, int month, int day);

    void onCurrentTimeUpdated(NDStorageBattery battery, int hour, int minute);

    void onACChargeAmountValueUpdated(NDStorageBattery battery, int chargeAmountValue);

    void onACDischargeAmountValueUpdated(NDStorageBattery battery, int dischargeAmountValue);

    void onACMeasuredCumulativeChargingElectricEnergyUpdated(NDStorageBattery battery, float chargingElectricEnergy);

    void onACMeasuredCumulativeDischargingElectricEnergyUpdated(NDStorageBattery battery, float dischargingElectricEnergy);

    void onBatteryStateOfHealthUpdated(NDStorageBattery battery, int batteryStateOfHealth);

    /**
     * Each of these four callbacks delivers a single int, the quantity its name says.
     */
    void onACChargeableElectricEnergyUpdated(NDStorageBattery battery, int chargeableElectricEnergy);

    void onACDischargeableElectricEnergyUpdated(NDStorageBattery battery, int dischargeableElectricEnergy);

    void onACChargeableCapacityUpdated(NDStorageBattery battery, int chargeableCapacity);

    void onACDischargeableCapacityUpdated(NDStorageBattery battery, int dischargeableCapacity);

    /**
     * Independent operation values form their own group, with booleans for permissions, an int for
     * rated voltage, and the same Float-for-current, Integer-for-power MaxMinValue split further
     * down.
     */
    void onIndependentOperationPermissionUpdated(NDStorageBattery battery, boolean	independentOperationPermission);

    void onIndependentRatedVoltageUpdated(NDStorageBattery battery, int independentRatedVoltage);

    void onReInterconnectionPermissionUpdated(NDStorageBattery battery, boolean reInterconnectionPermission);

    void onOperationPermissionUpdated(NDStorageBattery battery, boolean operationPermission);

    void onMeasuredInstantaneousChargingDischargingVoltageUpdated(NDStorageBattery battery, int measuredInstantaneousChargingDischargingVoltage);

    void onMeasuredInstantaneousChargingDischargingCurrentUpdated(NDStorageBattery battery, float measuredInstantaneousChargingDischargingCurrent);

    void onChargingAmountSetting1Updated(NDStorageBattery battery, int chargingAmountSetting1);

    void onChargingAmountSetting2Updated(NDStorageBattery battery, float chargingAmountSetting2);

    void onDischargingAmountSetting1Updated(NDStorageBattery battery, int dischargingAmountSetting1);

    void onDischargingAmountSetting2Updated(NDStorageBattery battery, float dischargingAmountSetting2);

    void onMaxMinimumIndependentChargingCurrentUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Float> maxMinimumIndependentChargingCurrent);

    void onMaxMinimumIndependentChargingElectricPowerUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Integer> maxMinimumIndependentChargingElectricPower);

    void onMaxMinimumIndependentDischargingCurrentUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Float> maxMinimumIndependentDischargingCurrent);

    void onMaxMinimumIndependentDischargingElectricPowerUpdated(NDStorageBattery battery, NDStorageBattery.MaxMinValue<Integer> maxMinimumIndependentDischargingElectricPower);

    /**
     * Uses the same OperationMode type as onOperationModeUpdated, so a listener can compare the
     * working mode with the set mode directly.
     */
    void onWorkingOperationStatusUpdated(NDStorageBattery battery, NDStorageBattery.OperationMode workingOperationMode);

    /**
     * Current settings arrive as float, unlike the int values of
     * onChargingElectricPowerSettingUpdated and onDischargingElectricPowerSettingUpdated.
     */
    void onChargingCurrentSettingUpdated(NDStorageBattery battery, float chargingCurrentSetting);

    void onDischargingCurrentSettingUpdated(NDStorageBattery battery, float dischargingCurrentSetting);
}
