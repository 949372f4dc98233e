/*
 * Caches the readings and settings of an electric water heater accessory and converts between raw
 * integer codes and typed values in both directions. Incoming data enters onSensorDataReceived
 * under a command tag and is decoded into a private field for that tag: flag codes become
 * booleans, enum codes become enum constants, minute counts stay whole, and the alarm word is
 * shifted. dispatchSensorData later reads those fields to call the matching listener method. Most
 * public setters run the other way: they check isFeatureSupport for their tag, range-check their
 * arguments, and pass an Integer payload with the tag to the inherited handler's
 * configAccessoryWithPayload, reporting an unsupported feature or an AccessoryNotReadyException
 * through the callback. allCommandSet drives replays of the cache, both on retain and when a
 * listener joins while connected.
 */
package com.mirilin.lib.accessory.device.limited.waterheater;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.waterheater.listener.INDEleWaterHeaterSensorDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Binds the generic accessory base to this device's listener interface and to
 * AccessoryActionHandler; handler, isFeatureSupport, notifyDataChanged and connected are not
 * declared here and are inherited from the base.
 */
public class NDElecWaterHeater extends
        LimitedNDAccessory<INDEleWaterHeaterSensorDataListener, AccessoryActionHandler> {
    /**
     * Each tag string is the routing key in onSensorDataReceived and dispatchSensorData and also
     * the tag handed to isFeatureSupport and configAccessoryWithPayload; a new tag must also go
     * into allCommandSet to be replayed to listeners.
     */
    public static final String OPERATION_STATUS = "operation_status";

    public static final String AUTOMATIC_WATER_HEATING = "automatic_water_heating";

    public static final String AUTOMATIC_WATER_TEMPERATURE_CONTROL = "automatic_water_temperature_control";

    /**
     * Read-only in this class: no setter sends it, and its received code is turned into a boolean
     * by the default rule in getEnabledWithCode.
     */
    public static final String WATER_HEATER_STATUS = "water_heater_status";

    public static final String WATER_HEATING_TEMPERATURE = "water_heating_temperature";

    /**
     * Written two ways: setManualWaterHeatingStopDays sends a count from 1 to 252, and
     * resetManualWaterHeatingStopDays sends the fixed value 253, which is outside the range the
     * setter accepts.
     */
    public static final String MANUAL_WATER_HEATING_STOP_DAYS = "manual_water_heating_stop_days";

    /**
     * Carried as a single count of minutes: the setter sends hour * 60 + min and dispatch splits
     * it back, so 2 h 30 min travels as 150.
     */
    public static final String MANUAL_WATER_HEATING_OFF_RELATIVE_TIME = "manual_water_heating_off_relative_time";

    /**
     * Decoded with toTankOperationMode; an unknown code stores null in the field rather than
     * keeping the previous mode.
     */
    public static final String TANK_OPERATION_MODE = "tank_operation_mode";

    public static final String DAYTIME_REHEATING_PERMISSION = "daytime_reheating_permission";

    /**
     * Read-only here, like the alarm, tank capacity and remaining-water tags: values are cached
     * from the device and no setter exists for them.
     */
    public static final String TEMPERATURE_OF_WATER_IN_WATER_HEATER = "temperature_of_water_in_water_heater";

    /**
     * The received int is reduced to its top three bits before caching, so the value listeners get
     * lies between 0 and 7 and lines up with the AlarmStatus constants.
     */
    public static final String ALARM_STATUS = "alarm_status";

    public static final String HOT_WATER_SUPPLY_STATUS = "hot_water_supply_status";

    /**
     * Minutes in both directions, as with the manual heating off time and the on timer setting;
     * the largest value the setter can produce is 23 * 60 + 59 = 1439.
     */
    public static final String KEEP_BATH_TEMPERATURE_RELATIVE_TIME = "keep_bath_temperature_relative_time";

    public static final String SUPPLIED_WATER_TEMPERATURE = "supplied_water_temperature";

    public static final String BATH_WATER_TEMPERATURE = "bath_water_temperature";

    public static final String BATH_WATER_VOLUME = "bath_water_volume";

    public static final String WATER_REMAIN_IN_TANK = "water_remain_in_tank";

    public static final String TANK_CAPACITY = "tank_capacity";

    public static final String AUTOMATIC_BATH_WATER_HEATING_MODE = "automatic_bath_water_heating_mode";

    public static final String BATHROOM_PRIORITY_SETTING = "bathroom_priority_setting";

    public static final String BATH_OPERATION_STATUS = "bath_operation_status";

    public static final String MANUAL_BATH_REHEATING_OPERATION = "manual_bath_reheating_operation";

    public static final String MANUAL_BATH_HOT_WATER_ADDITION = "manual_bath_hot_water_addition";

    public static final String MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER = "manual_lukewarm_water_temperature_lower";

    /**
     * The four volume settings each have their own setter with a different rule: setting 1 takes 0
     * to 253, setting 2 takes a BathWaterVolumeLevel, setting 3 takes 0 to 65533, and setting 4
     * takes 1 to 255 further capped by the cached maximum.
     */
    public static final String BATH_WATER_VOLUME_SETTING1 = "bath_water_volume_setting1";

    public static final String BATH_WATER_VOLUME_SETTING2 = "bath_water_volume_setting2";

    public static final String BATH_WATER_VOLUME_SETTING3 = "bath_water_volume_setting3";

    public static final String BATH_WATER_VOLUME_SETTING4 = "bath_water_volume_setting4";

    /**
     * Received only; its cached value becomes the upper bound in setBathWaterVolumeSetting4 once
     * it is greater than 0.
     */
    public static final String BATH_WATER_VOLUME_SETTING4_MAX = "bath_water_volume_setting4_max";

    public static final String ON_TIMER_RESERVATION = "on_timer_reservation";

    public static final String ON_TIMER_SETTING = "on_timer_setting";

    public static final String VOLUME_SETTING = "volume_setting";

    public static final String MUTE_SETTING = "mute_setting";

    public static final String REMAIN_HOT_WATER_VOLUME = "remain_hot_water_volume";

    /**
     * Received values for this tag are ignored, dispatch calls no listener for it, and its setter
     * validates without sending, yet it is still listed in allCommandSet.
     */
    public static final String SURPLUS_EE_PREDICTION_VALUE = "surplus_ee_prediction_value";

    /**
     * The three rated-consumption tags are stored in separate fields but reported through one
     * listener method, told apart by a RatedPowerConsumptionCategory.
     */
    public static final String RATED_POWER_CONSUMPTION_WINTER = "rated_power_consumption_winter";

    public static final String RATED_POWER_CONSUMPTION_IN_BETWEEN = "rated_power_consumption_in_between";

    public static final String RATED_POWER_CONSUMPTION_SUMMER = "rated_power_consumption_summer";

    /**
     * Unlike the other flags, this one is written as 1 or 0 and read as true only for 1, matching
     * its special case in getEnabledWithCode.
     */
    public static final String PARTICIPATION_IN_ENERGY_SHIFT = "participation_in_energy_shift";

    /**
     * Decoded with toHeatingShiftTime, as are both daytime heating shift times; a code missing
     * from HeatingShiftTime stores null.
     */
    public static final String STANDARD_TIME_TO_START_HEATING = "standard_time_to_start_heating";

    public static final String NUMBER_OF_ENERGY_SHIFT = "number_of_energy_shift";

    public static final String DAYTIME_HEATING_SHIFT_TIME1 = "daytime_heating_shift_time1";

    /**
     * The value for this tag arrives as an already built ExpectedEnergyDaytimeHeatingShiftTime1
     * object and is cast, not decoded; any other type raises ClassCastException.
     */
    public static final String EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME1 = "expected_energy_daytime_heating_shift_time1";

    /**
     * Like the expected-energy tags, the per-hour consumption values arrive as holder objects that
     * are cast and stored as they are.
     */
    public static final String CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR1 = "consumption_of_electric_energy_per_hour1";

    public static final String DAYTIME_HEATING_SHIFT_TIME2 = "daytime_heating_shift_time2";

    public static final String EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME2 = "expected_energy_daytime_heating_shift_time2";

    public static final String CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR2 = "consumption_of_electric_energy_per_hour2";

    /**
     * The first two codes are borrowed from GeneralStatus ENABLED and DISABLED and the third is
     * the literal 67; toAutoWaterHeatingStatus maps received codes back, and setAutoWaterHeating
     * sends getCode as its payload.
     */
    public static enum AutoWaterHeatingStatus {
        AUTO_HEATING_USED(GeneralStatus.ENABLED.getCode()), NON_AUTO_HEATING_USED(
                GeneralStatus.DISABLED.getCode()), NON_AUTO_HEATING_STOPPED(67);

        private final int code;

        private AutoWaterHeatingStatus(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Each code equals the number in the constant's name, with 0 for NOT_SET; values absent from
     * the list, such as 5 or 18, decode to null in toHeatingShiftTime.
     */
    public static enum HeatingShiftTime {
        NOT_SET(0), TIME_01(1), TIME_09(9), TIME_10(10), TIME_11(11), TIME_12(12), TIME_13(13), TIME_14(
                14), TIME_15(15), TIME_16(16), TIME_17(17), TIME_20(20), TIME_21(21), TIME_22(22), TIME_23(
                23), TIME_24(24);

        private final int code;

        private HeatingShiftTime(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Uses the same code layout as AutoWaterHeatingStatus: GeneralStatus ENABLED for STANDARD,
     * DISABLED for SAVING and 67 for EXTRA, so a change to GeneralStatus codes changes what is
     * sent and recognised here.
     */
    public static enum TankOperationMode {
        STANDARD(GeneralStatus.ENABLED.getCode()), SAVING(GeneralStatus.DISABLED.getCode()), EXTRA(67);

        private final int code;

        private TankOperationMode(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * The three alarm values are separate bits, so a shifted alarm status of 6 has both the 4 and
     * the 2 bit set; the fields are instance members, so reading them needs an AlarmStatus
     * instance.
     */
    public final class AlarmStatus {
        public final int NORMAL = 0;

        public final int ALARM_OUT_OF_WATER = 4;

        public final int ALARM_WATER_LEAKING = 2;

        public final int ALARM_WATER_FROZEN = 1;
    }

    /**
     * Codes run consecutively from 49 to 56, so LEVEL n carries 48 + n; LEVEL3 is 51, and any code
     * outside 49 to 56 decodes to null.
     */
    public static enum BathWaterVolumeLevel {
        LEVEL1(49), LEVEL2(50), LEVEL3(51), LEVEL4(52), LEVEL5(53), LEVEL6(54), LEVEL7(55), LEVEL8(56);

        private final int code;

        private BathWaterVolumeLevel(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Decoded by toBathOperationStatus; the device status is only read here, since no setter sends
     * it.
     */
    public static enum BathOperationStatus {
        FILLING_HOT_WATER(GeneralStatus.ENABLED.getCode()), STOPPED(GeneralStatus.DISABLED.getCode()), KEEPING_TEMPERATURE(
                67);

        private final int code;

        private BathOperationStatus(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Mutable holder for the values of the 13, 15 and 17 slots; the instance received with the
     * data is stored by reference and handed to listeners itself, so later setter calls on it are
     * seen by whoever holds it.
     */
    public static class ExpectedEnergyDaytimeHeatingShiftTime2 {
        private int mExpectedEnergyDaytimeHeatingShiftTime_13;

        private int mExpectedEnergyDaytimeHeatingShiftTime_15;

        private int mExpectedEnergyDaytimeHeatingShiftTime_17;

        public int getShiftTime13() {
            return mExpectedEnergyDaytimeHeatingShiftTime_13;
        }

        public int getShiftTime15() {
            return mExpectedEnergyDaytimeHeatingShiftTime_15;
        }

        public int getShiftTime17() {
            return mExpectedEnergyDaytimeHeatingShiftTime_17;
        }

        public void setShiftTime13(int shiftTime) {
            this.mExpectedEnergyDaytimeHeatingShiftTime_13 = shiftTime;
        }

        public void setShiftTime15(int shiftTime) {
            this.mExpectedEnergyDaytimeHeatingShiftTime_15 = shiftTime;
        }

        public void setShiftTime17(int shiftTime) {
            this.mExpectedEnergyDaytimeHeatingShiftTime_17 = shiftTime;
        }
    }

    /**
     * Adds the 10 slot to the three inherited ones, so this type carries four values and can be
     * used wherever the three-slot holder is expected.
     */
    public static class ExpectedEnergyDaytimeHeatingShiftTime1 extends
            ExpectedEnergyDaytimeHeatingShiftTime2 {
        private int mExpectedEnergyDaytimeHeatingShiftTime_10;

        public int getShiftTime10() {
            return mExpectedEnergyDaytimeHeatingShiftTime_10;
        }

        public void setShiftTime10(int shiftTime) {
            this.mExpectedEnergyDaytimeHeatingShiftTime_10 = shiftTime;
        }
    }

    /**
     * Mutable holder for per-hour consumption at the 13, 15 and 17 slots; kept and passed on by
     * reference like the expected-energy holders.
     */
    public static class ElectricEnergyConsumption2 {
        private int mConsumptionOfElectricEnergyPerHour_13;

        private int mConsumptionOfElectricEnergyPerHour_15;

        private int mConsumptionOfElectricEnergyPerHour_17;

        public int getConsumption13() {
            return mConsumptionOfElectricEnergyPerHour_13;
        }

        public int getConsumption15() {
            return mConsumptionOfElectricEnergyPerHour_15;
        }

        public int getConsumption17() {
            return mConsumptionOfElectricEnergyPerHour_17;
        }

        public void setConsumption13(int consumption) {
            this.mConsumptionOfElectricEnergyPerHour_13 = consumption;
        }

        public void setConsumption15(int consumption) {
            this.mConsumptionOfElectricEnergyPerHour_15 = consumption;
        }

        public void setConsumption17(int consumption) {
            this.mConsumptionOfElectricEnergyPerHour_17 = consumption;
        }
    }

    /**
     * Extends the three-slot consumption holder with the 10 slot, giving four values in total.
     */
    public static class ElectricEnergyConsumption1 extends ElectricEnergyConsumption2 {
        private int mConsumptionOfElectricEnergyPerHour_10;

        public int getConsumption10() {
            return mConsumptionOfElectricEnergyPerHour_10;
        }

        public void setConsumption10(int consumption) {
            this.mConsumptionOfElectricEnergyPerHour_10 = consumption;
        }
    }

    /**
     * Tells the single rated-consumption listener method which of the three stored fields it is
     * receiving.
     */
    public static enum RatedPowerConsumptionCategory {
        WINTERTIME, IN_BETWEEN_SEASON, SUMMERTIME
    }

    /**
     * Kept as the raw received code and converted to a boolean only when dispatched, using the 48
     * rule in getEnabledWithCode.
     */
    private int mOperationStatus;

    /**
     * Stays null until a recognised code arrives; an unrecognised code leaves the previous value
     * in place.
     */
    private AutoWaterHeatingStatus mAutoWaterHeatingStatus;

    private boolean mAutoWaterTempCtrl;

    private boolean mWaterHeaterStatus;

    private int mWaterHeatingTemp;

    private int mManualWaterHeatingStopDays;

    /**
     * Minutes since midnight style count as sent by the setter; dispatch divides by 60 for hours
     * and takes the remainder for minutes.
     */
    private int mManualWaterHeatingOffTime;

    /**
     * May be null, either before data arrives or after an unrecognised code, and listeners receive
     * that null unchanged.
     */
    private TankOperationMode mTankOperationMode;

    private boolean mIsDaytimeReheatingPermitted;

    private int mWaterTempInHeater;

    /**
     * Holds the result of the unsigned shift by 29, not the raw received word.
     */
    private int mAlarmStatus;

    private boolean mHotWaterSupplyStatus;

    /**
     * Total minutes; for example 105 is reported to listeners as 1 hour and 45 minutes.
     */
    private int mKeepBathTemperatureRelativeTime;

    private int mSuppliedWaterTemp;

    private int mBathWaterTemp;

    private int mBathWaterVol;

    private int mWaterRemainInTank;

    private int mTankCapacity;

    private boolean mAutoBathWaterHeatingMode;

    private boolean mBathPrioritySetting;

    private BathOperationStatus mBathOperationStatus;

    private boolean mBathReheatingOperation;

    private boolean mBathHotWaterAddition;

    private boolean mLukewarmWaterTempLower;

    private int mBathWaterVolSetting1;

    /**
     * Null before data or after a code outside 49 to 56.
     */
    private BathWaterVolumeLevel mBathWaterVolSetting2;

    private int mBathWaterVolSetting3;

    private int mBathWaterVolSetting4;

    /**
     * Defaults to 0, and 0 disables the upper-bound check in setBathWaterVolumeSetting4.
     */
    private int mBathWaterVolSetting4Max;

    private boolean mOnTimeReservation;

    /**
     * Minutes, split into hour and minute on dispatch.
     */
    private int mOnTimerSetting;

    private int mVolumeSetting;

    private boolean mMuteSetting;

    private int mRemainHotWaterVol;

    private int mRatedPowerConsumptionWinter;

    private int mRatedPowerConsumptionInBetween;

    private int mRatedPowerConsumptionSummer;

    private boolean mParticipationInEnergyShift;

    /**
     * This and both daytime shift time fields can hold null, passed straight to the listener.
     */
    private HeatingShiftTime mStandardTimeToHeating;

    private int mNumberOfEnergyShift;

    private HeatingShiftTime mDaytimeHeatingShiftTime1;

    /**
     * The holder objects stay null until the device sends one, so listeners replayed earlier
     * receive null.
     */
    private ExpectedEnergyDaytimeHeatingShiftTime1 mExpectedEnergyDaytimeHeatingShiftTime1;

    private ElectricEnergyConsumption1 mElectricEnergyConsumption1;

    private HeatingShiftTime mDaytimeHeatingShiftTime2;

    private ExpectedEnergyDaytimeHeatingShiftTime2 mExpectedEnergyDaytimeHeatingShiftTime2;

    private ElectricEnergyConsumption2 mElectricEnergyConsumption2;

    /**
     * The order here is the order in which replayed updates reach listeners; it lists every tag
     * constant declared above, including SURPLUS_EE_PREDICTION_VALUE, which dispatches nothing.
     */
    private String[] allCommandSet = new String[] {
            OPERATION_STATUS, AUTOMATIC_WATER_HEATING, AUTOMATIC_WATER_TEMPERATURE_CONTROL,
            WATER_HEATER_STATUS, WATER_HEATING_TEMPERATURE, MANUAL_WATER_HEATING_STOP_DAYS,
            MANUAL_WATER_HEATING_OFF_RELATIVE_TIME, TANK_OPERATION_MODE,
            DAYTIME_REHEATING_PERMISSION,
            TEMPERATURE_OF_WATER_IN_WATER_HEATER, ALARM_STATUS, HOT_WATER_SUPPLY_STATUS,
            KEEP_BATH_TEMPERATURE_RELATIVE_TIME,
            SUPPLIED_WATER_TEMPERATURE, BATH_WATER_TEMPERATURE, BATH_WATER_VOLUME,
            WATER_REMAIN_IN_TANK,
            TANK_CAPACITY, AUTOMATIC_BATH_WATER_HEATING_MODE, BATHROOM_PRIORITY_SETTING,
            BATH_OPERATION_STATUS, MANUAL_BATH_REHEATING_OPERATION, MANUAL_BATH_HOT_WATER_ADDITION,
            MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER, BATH_WATER_VOLUME_SETTING1,
            BATH_WATER_VOLUME_SETTING2,
            BATH_WATER_VOLUME_SETTING3, BATH_WATER_VOLUME_SETTING4, BATH_WATER_VOLUME_SETTING4_MAX,
            ON_TIMER_RESERVATION,
            ON_TIMER_SETTING, VOLUME_SETTING, MUTE_SETTING, REMAIN_HOT_WATER_VOLUME,
            SURPLUS_EE_PREDICTION_VALUE,
            RATED_POWER_CONSUMPTION_WINTER, RATED_POWER_CONSUMPTION_IN_BETWEEN,
            RATED_POWER_CONSUMPTION_SUMMER, PARTICIPATION_IN_ENERGY_SHIFT,
            STANDARD_TIME_TO_START_HEATING,
            NUMBER_OF_ENERGY_SHIFT, DAYTIME_HEATING_SHIFT_TIME1,
            EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME1, CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR1,
            DAYTIME_HEATING_SHIFT_TIME2,
            EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME2, CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR2
    };

    /**
     * Passes the fixed type name "ElecWaterHeater" to the base along with the identity fields and
     * the action handler.
     */
    public NDElecWaterHeater(String uuid, String hostId, String serialNumber, String manufacturer,
            AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "ElecWaterHeater", handler);
    }

    /**
     * Turns a received code into a boolean by tag: 48 for operation status and mute, 1 for energy
     * shift participation, and the GeneralStatus ENABLED code for the rest; any other code yields
     * false, so 49 for mute is false.
     */
    private boolean getEnabledWithCode(String commandTag, int code) {
        switch (commandTag) {
        case OPERATION_STATUS:
        case MUTE_SETTING:
            // these properties report "on" as 48
            return code == 48;
        // Read side of the 1 or 0 encoding sent by setParticipationInEnergyShift; a received 2
        // would read as false.
        case PARTICIPATION_IN_ENERGY_SHIFT:
            return code == 1;
        // Covers every other flag tag, matching the ENABLED and DISABLED codes written by
        // setEnabledWithCode.
        default:
            return code == GeneralStatus.ENABLED.getCode();
        }
    }

    /**
     * Shared writer for flags that use the GeneralStatus codes; operation status, mute and energy
     * shift participation have their own setters because their codes differ. An
     * AccessoryNotReadyException is reported through callback.onFailure.
     */
    private void setEnabledWithCode(boolean enabled, String commandTag,
            NDAccessory.INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(commandTag)) {
                // Picks the ENABLED or DISABLED code from GeneralStatus, the same values the
                // default branch of getEnabledWithCode tests for.
                int code = (enabled ? GeneralStatus.ENABLED.getCode() : GeneralStatus.DISABLED
                        .getCode());
                handler.configAccessoryWithPayload(this, commandTag, Integer.valueOf(code), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Compares against each constant's code in turn and returns null for no match, which
     * onSensorDataReceived treats as keep the old value.
     */
    private AutoWaterHeatingStatus toAutoWaterHeatingStatus(int code) {
        if (code == AutoWaterHeatingStatus.AUTO_HEATING_USED.getCode()) {
            return AutoWaterHeatingStatus.AUTO_HEATING_USED;
        }
        if (code == AutoWaterHeatingStatus.NON_AUTO_HEATING_STOPPED.getCode()) {
            return AutoWaterHeatingStatus.NON_AUTO_HEATING_STOPPED;
        }
        if (code == AutoWaterHeatingStatus.NON_AUTO_HEATING_USED.getCode()) {
            return AutoWaterHeatingStatus.NON_AUTO_HEATING_USED;
        }
        return null;
    }

    private BathOperationStatus toBathOperationStatus(int code) {
        if (code == BathOperationStatus.FILLING_HOT_WATER.getCode()) {
            return BathOperationStatus.FILLING_HOT_WATER;
        }
        if (code == BathOperationStatus.STOPPED.getCode()) {
            return BathOperationStatus.STOPPED;
        }
        if (code == BathOperationStatus.KEEPING_TEMPERATURE.getCode()) {
            return BathOperationStatus.KEEPING_TEMPERATURE;
        }
        return null;
    }

    /**
     * Linear search over the eight levels; a code of 57 or 48 falls through every test and returns
     * null.
     */
    private BathWaterVolumeLevel toBathWaterVolumeLevel(int code) {
        if (code == BathWaterVolumeLevel.LEVEL1.getCode()) {
            return BathWaterVolumeLevel.LEVEL1;
        }
        if (code == BathWaterVolumeLevel.LEVEL2.getCode()) {
            return BathWaterVolumeLevel.LEVEL2;
        }
        if (code == BathWaterVolumeLevel.LEVEL3.getCode()) {
            return BathWaterVolumeLevel.LEVEL3;
        }
        if (code == BathWaterVolumeLevel.LEVEL4.getCode()) {
            return BathWaterVolumeLevel.LEVEL4;
        }
        if (code == BathWaterVolumeLevel.LEVEL5.getCode()) {
            return BathWaterVolumeLevel.LEVEL5;
        }
        if (code == BathWaterVolumeLevel.LEVEL6.getCode()) {
            return BathWaterVolumeLevel.LEVEL6;
        }
        if (code == BathWaterVolumeLevel.LEVEL7.getCode()) {
            return BathWaterVolumeLevel.LEVEL7;
        }
        if (code == BathWaterVolumeLevel.LEVEL8.getCode()) {
            return BathWaterVolumeLevel.LEVEL8;
        }
        return null;
    }

    /**
     * Tests the sixteen HeatingShiftTime codes in order; 0 maps to NOT_SET, while 2 to 8, 18 and
     * 19 fall through to null.
     */
    private HeatingShiftTime toHeatingShiftTime(int code) {
        if (code == HeatingShiftTime.NOT_SET.getCode()) {
            return HeatingShiftTime.NOT_SET;
        }
        if (code == HeatingShiftTime.TIME_01.getCode()) {
            return HeatingShiftTime.TIME_01;
        }
        if (code == HeatingShiftTime.TIME_09.getCode()) {
            return HeatingShiftTime.TIME_09;
        }
        if (code == HeatingShiftTime.TIME_10.getCode()) {
            return HeatingShiftTime.TIME_10;
        }
        if (code == HeatingShiftTime.TIME_11.getCode()) {
            return HeatingShiftTime.TIME_11;
        }
        if (code == HeatingShiftTime.TIME_12.getCode()) {
            return HeatingShiftTime.TIME_12;
        }
        if (code == HeatingShiftTime.TIME_13.getCode()) {
            return HeatingShiftTime.TIME_13;
        }
        if (code == HeatingShiftTime.TIME_14.getCode()) {
            return HeatingShiftTime.TIME_14;
        }
        if (code == HeatingShiftTime.TIME_15.getCode()) {
            return HeatingShiftTime.TIME_15;
        }
        if (code == HeatingShiftTime.TIME_16.getCode()) {
            return HeatingShiftTime.TIME_16;
        }
        if (code == HeatingShiftTime.TIME_17.getCode()) {
            return HeatingShiftTime.TIME_17;
        }
        if (code == HeatingShiftTime.TIME_20.getCode()) {
            return HeatingShiftTime.TIME_20;
        }
        if (code == HeatingShiftTime.TIME_21.getCode()) {
            return HeatingShiftTime.TIME_21;
        }
        if (code == HeatingShiftTime.TIME_22.getCode()) {
            return HeatingShiftTime.TIME_22;
        }
        if (code == HeatingShiftTime.TIME_23.getCode()) {
            return HeatingShiftTime.TIME_23;
        }
        if (code == HeatingShiftTime.TIME_24.getCode()) {
            return HeatingShiftTime.TIME_24;
        }
        return null;
    }

    /**
     * Returns null for codes other than the three mode codes, and the caller stores that null.
     */
    private TankOperationMode toTankOperationMode(int code) {
        if (code == TankOperationMode.STANDARD.getCode()) {
            return TankOperationMode.STANDARD;
        }
        if (code == TankOperationMode.SAVING.getCode()) {
            return TankOperationMode.SAVING;
        }
        if (code == TankOperationMode.EXTRA.getCode()) {
            return TankOperationMode.EXTRA;
        }
        return null;
    }

    /**
     * Decodes and caches one incoming value; most tags cast value to Integer, so a null value
     * fails on unboxing and a value of another type throws ClassCastException. Tags not listed
     * here fall out of the switch with no change.
     */
    @Override
    public void onSensorDataReceived(String commandTag, Object value) {
        switch (commandTag) {
        case OPERATION_STATUS:
            mOperationStatus = (Integer) value;
            break;
        case AUTOMATIC_WATER_HEATING:
            // Only a recognised status replaces the cached one; other tags such as the tank mode
            // store null instead.
            AutoWaterHeatingStatus status = toAutoWaterHeatingStatus((Integer) value);
            if (status != null) {
                mAutoWaterHeatingStatus = status;
            }
            break;
        case AUTOMATIC_WATER_TEMPERATURE_CONTROL:
            mAutoWaterTempCtrl = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case WATER_HEATER_STATUS:
            mWaterHeaterStatus = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case WATER_HEATING_TEMPERATURE:
            mWaterHeatingTemp = (Integer) value;
            break;
        case MANUAL_WATER_HEATING_STOP_DAYS:
            mManualWaterHeatingStopDays = (Integer) value;
            break;
        case MANUAL_WATER_HEATING_OFF_RELATIVE_TIME:
            mManualWaterHeatingOffTime = (Integer) value;
            break;
        case TANK_OPERATION_MODE:
            // Unlike the automatic heating status above, a null from the lookup overwrites the
            // previous mode.
            mTankOperationMode = toTankOperationMode((Integer) value);
            break;
        case DAYTIME_REHEATING_PERMISSION:
            mIsDaytimeReheatingPermitted = getEnabledWithCode(commandTag,
                    (Integer) value);
            break;
        case TEMPERATURE_OF_WATER_IN_WATER_HEATER:
            mWaterTempInHeater = (Integer) value;
            break;
        // Example: a received 0x60000000 becomes 3, the 2 and 1 alarm bits, and whatever sits in
        // the lower 29 bits is discarded.
        case ALARM_STATUS:
            // alarm flags are carried in the top three bits
            mAlarmStatus = ((Integer) value).intValue() >>> 29;
            break;
        case HOT_WATER_SUPPLY_STATUS:
            mHotWaterSupplyStatus = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case KEEP_BATH_TEMPERATURE_RELATIVE_TIME:
            mKeepBathTemperatureRelativeTime = (Integer) value;
            break;
        case SUPPLIED_WATER_TEMPERATURE:
            mSuppliedWaterTemp = (Integer) value;
            break;
        case BATH_WATER_TEMPERATURE:
            mBathWaterTemp = (Integer) value;
            break;
        case BATH_WATER_VOLUME:
            mBathWaterVol = (Integer) value;
            break;
        case WATER_REMAIN_IN_TANK:
            mWaterRemainInTank = (Integer) value;
            break;
        case TANK_CAPACITY:
            mTankCapacity = (Integer) value;
            break;
        case AUTOMATIC_BATH_WATER_HEATING_MODE:
            mAutoBathWaterHeatingMode = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case BATHROOM_PRIORITY_SETTING:
            mBathPrioritySetting = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case BATH_OPERATION_STATUS:
            // Stores null for codes the enum does not know.
            mBathOperationStatus = toBathOperationStatus((Integer) value);
            break;
        case MANUAL_BATH_REHEATING_OPERATION:
            mBathReheatingOperation = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case MANUAL_BATH_HOT_WATER_ADDITION:
            mBathHotWaterAddition = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER:
            mLukewarmWaterTempLower = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case BATH_WATER_VOLUME_SETTING1:
            mBathWaterVolSetting1 = (Integer) value;
            break;
        case BATH_WATER_VOLUME_SETTING2:
            mBathWaterVolSetting2 = toBathWaterVolumeLevel((Integer) value);
            break;
        case BATH_WATER_VOLUME_SETTING3:
            mBathWaterVolSetting3 = (Integer) value;
            break;
        case BATH_WATER_VOLUME_SETTING4:
            mBathWaterVolSetting4 = (Integer) value;
            break;
        case BATH_WATER_VOLUME_SETTING4_MAX:
            mBathWaterVolSetting4Max = (Integer) value;
            break;
        case ON_TIMER_RESERVATION:
            mOnTimeReservation = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case ON_TIMER_SETTING:
            mOnTimerSetting = (Integer) value;
            break;
        case VOLUME_SETTING:
            mVolumeSetting = (Integer) value;
            break;
        case MUTE_SETTING:
            mMuteSetting = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case REMAIN_HOT_WATER_VOLUME:
            mRemainHotWaterVol = (Integer) value;
            break;
        case RATED_POWER_CONSUMPTION_WINTER:
            mRatedPowerConsumptionWinter = (Integer) value;
            break;
        case RATED_POWER_CONSUMPTION_IN_BETWEEN:
            mRatedPowerConsumptionInBetween = (Integer) value;
            break;
        case RATED_POWER_CONSUMPTION_SUMMER:
            mRatedPowerConsumptionSummer = (Integer) value;
            break;
        case PARTICIPATION_IN_ENERGY_SHIFT:
            mParticipationInEnergyShift = getEnabledWithCode(commandTag, (Integer) value);
            break;
        case STANDARD_TIME_TO_START_HEATING:
            mStandardTimeToHeating = toHeatingShiftTime((Integer) value);
            break;
        case NUMBER_OF_ENERGY_SHIFT:
            mNumberOfEnergyShift = (Integer) value;
            break;
        case DAYTIME_HEATING_SHIFT_TIME1:
            mDaytimeHeatingShiftTime1 = toHeatingShiftTime((Integer) value);
            break;
        case EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME1:
            // The holder object is kept as received, with no copy.
            mExpectedEnergyDaytimeHeatingShiftTime1 = (ExpectedEnergyDaytimeHeatingShiftTime1) value;
            break;
        case CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR1:
            mElectricEnergyConsumption1 = (ElectricEnergyConsumption1) value;
            break;
        case DAYTIME_HEATING_SHIFT_TIME2:
            mDaytimeHeatingShiftTime2 = toHeatingShiftTime((Integer) value);
            break;
        case EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME2:
            mExpectedEnergyDaytimeHeatingShiftTime2 = (ExpectedEnergyDaytimeHeatingShiftTime2) value;
            break;
        case CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR2:
            mElectricEnergyConsumption2 = (ElectricEnergyConsumption2) value;
            break;
        // Nothing is cached for this tag.
        case SURPLUS_EE_PREDICTION_VALUE:
            break;
        }
    }

    /**
     * When retain is true, passes each tag in allCommandSet to notifyDataChanged; a false argument
     * does nothing.
     */
    @Override
    protected void provideRetain(boolean retain) {
        if (retain) {
            for (String commandTag : allCommandSet) {
                notifyDataChanged(commandTag);
            }
        }
    }

    /**
     * Shares the feature check with setManualWaterHeatingStopDays but bypasses its 1 to 252 range
     * by sending 253 directly.
     */
    public void resetManualWaterHeatingStopDays(INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(MANUAL_WATER_HEATING_STOP_DAYS)) {
                handler.configAccessoryWithPayload(this, MANUAL_WATER_HEATING_STOP_DAYS,
                        Integer.valueOf(253), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Delegates to setEnabledWithCode, which performs the support check and sends the ENABLED or
     * DISABLED code.
     */
    public void setAutoBathWaterHeatingMode(boolean enabled, INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, AUTOMATIC_BATH_WATER_HEATING_MODE, callback);
    }

    /**
     * The status argument must not be null, since its getCode is read before anything is sent.
     */
    public void setAutoWaterHeating(AutoWaterHeatingStatus status, INDAccessoryResultCallback callback) {
        try {
            // A null status reaches getCode only when the feature is supported; when it is not,
            // the callback gets FeatureNotSupportException first.
            if (isFeatureSupport(AUTOMATIC_WATER_HEATING)) {
                handler.configAccessoryWithPayload(this, AUTOMATIC_WATER_HEATING,
                        Integer.valueOf(status.getCode()), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Support is checked here and again inside setEnabledWithCode, so a supported feature is
     * tested twice before the payload goes out.
     */
    public void setAutoWaterTemperatureControl(boolean enabled, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(AUTOMATIC_WATER_TEMPERATURE_CONTROL)) {
                setEnabledWithCode(enabled, AUTOMATIC_WATER_TEMPERATURE_CONTROL, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * The 0 to 100 check runs only after the feature check, and its IllegalArgumentException is
     * not caught by the AccessoryNotReadyException handler, so it reaches the caller and the
     * callback is not invoked.
     */
    public void setBathWaterTemperature(int temperature, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_TEMPERATURE)) {
                if (temperature < 0 || temperature > 100) {
                    throw new IllegalArgumentException("temperature can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, BATH_WATER_TEMPERATURE,
                        Integer.valueOf(temperature), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Same shape as the temperature setters: inclusive 0 to 100, with an out-of-range value thrown
     * to the caller.
     */
    public void setBathWaterVolume(int volume, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_VOLUME)) {
                if (volume < 0 || volume > 100) {
                    throw new IllegalArgumentException("volume can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, BATH_WATER_VOLUME, Integer.valueOf(volume),
                        callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Accepts 0 to 253 inclusive; 254 throws before anything is sent.
     */
    public void setBathWaterVolumeSetting1(int volume, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_VOLUME_SETTING1)) {
                if (volume < 0 || volume > 253) {
                    throw new IllegalArgumentException("volume can only been set between 0 to 253");
                }
                handler.configAccessoryWithPayload(this, BATH_WATER_VOLUME_SETTING1,
                        Integer.valueOf(volume), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Sends the level's code, for example 52 for LEVEL4; a null level throws when getCode is read.
     */
    public void setBathWaterVolumeSetting2(BathWaterVolumeLevel level,
            INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_VOLUME_SETTING2)) {
                handler.configAccessoryWithPayload(this, BATH_WATER_VOLUME_SETTING2,
                        Integer.valueOf(level.getCode()), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Inclusive range 0 to 65533; the value is sent unchanged.
     */
    public void setBathWaterVolumeSetting3(int volume, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_VOLUME_SETTING3)) {
                if (volume < 0 || volume > 65533) {
                    throw new IllegalArgumentException("volume can only been set between 0 to 65533");
                }
                handler.configAccessoryWithPayload(this, BATH_WATER_VOLUME_SETTING3,
                        Integer.valueOf(volume), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Two checks in order: with a cached maximum of 10, a volume of 12 fails the first with the
     * message 1 to 10; with maximum 0 the first is skipped and only 1 to 255 applies, and a volume
     * of 0 always fails the second.
     */
    public void setBathWaterVolumeSetting4(int volume, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(BATH_WATER_VOLUME_SETTING4)) {
                // Skipped while no positive maximum has been received, so until then the bound is
                // 255.
                if (mBathWaterVolSetting4Max > 0 && volume > mBathWaterVolSetting4Max) {
                    throw new IllegalArgumentException("volume can only been set between 1 to "
                            + mBathWaterVolSetting4Max);
                }
                // Still applied when a maximum is cached, so a maximum above 255 does not allow
                // 300.
                if (volume <= 0 || volume > 255) {
                    throw new IllegalArgumentException("volume can only been set between 1 to 255");
                }
                handler.configAccessoryWithPayload(this, BATH_WATER_VOLUME_SETTING4,
                        Integer.valueOf(volume), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Sends the enum's code, 0 for NOT_SET or the named number otherwise; a null time throws on
     * getCode.
     */
    public void setDaytimeHeatingShiftTime1(HeatingShiftTime time, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DAYTIME_HEATING_SHIFT_TIME1)) {
                handler.configAccessoryWithPayload(this, DAYTIME_HEATING_SHIFT_TIME1,
                        Integer.valueOf(time.getCode()), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    public void setDaytimeHeatingShiftTime2(HeatingShiftTime time, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(DAYTIME_HEATING_SHIFT_TIME2)) {
                handler.configAccessoryWithPayload(this, DAYTIME_HEATING_SHIFT_TIME2,
                        Integer.valueOf(time.getCode()), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Flag setter through setEnabledWithCode, read back by the default rule.
     */
    public void setDaytimeReheatingPermission(boolean enabled, INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, DAYTIME_REHEATING_PERMISSION, callback);
    }

    /**
     * Packs hours and minutes into minutes after checking 0 to 23 and 0 to 59; for 1 h 45 min the
     * payload is 105.
     */
    public void setKeepBathTemperatureRelativeTime(int hour, int min, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(KEEP_BATH_TEMPERATURE_RELATIVE_TIME)) {
                if (hour < 0 || hour > 23 || min < 0 || min > 59) {
                    throw new IllegalArgumentException(
                            "hour can only been set between 0 to 23 and minute between 0 to 59");
                }
                // hour * 60 + min cannot exceed 1439 after the check above, and dispatch reverses
                // it with / 60 and % 60.
                handler.configAccessoryWithPayload(this, KEEP_BATH_TEMPERATURE_RELATIVE_TIME,
                        Integer.valueOf(hour * 60 + min), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * One of three manual-bath flag setters that differ only in tag; each relies on
     * setEnabledWithCode's support check.
     */
    public void setManualBathHotWaterAdditionEanbled(boolean enabled,
            INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, MANUAL_BATH_HOT_WATER_ADDITION, callback);
    }

    public void setManualBathReheatingOperationEnabled(boolean enabled,
            INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, MANUAL_BATH_REHEATING_OPERATION, callback);
    }

    public void setManualLukewarmWaterTemperatureLowerEnalbed(boolean enabled,
            INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER, callback);
    }

    /**
     * Same packing as the keep-bath time: 0 h 30 min sends 30.
     */
    public void setManualWaterHeatingOffRelativeTime(int hour, int min,
            INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(MANUAL_WATER_HEATING_OFF_RELATIVE_TIME)) {
                if (hour < 0 || hour > 23 || min < 0 || min > 59) {
                    throw new IllegalArgumentException(
                            "hour can only been set between 0 to 23 and minute between 0 to 59");
                }
                handler.configAccessoryWithPayload(this, MANUAL_WATER_HEATING_OFF_RELATIVE_TIME,
                        Integer.valueOf(hour * 60 + min), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Accepts 1 to 252; 0 is rejected, and 253 can be sent only through
     * resetManualWaterHeatingStopDays.
     */
    public void setManualWaterHeatingStopDays(int days, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(MANUAL_WATER_HEATING_STOP_DAYS)) {
                if (days < 1 || days > 252) {
                    throw new IllegalArgumentException(
                            "stop days can only been set between 1 to 252");
                }
                handler.configAccessoryWithPayload(this, MANUAL_WATER_HEATING_STOP_DAYS,
                        Integer.valueOf(days), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Writes 48 for true and 49 for false, so the value read back through getEnabledWithCode gives
     * the same boolean.
     */
    public void setMuteSetting(boolean enabled, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(MUTE_SETTING)) {
                int code = enabled ? 48 : 49;
                handler.configAccessoryWithPayload(this, MUTE_SETTING, Integer.valueOf(code), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Flag setter via setEnabledWithCode; the timer time itself is set separately with
     * setOnTimerSetting.
     */
    public void setOnTimerReservationEnabled(boolean enabled, INDAccessoryResultCallback callback) {
        setEnabledWithCode(enabled, ON_TIMER_RESERVATION, callback);
    }

    /**
     * Time in minutes after the same hour and minute range check; 23 h 0 min sends 1380.
     */
    public void setOnTimerSetting(int hour, int min, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(ON_TIMER_SETTING)) {
                if (hour < 0 || hour > 23 || min < 0 || min > 59) {
                    throw new IllegalArgumentException(
                            "hour can only been set between 0 to 23 and minute between 0 to 59");
                }
                handler.configAccessoryWithPayload(this, ON_TIMER_SETTING,
                        Integer.valueOf(hour * 60 + min), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Same 48 and 49 encoding as the mute setter, matching how mOperationStatus is decoded on
     * dispatch.
     */
    public void setOperationStatus(boolean enabled, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(OPERATION_STATUS)) {
                int code = enabled ? 48 : 49;
                handler.configAccessoryWithPayload(this, OPERATION_STATUS, Integer.valueOf(code), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Writes 1 or 0, not the GeneralStatus codes, so it cannot go through setEnabledWithCode.
     */
    public void setParticipationInEnergyShift(boolean enabled, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(PARTICIPATION_IN_ENERGY_SHIFT)) {
                int code = enabled ? 1 : 0;
                handler.configAccessoryWithPayload(this, PARTICIPATION_IN_ENERGY_SHIFT,
                        Integer.valueOf(code), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Inclusive 0 to 100 check, with the exception thrown to the caller.
     */
    public void setSuppliedWaterTemperature(int temperature, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(SUPPLIED_WATER_TEMPERATURE)) {
                if (temperature < 0 || temperature > 100) {
                    throw new IllegalArgumentException("temperature can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, SUPPLIED_WATER_TEMPERATURE,
                        Integer.valueOf(temperature), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    // Only validates the arguments; no payload is sent to the accessory.
    public void setSurplusEePredictionValue(int month, int day, int hour, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(SURPLUS_EE_PREDICTION_VALUE)) {
                // An invalid date or hour throws to the caller, for example month 2 with day 29 or
                // hour 24; when the arguments pass, neither callback method is called.
                if (!checkDate(month, day) || hour < 0 || hour > 23) {
                    throw new IllegalArgumentException("invalid date");
                }
            } else {
                // An unsupported feature is reported before the date is looked at.
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Sends the mode's code; a null mode throws on getCode when the feature is supported.
     */
    public void setTankOperationMode(TankOperationMode mode, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(TANK_OPERATION_MODE)) {
                handler.configAccessoryWithPayload(this, TANK_OPERATION_MODE, Integer.valueOf(mode.getCode()), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Inclusive 0 to 100, sent unchanged.
     */
    public void setVolumeSetting(int volume, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(VOLUME_SETTING)) {
                if (volume < 0 || volume > 100) {
                    throw new IllegalArgumentException("volume can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, VOLUME_SETTING, Integer.valueOf(volume), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Inclusive 0 to 100; the cached mWaterHeatingTemp is not changed here and is updated only
     * when the device reports the tag.
     */
    public void setWaterHeatingTemperature(int temperature, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(WATER_HEATING_TEMPERATURE)) {
                if (temperature < 0 || temperature > 100) {
                    throw new IllegalArgumentException("temperature can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, WATER_HEATING_TEMPERATURE,
                        Integer.valueOf(temperature), callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Registers the listener through the base class; the Handler parameter named handler hides the
     * inherited AccessoryActionHandler field inside this method and is used only for that call.
     */
    @Override
    public void addSensorDataListener(INDEleWaterHeaterSensorDataListener listener, Handler handler) {
        super.addSensorDataListener(listener, handler);
        // When connected, replays each tag in allCommandSet with this listener passed to
        // notifyDataChanged, so the new listener is given the cached values straight away.
        if (connected) {
            for (String commandTag : allCommandSet) {
                notifyDataChanged(commandTag, listener);
            }
        }
    }

    /**
     * Maps a tag to one listener call using only cached fields; minute counts are split into hours
     * and minutes here, and the three rated consumption tags share one callback.
     */
    @Override
    protected void dispatchSensorData(String commandTag, INDEleWaterHeaterSensorDataListener listener) {
        switch (commandTag) {
        case OPERATION_STATUS:
            // The raw code is converted at this point, so 48 reaches the listener as true and 49
            // as false.
            listener.onOperationStatusUpdated(this, getEnabledWithCode(commandTag, mOperationStatus));
            break;
        case AUTOMATIC_WATER_HEATING:
            listener.onAutoWaterHeatingSettingUpdated(this, mAutoWaterHeatingStatus);
            break;
        case AUTOMATIC_WATER_TEMPERATURE_CONTROL:
            listener.onAutoWaterTemperatureCtrlSettingUpdated(this, mAutoWaterTempCtrl);
            break;
        case WATER_HEATER_STATUS:
            listener.onWaterHeatingStatusUpdated(this, mWaterHeaterStatus);
            break;
        case WATER_HEATING_TEMPERATURE:
            listener.onWaterHeatingTemperatureSettingUpdated(this, mWaterHeatingTemp);
            break;
        case MANUAL_WATER_HEATING_STOP_DAYS:
            listener.onManualWaterHeatingStopDaysSettingUpdated(this, mManualWaterHeatingStopDays);
            break;
        case MANUAL_WATER_HEATING_OFF_RELATIVE_TIME:
            // A cached 150 is reported as hour 2 and minute 30.
            listener.onManualWaterHeatingOffRelativeTimeSettingUpdated(this,
                    mManualWaterHeatingOffTime / 60, mManualWaterHeatingOffTime % 60);
            break;
        case TANK_OPERATION_MODE:
            listener.onTankOperationSettingUpdated(this, mTankOperationMode);
            break;
        case DAYTIME_REHEATING_PERMISSION:
            listener.onDaytimeReheatingPermissionUpdated(this, mIsDaytimeReheatingPermitted);
            break;
        case TEMPERATURE_OF_WATER_IN_WATER_HEATER:
            listener.onWaterTemperatureUpdated(this, mWaterTempInHeater);
            break;
        // Passes the shifted value from 0 to 7, which can be tested against the AlarmStatus bits.
        case ALARM_STATUS:
            listener.onAlarmStatusUpdated(this, mAlarmStatus);
            break;
        case HOT_WATER_SUPPLY_STATUS:
            listener.onHotWaterSupplyStatusUpdated(this, mHotWaterSupplyStatus);
            break;
        case KEEP_BATH_TEMPERATURE_RELATIVE_TIME:
            listener.onKeepBathTemperatureRelativeTimeUpdated(this,
                    mKeepBathTemperatureRelativeTime / 60, mKeepBathTemperatureRelativeTime % 60);
            break;
        case SUPPLIED_WATER_TEMPERATURE:
            listener.onSuppliedWaterTemperatureSettingUpdated(this, mSuppliedWaterTemp);
            break;
        case BATH_WATER_TEMPERATURE:
            listener.onBathWaterTemperatureSettingUpdated(this, mBathWaterTemp);
            break;
        case BATH_WATER_VOLUME:
            listener.onBathWaterVolumeSettingUpdated(this, mBathWaterVol);
            break;
        case WATER_REMAIN_IN_TANK:
            listener.onRemainingWaterInTankUpdated(this, mWaterRemainInTank);
            break;
        case TANK_CAPACITY:
            listener.onTankCapacityUpdated(this, mTankCapacity);
            break;
        case AUTOMATIC_BATH_WATER_HEATING_MODE:
            listener.onAutoBathWaterHeatingModeUpdated(this, mAutoBathWaterHeatingMode);
            break;
        case BATHROOM_PRIORITY_SETTING:
            listener.onBathroomPrioritySettingUpdated(this, mBathPrioritySetting);
            break;
        case BATH_OPERATION_STATUS:
            listener.onBathOperationStatusUpdated(this, mBathOperationStatus);
            break;
        case MANUAL_BATH_REHEATING_OPERATION:
            listener.onManualBathReheatingOperationSettingUpdated(this, mBathReheatingOperation);
            break;
        case MANUAL_BATH_HOT_WATER_ADDITION:
            listener.onManualBathHotWaterAdditionSettingUpdated(this, mBathHotWaterAddition);
            break;
        case MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER:
            listener.onLukewarmWaterTemperatureLowerSettingUpdated(this, mLukewarmWaterTempLower);
            break;
        case BATH_WATER_VOLUME_SETTING1:
            listener.onBathWaterVolSetting1Updated(this, mBathWaterVolSetting1);
            break;
        case BATH_WATER_VOLUME_SETTING2:
            listener.onBathWaterVolSetting2Updated(this, mBathWaterVolSetting2);
            break;
        case BATH_WATER_VOLUME_SETTING3:
            listener.onBathWaterVolSetting3Updated(this, mBathWaterVolSetting3);
            break;
        case BATH_WATER_VOLUME_SETTING4:
            listener.onBathWaterVolSetting4Updated(this, mBathWaterVolSetting4);
            break;
        case BATH_WATER_VOLUME_SETTING4_MAX:
            listener.onBathWaterVolSetting4MaxStepUpdated(this, mBathWaterVolSetting4Max);
            break;
        case ON_TIMER_RESERVATION:
            listener.onTimerReservationUpdated(this, mOnTimeReservation);
            break;
        case ON_TIMER_SETTING:
            listener.onTimerSettingUpdated(this, mOnTimerSetting / 60, mOnTimerSetting % 60);
            break;
        case VOLUME_SETTING:
            listener.onVolumeSettingUpdated(this, mVolumeSetting);
            break;
        case MUTE_SETTING:
            listener.onMuteSettingUpdated(this, mMuteSetting);
            break;
        case REMAIN_HOT_WATER_VOLUME:
            listener.onRemainingHotWaterVolUpdated(this, mRemainHotWaterVol);
            break;
        // The category tells the shared callback which season's stored value follows.
        case RATED_POWER_CONSUMPTION_WINTER:
            listener.onRatedHeatPumpPowerConsumptionUpdated(this,
                    RatedPowerConsumptionCategory.WINTERTIME, mRatedPowerConsumptionWinter);
            break;
        case RATED_POWER_CONSUMPTION_IN_BETWEEN:
            listener.onRatedHeatPumpPowerConsumptionUpdated(this,
                    RatedPowerConsumptionCategory.IN_BETWEEN_SEASON, mRatedPowerConsumptionInBetween);
            break;
        case RATED_POWER_CONSUMPTION_SUMMER:
            listener.onRatedHeatPumpPowerConsumptionUpdated(this,
                    RatedPowerConsumptionCategory.SUMMERTIME, mRatedPowerConsumptionSummer);
            break;
        case PARTICIPATION_IN_ENERGY_SHIFT:
            listener.onEnergyShiftParticipationUpdated(this, mParticipationInEnergyShift);
            break;
        case STANDARD_TIME_TO_START_HEATING:
            listener.onStartHeatingStandardTimeUpdated(this, mStandardTimeToHeating);
            break;
        case NUMBER_OF_ENERGY_SHIFT:
            listener.onNumberOfEnergyShiftUpdated(this, mNumberOfEnergyShift);
            break;
        case DAYTIME_HEATING_SHIFT_TIME1:
            listener.onDaytimeHeatingShiftTime1Updated(this, mDaytimeHeatingShiftTime1);
            break;
        // Passes the stored holder reference, or null when none has been received.
        case EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME1:
            listener.onDaytimeHeatingShiftTime1ElectricEnergyUpdated(this,
                    mExpectedEnergyDaytimeHeatingShiftTime1);
            break;
        case CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR1:
            listener.onElectricEnergyConsumptionPerHour1Updated(this,
                    mElectricEnergyConsumption1);
            break;
        case DAYTIME_HEATING_SHIFT_TIME2:
            listener.onDaytimeHeatingShiftTime2Updated(this, mDaytimeHeatingShiftTime2);
            break;
        case EXPECTED_ENERGY_DAYTIME_HEATING_SHIFT_TIME2:
            listener.onDaytimeHeatingShiftTime2ElectricEnergyUpdated(this,
                    mExpectedEnergyDaytimeHeatingShiftTime2);
            break;
        case CONSUMPTION_OF_ELECTRIC_ENERGY_PER_HOUR2:
            listener.onElectricEnergyConsumptionPerHour2Updated(this,
                    mElectricEnergyConsumption2);
            break;
        // No listener method is called for this tag.
        case SURPLUS_EE_PREDICTION_VALUE:
            break;
        }
    }

    /**
     * Checks month 1 to 12 and a positive day within that month's length, with February capped at
     * 28 since no year is given; (4, 31) and (0, 5) fail while (12, 31) passes.
     */
    private boolean checkDate(int month, int day) {
        if (day <= 0 || month <= 0 || month > 12) {
            return false;
        }
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            if (day > 31) {
                return false;
            }
            break;
        // February 29 is rejected in every case, as the cap is fixed at 28.
        case 2:
            if (day > 28) {
                return false;
            }
            break;
        default:
            if (day > 30) {
                return false;
            }
        }
        return true;
    }
}
