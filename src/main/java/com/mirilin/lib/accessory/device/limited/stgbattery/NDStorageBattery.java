/*
 * Models a storage-battery accessory as a cache of its last reported properties, each identified
 * by a string key. Incoming reports arrive through onSensorDataReceived, which casts the raw value
 * and stores it in that key's field. dispatchSensorData turns a key back into a typed call on an
 * INDStorageBatterySensorDataListener, passing the cached field. provideRetain and
 * addSensorDataListener walk allCommandSet to re-announce every key; addSensorDataListener does
 * this only for a newly added listener and only while connected. Each setter goes the other way:
 * it checks feature support, validates its argument, hands a key and payload to the action
 * handler, and reports refusal or not-ready errors through the callback.
 */
package com.mirilin.lib.accessory.device.limited.stgbattery;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.stgbattery.listener.INDStorageBatterySensorDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

import org.json.JSONArray;

/**
 * The first type argument fixes the listener interface that dispatchSensorData and
 * addSensorDataListener work with. The second is the action-handler type that the constructor
 * passes to the superclass and that every setter reaches through the handler field.
 */
public class NDStorageBattery extends LimitedNDAccessory<INDStorageBatterySensorDataListener , AccessoryActionHandler> {
    /**
     * These constants are the string keys used by incoming reports, by listener dispatch and by
     * setter payloads. The key sent and matched is the string value, which is not always the
     * constant's name. For example, AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY holds
     * "ac_measured_cumulative_charging_electric_energy", so a search for a key seen in traffic
     * must match the string, not the identifier.
     */
    public static final String AC_CHARGEABLE_CAPACITY = "ac_chargeable_capacity";
    public static final String AC_CHARGEABLE_ELECTRIC_ENERGY = "ac_chargeable_electric_energy";
    public static final String AC_CHARGE_AMOUNT_SETTING_VALUE = "ac_charge_amount_setting_value";
    public static final String AC_CHARGE_UPPER_LIMIT_SETTING = "ac_charge_upper_limit_setting";
    /**
     * The AC cumulative keys map to float fields, and onSensorDataReceived casts their values with
     * (float). A report for either key must therefore carry a boxed Float, not an Integer or a
     * Double.
     */
    public static final String AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY = "ac_measured_cumulative_charging_electric_energy";
    public static final String AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = "ac_measured_cumulative_discharging_electric_energy";
    public static final String AC_DISCHARGEABLE_CAPACITY = "ac_dischargeable_capacity";
    public static final String AC_DISCHARGEABLE_ELECTRIC_ENERGY = "ac_dischargeable_electric_energy";
    public static final String AC_DISCHARGE_AMOUNT_SETTING_VALUE = "ac_discharge_amount_setting_value";
    public static final String AC_DISCHARGE_LOWER_LIMIT_SETTING = "ac_discharge_lower_limit_setting";
    public static final String AC_EFFECTIVE_CAPACITY_CHARGING = "ac_effective_capacity_charging";
    public static final String AC_EFFECTIVE_CAPACITY_DISCHARGING = "ac_effective_capacity_discharging";
    public static final String AC_RATED_ELECTRIC_ENERGY = "ac_rated_electric_energy";
    public static final String BATTERY_STATE_OF_HEALTH = "battery_state_of_health";
    public static final String BATTERY_TYPE = "battery_type";
    public static final String CHARGING_AMOUNT_SETTING1 = "charging_amount_setting1";
    public static final String CHARGING_AMOUNT_SETTING2 = "charging_amount_setting2";
    public static final String CHARGING_CURRENT_SETTING = "charging_current_setting";
    public static final String CHARGING_DISCHARGING_AMOUNT_SETTING1 = "charging_discharging_amount_setting1";
    public static final String CHARGING_DISCHARGING_AMOUNT_SETTING2 = "charging_discharging_amount_setting2";
    public static final String CHARGING_ELECTRIC_POWER_SETTING = "charging_electric_power_setting";
    public static final String CUMULATIVE_CHARGING_ELECTRIC_ENERGY = "measured_cumulative_charging_electric_energy";
    /**
     * This key is used only as the configuration key in
     * resetMeasuredCumulativeChargingElectricEnergy. No case in onSensorDataReceived or
     * dispatchSensorData reads it.
     */
    public static final String CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET = "measured_cumulative_charging_electric_energy_reset";
    public static final String CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = "measured_cumulative_discharging_electric_energy";
    /**
     * This key is used only as the configuration key in
     * resetMeasuredCumulativeDischargingElectricEnergy. It has no cached field and no dispatch
     * case.
     */
    public static final String CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET = "cumulative_discharging_electric_energy_reset";
    /**
     * The date and time keys carry a JSONArray in both directions, rather than a single number.
     */
    public static final String CURRENT_DATE_SETTING = "current_date_setting";
    public static final String CURRENT_TIME_SETTING = "current_time_setting";
    public static final String DISCHARGING_AMOUNT_SETTING1 = "discharging_amount_setting1";
    public static final String DISCHARGING_AMOUNT_SETTING2 = "discharging_amount_setting2";
    public static final String DISCHARGING_CURRENT_SETTING = "discharging_current_setting";
    public static final String DISCHARGING_ELECTRIC_POWER_SETTING = "discharging_electric_power_setting";
    public static final String INDEPENDENT_OPERATION_PERMISSION_SETTING = "independent_operation_permission_setting";
    public static final String INDEPENDENT_RATED_VOLTAGE = "independent_rated_voltage";
    /**
     * The three instantaneous keys map to an int power field, a float current field and an int
     * voltage field. Each report must match its own field's boxed type.
     */
    public static final String INSTANT_CHARGING_DISCHARGING_CURRENT = "measured_instantaneous_charging_discharging_current";
    public static final String INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER = "measured_instantaneous_charging_discharging_electric_power";
    public static final String INSTANT_CHARGING_DISCHARGING_VOLTAGE = "measured_instantaneous_charging_discharging_voltage";
    public static final String MAX_MIN_CHARGING_CURRENT = "max_min_charging_current";
    public static final String MAX_MIN_CHARGING_ELECTRIC_POWER = "max_min_charging_electric_power";
    public static final String MAX_MIN_DISCHARGING_CURRENT = "max_min_discharging_current";
    public static final String MAX_MIN_DISCHARGING_ELECTRIC_POWER = "max_min_discharging_electric_power";
    public static final String MAX_MIN_INDEPENDENT_CHARGING_CURRENT = "max_min_independent_charging_current";
    public static final String MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER = "max_min_independent_charging_electric_power";
    public static final String MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT = "max_min_independent_discharging_current";
    public static final String MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER = "max_min_independent_discharging_electric_power";
    /**
     * OPERATION_MODE_SETTING and WORKING_OPERATION_STATUS both decode through toOperationMode, so
     * they share one table of codes.
     */
    public static final String OPERATION_MODE_SETTING = "operation_mode_setting";
    public static final String OPERATION_PERMISSION_SETTING = "operation_permission_setting";
    public static final String OPERATION_STATUS = "operation_status";
    public static final String RATED_CAPACITY = "rated_capacity";
    public static final String RATED_ELECTRIC_ENERGY = "rated_electric_energy";
    public static final String RATED_VOLTAGE = "rated_voltage";
    public static final String REMAINING_STORED_ELECTRICITY1 = "remaining_stored_electricity1";
    public static final String REMAINING_STORED_ELECTRICITY2 = "remaining_stored_electricity2";
    public static final String REMAINING_STORED_ELECTRICITY3 = "remaining_stored_electricity3";
    public static final String RE_INTERCONNECTION_PERMISSION_SETTING = "reinterconnection_permission_setting";
    public static final String SYSTEM_INTERCONNECTED_TYPE = "system_interconnected_type";
    public static final String WORKING_OPERATION_STATUS = "working_operation_status";
    /**
     * Every cached field keeps its Java default (0, 0f, false or null) until its key is first
     * received. A replay through provideRetain or addSensorDataListener before any report
     * therefore delivers those defaults.
     */
    private int mACChargeableCapacity;
    private int mACChargeableElectricEnergy;
    private float mACMeasuredCumulativeDischargingElectricEnergy;
    private int mACDischargeableCapacity;
    private int mACDischargeableElectricEnergy;
    private float mACMeasuredCumulativeChargingElectricEnergy;
    private int mACChargingEffectiveCapacity;
    private int mACDischargingEffectiveCapacity;
    private int mBatteryStateOfHealth;
    private int mBatteryType;
    /**
     * The MaxMinValue fields stay null until their key is reported, so a listener called during an
     * early replay can receive null.
     */
    private MaxMinValue<Float> mChargingCurrentMaxMin;
    private float mChargingCurrentSetting;
    private MaxMinValue<Integer> mChargingElectricPowerMaxMin;
    private int mChargingElectricPowerSetting;
    private float mChargingAmountSetting2;
    private int mChargingAmountSetting1;
    private int mChargingDischargingAmountSetting1;
    private float mChargingDischargingAmountSetting2;
    /**
     * The date and time parts are filled from one JSONArray per key. An index missing from the
     * array leaves that part at 0, because optInt returns 0.
     */
    private int mCurrentSettingDateDay;
    private int mCurrentSettingDateMonth;
    private int mCurrentSettingDateYear;
    private int mCurrentSettingTimeHour;
    private int mCurrentSettingTimeMinute;
    private MaxMinValue<Float> mDischargingCurrentMaxMin;
    private float mDischargingCurrentSetting;
    private int mDischargingElectricPowerSetting;
    private MaxMinValue<Integer> mDischargingElectricPowerMaxMin;
    private float mDischargingAmountSetting2;
    private int mDischargingAmountSetting1;
    private int mACChargeAmountValue;
    private int mACChargeUpperLimit;
    private MaxMinValue<Float> mIndependentChargingCurrentMaxMin;
    private MaxMinValue<Integer> mIndependentChargingElectricPowerMaxMin;
    /**
     * The three permission booleans are decoded when received, through the default branch of
     * getEnabledWithCode. Only GeneralStatus.ENABLED's code yields true.
     */
    private boolean mIndependentOperationPermitted;
    private MaxMinValue<Float> mIndependentDischargingCurrentMaxMin;
    private MaxMinValue<Integer> mIndependentDischargingElectricPowerMaxMin;
    private boolean mOperationPermitted;
    private boolean mReInterconnectionPermitted;
    private int mACRatedElectricEnergy;
    private float mRatedCapacity;
    private int mRatedElectricEnergy;
    private int mRatedVoltage;
    private float mMeasuredInstantaneousChargingDischargingCurrent;
    private int mMeasuredInstantaneousChargingDischargingVoltage;
    /**
     * The raw status code is stored as received. It is turned into a boolean only at dispatch
     * time, where 0x30 alone means true.
     */
    private int mOperationStatus;
    private int mMeasuredInstantaneousChargingDischargingElectricPower;
    /**
     * The mode fields are null until reported, and also after a report whose code matches no
     * OperationMode constant.
     */
    private OperationMode mOperationMode;
    private OperationMode mWorkingOperationStatusMode;
    /**
     * This field is null before any report and for codes other than the three
     * SystemInterconnectedType codes.
     */
    private SystemInterconnectedType mSystemInterconnectedType;
    private float mMeasuredCumulativeDischargingElectricEnergy;
    private float mMeasuredCumulativeChargingElectricEnergy;
    private int mACDischargeAmountValue;
    private int mACDischargeLowerLimit;
    /**
     * The remaining-stored-electricity fields alternate int, float, int. Each report must carry
     * the boxed type its own case casts to.
     */
    private int mRemainingStoredElectricity1;
    private float mRemainingStoredElectricity2;
    private int mRemainingStoredElectricity3;
    private int mIndependentRateVoltage;

    /**
     * allCommandSet sets the order in which provideRetain and addSensorDataListener re-announce
     * keys. It includes the two reset keys, which have no field and no dispatch case, so
     * announcing them produces no listener call from dispatchSensorData. A new property needs an
     * entry here, a case in onSensorDataReceived and a case in dispatchSensorData before a replay
     * delivers it.
     */
    private String[] allCommandSet = new String[]{
            OPERATION_STATUS,
            CURRENT_TIME_SETTING,
            CURRENT_DATE_SETTING,
            AC_EFFECTIVE_CAPACITY_CHARGING,
            AC_EFFECTIVE_CAPACITY_DISCHARGING,
            AC_CHARGEABLE_CAPACITY,
            AC_DISCHARGEABLE_CAPACITY,
            AC_CHARGEABLE_ELECTRIC_ENERGY,
            AC_DISCHARGEABLE_ELECTRIC_ENERGY,
            AC_CHARGE_UPPER_LIMIT_SETTING,
            AC_DISCHARGE_LOWER_LIMIT_SETTING,
            AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY,
            AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY,
            AC_CHARGE_AMOUNT_SETTING_VALUE,
            AC_DISCHARGE_AMOUNT_SETTING_VALUE,
            MAX_MIN_CHARGING_ELECTRIC_POWER,
            MAX_MIN_DISCHARGING_ELECTRIC_POWER,
            MAX_MIN_CHARGING_CURRENT,
            MAX_MIN_DISCHARGING_CURRENT,
            RE_INTERCONNECTION_PERMISSION_SETTING,
            OPERATION_PERMISSION_SETTING,
            INDEPENDENT_OPERATION_PERMISSION_SETTING,
            WORKING_OPERATION_STATUS,
            AC_RATED_ELECTRIC_ENERGY,
            RATED_ELECTRIC_ENERGY,
            RATED_CAPACITY,
            RATED_VOLTAGE,
            INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER,
            INSTANT_CHARGING_DISCHARGING_CURRENT,
            INSTANT_CHARGING_DISCHARGING_VOLTAGE,
            CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY,
            CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET,
            CUMULATIVE_CHARGING_ELECTRIC_ENERGY,
            CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET,
            OPERATION_MODE_SETTING,
            SYSTEM_INTERCONNECTED_TYPE,
            MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER,
            MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER,
            MAX_MIN_INDEPENDENT_CHARGING_CURRENT,
            MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT,
            CHARGING_DISCHARGING_AMOUNT_SETTING1,
            CHARGING_DISCHARGING_AMOUNT_SETTING2,
            REMAINING_STORED_ELECTRICITY1,
            REMAINING_STORED_ELECTRICITY2,
            REMAINING_STORED_ELECTRICITY3,
            BATTERY_STATE_OF_HEALTH,
            BATTERY_TYPE,
            CHARGING_AMOUNT_SETTING1,
            DISCHARGING_AMOUNT_SETTING1,
            CHARGING_AMOUNT_SETTING2,
            DISCHARGING_AMOUNT_SETTING2,
            CHARGING_ELECTRIC_POWER_SETTING,
            DISCHARGING_ELECTRIC_POWER_SETTING,
            CHARGING_CURRENT_SETTING,
            DISCHARGING_CURRENT_SETTING,
            INDEPENDENT_RATED_VOLTAGE,
    };


    /**
     * The device identifiers and the action handler are passed straight through to the superclass.
     * This constructor keeps no state of its own beyond the field defaults.
     */
    public NDStorageBattery(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        // Every instance passes the same fixed label to the superclass, next to its own
        // identifiers.
        super(uuid, hostId, serialNumber, manufacturer , "StgBattery" , handler);
    }

    /**
     * Stores one incoming report in the field for its key, converting it where the field is a
     * boolean or an enum. It does not notify listeners itself; this method only updates the cache.
     */
    @Override
    protected void onSensorDataReceived(String key, Object value) {
        // Each case casts the Object to the type its field expects. A value of another boxed type
        // throws ClassCastException. For example, a Double for a float field fails, because
        // casting Object to float unboxes only a Float. A key without a case, including the two
        // reset keys, leaves every field unchanged.
        switch (key) {
            case OPERATION_STATUS:
                // The (Integer) casts and the (int) casts used further down behave alike. Both
                // need a boxed Integer, and a null value throws NullPointerException when it is
                // unboxed into the int field.
                mOperationStatus = (Integer) value;
                break;
            case CURRENT_TIME_SETTING:
                // The time arrives as a JSONArray of [hour, minute], the same order setCurrentTime
                // builds. An array holding only 14 stores hour 14 and minute 0.
                JSONArray current_time = (JSONArray) value;
                mCurrentSettingTimeHour = current_time.optInt(0) ;
                mCurrentSettingTimeMinute = current_time.optInt(1) ;
                break;
            case CURRENT_DATE_SETTING:
                // The date order is [year, month, day], matching what setCurrentDate sends. A
                // two-element array leaves the day at 0.
                JSONArray current_date = (JSONArray) value;
                mCurrentSettingDateYear = current_date.optInt(0) ;
                mCurrentSettingDateMonth = current_date.optInt(1) ;
                mCurrentSettingDateDay = current_date.optInt(2) ;
                break;
            case AC_EFFECTIVE_CAPACITY_CHARGING:
                mACChargingEffectiveCapacity = (Integer) value;
                break;
            case AC_EFFECTIVE_CAPACITY_DISCHARGING:
                mACDischargingEffectiveCapacity = (Integer) value;
                break;
            case AC_CHARGEABLE_CAPACITY:
                mACChargeableCapacity = (Integer) value;
                break;
            case AC_DISCHARGEABLE_CAPACITY:
                mACDischargeableCapacity = (Integer) value;
                break;
            case AC_CHARGEABLE_ELECTRIC_ENERGY:
                mACChargeableElectricEnergy = (Integer) value;
                break;
            case AC_DISCHARGEABLE_ELECTRIC_ENERGY:
                mACDischargeableElectricEnergy = (Integer) value;
                break;
            case AC_CHARGE_UPPER_LIMIT_SETTING:
                mACChargeUpperLimit = (int) value;
                break;
            case AC_DISCHARGE_LOWER_LIMIT_SETTING:
                mACDischargeLowerLimit = (int) value;
                break;
            case AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                mACMeasuredCumulativeChargingElectricEnergy = (float) value;
                break;
            case AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                mACMeasuredCumulativeDischargingElectricEnergy = (float) value;
                break;
            case AC_CHARGE_AMOUNT_SETTING_VALUE:
                mACChargeAmountValue = (int) value;
                break;
            case AC_DISCHARGE_AMOUNT_SETTING_VALUE:
                mACDischargeAmountValue = (int) value;
                break;
            case MAX_MIN_CHARGING_ELECTRIC_POWER:
                // This is a raw cast, and the generic element type is not checked at runtime. A
                // MaxMinValue holding Integer would only fail later, at the point where a getter
                // result is used as a Float.
                mChargingElectricPowerMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_DISCHARGING_ELECTRIC_POWER:
                mDischargingElectricPowerMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_CHARGING_CURRENT:
                mChargingCurrentMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_DISCHARGING_CURRENT:
                mDischargingCurrentMaxMin = (MaxMinValue) value;
                break;
            case RE_INTERCONNECTION_PERMISSION_SETTING:
                // Any permission code other than GeneralStatus.ENABLED's code decodes to false.
                mReInterconnectionPermitted = getEnabledWithCode(key, (Integer) value);
                break;
            case OPERATION_PERMISSION_SETTING:
                mOperationPermitted = getEnabledWithCode(key, (Integer) value);
                break;
            case INDEPENDENT_OPERATION_PERMISSION_SETTING:
                mIndependentOperationPermitted = getEnabledWithCode(key, (Integer) value);
                break;
            case WORKING_OPERATION_STATUS:
                // A working-status code that matches no constant, such as 0x47, stores null.
                // Listeners then receive that null at dispatch.
                mWorkingOperationStatusMode = toOperationMode((Integer) value);
                break;
            case AC_RATED_ELECTRIC_ENERGY:
                mACRatedElectricEnergy = (Integer) value;
                break;
            case RATED_ELECTRIC_ENERGY:
                mRatedElectricEnergy = (Integer) value;
                break;
            case RATED_CAPACITY:
                // Rated capacity is the one rated value cached as a float, so its report must be a
                // boxed Float.
                mRatedCapacity  = (float) value;
                break;
            case RATED_VOLTAGE:
                mRatedVoltage = (Integer) value;
                break;
            case INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER:
                mMeasuredInstantaneousChargingDischargingElectricPower = (int) value;
                break;
            case INSTANT_CHARGING_DISCHARGING_CURRENT:
                mMeasuredInstantaneousChargingDischargingCurrent = (float) value;
                break;
            case INSTANT_CHARGING_DISCHARGING_VOLTAGE:
                mMeasuredInstantaneousChargingDischargingVoltage = (int) value;
                break;
            case CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                mMeasuredCumulativeDischargingElectricEnergy = (float) value;
                break;
            case CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                mMeasuredCumulativeChargingElectricEnergy = (float) value;
                break;
            case OPERATION_MODE_SETTING:
                // The mode decodes through the same table as WORKING_OPERATION_STATUS. Any
                // unmatched code stores null here as well.
                mOperationMode = toOperationMode((Integer) value);
                break;
            case SYSTEM_INTERCONNECTED_TYPE:
                // Codes 0x00, 0x01 and 0x02 map to constants. Any other code, for example 0x03,
                // stores null.
                mSystemInterconnectedType = toSystemInterconnectedType((Integer) value);
                break;
            case MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER:
                mIndependentChargingElectricPowerMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER:
                mIndependentDischargingElectricPowerMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_INDEPENDENT_CHARGING_CURRENT:
                mIndependentChargingCurrentMaxMin = (MaxMinValue) value;
                break;
            case MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT:
                mIndependentDischargingCurrentMaxMin = (MaxMinValue) value;
                break;
            case CHARGING_DISCHARGING_AMOUNT_SETTING1:
                mChargingDischargingAmountSetting1 = (int) value;
                break;
            case CHARGING_DISCHARGING_AMOUNT_SETTING2:
                // The value is stored exactly as reported. It is not divided back by the 1000 that
                // setChargingDischargingAmountSetting2 multiplies in before sending.
                mChargingDischargingAmountSetting2 = (float) value;
                break;
            case REMAINING_STORED_ELECTRICITY1:
                mRemainingStoredElectricity1 = (int) value;
                break;
            case REMAINING_STORED_ELECTRICITY2:
                mRemainingStoredElectricity2 = (float) value;
                break;
            case REMAINING_STORED_ELECTRICITY3:
                mRemainingStoredElectricity3 = (int) value;
                break;
            case BATTERY_STATE_OF_HEALTH:
                mBatteryStateOfHealth = (int) value;
                break;
            case BATTERY_TYPE:
                mBatteryType = (int) value;
                break;
            case CHARGING_AMOUNT_SETTING1:
                mChargingAmountSetting1 = (int) value;
                break;
            case DISCHARGING_AMOUNT_SETTING1:
                mDischargingAmountSetting1 = (int) value;
                break;
            case CHARGING_AMOUNT_SETTING2:
                mChargingAmountSetting2 = (float) value;
                break;
            case DISCHARGING_AMOUNT_SETTING2:
                mDischargingAmountSetting2 = (float) value;
                break;
            case CHARGING_ELECTRIC_POWER_SETTING:
                mChargingElectricPowerSetting = (int) value;
                break;
            case DISCHARGING_ELECTRIC_POWER_SETTING:
                mDischargingElectricPowerSetting = (int) value;
                break;
            case CHARGING_CURRENT_SETTING:
                mChargingCurrentSetting = (float) value;
                break;
            case DISCHARGING_CURRENT_SETTING:
                mDischargingCurrentSetting = (float) value;
                break;
            case INDEPENDENT_RATED_VOLTAGE:
                mIndependentRateVoltage = (int) value;
                break;
        }
    }


    /**
     * When isRetain is true, each key in allCommandSet is passed to notifyDataChanged in array
     * order, including keys never reported and the reset keys. When it is false, nothing happens.
     */
    @Override
    protected void provideRetain(boolean isRetain) {
        if (isRetain) {
            for (String command : allCommandSet) {
                notifyDataChanged(command);
            }
        }
    }

    /**
     * Sends the reset key with a fixed payload of 0. The cached cumulative value is not cleared
     * here; it changes only when a new CUMULATIVE_CHARGING_ELECTRIC_ENERGY report arrives. The
     * callback is dereferenced on both failure paths, so it must not be null.
     */
    public void resetMeasuredCumulativeChargingElectricEnergy(final INDAccessoryResultCallback callback) {
        try {
            // The support check comes first. An unsupported key is reported through the callback
            // as FeatureNotSupportException, without contacting the handler.
            if(isFeatureSupport(CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET)){
                handler.configAccessoryWithPayload(this , CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET, 0, callback);
            }else{
                callback.onFailure(this , new FeatureNotSupportException());
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }

    }

    /**
     * This mirrors the charging reset: payload 0, no change to the cached discharging total, and
     * failures reported only through the callback.
     */
    public void resetMeasuredCumulativeDischargingElectricEnergy(final INDAccessoryResultCallback callback) {
        try {
            if(isFeatureSupport(CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET)){
                handler.configAccessoryWithPayload(this , CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET, 0, callback);
            }else{
                    callback.onFailure(this , new FeatureNotSupportException());
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Support is checked before the range. An unsupported key with value -1 therefore still
     * reports FeatureNotSupportException through the callback. The IllegalArgumentException for an
     * out-of-range value is not caught by the AccessoryNotReadyException handler. It reaches the
     * caller, and the callback is not called.
     */
    public void setACChargeAmountValue(int value , final INDAccessoryResultCallback callback){
        try {
            if(isFeatureSupport(AC_CHARGE_AMOUNT_SETTING_VALUE)){
                if(value < 0 || value > 999999999){
                    throw new IllegalArgumentException("ac charge amount value can only been set between 0 to 999999999");
                }else{
                    // Zero maps to NOT_SET. Any value from 1 to 999999999 goes through convert,
                    // which writes the amount onto the VALUE constant and returns it. The payload
                    // passed here is the AmountSetting constant itself, so how it is encoded is
                    // left to the handler.
                    if(value == 0){
                        handler.configAccessoryWithPayload(this , AC_CHARGE_AMOUNT_SETTING_VALUE, AmountSetting.NOT_SET , callback);
                    }else{
                        handler.configAccessoryWithPayload(this , AC_CHARGE_AMOUNT_SETTING_VALUE, AmountSetting.VALUE.convert(value) , callback);
                    }

                }
            }else{
                callback.onFailure(this , new FeatureNotSupportException());
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Both ends are inclusive: 0 and 100 are sent, while 101 or -1 throws to the caller. The
     * percent is passed as a plain int with no scaling.
     */
    public void setACChargeUpperLimit(int percent , final INDAccessoryResultCallback callback){
        try {
            if(isFeatureSupport(AC_CHARGE_UPPER_LIMIT_SETTING)){
                if(percent < 0 || percent > 100){
                    throw new IllegalArgumentException("ac charge upper limit can only been set between 0 to 100");
                }else{
                    handler.configAccessoryWithPayload(this , AC_CHARGE_UPPER_LIMIT_SETTING, percent , callback);
                }
            }else{
                    callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }

    }

    /**
     * Unlike the charge variant, the payload here is the int from getValue. Zero sends NOT_SET's
     * stored number, which is 0 as declared unless setValue has been called on NOT_SET. A value of
     * 750 sends 750, taken from VALUE after convert writes it.
     */
    public void setACDischargeAmountValue(int value , final INDAccessoryResultCallback callback){
        try {
            if(isFeatureSupport(AC_DISCHARGE_AMOUNT_SETTING_VALUE)){
                if(value < 0 || value > 999999999){
                    throw new IllegalArgumentException("ac discharge amount value can only been set between 0 to 999999999");
                }else{
                    if(value == 0){
                        handler.configAccessoryWithPayload(this , AC_DISCHARGE_AMOUNT_SETTING_VALUE, AmountSetting.NOT_SET.getValue() , callback);
                    }else{
                        handler.configAccessoryWithPayload(this , AC_DISCHARGE_AMOUNT_SETTING_VALUE, AmountSetting.VALUE.convert(value).getValue() , callback);
                    }
                }
            }else{
                    callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }
    /**
     * The same 0 to 100 inclusive rule as the upper limit applies. An out-of-range percent throws
     * to the caller after the support check has passed.
     */
    public void setACDischargeLowerLimit(int percent , final INDAccessoryResultCallback callback){
        try {
            if (isFeatureSupport(AC_DISCHARGE_LOWER_LIMIT_SETTING)) {
                if(percent < 0 || percent > 100){
                    throw new IllegalArgumentException("ac discharge lower limit can only been set between 0 to 100");
                }else{
                    handler.configAccessoryWithPayload(this , AC_DISCHARGE_LOWER_LIMIT_SETTING, percent , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }

    }

    /**
     * The Wh amount is sent unchanged. The upper bound 999999999 is below Integer.MAX_VALUE, so
     * the check can reject values such as 1000000000.
     */
    public void setChargingAmountSetting1(int whCharging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_AMOUNT_SETTING1)) {
                if(whCharging < 0 || whCharging > 999999999){
                    throw new IllegalArgumentException("charging amount value(Wh) can only been set between 0 to 999999999");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_AMOUNT_SETTING1, whCharging , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * The Ah amount is sent unchanged as a float. NaN is false for both comparisons, so it passes
     * the range check and reaches the handler.
     */
    public void setChargingAmountSetting2(float ahCharging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_AMOUNT_SETTING2)) {
                if(ahCharging < 0.0f || ahCharging > 3276.6f){
                    throw new IllegalArgumentException("charging amount value(Ah) can only been set between 0.0 to 3276.6");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_AMOUNT_SETTING2, ahCharging , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * The bounds 0.0f and 6553.3f are inclusive, and the float is passed through without scaling.
     */
    public void setChargingCurrent(float current, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_CURRENT_SETTING)) {
                if(current < 0.0f || current > 6553.3f){
                    throw new IllegalArgumentException("charging current can only been set between 0.0 to 6553.3");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_CURRENT_SETTING, current , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * The range is symmetric and the sign is kept. For example, -500 is sent as -500, as the
     * combined charging and discharging amount.
     */
    public void setChargingDischargingAmountSetting1(int whChargingDischarging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_DISCHARGING_AMOUNT_SETTING1)) {
                if( whChargingDischarging < -999999999 || whChargingDischarging > 999999999){
                    throw new IllegalArgumentException("charging discharging amount value(Wh) can only been set between -999999999 to 999999999");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_DISCHARGING_AMOUNT_SETTING1, whChargingDischarging , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * The Ah value is multiplied by 1000 before sending, so 1.25f goes out as 1250.0f and -2.5f as
     * -2500.0f. The range check runs on the unscaled value.
     */
    public void setChargingDischargingAmountSetting2(float ahChargingDischarging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_DISCHARGING_AMOUNT_SETTING2)) {
                if(ahChargingDischarging < -3276.6f || ahChargingDischarging > 3276.6f){
                    throw new IllegalArgumentException("charging discharging amount value(Ah) can only been set between -3276.6 to 3276.6");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_DISCHARGING_AMOUNT_SETTING2, ahChargingDischarging * 1000 , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * The power is sent as an int, unchanged. Values 0 through 999999999 pass, and negatives throw
     * to the caller.
     */
    public void setChargingElectricPower(int power, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CHARGING_ELECTRIC_POWER_SETTING)) {
                if(power < 0 || power > 999999999){
                    throw new IllegalArgumentException("charging electric power can only been set between 0 to 999999999");
                }else{
                    handler.configAccessoryWithPayload(this , CHARGING_ELECTRIC_POWER_SETTING, power , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Each part is range-checked on its own rather than as a calendar date, so day 31 with month 2
     * passes. The array order [year, month, day] is the order onSensorDataReceived reads back.
     */
    public void setCurrentDate(int year, int month, int day, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CURRENT_DATE_SETTING)) {
                if(year < 1 || year > 9999 || month < 1 || month > 12 || day < 1 || day > 31){
                    throw new IllegalArgumentException("year can only been set between 1 to 9999 \n" +
                            "month can only been set between 1 to 12 \n" +
                            "day can only been set between 1 to 31.");
                }else{
                    // A fresh JSONArray is built for each call, and the three values are put in
                    // fixed index order.
                    JSONArray paramsArray = new JSONArray();
                    paramsArray.put(year);
                    paramsArray.put(month);
                    paramsArray.put(day);
                    handler.configAccessoryWithPayload(this , CURRENT_DATE_SETTING,  paramsArray , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Hour 0 to 23 and minute 0 to 59 are both inclusive. Hour 24 throws to the caller.
     */
    public void setCurrentTime(int hour,int min, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(CURRENT_TIME_SETTING)) {
                if(hour < 0 || hour > 23 || min < 0 || min > 59){
                    throw new IllegalArgumentException("hour can only been set between 0 to 23 \n" +
                            "minute between 0 to 59.");
                }else{
                    // The array is [hour, minute], the index order that onSensorDataReceived reads
                    // for CURRENT_TIME_SETTING.
                    JSONArray paramsArray = new JSONArray();
                    paramsArray.put(hour);
                    paramsArray.put(min);
                    handler.configAccessoryWithPayload(this , CURRENT_TIME_SETTING,  paramsArray , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }

    }

    /**
     * Same Wh range and handling as setChargingAmountSetting1, under the discharging key.
     */
    public void setDischargingAmountSetting1(int whDischarging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DISCHARGING_AMOUNT_SETTING1)) {
                if(whDischarging < 0 || whDischarging > 999999999){
                    throw new IllegalArgumentException("discharging amount value(Wh) can only been set between 0 to 999999999");
                }else{
                    handler.configAccessoryWithPayload(this , DISCHARGING_AMOUNT_SETTING1, whDischarging , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Same 0.0 to 3276.6 inclusive Ah range as the charging variant. The float is sent without the
     * 1000 scaling used in setChargingDischargingAmountSetting2.
     */
    public void setDischargingAmountSetting2(float ahDischarging, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DISCHARGING_AMOUNT_SETTING2)) {
                if(ahDischarging < 0.0f || ahDischarging > 3276.6f){
                    throw new IllegalArgumentException("charging amount value(Ah) can only been set between 0.0 to 3276.6");
                }else{
                    handler.configAccessoryWithPayload(this , DISCHARGING_AMOUNT_SETTING2, ahDischarging , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Same inclusive 0.0 to 6553.3 bounds as setChargingCurrent, under the discharging key.
     */
    public void setDischargingCurrent(float current, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DISCHARGING_CURRENT_SETTING)) {
                if(current < 0.0f || current > 6553.3f){
                    throw new IllegalArgumentException("discharging current can only been set between 0.0 to 6553.3");
                }else{
                    handler.configAccessoryWithPayload(this , DISCHARGING_CURRENT_SETTING, current , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }


    /**
     * Delegates to setEnabledWithCode, which sends GeneralStatus.ENABLED's or DISABLED's code
     * under this key.
     */
    public void setIndependentOperationPermission(boolean isPermitted, INDAccessoryResultCallback callback) {
        setEnabledWithCode(isPermitted, INDEPENDENT_OPERATION_PERMISSION_SETTING, callback);
    }

    /**
     * Same 0 to 999999999 int range as setChargingElectricPower, under the discharging key.
     */
    public void setDischargingElectricPower(int power, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DISCHARGING_ELECTRIC_POWER_SETTING)) {
                if(power < 0 || power > 999999999){
                    throw new IllegalArgumentException("discharging electric power can only been set between 0 to 999999999");
                }else{
                    handler.configAccessoryWithPayload(this , DISCHARGING_ELECTRIC_POWER_SETTING, power , callback);
                }
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }

    }


    /**
     * Sends the mode's code with no range check, because the enum already limits the choices. A
     * null mode throws NullPointerException at getCode, which the AccessoryNotReadyException catch
     * does not handle.
     */
    public void setOperationMode(OperationMode mode, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(OPERATION_MODE_SETTING)) {
                handler.configAccessoryWithPayload(this , OPERATION_MODE_SETTING, mode.getCode() , callback);
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Delegates to setEnabledWithCode. The read-back decodes through the default branch of
     * getEnabledWithCode, so the two directions use the same GeneralStatus codes.
     */
    public void setOperationPermission(boolean isPermitted, INDAccessoryResultCallback callback) {
        setEnabledWithCode(isPermitted, OPERATION_PERMISSION_SETTING, callback);
    }

    /**
     * This setter does not use GeneralStatus. OPERATION_STATUS has its own pair of codes, and
     * getEnabledWithCode reads 0x30 back as true.
     */
    public void setOperationStatus(boolean enabled , final INDAccessoryResultCallback callback) {
        //enabled: 0x30h
        //disabled: 0x31h
        try {
            if (isFeatureSupport(OPERATION_STATUS)) {
                // True sends 0x30 and false sends 0x31. Any reported code other than 0x30,
                // including 0x31 and the default 0, dispatches as false.
                int setting = enabled ? 0x30 : 0x31;
                handler.configAccessoryWithPayload(this , OPERATION_STATUS, setting , callback);
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Delegates to setEnabledWithCode under the reinterconnection key. The report for this key is
     * decoded by the default branch of getEnabledWithCode.
     */
    public void setReinterconnectionPermission(boolean isPermitted, INDAccessoryResultCallback callback) {
        setEnabledWithCode(isPermitted, RE_INTERCONNECTION_PERMISSION_SETTING, callback);
    }


    /**
     * OPERATION_STATUS uses its own rule, where only 0x30 means true. Every other key compares
     * against GeneralStatus.ENABLED's code. Under both rules any unexpected code gives false, so
     * an unknown value never reads as enabled.
     */
    private boolean getEnabledWithCode(String key, int response) {
        switch (key) {
            case OPERATION_STATUS:
                return response == 0x30;
            default:
                return response == GeneralStatus.ENABLED.getCode();
        }
    }

    /**
     * Shared by the three permission setters. It follows the same order as the other setters:
     * support check, then the handler call, with unsupported or not-ready errors reported only
     * through the callback.
     */
    private void setEnabledWithCode(boolean enabled, String key, final INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(key)) {
                // Only two codes can be sent here: ENABLED's for true and DISABLED's for false.
                int setting = enabled ? GeneralStatus.ENABLED.getCode() : GeneralStatus.DISABLED.getCode();
                handler.configAccessoryWithPayload(this , key, setting , callback);
            }else {
                callback.onFailure(this , new FeatureNotSupportException());
            }

        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this , e);
        }
    }

    /**
     * Tests each constant's code in turn and returns the first match. 0x47 has no constant, and
     * neither does any code outside 0x40 to 0x49, so both return null. Callers store that null
     * without a check.
     */
    private OperationMode toOperationMode(int code) {
        if(code == OperationMode.OTHERS.getCode()){
            return OperationMode.OTHERS;
        }
        if(code == OperationMode.RAPID_CHARGING.getCode()){
            return OperationMode.RAPID_CHARGING;
        }
        if(code == OperationMode.CHARGING.getCode()){
            return OperationMode.CHARGING;
        }
        if(code == OperationMode.DISCHARGING.getCode()){
            return OperationMode.DISCHARGING;
        }
        if(code == OperationMode.STANDBY.getCode()){
            return OperationMode.STANDBY;
        }
        if(code == OperationMode.TEST.getCode()){
            return OperationMode.TEST;
        }
        if(code == OperationMode.AUTO.getCode()){
            return OperationMode.AUTO;
        }
        if(code == OperationMode.RESTART.getCode()){
            return OperationMode.RESTART;
        }
        if(code == OperationMode.ECRP.getCode()){
            return OperationMode.ECRP;
        }
        return null;
    }


    /**
     * The three codes are distinct, so the order of the tests does not change the result. Any
     * other code returns null.
     */
    private SystemInterconnectedType toSystemInterconnectedType(int code) {
        if(code == SystemInterconnectedType.REVERSE_POWER_ACCEPTABLE.getCode()){
            return SystemInterconnectedType.REVERSE_POWER_ACCEPTABLE;
        }
        if(code == SystemInterconnectedType.REVERSE_POWER_NOT_ACCEPTABLE.getCode()){
            return SystemInterconnectedType.REVERSE_POWER_NOT_ACCEPTABLE;
        }
        if(code == SystemInterconnectedType.INDEPENDENT.getCode()){
            return SystemInterconnectedType.INDEPENDENT;
        }
        return null;
    }

    /**
     * The listener is registered through the superclass first. Then, only if connected, every key
     * in allCommandSet is passed with this listener to the two-argument notifyDataChanged, so the
     * replay targets the new listener. When not connected, nothing is replayed here.
     */
    @Override
    public void addSensorDataListener(INDStorageBatterySensorDataListener listener , Handler handler) {
        super.addSensorDataListener(listener , handler);
        if (connected) {
            for (String command : allCommandSet) {
                notifyDataChanged(command, listener);
            }
        }
    }

    /**
     * Maps a key to one typed listener call carrying the cached field. Only OPERATION_STATUS is
     * converted at this point, from a raw code to a boolean; all other fields were converted when
     * received. Keys without a case, such as the reset keys in allCommandSet, produce no call.
     */
    @Override
    protected void dispatchSensorData(String key, INDStorageBatterySensorDataListener listener) {
        switch (key) {
            case OPERATION_STATUS:
                // The status is decoded on every dispatch from the stored raw code. Before any
                // report the field is 0, so listeners receive false.
                listener.onOperationStatusUpdated(this , getEnabledWithCode(key, mOperationStatus));
                break;
            case CURRENT_TIME_SETTING:
                listener.onCurrentTimeUpdated(this,mCurrentSettingTimeHour,mCurrentSettingTimeMinute);
                break;
            case CURRENT_DATE_SETTING:
                listener.onCurrentDateUpdated(this , mCurrentSettingDateYear , mCurrentSettingDateMonth ,  mCurrentSettingDateDay);
                break;
            case AC_EFFECTIVE_CAPACITY_CHARGING:
                listener.onACChargingEffectiveCapacityUpdated(this , mACChargingEffectiveCapacity);
                break;
            case AC_EFFECTIVE_CAPACITY_DISCHARGING:
                listener.onACDischargingEffectiveCapacityUpdated(this , mACDischargingEffectiveCapacity);
                break;
            case AC_CHARGEABLE_CAPACITY:
                listener.onACChargeableCapacityUpdated(this , mACChargeableCapacity);
                break;
            case AC_DISCHARGEABLE_CAPACITY:
                listener.onACDischargeableCapacityUpdated(this , mACDischargeableCapacity);
                break;
            case AC_CHARGEABLE_ELECTRIC_ENERGY:
                listener.onACChargeableElectricEnergyUpdated(this , mACChargeableElectricEnergy);
                break;
            case AC_DISCHARGEABLE_ELECTRIC_ENERGY:
                listener.onACDischargeableElectricEnergyUpdated(this , mACDischargeableElectricEnergy);
                break;
            case AC_CHARGE_UPPER_LIMIT_SETTING:
                listener.onACChargeUpperLimitSettingUpdated(this , mACChargeUpperLimit);
                break;
            case AC_DISCHARGE_LOWER_LIMIT_SETTING:
                listener.onACDischargeLowerLimitSettingUpdated(this , mACDischargeLowerLimit);
                break;
            case AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                listener.onACMeasuredCumulativeChargingElectricEnergyUpdated(this , mACMeasuredCumulativeChargingElectricEnergy);
                break;
            case AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                listener.onACMeasuredCumulativeDischargingElectricEnergyUpdated(this , mACMeasuredCumulativeDischargingElectricEnergy);
                break;
            case AC_CHARGE_AMOUNT_SETTING_VALUE:
                listener.onACChargeAmountValueUpdated(this , mACChargeAmountValue);
                break;
            case AC_DISCHARGE_AMOUNT_SETTING_VALUE:
                listener.onACDischargeAmountValueUpdated(this , mACDischargeAmountValue);
                break;
            case MAX_MIN_CHARGING_ELECTRIC_POWER:
                // The MaxMinValue and enum values are passed through as stored and may be null if
                // never reported. With an unmatched code, the enum values are null as well.
                listener.onMaxMinimumChargingElectricPowerUpdated(this , mChargingElectricPowerMaxMin);
                break;
            case MAX_MIN_DISCHARGING_ELECTRIC_POWER:
                listener.onMaxMinimumDischargingElectricPowerUpdated(this , mDischargingElectricPowerMaxMin);
                break;
            case MAX_MIN_CHARGING_CURRENT:
                listener.onMaxMinimumChargingCurrentUpdated(this , mChargingCurrentMaxMin);
                break;
            case MAX_MIN_DISCHARGING_CURRENT:
                listener.onMaxMinimumDischargingCurrentUpdated(this , mDischargingCurrentMaxMin);
                break;
            case RE_INTERCONNECTION_PERMISSION_SETTING:
                listener.onReInterconnectionPermissionUpdated(this , mReInterconnectionPermitted);
                break;
            case OPERATION_PERMISSION_SETTING:
                listener.onOperationPermissionUpdated(this , mOperationPermitted);
                break;
            case INDEPENDENT_OPERATION_PERMISSION_SETTING:
                listener.onIndependentOperationPermissionUpdated(this , mIndependentOperationPermitted);
                break;
            case WORKING_OPERATION_STATUS:
                listener.onWorkingOperationStatusUpdated(this , mWorkingOperationStatusMode);
                break;
            case AC_RATED_ELECTRIC_ENERGY:
                listener.onACRatedElectricEnergyUpdated(this , mACRatedElectricEnergy);
                break;
            case RATED_ELECTRIC_ENERGY:
                listener.onRatedElectricEnergyUpdated(this , mRatedElectricEnergy);
                break;
            case RATED_CAPACITY:
                listener.onRatedCapacityUpdated(this , mRatedCapacity);
                break;
            case RATED_VOLTAGE:
                listener.onRatedVoltageUpdated(this , mRatedVoltage);
                break;
            case INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER:
                listener.onMeasuredInstantaneousChargingDischargingElectricPowerUpdated(this , mMeasuredInstantaneousChargingDischargingElectricPower);
                break;
            case INSTANT_CHARGING_DISCHARGING_CURRENT:
                listener.onMeasuredInstantaneousChargingDischargingCurrentUpdated(this , mMeasuredInstantaneousChargingDischargingCurrent);
                break;
            case INSTANT_CHARGING_DISCHARGING_VOLTAGE:
                listener.onMeasuredInstantaneousChargingDischargingVoltageUpdated(this , mMeasuredInstantaneousChargingDischargingVoltage);
                break;
            case CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                listener.onMeasuredCumulativeDischargingElectricEnergyUpdated(this , mMeasuredCumulativeDischargingElectricEnergy);
                break;
            case CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                listener.onMeasuredCumulativeChargingElectricEnergyUpdated(this , mMeasuredCumulativeChargingElectricEnergy);
                break;
            case OPERATION_MODE_SETTING:
                listener.onOperationModeUpdated(this , mOperationMode  );
                break;
            case SYSTEM_INTERCONNECTED_TYPE:
                listener.onSystemInterconnectedTypeUpdated(this , mSystemInterconnectedType);
                break;
            case MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER:
                listener.onMaxMinimumIndependentChargingElectricPowerUpdated(this , mIndependentChargingElectricPowerMaxMin);
                break;
            case MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER:
                listener.onMaxMinimumIndependentDischargingElectricPowerUpdated(this , mIndependentDischargingElectricPowerMaxMin);
                break;
            case MAX_MIN_INDEPENDENT_CHARGING_CURRENT:
                listener.onMaxMinimumIndependentChargingCurrentUpdated(this , mIndependentChargingCurrentMaxMin);
                break;
            case MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT:
                listener.onMaxMinimumIndependentDischargingCurrentUpdated(this , mIndependentDischargingCurrentMaxMin);
                break;

            case CHARGING_DISCHARGING_AMOUNT_SETTING1:
                listener.onChargingDischargingAmountSetting1Updated(this , mChargingDischargingAmountSetting1);
                break;
            case CHARGING_DISCHARGING_AMOUNT_SETTING2:
                listener.onChargingDischargingAmountSetting2Updated(this , mChargingDischargingAmountSetting2);
                break;
            case REMAINING_STORED_ELECTRICITY1:
                listener.onRemainingStoredElectricity1Updated(this , mRemainingStoredElectricity1);
                break;
            case REMAINING_STORED_ELECTRICITY2:
                listener.onRemainingStoredElectricity2Updated(this , mRemainingStoredElectricity2);
                break;
            case REMAINING_STORED_ELECTRICITY3:
                listener.onRemainingStoredElectricity3Updated(this , mRemainingStoredElectricity3);
                break;
            case BATTERY_STATE_OF_HEALTH:
                listener.onBatteryStateOfHealthUpdated(this , mBatteryStateOfHealth);
                break;
            case BATTERY_TYPE:
                listener.onBatteryTypeUpdated(this , mBatteryType);
                break;
            case CHARGING_AMOUNT_SETTING1:
                listener.onChargingAmountSetting1Updated(this , mChargingAmountSetting1);
                break;
            case DISCHARGING_AMOUNT_SETTING1:
                listener.onDischargingAmountSetting1Updated(this , mDischargingAmountSetting1);
                break;
            case CHARGING_AMOUNT_SETTING2:
                listener.onChargingAmountSetting2Updated(this , mChargingAmountSetting2);
                break;
            case DISCHARGING_AMOUNT_SETTING2:
                listener.onDischargingAmountSetting2Updated(this , mDischargingAmountSetting2);
                break;
            case CHARGING_ELECTRIC_POWER_SETTING:
                listener.onChargingElectricPowerSettingUpdated(this , mChargingElectricPowerSetting);
                break;
            case DISCHARGING_ELECTRIC_POWER_SETTING:
                listener.onDischargingElectricPowerSettingUpdated(this , mDischargingElectricPowerSetting);
                break;
            case CHARGING_CURRENT_SETTING:
                listener.onChargingCurrentSettingUpdated(this , mChargingCurrentSetting);
                break;
            case DISCHARGING_CURRENT_SETTING:
                listener.onDischargingCurrentSettingUpdated(this , mDischargingCurrentSetting);
                break;
            case INDEPENDENT_RATED_VOLTAGE:
                listener.onIndependentRatedVoltageUpdated(this , mIndependentRateVoltage);
                break;
        }
    }

    /**
     * These codes are sent by setOperationMode and decode both OPERATION_MODE_SETTING and
     * WORKING_OPERATION_STATUS reports. No constant uses 0x47, so that code decodes to null.
     */
    public enum OperationMode {
        //其它 0x40h
        OTHERS(0x40),
        //急速充电 0x41h
        RAPID_CHARGING(0x41),
        //充电动作 0x42h
        CHARGING(0x42),
        //放电动作 0x43h
        DISCHARGING(0x43),
        //待机 0x44h
        STANDBY(0x44),
        //测试 0x45h
        TEST(0x45),
        //自动 0x46h
        AUTO(0x46),
        //重启 0x48h
        RESTART(0x48),
        //ECRP 0x49h
        ECRP(0x49);

        /**
         * Each constant's code is set once in its constructor. No shown code writes it afterwards.
         */
        private int code;

        OperationMode(int code) {
            this.code = code;
        }

        /**
         * The code returned here is the payload setOperationMode sends and the value
         * toOperationMode compares against.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * In the code shown, this enum is only decoded from SYSTEM_INTERCONNECTED_TYPE reports; no
     * setter sends it.
     */
    public enum SystemInterconnectedType {
        /**
         * 0x00h 系统联网（允许逆流）
         */
        REVERSE_POWER_ACCEPTABLE(0x00),
        /**
         * 0x01h 独立
         */
        INDEPENDENT(0x01),
        /**
         * 0x02h 系统联网（不允许逆流）
         */
        REVERSE_POWER_NOT_ACCEPTABLE(0x02);

        private int code;

        SystemInterconnectedType(int code) {
            this.code = code;
        }

        /**
         * toSystemInterconnectedType compares incoming codes against this value.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Holds a reported range. No check enforces that min is less than or equal to max.
     */
    public static class MaxMinValue<T> {
        /**
         * The fields are package-visible and not final, so code in this package can change them
         * after construction.
         */
        T max;
        T min;

        /**
         * The constructor takes min before max, even though the fields list max first. new
         * MaxMinValue<>(10, 50) gives getMin() 10 and getMax() 50.
         */
        public MaxMinValue(T min, T max) {
            this.max = max;
            this.min = min;
        }

        public T getMax() {
            return max;
        }

        public T getMin() {
            return min;
        }
    }

    /**
     * Each constant carries a mutable int. NOT_SET starts at 0 and VALUE at 1, but VALUE's number
     * is overwritten by every convert or setValue call. Enum constants are single shared
     * instances, so a number written by one call is what every later reader of that constant sees
     * until the next write.
     */
    public enum AmountSetting {
        /**
         * NOT_SET is what the AC amount setters pass for an amount of 0.
         */
        NOT_SET(0),
        VALUE(1);

        /**
         * This holds the declared marker at first and later whatever amount was last stored
         * through setValue on the same constant.
         */
        private int wh_value;

        AmountSetting(int value) {
            this.wh_value = value;
        }

        /**
         * Ignores the constant it is called on and always writes into VALUE. NOT_SET.convert(5)
         * returns VALUE holding 5 and leaves NOT_SET unchanged.
         */
        public AmountSetting convert(int amount) {
            return VALUE.setValue(amount);
        }

        /**
         * Returns the number currently stored on this constant, which for VALUE is the amount from
         * the most recent write.
         */
        public int getValue() {
            return this.wh_value;
        }

        /**
         * Changes this constant in place and returns it for chaining. There is no range check
         * here, so callers must validate the amount before calling.
         */
        public AmountSetting setValue(int wh_value) {
            this.wh_value = wh_value;
            return this;
        }
    }


}
