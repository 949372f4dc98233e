package com.mirilin.lib.accessory.device.limited.aircon;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.aircon.listener.INDAirConDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

import org.json.JSONArray;

/**
 * A class that represents an air condition device
 */
public class NDAirCon extends
        LimitedNDAccessory<INDAirConDataListener, AccessoryActionHandler> {

    /**
     * Operation status parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    OPERATION_STATUS                       = "operation_status";

    /**
     * Power saving mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    POWER_SAVING_OPERATION_SETTING         = "power_saving_operation_setting";

    /**
     * Operation mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIRCON_OPERATION_MODE_SETTING          = "aircon_operation_mode_setting";

    /**
     * Auto temperature ctrl mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AUTO_TEMPERATURE_CTRL                  = "auto_temperature_ctrl";

    /**
     * Working operation mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    WORKING_OPERATION_MODE_SETTING         = "working_operation_mode_setting";

    /**
     * Cooling threshold parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    SET_COOLING_THRESHOLD                  = "set_cooling_threshold";

    /**
     * Relative humidity in dehumidifying parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    RELATIVE_HUMIDITY_IN_DEHUMIDIFYING     = "relative_humidity_in_dehumidifying";

    /**
     * Temperature in cooling parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    TEMPERATURE_IN_COOLING                 = "temperature_in_cooling";

    /**
     * Temperature in heating parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    TEMPERATURE_IN_HEATING                 = "temperature_in_heating";

    /**
     * Temperature in dehumidifying parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    TEMPERATURE_IN_DEHUMIDIFYING           = "temperature_in_dehumidifying";

    /**
     * Rated power consumption parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    RATED_POWER_CONSUMPTION                = "rated_power_consumption";

    /**
     * Current consumption parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    CURRENT_CONSUMPTION                    = "current_consumption";

    /**
     * Current relative humidity parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    CURRENT_RELATIVE_HUMIDITY              = "current_relative_humidity";

    /**
     * Current temperature parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    CURRENT_TEMPERATURE                    = "current_temperature";

    /**
     * Temperature in user remote ctrl parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    TEMPERATURE_IN_USER_REMOTE_CTRL        = "temperature_in_user_remote_ctrl";

    /**
     * Measured cooled air temperature parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    MEASURED_COOLED_AIR_TEMPERATURE        = "measured_cooled_air_temperature";

    /**
     * Measured outdoor air temperature parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    MEASURED_OUTDOOR_AIR_TEMPERATURE       = "measured_outdoor_air_temperature";

    /**
     * Relative temperature setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    RELATIVE_TEMPERATURE_SETTING           = "relative_temperature_setting";

    /**
     * Air flow rate parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_FLOW_RATE                          = "air_flow_rate";

    /**
     * Air flow direction setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_FLOW_DIRECTION_SETTING             = "air_flow_direction_setting";

    /**
     * Air flow auto swing parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_FLOW_AUTO_SWING                    = "air_flow_auto_swing";

    /**
     * Air flow direction vertical parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_FLOW_DIRECTION_VERTICAL            = "air_flow_direction_vertical";

    /**
     * Air flow direction horizontal parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_FLOW_DIRECTION_HORIZONTAL          = "air_flow_direction_horizontal";

    /**
     * Special state parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    SPECIAL_STATE                          = "special_state";

    /**
     * No priority state parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    NO_PRIORITY_STATE                      = "no_priority_state";

    /**
     * Ventilation setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    VENTILATION_SETTING                    = "ventilation_setting";

    /**
     * Humidifier setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    HUMIDIFIER_SETTING                     = "humidifier_setting";

    /**
     * Ventilation air flow rate parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    VENTILATION_AIR_FLOW_RATE              = "ventilation_air_flow_rate";

    /**
     * Humidification degree parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    HUMIDIFICATION_DEGREE                  = "humidification_degree";

    /**
     * Mounted air cleaning method parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    MOUNTED_AIR_CLEANING_METHOD            = "mounted_air_cleaning_method";

    /**
     * Air purifier setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_PURIFIER_SETTING                   = "air_purifier_setting";

    /**
     * Mounted air refresh method parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    MOUNTED_AIR_REFRESH_METHOD             = "mounted_air_refresh_method";

    /**
     * Air refresher setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_REFRESHER_SETTING                  = "air_refresher_setting";

    /**
     * Mounted self cleaning method parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    MOUNTED_SELF_CLEANING_METHOD           = "mounted_self_cleaning_method";

    /**
     * Self cleaning setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    SELF_CLEANING_SETTING                  = "self_cleaning_setting";

    /**
     * Special function setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    SPECIAL_FUNCTION_SETTING               = "special_function_setting";

    /**
     * Components operation mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    COMPONENTS_OPERATION_MODE              = "components_operation_mode";

    /**
     * Thermostat setting override function parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    THERMOSTAT_SETTING_OVERRIDE_FUNCTION   = "thermostat_setting_override_function";

    /**
     * Air purification mode parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    AIR_PURIFICATION_MODE                  = "air_purification_mode";

    /**
     * Buzzer parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    BUZZER                                 = "buzzer";

    /**
     * On timer based reservation parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    ON_TIMER_BASED_RESERVATION              = "on_timer_based_reservation";

    /**
     * On relative timer setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    ON_RELATIVE_TIMER_SETTING              = "on_relative_timer_setting";

    /**
     * On timer setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    ON_TIMER_SETTING                       = "on_timer_setting";

    /**
     * Off timer based reservation parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    OFF_TIMER_BASED_RESERVATION             = "off_timer_based_reservation";

    /**
     * Off relative timer setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    OFF_RELATIVE_TIMER_SETTING             = "off_relative_timer_setting";

    /**
     * Off timer setting parameter identifier.
     * 
     * <p>
     * Note: This parameter can be checked if the sensor values are supported by
     * accessory.
     * </p>
     */
    public static final String	    OFF_TIMER_SETTING                      = "off_timer_setting";

    /**
     * Every parameter identifier, in declaration order; provideRetain walks this array to announce
     * each one. A new identifier needs an entry here as well as cases in onSensorDataReceived and
     * dispatchSensorData. BUZZER is listed although neither switch has a case for it.
     */
    private String[]	allCommandSet = new String[] {
        OPERATION_STATUS,
        POWER_SAVING_OPERATION_SETTING,
        AIRCON_OPERATION_MODE_SETTING,
        AUTO_TEMPERATURE_CTRL,
        WORKING_OPERATION_MODE_SETTING,
        SET_COOLING_THRESHOLD,
        RELATIVE_HUMIDITY_IN_DEHUMIDIFYING,
        TEMPERATURE_IN_COOLING,
        TEMPERATURE_IN_HEATING,
        TEMPERATURE_IN_DEHUMIDIFYING,
        RATED_POWER_CONSUMPTION,
        CURRENT_CONSUMPTION,
        CURRENT_RELATIVE_HUMIDITY,
        CURRENT_TEMPERATURE,
        TEMPERATURE_IN_USER_REMOTE_CTRL,
        MEASURED_COOLED_AIR_TEMPERATURE,
        MEASURED_OUTDOOR_AIR_TEMPERATURE,
        RELATIVE_TEMPERATURE_SETTING,
        AIR_FLOW_RATE,
        AIR_FLOW_DIRECTION_SETTING,
        AIR_FLOW_AUTO_SWING,
        AIR_FLOW_DIRECTION_VERTICAL,
        AIR_FLOW_DIRECTION_HORIZONTAL,
        SPECIAL_STATE,
        NO_PRIORITY_STATE,
        VENTILATION_SETTING,
        HUMIDIFIER_SETTING,
        VENTILATION_AIR_FLOW_RATE,
        HUMIDIFICATION_DEGREE,
        MOUNTED_AIR_CLEANING_METHOD,
        AIR_PURIFIER_SETTING,
        MOUNTED_AIR_REFRESH_METHOD,
        AIR_REFRESHER_SETTING,
        MOUNTED_SELF_CLEANING_METHOD,
        SELF_CLEANING_SETTING,
        SPECIAL_FUNCTION_SETTING,
        COMPONENTS_OPERATION_MODE,
        THERMOSTAT_SETTING_OVERRIDE_FUNCTION,
        AIR_PURIFICATION_MODE,
        BUZZER,
        ON_TIMER_BASED_RESERVATION,
        ON_RELATIVE_TIMER_SETTING,
        ON_TIMER_SETTING,
        OFF_TIMER_BASED_RESERVATION,
        OFF_RELATIVE_TIMER_SETTING,
        OFF_TIMER_SETTING
    };

    /**
     * Cached device state, written only by onSensorDataReceived and read only by
     * dispatchSensorData. Until the matching key arrives, enum fields are null, numbers 0 and
     * flags false, and those are the values a listener receives.
     */
    private boolean					 mOperationStatus;
    private PowerSavingMode			 mPowerSavingMode;
    private OperationMode			 mOperationMode;
    private AutomaticTemperatureCtrlMode mAutomaticTemperatureCtrlMode;
    private WorkingOperationMode		 mWorkingOperationMode;
    private int						mCoolingThreshold;
    private int						mRelativeHumidityInDehumidifying;
    private int						mTemperatureInCooling;
    private int						mTemperatureInHeating;
    private int						mTemperatureInDehumidifying;
    /**
     * The four rated power figures are filled together from one RATED_POWER_CONSUMPTION array and
     * delivered together in one listener call.
     */
    private int                      mRatedPowerCoolingConsumption;
    private int                      mRatedPowerHeatingConsumption;
    private int                     mRatedPowerDehumidifyingConsumption;
    private int                     mRatedPowerBlastConsumption;
    private float                     mCurrConsumption;
    private int                     mCurrRelativeHumidity;
    private int						mCurrTemperature;
    private int                  mUserRemoteTemperature;
    private int                 mCooledAirTemperature;
    private int                    mOutdoorAirTemperature;
    private float               mRelativeTemperature; 
    private int                     mAirFlowRate;
    private AirFlowDirectionMode	 mAirFlowDirectionMode;
    private AirFlowSwingMode	 mAirFlowSwingMode;
    private AirFlowDirectionVerticalMode	 mAirFlowDirectionVerticalMode;
    private AirFlowDirectionHorizontalMode	 mAirFlowDirectionHorizontalMode;
    private SpecialState mSpecialState;
    private NonPriorityState mNonPriorityState;
    private VentilationFunctionMode mVentilationFunctionMode;
    private int                     mHumidifierStatus;
    private int                      mVentilationAirFlowRate;
    private int                     mHumidificationDegree;
    private MountedAirCleaningState mMountedAirCleaningState;
    /**
     * Each flag array has eight slots, matching the eight booleans the setters send. Slots 0 and 1
     * are also passed to listeners as separate arguments.
     */
    private boolean[]               mAirPurifierSetting = new boolean[8];
    private MountedAirRefreshState  mMountedAirRefreshState;
    private boolean[]               mAirRefresherSetting = new boolean[8];
    private MountedSelfCleaningState mMountedSelfCleaningState;
    private boolean[]               mSelfCleaningSetting = new boolean[8];
    private SpecialFunction         mSpecialFunction;
    private boolean[]               mComponentOperationStatus = new boolean[8];
    private ThermostatOverrideMode mThermostatOverrideMode;
    private int                 mAirPurificationState;
    private ReservationTimeMode mReservationTimeOnMode;
    private int                 mRelativeTimeOn_Hour;
    private int                 mRelativeTimeOn_Minute;
    private int                 mTimeOn_Hour;
    private int                 mTimeOn_Minute;
    private ReservationTimeMode mReservationTimeOffMode;
    private int                 mRelativeTimeOff_Hour;
    private int                 mRelativeTimeOff_Minute;
    private int                 mTimeOff_Hour;
    private int                 mTimeOff_Minute;

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum PowerSavingMode {
    	/**
    	 * The normal operation is performed at the power consumption.
    	 */
    	SAVING           	(0x41),
    	/**
    	 * The normal operation is performed at the normal power consumption.
    	 */
        NORMAL              (0x42);

        /**
         * Code the device reports for this constant; convertFrom maps a reported code back to a
         * constant.
         */
        int code;

        private PowerSavingMode(int code) {
            this.code = code;
        }

        /**
         * Only 0x41 gives SAVING. Every other code, including unknown ones, gives NORMAL.
         */
        public static PowerSavingMode convertFrom(int code) {
            if (code == SAVING.getCode())
                return SAVING;
            else
                return NORMAL;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum OperationMode {
    	/**
    	 * Operation with automatic (analog selection).
    	 */
        AUTOMATIC           (0x41),
        /**
    	 * Operation with cooling.
    	 */
        COOLING             (0x42),
        /**
    	 * Operation with heating.
    	 */
        HEATING             (0x43),
        /**
    	 * Operation with dehumidification.
    	 */
        DEHUMIDIFICATION    (0x44),
        /**
    	 * Operation with fan only.
    	 */
        AIR_CIRCULATOR      (0x45),
        /**
    	 * Operation with other (cool heat, cool dehum, etc.).
    	 */
        OTHER               (0x40);

        int code;

        private OperationMode(int code) {
            this.code = code;
        }

        /**
         * Codes 0x41 to 0x45 map to their own constants. 0x40 and any unknown code give OTHER.
         */
        public static OperationMode convertFrom(int code) {
            if (code == AUTOMATIC.getCode())
                return AUTOMATIC;
            else if (code == COOLING.getCode())
                return COOLING;
            else if (code == HEATING.getCode())
                return HEATING;
            else if (code == DEHUMIDIFICATION.getCode())
                return DEHUMIDIFICATION;
            else if (code == AIR_CIRCULATOR.getCode())
                return AIR_CIRCULATOR;
            else
                return OTHER;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum AutomaticTemperatureCtrlMode {
    	/**
    	 * The operation follows operation mode set. The temperature will be controlled
    	 * automatically (to avoid temperature difference from the set temperature).
    	 */
        AUTOMATIC        	(0x41),
        /**
    	 * The operation follows operation mode and cooling & heating set temperature. The 
    	 * temperature will not be controlled automatically (to avoid temperature difference
    	 * from the set temperature).
    	 */
        NON_AUTOMATIC       (0x42);

        int code;

        private AutomaticTemperatureCtrlMode(int code) {
            this.code = code;
        }

        /**
         * Only 0x41 gives AUTOMATIC; any other code gives NON_AUTOMATIC.
         */
        public static AutomaticTemperatureCtrlMode convertFrom(int code) {
            if (code == AUTOMATIC.getCode())
                return AUTOMATIC;
            else
                return NON_AUTOMATIC;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum WorkingOperationMode {
    	/**
    	 * The unit will be operated in power consumption or capacity setting which can be
    	 * set by remote controller (or setting made with servicing devices).
    	 */
        NORMAL        		(0x41),
        HIGH_SPEED          (0x42),
        SILENT              (0x43);

        int code;

        private WorkingOperationMode(int code) {
            this.code = code;
        }

        /**
         * 0x43 gives SILENT and 0x42 gives HIGH_SPEED. Any other code, known or not, gives NORMAL.
         */
        public static WorkingOperationMode convertFrom(int code) {
            if (code == SILENT.getCode())
                return SILENT;
            else if (code == HIGH_SPEED.getCode())
                return HIGH_SPEED;
            else
                return NORMAL;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum AirFlowDirectionMode {
        AUTOMATIC        		(0x41),
        NON_AUTOMATIC       (0x42),
        AUTOMATIC_VERTICAL              (0x43),
        AUTOMATIC_HORIZONTAL              (0x44);

        int code;

        private AirFlowDirectionMode(int code) {
            this.code = code;
        }

        /**
         * 0x41, 0x43 and 0x44 map to their constants; 0x42 and any unknown code give
         * NON_AUTOMATIC.
         */
        public static AirFlowDirectionMode convertFrom(int code) {
            if (code == AUTOMATIC.getCode())
                return AUTOMATIC;
            else if (code == AUTOMATIC_VERTICAL.getCode())
                return AUTOMATIC_VERTICAL;
            else if (code == AUTOMATIC_HORIZONTAL.getCode())
                return AUTOMATIC_HORIZONTAL;
            else
                return NON_AUTOMATIC;
        }

        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum AirFlowSwingMode {
        /**
         * NOT_USED uses 0x31, outside the 0x41-based range of the other three constants.
         */
        NOT_USED        		(0x31),
        USED_VERTICAL       (0x41),
        USED_HORIZONTAL              (0x42),
        USED_BOTH              (0x43);

        int code;

        private AirFlowSwingMode(int code) {
            this.code = code;
        }

        /**
         * Any code other than 0x41 to 0x43, including 0x31, gives NOT_USED.
         */
        public static AirFlowSwingMode convertFrom(int code) {
            if (code == USED_VERTICAL.getCode())
                return USED_VERTICAL;
            else if (code == USED_HORIZONTAL.getCode())
                return USED_HORIZONTAL;
            else if (code == USED_BOTH.getCode())
                return USED_BOTH;
            else
                return NOT_USED;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum AirFlowDirectionVerticalMode {
    	/**
    	 * The wind is directed upwards.
    	 */
        UPPERMOST        		(0x41),
        /**
    	 * The wind is directed downwards.
    	 */
        LOWERMOST       (0x42),
        /**
    	 * The wind is directed at center.
    	 */
        CENTRAL              (0x43),
        /**
    	 * The wind is directed between uppermost and central.
    	 */
        MIDPOINT_UPPERMOST_CENTRAL              (0x44),
        /**
    	 * The wind is directed between lowermost and central.
    	 */
        MIDPOINT_LOWERMOST_CENTRAL              (0x45);

        int code;

        private AirFlowDirectionVerticalMode(int code) {
            this.code = code;
        }

        /**
         * CENTRAL is both the constant for 0x43 and the fallback for every unrecognised code.
         */
        public static AirFlowDirectionVerticalMode convertFrom(int code) {
            if (code == UPPERMOST.getCode())
                return UPPERMOST;
            else if (code == LOWERMOST.getCode())
                return LOWERMOST;
            else if (code == MIDPOINT_UPPERMOST_CENTRAL.getCode())
                return MIDPOINT_UPPERMOST_CENTRAL;
            else if (code == MIDPOINT_LOWERMOST_CENTRAL.getCode())
                return MIDPOINT_LOWERMOST_CENTRAL;
            else
                return CENTRAL;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum AirFlowDirectionHorizontalMode {
    	/**
    	 * The wind is directed right.
    	 */
        RIGHTWARD        		(0x41),
        /**
    	 * The wind is directed left.
    	 */
        LEFTWARD       (0x42),
        /**
    	 * The wind is directed center.
    	 */
        CENTRAL              (0x43),
        RLWARD              (0x44);

        int code;

        private AirFlowDirectionHorizontalMode(int code) {
            this.code = code;
        }

        /**
         * CENTRAL is both the constant for 0x43 and the fallback for every unrecognised code.
         */
        public static AirFlowDirectionHorizontalMode convertFrom(int code) {
            if (code == RIGHTWARD.getCode())
                return RIGHTWARD;
            else if (code == LEFTWARD.getCode())
                return LEFTWARD;
            else if (code == RLWARD.getCode())
                return RLWARD;
            else
                return CENTRAL;
        }

        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum SpecialState {
    	/**
    	 * In this state, normal operation is performed.
    	 */
        NORMAL_OPERATION        		(0x40),
        /**
    	 * In this state, defrosting operation of the outdoor unit is currently performed.
    	 */
        DEFROSTING       (0x41),
        /**
    	 * This state is used in case that preheating of the outdoor unit, such as ELCH, VHP, is 
    	 * currently performed (preheating needs to be implemented when powering on).
    	 */
        PREHEATING              (0x42),
        HEAT_REMOVAL              (0x43);

        /**
         * This enum names its code field state and its accessor getState, not getCode.
         */
        int state;

        private SpecialState(int state) {
            this.state = state;
        }

        /**
         * 0x41 to 0x43 map to their constants; 0x40 and any unknown code give NORMAL_OPERATION.
         */
        public static SpecialState convertFrom(int state) {
            if (state == DEFROSTING.getState())
                return DEFROSTING;
            else if (state == PREHEATING.getState())
                return PREHEATING;
            else if (state == HEAT_REMOVAL.getState())
                return HEAT_REMOVAL;
            else
                return NORMAL_OPERATION;
        }

        public int getState() {
            return this.state;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum NonPriorityState {
    	/**
    	 * In this state, the unit is in normal operation.
    	 */
        NORMAL_OPERATION        		(0x40),
        /**
    	 * In this state, the unit is operated with limited air handling when peak cutting 
         * function is performed.
    	 */
        NON_PRIORITY       (0x41);

        int state;

        private NonPriorityState(int state) {
            this.state = state;
        }

        /**
         * Only 0x40 gives NORMAL_OPERATION. Every other code, known or not, gives NON_PRIORITY,
         * the reverse of SpecialState's fallback.
         */
        public static NonPriorityState convertFrom(int state) {
            if (state == NORMAL_OPERATION.getState())
                return NORMAL_OPERATION;
            else
                return NON_PRIORITY;
        }

        public int getState() {
            return this.state;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum VentilationFunctionMode {
    	/**
    	 * Ventilation is inactive.
    	 */
    	OFF        		(0x42),
    	/**
    	 * Ventilation from outlet on the indoor unit.
    	 */
        ON_OUTLET       (0x41),
        /**
    	 * Ventilation from intake on the indoor unit.
    	 */
        ON_INTAKE              (0x43),
        /**
    	 * Ventilation from outlet/intake on the indoor unit.
    	 */
        ON_OUTLET_INTAKE              (0x44);

        /**
         * Codes do not follow declaration order here: OFF is 0x42 and ON_OUTLET is 0x41. Use
         * getCode, not ordinal(), for the code.
         */
        int code;

        private VentilationFunctionMode(int code) {
            this.code = code;
        }

        /**
         * Any code other than 0x41, 0x43 or 0x44 gives OFF.
         */
        public static VentilationFunctionMode convertFrom(int code) {
            if (code == ON_OUTLET.getCode())
                return ON_OUTLET;
            else if (code == ON_INTAKE.getCode())
                return ON_INTAKE;
            else if (code == ON_OUTLET_INTAKE.getCode())
                return ON_OUTLET_INTAKE;
            else
                return OFF;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum MountedAirCleaningState {
    	/**
    	 * No air cleaning method.
    	 */
        NOTHING        		(0x00),
        /**
         * These values work as two bits: 0x01 and 0x02 each mark one method, and BOTH is 0x03,
         * which is 0x01 | 0x02.
         */
        HAS_ELEC_DUST_COLLECTION       (0x01),
        HAS_CLUSTER_ION              (0x02),
        BOTH              (0x03);

        int state;

        private MountedAirCleaningState(int state) {
            this.state = state;
        }

        /**
         * Values outside 1 to 3 give NOTHING.
         */
        public static MountedAirCleaningState convertFrom(int state) {
            if (state == HAS_ELEC_DUST_COLLECTION.getState())
                return HAS_ELEC_DUST_COLLECTION;
            else if (state == HAS_CLUSTER_ION.getState())
                return HAS_CLUSTER_ION;
            else if (state == BOTH.getState())
                return BOTH;
            else
                return NOTHING;
        }

        public int getState() {
            return this.state;
        }
    }

    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum MountedAirRefreshState {
    	/**
    	 * No air refreshing method.
    	 */
        NOTHING        		(0x00),
        /**
         * Same two-bit layout: BOTH, 0x03, is 0x01 | 0x02.
         */
        HAS_MINUS_ION      (0x01),
        HAS_CLUSTER_ION              (0x02),
        BOTH              (0x03);

        int state;

        private MountedAirRefreshState(int state) {
            this.state = state;
        }

        /**
         * Values outside 1 to 3 give NOTHING.
         */
        public static MountedAirRefreshState convertFrom(int state) {
            if (state == HAS_MINUS_ION.getState())
                return HAS_MINUS_ION;
            else if (state == HAS_CLUSTER_ION.getState())
                return HAS_CLUSTER_ION;
            else if (state == BOTH.getState())
                return BOTH;
            else
                return NOTHING;
        }

        public int getState() {
            return this.state;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum MountedSelfCleaningState {
    	/**
    	 * No self cleaning method.
    	 */
        NOTHING        		(0x00),
        /**
         * Same two-bit layout: BOTH, 0x03, is 0x01 | 0x02.
         */
        OZONE      (0x01),
        DRYING              (0x02),
        BOTH              (0x03);

        int state;

        private MountedSelfCleaningState(int state) {
            this.state = state;
        }

        /**
         * Values outside 1 to 3 give NOTHING.
         */
        public static MountedSelfCleaningState convertFrom(int state) {
            if (state == OZONE.getState())
                return OZONE;
            else if (state == DRYING.getState())
                return DRYING;
            else if (state == BOTH.getState())
                return BOTH;
            else
                return NOTHING;
        }

        public int getState() {
            return this.state;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum SpecialFunction {
        NO_SETTING        		(0x40),
        CLOTHES_DRYER      (0x41),
        CONDENSATION_SUPPRESSOR              (0x42),
        MITE_MOLD_CONTROL              (0x43),
        ACTIVE_DEFROSTING              (0x44);

        int code;

        private SpecialFunction(int code) {
            this.code = code;
        }

        /**
         * 0x41 to 0x44 map to their constants; 0x40 and any unknown code give NO_SETTING.
         */
        public static SpecialFunction convertFrom(int code) {
            if (code == CLOTHES_DRYER.getCode())
                return CLOTHES_DRYER;
            else if (code == CONDENSATION_SUPPRESSOR.getCode())
                return CONDENSATION_SUPPRESSOR;
            else if (code == MITE_MOLD_CONTROL.getCode())
                return MITE_MOLD_CONTROL;
            else if (code == ACTIVE_DEFROSTING.getCode())
                return ACTIVE_DEFROSTING;
            else
                return NO_SETTING;
        }

        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * This class defines a bunch of predefined constants for NDAirCon class.
     * <p>
     * Each pre-definition can be applied to the enumeration parameters defined in {@link NDAirCon}.
     * </p>
     */
    public enum ThermostatOverrideMode {
    	/**
    	 * Remote-override function is inactive.
    	 */
        NORMAL        		(0x40),
        /**
    	 * Remote-override function is active.
    	 */
        ON      (0x41),
        /**
    	 * Remote-override function is inactive.
    	 */
        OFF              (0x42);

        int code;

        private ThermostatOverrideMode(int code) {
            this.code = code;
        }

        /**
         * 0x40 gives NORMAL and 0x41 gives ON; every other code gives OFF.
         */
        public static ThermostatOverrideMode convertFrom(int code) {
            if (code == NORMAL.getCode())
                return NORMAL;
            else if (code == ON.getCode())
                return ON;
            else
                return OFF;
        }

        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * Reservation mode shared by the on and off timers. BOTH_ON has the lowest code, 0x41, though
     * it is declared last, so declaration order does not match the codes.
     */
    public enum ReservationTimeMode {
    	/**
    	 * Neither time based reservation nor relative time based reservation will be activated.
    	 */
        BOTH_OFF        		(0x42),
        /**
    	 * Time based reservation will be activated.
    	 */
        TIME_BASED              (0x43),
        /**
    	 * Relative time based reservation will be activated.
    	 */
        RELATIVE_TIME_BASE      (0x44),
        /**
    	 * Both timer mode will be activated.
    	 */
        BOTH_ON              (0x41);

        int code;

        private ReservationTimeMode(int code) {
            this.code = code;
        }

        /**
         * 0x43, 0x44 and 0x41 map to their constants; 0x42 and any unknown code give BOTH_OFF.
         */
        public static ReservationTimeMode convertFrom(int code) {
            if (code == TIME_BASED.getCode())
                return TIME_BASED;
            else if (code == RELATIVE_TIME_BASE.getCode())
                return RELATIVE_TIME_BASE;
            else if (code == BOTH_ON.getCode())
                return BOTH_ON;
            else
                return BOTH_OFF;
        }

        public int getCode() {
            return this.code;
        }
    }
    
    /**
     * Constructor use to create an air conditioner device in SDK framework.
     */
    public NDAirCon(String uuid, String hostId, String serialNumber,
            String manufacturer, AccessoryActionHandler actionHandler) {
        // Passes the fixed type name "AirCon" to the superclass together with the caller's
        // identifiers and action handler.
        super(uuid, hostId, serialNumber, manufacturer, "AirCon",
                actionHandler);
    }

    @Override
    protected void onSensorDataReceived(String key, Object value) {
    	// Only the OPERATION_STATUS case uses this variable, and it overwrites the initial 0
    	// before reading it.
    	int intValue = 0;
        // Each key fixes the value's type: Integer for scalar keys, Float for the two float keys,
        // JSONArray for array keys. A value of another type throws ClassCastException out of this
        // method, and a null scalar throws NullPointerException on unboxing. Keys with no case
        // here, such as BUZZER, change nothing.
        switch (key) {
        case OPERATION_STATUS:
        	intValue = ((Integer) value).intValue();
        	// 0x30 is the only code treated as on, matching setOperationStatus, which sends 0x30
        	// for on and 0x31 for off. Any other code, including 0x31, leaves the unit reported as
        	// off.
        	mOperationStatus = (intValue == 0x30) ? true : false;
        	break;
        case POWER_SAVING_OPERATION_SETTING:
            mPowerSavingMode = PowerSavingMode
                    .convertFrom(((Integer) value).intValue());
            break;
        case AIRCON_OPERATION_MODE_SETTING:
            mOperationMode = OperationMode
                    .convertFrom(((Integer) value).intValue());
            break;
        case AUTO_TEMPERATURE_CTRL:
        	mAutomaticTemperatureCtrlMode = AutomaticTemperatureCtrlMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case WORKING_OPERATION_MODE_SETTING:
        	mWorkingOperationMode = WorkingOperationMode
        			.convertFrom(((Integer) value).intValue());
            break;
        case SET_COOLING_THRESHOLD:
        	mCoolingThreshold = ((Integer) value).intValue();
        	break;
        case RELATIVE_HUMIDITY_IN_DEHUMIDIFYING:
        	mRelativeHumidityInDehumidifying = ((Integer) value).intValue();
        	break;
        case TEMPERATURE_IN_COOLING:
        	mTemperatureInCooling = ((Integer) value).intValue();
        	break;
        case TEMPERATURE_IN_HEATING:
        	mTemperatureInHeating = ((Integer) value).intValue();
        	break;
        case TEMPERATURE_IN_DEHUMIDIFYING:
        	mTemperatureInDehumidifying = ((Integer) value).intValue();
        	break;
        case RATED_POWER_CONSUMPTION:
        	// The rated power array is read by position: 0 cooling, 1 heating, 2 dehumidifying, 3
        	// blast. optInt yields 0 for a missing or non-numeric entry, so a two-entry array sets
        	// the dehumidifying and blast figures to 0.
        	mRatedPowerCoolingConsumption = ((JSONArray) value).optInt(0);
        	mRatedPowerHeatingConsumption = ((JSONArray) value).optInt(1);
        	mRatedPowerDehumidifyingConsumption = ((JSONArray) value).optInt(2);
        	mRatedPowerBlastConsumption = ((JSONArray) value).optInt(3);
        	break;
        case CURRENT_CONSUMPTION:
        	// This key and RELATIVE_TEMPERATURE_SETTING must arrive as a Float. A boxed Integer
        	// cannot be cast to Float, so a whole-number value delivered as Integer throws
        	// ClassCastException here.
        	mCurrConsumption = ((Float) value).floatValue();
        	break;
        case CURRENT_RELATIVE_HUMIDITY:
        	mCurrRelativeHumidity = ((Integer) value).intValue();
        	break;
        case CURRENT_TEMPERATURE:
        	mCurrTemperature = ((Integer) value).intValue();
        	break;
        case TEMPERATURE_IN_USER_REMOTE_CTRL:
        	mUserRemoteTemperature = ((Integer) value).intValue();
        	break;
        case MEASURED_COOLED_AIR_TEMPERATURE:
        	mCooledAirTemperature = ((Integer) value).intValue();
        	break;
        case MEASURED_OUTDOOR_AIR_TEMPERATURE:
        	mOutdoorAirTemperature = ((Integer) value).intValue();
        	break;
        case RELATIVE_TEMPERATURE_SETTING:
        	// Must arrive as a Float, like CURRENT_CONSUMPTION; setRelativeTemperature also sends
        	// a Float.
        	mRelativeTemperature = ((Float) value).floatValue();
        	break;
        case AIR_FLOW_RATE:
        	// The raw code is kept, so this holds 65 in automatic mode or a manual value of 49 to
        	// 56. getIsAutoWithCode decides which at dispatch time.
        	mAirFlowRate = ((Integer) value).intValue();
        	break;
        case AIR_FLOW_DIRECTION_SETTING:
        	mAirFlowDirectionMode = AirFlowDirectionMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case AIR_FLOW_AUTO_SWING:
        	mAirFlowSwingMode = AirFlowSwingMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case AIR_FLOW_DIRECTION_VERTICAL:
        	mAirFlowDirectionVerticalMode = AirFlowDirectionVerticalMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case AIR_FLOW_DIRECTION_HORIZONTAL:
        	mAirFlowDirectionHorizontalMode = AirFlowDirectionHorizontalMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case SPECIAL_STATE:
        	mSpecialState = SpecialState
        			.convertFrom(((Integer) value).intValue());
        	break;
        case NO_PRIORITY_STATE:
        	mNonPriorityState = NonPriorityState
        			.convertFrom(((Integer) value).intValue());
        	break;
        case VENTILATION_SETTING:
        	mVentilationFunctionMode = VentilationFunctionMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case HUMIDIFIER_SETTING:
        	// The raw code is stored, and only dispatchSensorData turns it into a flag through
        	// getEnabledWithCode.
        	mHumidifierStatus = ((Integer) value).intValue();
        	break;
        case VENTILATION_AIR_FLOW_RATE:
        	mVentilationAirFlowRate = ((Integer) value).intValue();
        	break;
        case HUMIDIFICATION_DEGREE:
        	mHumidificationDegree = ((Integer) value).intValue();
        	break;
        case MOUNTED_AIR_CLEANING_METHOD:
            mMountedAirCleaningState = MountedAirCleaningState
                    .convertFrom(((Integer) value).intValue());
            break;
        case AIR_PURIFIER_SETTING:
        	// Only as many flags as the incoming array holds are overwritten, so flags past its
        	// length keep their earlier values. For example, a three-entry array rewrites indices
        	// 0 to 2 and leaves 3 to 7 as they were. The incoming array must hold no more than
        	// eight entries, the size of mAirPurifierSetting. Only an entry equal to 1 counts as
        	// on. Any other number, or an entry optInt cannot read as a number, counts as off.
        	for (int i = 0; i < ((JSONArray) value).length(); i++) {
        		mAirPurifierSetting[i] = (((JSONArray) value).optInt(i)==1)? true: false;
        	}
        	break;
        case MOUNTED_AIR_REFRESH_METHOD:
            mMountedAirRefreshState = MountedAirRefreshState
                    .convertFrom(((Integer) value).intValue());
            break;
        case AIR_REFRESHER_SETTING:
        	// Same rule as the air purifier flags: only the first length entries are rewritten, at
        	// most eight may arrive, and only the value 1 means on.
        	for (int i = 0; i < ((JSONArray) value).length(); i++) {
        		mAirRefresherSetting[i] = (((JSONArray) value).optInt(i)==1)? true: false;
        	}
        	break;
        case MOUNTED_SELF_CLEANING_METHOD:
            mMountedSelfCleaningState = MountedSelfCleaningState
                    .convertFrom(((Integer) value).intValue());
            break;
        case SELF_CLEANING_SETTING:
        	// Same rule as the air purifier flags: only the first length entries are rewritten, at
        	// most eight may arrive, and only the value 1 means on.
        	for (int i = 0; i < ((JSONArray) value).length(); i++) {
        		mSelfCleaningSetting[i] = (((JSONArray) value).optInt(i)==1)? true: false;
        	}
        	break;
        case SPECIAL_FUNCTION_SETTING:
        	mSpecialFunction = SpecialFunction
        			.convertFrom(((Integer) value).intValue());
        	break;
        case COMPONENTS_OPERATION_MODE:
        	// Same rule as the air purifier flags: only the first length entries are rewritten, at
        	// most eight may arrive, and only the value 1 means on.
        	for (int i = 0; i < ((JSONArray) value).length(); i++) {
        		mComponentOperationStatus[i] = (((JSONArray) value).optInt(i)==1)? true: false;
        	}
        	break;
        case THERMOSTAT_SETTING_OVERRIDE_FUNCTION:
        	mThermostatOverrideMode = ThermostatOverrideMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case AIR_PURIFICATION_MODE:
        	// The raw code is stored, and only dispatchSensorData turns it into a flag through
        	// getEnabledWithCode.
        	mAirPurificationState = ((Integer) value).intValue();
        	break;
        case ON_TIMER_BASED_RESERVATION:
        	mReservationTimeOnMode = ReservationTimeMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case ON_RELATIVE_TIMER_SETTING:
        	// Timer arrays are read as [hour, minute], the order the timer setters build. A
        	// missing entry reads as 0, so a one-entry array sets the minute to 0.
        	mRelativeTimeOn_Hour = ((JSONArray) value).optInt(0);
        	mRelativeTimeOn_Minute = ((JSONArray) value).optInt(1);
        	break;
        case ON_TIMER_SETTING:
        	// Same [hour, minute] layout as the relative timer, for the key setOnTime writes with
        	// isOn true.
        	mTimeOn_Hour = ((JSONArray) value).optInt(0);
        	mTimeOn_Minute = ((JSONArray) value).optInt(1);
        	break;
        case OFF_TIMER_BASED_RESERVATION:
        	mReservationTimeOffMode = ReservationTimeMode
        			.convertFrom(((Integer) value).intValue());
        	break;
        case OFF_RELATIVE_TIMER_SETTING:
        	// Same [hour, minute] layout, for the key setReservationOnTime writes with isOn false.
        	mRelativeTimeOff_Hour = ((JSONArray) value).optInt(0);
        	mRelativeTimeOff_Minute = ((JSONArray) value).optInt(1);
        	break;
        case OFF_TIMER_SETTING:
        	// Same [hour, minute] layout, for the key setOnTime writes with isOn false.
        	mTimeOff_Hour = ((JSONArray) value).optInt(0);
        	mTimeOff_Minute = ((JSONArray) value).optInt(1);
        	break;
        }
    }

    /**
     * When isRetain is true, every identifier in allCommandSet is announced, in the array's order.
     * Nothing is announced when isRetain is false, and an identifier left out of allCommandSet is
     * never announced here.
     */
    @Override
    protected void provideRetain(boolean isRetain) {
        if (isRetain) {
        	for (String command: allCommandSet) {
        		notifyDataChanged(command);
        	}
        }
    }
    
    /**
     * Turns a raw setting code into an on/off flag for the two keys whose "on" code is 0x41.
     * setHumidifierEnabled sends 0x41 for on and 0x42 for off. So 0x42, every other code and the
     * field's initial 0 all read as false. Any type not listed here always returns false, so a new
     * key routed through this method needs its own case.
     */
    private boolean getEnabledWithCode(String type, int code){
    	boolean result = false;
    	switch (type) {
    		case HUMIDIFIER_SETTING:
    		case AIR_PURIFICATION_MODE:
    			if(code == 0x41) result = true;
    			break;
    	}
    	return result;
    }
    
    /**
     * Tells whether a rate or degree field holds the automatic code 0x41 (65). Manual values
     * accepted by the setters lie between 49 and 56 (0x31 to 0x38), so they never collide with it.
     * A stored 50 gives false and a stored 65 gives true. Types not listed always give false.
     */
    private boolean getIsAutoWithCode(String type, int code){
    	boolean result = false;
    	switch (type) {
    		case AIR_FLOW_RATE:
    		case VENTILATION_AIR_FLOW_RATE:
    		case HUMIDIFICATION_DEGREE:
    			if(code == 0x41) result = true;
    			break;
    	}
    	return result;
    }

    @Override
    protected void dispatchSensorData(String dataType,
            INDAirConDataListener listener) {
        // The listener must not be null, since every case calls it directly. A dataType with no
        // case here, such as BUZZER, produces no listener call.
        switch (dataType) {
        case OPERATION_STATUS:
        	listener.onOperationStatusUpdated(this, mOperationStatus);
        	break;
        case POWER_SAVING_OPERATION_SETTING:
            listener.onPowerSavingOperationSettingUpdated(this,
                    mPowerSavingMode);
            break;
        case AIRCON_OPERATION_MODE_SETTING:
            listener.onAirconOperationModeSettingUpdated(this, mOperationMode);
            break;
        case AUTO_TEMPERATURE_CTRL:
        	listener.onAutoTemperatureControlSettingUpdated(this
        			, mAutomaticTemperatureCtrlMode);
        	break;
        case WORKING_OPERATION_MODE_SETTING:
        	listener.onWorkingOperationModeSettingUpdated(this
        			, mWorkingOperationMode);
            break;
        case SET_COOLING_THRESHOLD:
            listener.onCoolingThresholdUpdated(this, mCoolingThreshold);
            break;
        case RELATIVE_HUMIDITY_IN_DEHUMIDIFYING:
        	listener.onRelativeHumidityInDehumidifyingUpdated(this,
        			mRelativeHumidityInDehumidifying);
            break;
        case TEMPERATURE_IN_COOLING:
        	// The three set-point temperatures share one listener method and are told apart only
        	// by the AirConFuncType argument.
        	listener.onTemperatureUpdated(this, AirConFuncType.COOLING
        			, mTemperatureInCooling);
            break;
        case TEMPERATURE_IN_HEATING:
        	listener.onTemperatureUpdated(this, AirConFuncType.HEATING
        			, mTemperatureInHeating);
            break;
        case TEMPERATURE_IN_DEHUMIDIFYING:
        	listener.onTemperatureUpdated(this, AirConFuncType.DEHUMIDIFYING
        			, mTemperatureInDehumidifying);
            break;
        case RATED_POWER_CONSUMPTION:
        	listener.onRatedPowerConsumptionUpdated(this, mRatedPowerCoolingConsumption
        			, mRatedPowerHeatingConsumption, mRatedPowerDehumidifyingConsumption
        			, mRatedPowerBlastConsumption);
            break;
        case CURRENT_CONSUMPTION:
        	listener.onCurrentConsumptionUpdated(this, mCurrConsumption);
            break;
        case CURRENT_RELATIVE_HUMIDITY:
        	listener.onCurrentRelativeHumidityUpdated(this, mCurrRelativeHumidity);
            break;
        case CURRENT_TEMPERATURE:
        	listener.onCurrentTemperatureUpdated(this, mCurrTemperature);
            break;
        case TEMPERATURE_IN_USER_REMOTE_CTRL:
        	listener.onUserRemoteControlTemperatureUpdated(this, mUserRemoteTemperature);
            break;
        case MEASURED_COOLED_AIR_TEMPERATURE:
        	listener.onCooledAirTemperatureUpdated(this, mCooledAirTemperature);
            break;
        case MEASURED_OUTDOOR_AIR_TEMPERATURE:
        	listener.onOutdoorAirTemperatureUpdated(this, mOutdoorAirTemperature);
            break;
        case RELATIVE_TEMPERATURE_SETTING:
        	listener.onRelativeTemperatureSettingUpdated(this, mRelativeTemperature);
            break;
        case AIR_FLOW_RATE:
        	// The raw value is passed unchanged beside the auto flag. When the flag is true, the
        	// listener receives 65 rather than a rate between 49 and 56.
        	listener.onAirFlowRateUpdated(this, getIsAutoWithCode(dataType, mAirFlowRate), mAirFlowRate);
            break;
        case AIR_FLOW_DIRECTION_SETTING:
        	listener.onAirFlowDirectionModeUpdated(this, mAirFlowDirectionMode);
            break;
        case AIR_FLOW_AUTO_SWING:
        	listener.onAirFlowAutoSwingModeUpdated(this, mAirFlowSwingMode);
            break;
        case AIR_FLOW_DIRECTION_VERTICAL:
        	listener.onAirFlowDirectionVerticalModeUpdated(this, mAirFlowDirectionVerticalMode);
            break;
        case AIR_FLOW_DIRECTION_HORIZONTAL:
        	listener.onAirFlowDirectionHorizontalModeUpdated(this, mAirFlowDirectionHorizontalMode);
            break;
        case SPECIAL_STATE:
        	listener.onSpecialStateUpdated(this, mSpecialState);
            break;
        case NO_PRIORITY_STATE:
        	listener.onNonPriorityStateUpdated(this, mNonPriorityState);
            break;
        case VENTILATION_SETTING:
        	listener.onVentilationModeUpdated(this, mVentilationFunctionMode);
            break;
        case HUMIDIFIER_SETTING:
        	// The listener receives only the derived on/off flag, never the raw code.
        	listener.onHumidifierModeUpdated(this, getEnabledWithCode(dataType, mHumidifierStatus));
            break;
        case VENTILATION_AIR_FLOW_RATE:
        	// As with AIR_FLOW_RATE, the raw value is 65 whenever the auto flag is true.
        	listener.onVentilationAirFlowRateUpdated(this, getIsAutoWithCode(dataType, mVentilationAirFlowRate), mVentilationAirFlowRate);
            break;
        case HUMIDIFICATION_DEGREE:
        	// As with AIR_FLOW_RATE, the raw value is 65 whenever the auto flag is true.
        	listener.onHumidificationDegreeUpdated(this, getIsAutoWithCode(dataType, mHumidificationDegree), mHumidificationDegree);
            break;
        case MOUNTED_AIR_CLEANING_METHOD:
            listener.onMountedAirCleaningStateUpdated(this,
                    mMountedAirCleaningState);
            break;
        case AIR_PURIFIER_SETTING:
        	// The listener gets the first two flags as values and the cached array itself as a
        	// reference. It therefore sees later updates to that same array, and any change it
        	// makes to the array alters the cached state.
        	listener.onAirPurifierSettingUpdated(this, mAirPurifierSetting[0], mAirPurifierSetting[1], mAirPurifierSetting);
            break;
        case MOUNTED_AIR_REFRESH_METHOD:
            listener.onMountedAirRefreshStateUpdated(this,
                    mMountedAirRefreshState);
            break;
        case AIR_REFRESHER_SETTING:
        	listener.onAirRefresherSettingUpdated(this, mAirRefresherSetting[0], mAirRefresherSetting[1], mAirRefresherSetting);
            break;
        case MOUNTED_SELF_CLEANING_METHOD:
            listener.onMountedSelfCleaningStateUpdated(this,
                    mMountedSelfCleaningState);
            break;
        case SELF_CLEANING_SETTING:
        	listener.onSelfCleaningSettingUpdated(this, mSelfCleaningSetting[0], mSelfCleaningSetting[1], mSelfCleaningSetting);
            break;
        case SPECIAL_FUNCTION_SETTING:
            listener.onSpecialFunctionModeUpdated(this,
                    mSpecialFunction);
            break;
        case COMPONENTS_OPERATION_MODE:
        	// As with the other flag arrays, the cached array is handed over by reference, not as
        	// a snapshot.
        	listener.onComponentsOperationStatusUpdated(this, mComponentOperationStatus[0], mComponentOperationStatus[1], mComponentOperationStatus);
            break;
        case THERMOSTAT_SETTING_OVERRIDE_FUNCTION:
            listener.onThermostatSettingOverrideModeUpdated(this,
                    mThermostatOverrideMode);
            break;
        case AIR_PURIFICATION_MODE:
        	// The listener receives only the derived on/off flag, never the raw code.
        	listener.onAirPurificationModeUpdated(this, getEnabledWithCode(dataType, mAirPurificationState));
            break;
        case ON_TIMER_BASED_RESERVATION:
            listener.onReservationONTimerModeUpdated(this,
                    mReservationTimeOnMode);
            break;
        case ON_RELATIVE_TIMER_SETTING:
        	listener.onRelativeTimeONTimerSettingUpdated(this, mRelativeTimeOn_Hour, mRelativeTimeOn_Minute);
            break;
        case ON_TIMER_SETTING:
        	listener.onTimeTimerONSettingUpdated(this, mTimeOn_Hour, mTimeOn_Minute);
            break;
        case OFF_TIMER_BASED_RESERVATION:
            listener.onReservationOFFTimerModeUpdated(this,
                    mReservationTimeOffMode);
            break;
        case OFF_RELATIVE_TIMER_SETTING:
        	listener.onRelativeTimeOFFTimerSettingUpdated(this, mRelativeTimeOff_Hour, mRelativeTimeOff_Minute);
            break;
        case OFF_TIMER_SETTING:
        	listener.onTimeTimerOFFSettingUpdated(this, mTimeOff_Hour, mTimeOff_Minute);
            break;
        }
    }
    
    /**
     * An enumeration definition used as a parameter to set different temperatures.
     * 
     * <p>For instance:
     * <p/>
     * <pre class="prettyprint">{@link NDAirCon} accessory;  
     * // Set cooling temperature to 10 degree. 
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.COOLING, 10, callback, handler)};
     * // Set heating temperature to 20 degree.
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.HEATING, 20, callback, handler)};
     * // Set dehumidifying temperature to 30 degree.
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.DEHUMIDIFYING, 30, callback, handler)};</pre>
     * </p>
     */
    public enum AirConFuncType {
        /*
         * COOLING:: temperature_in_cooling HEATING:: temperature_in_heating
         * DEHUMIDIFYING:: temperature_in_dehumidifying
         */
        COOLING, HEATING, DEHUMIDIFYING
    }
    
    /**
     * Set cooling, heating or dehumidifying temperature.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}(feature) function. 
     * </p>
     * <p>
     * An example code to show how to set temperature is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set cooling temperature to 10 degree.
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.COOLING, 10, callback, handler)};
     * // Set heating temperature to 20 degree.
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.HEATING, 20, callback, handler)};
     * // Set dehumidifying temperature to 30 degree.
     * accessory.{@link NDAirCon#setTemperature(AirConFuncType, int, INDAccessoryResultCallback, android.os.Handler) setTemperature(AirConFuncType.DEHUMIDIFYING, 30, callback, handler)};</pre>
     * </p>
     *
     * @param type               One of AirConFuncType defined by {@link AirConFuncType}.
     * @param temperature        The air conditioner's temperature. It must <b>between 0 to 50</b> degree.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setTemperature(AirConFuncType type, int temperature,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	// Every AirConFuncType value has a case below, so command is always set for a non-null
    	// type. A null type throws NullPointerException at the switch, before any callback runs.
    	String command = null;
        try {
        	switch (type) {
	        	case COOLING:
	        		command = TEMPERATURE_IN_COOLING;
	        		break;
	        	case HEATING:
	        		command = TEMPERATURE_IN_HEATING;
	        		break;
	        	case DEHUMIDIFYING:
	        		command = TEMPERATURE_IN_DEHUMIDIFYING;
	        		break;
        	}
    		// The range check runs only after the feature is known to be supported. So an
    		// unsupported feature is reported through the callback even when the temperature is
    		// out of range.
    		if (isFeatureSupport(command)) {
    			// Limits are inclusive, so 0 and 50 are accepted. The IllegalArgumentException is
    			// not caught below, so it reaches the caller and the callback is not called.
    			if (temperature<0 || temperature>50) {
        			throw new IllegalArgumentException("temperature can only been set between 0 to 50");
        		}
                handler.configAccessoryWithPayload(this, command,
                		Integer.valueOf(temperature), callback, callbackHandler);
            } else {
                // An unsupported feature is reported only through the callback. With a null
                // callback, the call ends with no effect and no error.
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            // An AccessoryNotReadyException raised anywhere in the try block becomes a callback
            // failure rather than an exception. It is dropped when callback is null.
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air conditioner's function on or off.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#OPERATION_STATUS OPERATION_STATUS}.
     * </p>
     * <p>
     * An example code to show how to power on/off an air conditioner is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setOperationStatus setOperationStatus}(true, callback, handler);</pre>
     * </p>
     *
     * @param isOn               Defines if set function is <i>on</i> or <i>off</i>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setOperationStatus(boolean isOn,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(OPERATION_STATUS)) {
                // 0x30 means on and 0x31 off, the same codes onSensorDataReceived reads back
                // through OPERATION_STATUS.
                int functionControl = isOn? 0x30 : 0x31;
                handler.configAccessoryWithPayload(this, OPERATION_STATUS,
                		Integer.valueOf(functionControl), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set power saving operation mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#POWER_SAVING_OPERATION_SETTING POWER_SAVING_OPERATION_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set power saving operation mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setPowerSavingOperationMode(PowerSavingMode, INDAccessoryResultCallback, android.os.Handler) setPowerSavingOperationMode}(PowerSavingMode.SAVING, callback, handler);</pre>
     * </p>
     *
     * @param mode               Defines if set function is <i>SAVING</i> or <i>NORMAL</i>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setPowerSavingOperationMode(PowerSavingMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(POWER_SAVING_OPERATION_SETTING)) {
                // The enum constant itself is the payload, not its getCode() value. Every
                // enum-valued setter below passes its constant the same way.
                handler.configAccessoryWithPayload(this, POWER_SAVING_OPERATION_SETTING,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air conditioner's operation mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIRCON_OPERATION_MODE_SETTING AIRCON_OPERATION_MODE_SETTING}.
     * </p>
     * <p>
     * An example code to show how to change operation mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // The COOLING mode is set.
     * accessory.{@link NDAirCon#setAirconOperationMode setAirconOperationMode}(OperationMode.COOLING, callback, handler);</pre>
     * </p>
     *
     * @param mode               Defines one of OperationMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirconOperationMode(OperationMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AIRCON_OPERATION_MODE_SETTING)) {
                handler.configAccessoryWithPayload(this, AIRCON_OPERATION_MODE_SETTING,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set auto temperature control mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AUTO_TEMPERATURE_CTRL AUTO_TEMPERATURE_CTRL}.
     * </p>
     * <p>
     * An example code to show how to set auto temperature control mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // The AUTOMATIC mode is set.
     * accessory.{@link NDAirCon#setAutoTemperatureControlMode setAutoTemperatureControlMode}(AutomaticTemperatureCtrlMode.AUTOMATIC, callback, handler);</pre>
     * </p>
     *
     * @param mode               Mode data consisting of AutomaticTemperatureCtrlMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAutoTemperatureControlMode(AutomaticTemperatureCtrlMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AUTO_TEMPERATURE_CTRL)) {
                handler.configAccessoryWithPayload(this, AUTO_TEMPERATURE_CTRL,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air conditioner's working operation mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#WORKING_OPERATION_MODE_SETTING WORKING_OPERATION_MODE_SETTING}.
     * </p>
     * <p>
     * An example code to show how to change working operation mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // The NORMAL mode is set.
     * accessory.{@link NDAirCon#setWorkingOperationMode setWorkingOperationMode}(WorkingOperationMode.NORMAL, callback, handler);</pre>
     * </p>
     *
     * @param mode               Defines one of WorkingOperationMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setWorkingOperationMode(WorkingOperationMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(WORKING_OPERATION_MODE_SETTING)) {
                handler.configAccessoryWithPayload(this, WORKING_OPERATION_MODE_SETTING,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set cooling threshold.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#SET_COOLING_THRESHOLD SET_COOLING_THRESHOLD}.
     * </p>
     * <p>
     * An example code to show how to set cooling threshold is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // The cooling threshold is set to 25 degree.
     * accessory.{@link NDAirCon#setCoolingThreshold setCoolingThreshold}(25, callback, handler);</pre>
     * </p>
     *
     * @param threshold          Defines air conditioner's cooling threshold. It must <b>between 0 to 50</b> degree.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setCoolingThreshold(int threshold,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(SET_COOLING_THRESHOLD)) {
        		// Limits are inclusive, 0 to 50. An out-of-range threshold throws to the caller
        		// instead of reaching the callback, and only when the feature is supported.
        		if (threshold<0 || threshold>50) {
        			throw new IllegalArgumentException("cooling threshold can only been set between 0 to 50");
        		}
                handler.configAccessoryWithPayload(this, SET_COOLING_THRESHOLD,
                		Integer.valueOf(threshold), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set relative humidity in dehumidifying.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#RELATIVE_HUMIDITY_IN_DEHUMIDIFYING RELATIVE_HUMIDITY_IN_DEHUMIDIFYING}.
     * </p>
     * <p>
     * An example code to show how to set air relative humidity in dehumidifying is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // The relative humidity in dehumidifying is set to 85%.
     * accessory.{@link NDAirCon#setRelativeHumidityInDehumidifying setRelativeHumidityInDehumidifying}(85, callback, handler);</pre>
     * </p>
     *
     * @param humidity         Defines air conditioner's relative humidity in dehumidifying. It must <b>between 0 to 100</b>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setRelativeHumidityInDehumidifying(int humidity,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	String command = RELATIVE_HUMIDITY_IN_DEHUMIDIFYING;
        	if (isFeatureSupport(command)) {
        		// Limits are inclusive, 0 to 100. Like the other range checks, the exception goes
        		// to the caller, not the callback.
        		if (humidity<0 || humidity>100) {
        			throw new IllegalArgumentException("relative humidity in dehumidifying can only been set between 0% to 100%");
        		}
                handler.configAccessoryWithPayload(this, command,
                		Integer.valueOf(humidity), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Choose auto airflow rate or set airflow rate. If turn on auto, isOn must be true, and rate is no matter.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_FLOW_RATE AIR_FLOW_RATE}.
     * </p>
     * <p>
     * An example code to show how to set auto airflow rate is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on auto mode for airflow rate
     * accessory.{@link NDAirCon#setAirFlowRate setAirFlowRate}(true, 49, callback, handler);
     * // Switch off auto mode and set airflow rate to 50
     * accessory.{@link NDAirCon#setAirFlowRate setAirFlowRate}(false, 50, callback, handler);</pre>
     * </p>
     *
     * @param isOn               Defines \e On to set auto mode for airflow rate.
     * @param rate               Defines air conditioner's airflow rate. It must <b>between 49 to 56</b> (49 equals to Lower speed, and 56 equals to Higher speed.).
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirFlowRate(boolean isOn, int rate,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	String command = AIR_FLOW_RATE;
        	if (isFeatureSupport(command)) {
        		// With isOn true, the caller's rate is ignored and replaced by the automatic code
        		// 0x41. So setAirFlowRate(true, 49, ...) sends 65, and the range check below
        		// applies only to manual rates.
        		if (!isOn) {
        			// Manual rates are inclusive from 49 to 56. An out-of-range rate throws
        			// IllegalArgumentException straight to the caller, because the catch below
        			// takes only AccessoryNotReadyException.
        			if (rate<49 || rate>56) {
        				throw new IllegalArgumentException("air flow rate can only been set between 49 to 56");
        			}
        		} else rate = 0x41;
                handler.configAccessoryWithPayload(this, command,
                		Integer.valueOf(rate), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air flow direction automatically or not.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_FLOW_DIRECTION_SETTING AIR_FLOW_DIRECTION_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air flow direction automatically or not is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set air flow directing to automatic.
     * accessory.{@link NDAirCon#setAirFlowDirectionMode setAirFlowDirectionMode}(AirFlowDirectionMode.AUTOMATIC, callback, handler);</pre>
     * </p>
     *
     * @param mode                   Mode data consisting of AirFlowDirectionMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirFlowDirectionMode(AirFlowDirectionMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AIR_FLOW_DIRECTION_SETTING)) {
                handler.configAccessoryWithPayload(this, AIR_FLOW_DIRECTION_SETTING,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air flow auto swing mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_FLOW_AUTO_SWING AIR_FLOW_AUTO_SWING}.
     * </p>
     * <p>
     * An example code to show how to set air flow auto swing mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set air flow for auto swing.
     * accessory.{@link NDAirCon#setAirFlowAutoSwingMode setAirFlowAutoSwingMode}(AirFlowSwingMode.USED_BOTH, callback, handler);</pre>
     * </p>
     *
     * @param mode                   Mode data consisting of AirFlowSwingMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirFlowAutoSwingMode(AirFlowSwingMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AIR_FLOW_AUTO_SWING)) {
                handler.configAccessoryWithPayload(this, AIR_FLOW_AUTO_SWING,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air flow vertical direction.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_FLOW_DIRECTION_VERTICAL AIR_FLOW_DIRECTION_VERTICAL}.
     * </p>
     * <p>
     * An example code to show how to set vertical direction is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set air flow vertical direction.
     * accessory.{@link NDAirCon#setAirFlowDirectionVerticalMode setAirFlowDirectionVerticalMode}(AirFlowDirectionVerticalMode.LOWERMOST, callback, handler);</pre>
     * </p>
     *
     * @param mode                   Mode data consisting of AirFlowDirectionVerticalMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirFlowDirectionVerticalMode(AirFlowDirectionVerticalMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AIR_FLOW_DIRECTION_VERTICAL)) {
                handler.configAccessoryWithPayload(this, AIR_FLOW_DIRECTION_VERTICAL,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set air flow horizontal direction.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_FLOW_DIRECTION_HORIZONTAL AIR_FLOW_DIRECTION_HORIZONTAL}.
     * </p>
     * <p>
     * An example code to show how to set horizontal direction is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set air flow horizontal direction.
     * accessory.{@link NDAirCon#setAirFlowDirectionHorizontalMode setAirFlowDirectionHorizontalMode}(AirFlowDirectionHorizontalMode.RLWARD, callback, handler);</pre>
     * </p>
     *
     * @param mode                   Mode data consisting of AirFlowDirectionHorizontalMode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setAirFlowDirectionHorizontalMode(AirFlowDirectionHorizontalMode mode,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(AIR_FLOW_DIRECTION_HORIZONTAL)) {
                handler.configAccessoryWithPayload(this, AIR_FLOW_DIRECTION_HORIZONTAL,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Choose auto humidification degree or set humidification degree. If turn on auto, isOn must be true, and degree is no matter.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#HUMIDIFICATION_DEGREE HUMIDIFICATION_DEGREE}.
     * </p>
     * <p>
     * An example code to show how to set auto humidification degree is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on auto mode for humidification degree
     * accessory.{@link NDAirCon#setHumidificationDegree setHumidificationDegree}(true, 49, callback, handler);
     * // Switch off auto mode and set humidification degree to 50
     * accessory.{@link NDAirCon#setHumidificationDegree setHumidificationDegree}(false, 50, callback, handler);</pre>
     * </p>
     *
     * @param isOn               Defines \e On to set auto mode for humidification degree.
     * @param degree             Defines air conditioner's humidification degree. It must <b>between 49 to 56</b>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setHumidificationDegree(boolean isOn, int degree,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	String command = HUMIDIFICATION_DEGREE;
        	if (isFeatureSupport(command)) {
        		// With isOn true, the degree is ignored and 0x41 (65) is sent. With isOn false,
        		// only 49 to 56 inclusive is accepted.
        		if (!isOn) {
        			if (degree<49 || degree>56) {
        				throw new IllegalArgumentException("humidification degree can only been set between 49 to 56");
        			}
        		} else degree = 0x41;
                handler.configAccessoryWithPayload(this, command,
                		Integer.valueOf(degree), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set power on or power off time.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#ON_TIMER_SETTING ON_TIMER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set power on time is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set the power on time to 23:59
     * accessory.{@link NDAirCon#setOnTime setOnTime}(true, 23, 59, callback, handler);</pre>
     * </p>
     *
     * @param isOn               True to set the power on time, false to set the power off time.
     * @param hour               Defines hour. It must <b>between 0 to 255</b>.
     * @param minute             Defines minute. It must <b>between 0 to 59</b>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setOnTime(boolean isOn, int hour, int minute,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	String command = ON_TIMER_SETTING;
        	// isOn selects the timer, not a power state: true writes ON_TIMER_SETTING and false
        	// writes OFF_TIMER_SETTING. Both timers share the same range check and payload layout.
        	if(!isOn) command = OFF_TIMER_SETTING;
        	if (isFeatureSupport(command)) {
        		// Hour accepts 0 to 255 here, while setReservationOnTime stops at 23; both take
        		// minutes 0 to 59. The exception goes to the caller.
        		if (hour<0 || hour>255 || minute<0 || minute>59) {
        			throw new IllegalArgumentException("hour can only been set between 0 to 255 \n" 
        					+ "minute between 0 to 59.");
        		}
        		// The payload is [hour, minute] in that order, so 23 and 59 become [23, 59], the
        		// layout onSensorDataReceived reads back.
        		JSONArray jsonArray = new JSONArray();
        		jsonArray.put(hour);
        		jsonArray.put(minute);
                handler.configAccessoryWithPayload(this, command,
                		jsonArray, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Sets relative on or off time.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#ON_RELATIVE_TIMER_SETTING ON_RELATIVE_TIMER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set on time is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set the on time 23:59
     * accessory.{@link NDAirCon#setReservationOnTime setReservationOnTime}(true, 23, 59, callback, handler);</pre>
     * </p>
     *
     * @param isOn               True to set the on time, false to set the off time.
     * @param hour               Defines hour. It must <b>between 0 to 23</b>.
     * @param minute             Defines minute. It must <b>between 0 to 59</b>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setReservationOnTime(boolean isOn, int hour, int minute,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	String command = ON_RELATIVE_TIMER_SETTING;
        	// true writes ON_RELATIVE_TIMER_SETTING and false writes OFF_RELATIVE_TIMER_SETTING.
        	// The feature check uses whichever key was chosen.
        	if(!isOn) command = OFF_RELATIVE_TIMER_SETTING;
        	if (isFeatureSupport(command)) {
        		// Hour is limited to 0 to 23 and minute to 0 to 59, both inclusive.
        		if (hour<0 || hour>23 || minute<0 || minute>59) {
        			throw new IllegalArgumentException("hour can only been set between 0 to 23 \n" 
        					+ "minute between 0 to 59.");
        		}
        		// The payload is [hour, minute], the same layout as setOnTime.
        		JSONArray jsonArray = new JSONArray();
        		jsonArray.put(hour);
        		jsonArray.put(minute);
                handler.configAccessoryWithPayload(this, command,
                		jsonArray, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set the reservation time mode of the on or off timer.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#ON_TIMER_BASED_RESERVATION ON_TIMER_BASED_RESERVATION}.
     * </p>
     * <p>
     * An example code to show how to set reservation time mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setReservationTimeMode setReservationTimeMode}(true, ReservationTimeMode.TIME_BASED, callback, handler);</pre>
     * </p>
     *
     * @param isOn               True for the on timer, false for the off timer.
     * @param mode               Defines reservation time mode type.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setReservationTimeMode(boolean isOn, 
    		ReservationTimeMode mode, final NDAccessory.INDAccessoryResultCallback callback, 
    		Handler callbackHandler) {
        try {
        	String command = ON_TIMER_BASED_RESERVATION;
        	// The on and off timers use the same ReservationTimeMode constants; only the key
        	// differs.
        	if (!isOn) command = OFF_TIMER_BASED_RESERVATION;
        	if (isFeatureSupport(command)) {
                handler.configAccessoryWithPayload(this, command,
                		mode, callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set humidifier function on or off.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#HUMIDIFIER_SETTING HUMIDIFIER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set humidifier function on/off is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setHumidifierEnabled setHumidifierEnabled}(true, callback, handler);</pre>
     * </p>
     *
     * @param isOn               Defines set humidifier function on or off.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setHumidifierEnabled(boolean isOn, final NDAccessory.INDAccessoryResultCallback callback, 
    		Handler callbackHandler) {
        try {
        	String command = HUMIDIFIER_SETTING;
        	if (isFeatureSupport(command)) {
        		// 0x41 means on and 0x42 off. Only 0x41 reads back as on through
        		// getEnabledWithCode.
        		int enabled = 0x41;
        		if (!isOn) enabled = 0x42;
                handler.configAccessoryWithPayload(this, command,
                		Integer.valueOf(enabled), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set relative temperature.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#RELATIVE_TEMPERATURE_SETTING RELATIVE_TEMPERATURE_SETTING}.
     * </p>
     * <p>
     * An example code to show how to relative temperature is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Set relative temperature to -2.6
     * accessory.{@link NDAirCon#setRelativeTemperature setRelativeTemperature}(-2.6f, callback, handler);</pre>
     * </p>
     *
     * @param r               Defines relative temperature. It must <b>between -12.7 to 12.5</b>.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setRelativeTemperature(float r,
            final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
           	String command = RELATIVE_TEMPERATURE_SETTING;
           	if (isFeatureSupport(command)) {
           		// Limits are inclusive, so -12.7 and 12.5 themselves are accepted. The value is
           		// sent as a Float, the type onSensorDataReceived expects for this key.
           		if (r<-12.7f || r>12.5f) {
        			throw new IllegalArgumentException("relative temperature can only been set between -12.7 to 12.5");
        		}
                handler.configAccessoryWithPayload(this, command,
                		Float.valueOf(r), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
    
    /**
     * Set auto ventilation airflow rate or set ventilation airflow rate. If turn on auto, isOn must be true, and rate is no matter.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#VENTILATION_AIR_FLOW_RATE VENTILATION_AIR_FLOW_RATE}.
     * </p>
     * <p>
     * An example code to show how to set auto ventilation airflow rate is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on auto mode for ventilation airflow rate
     * accessory.{@link NDAirCon#setVentilationAirFlowRate setVentilationAirFlowRate}(true, 49, callback, handler);
     * // Switch off auto mode and set ventilation airflow rate to 50
     * accessory.{@link NDAirCon#setVentilationAirFlowRate setVentilationAirFlowRate}(false, 50, callback, handler);</pre>
     * </p>
     *
     * @param isOn               Defines \e On to set auto mode for ventilation airflow rate.
     * @param rate               Defines air conditioner's ventilation airflow rate. It must <b>between 49 to 56</b> (49 equals to Lower speed, and 56 equals to Higher speed.).
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setVentilationAirFlowRate(boolean isOn, int rate, 
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = VENTILATION_AIR_FLOW_RATE;
    		if (isFeatureSupport(command)) {
    			// With isOn true, the rate is ignored and 0x41 (65) is sent. With isOn false, only
    			// 49 to 56 inclusive is accepted, and anything else throws to the caller.
    			if (!isOn) {
    				if (rate<49 || rate>56) {
    					throw new IllegalArgumentException("ventilation air flow rate can only been set between 49 to 56");
    				}
    			} else rate = 0x41;
    			handler.configAccessoryWithPayload(this, command,
    					Integer.valueOf(rate), callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set function control of ventilation.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#VENTILATION_SETTING VENTILATION_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set function control is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on ventilation airflow rate at outlet
     * accessory.{@link NDAirCon#setVentilationFunctionMode setVentilationFunctionMode}(VentilationFunctionMode.ON_OUTLET, callback, handler);
     * // Switch off ventilation airflow rate
     * accessory.{@link NDAirCon#setVentilationFunctionMode setVentilationFunctionMode}(VentilationFunctionMode.OFF, callback, handler);</pre>
     * </p>
     *
     * @param mode               ON_OUTLET to turn on ventilation airflow rate at outlet on indoor unit.
     *                           OFF to turn off ventilation airflow rate on indoor unit.
     *                           ON_INTAKE to turn on ventilation airflow rate at intake on indoor unit.
     *                           ON_OUTLET_INTAKE to turn on ventilation airflow rate at outlet and intake on indoor unit.
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setVentilationFunctionMode(VentilationFunctionMode mode,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = VENTILATION_SETTING;
    		if (isFeatureSupport(command)) {
    			handler.configAccessoryWithPayload(this, command,
    					mode, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set air conditioner's on indoor unit air cleaning function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_PURIFIER_SETTING AIR_PURIFIER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air cleaning function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on electrostatic filter
     * accessory.{@link NDAirCon#setAirPurifierSetting setAirPurifierSetting}(true, false, callback, handler);
     * // Switch off all devices
     * accessory.{@link NDAirCon#setAirPurifierSetting setAirPurifierSetting}(false, false, callback, handler);</pre>
     * </p>
     *
     * @param isOn_1				ON to turn on electrostatic filter on indoor unit and OFF to turn off.
     * @param isOn_2				ON to turn on negative ion generator on indoor unit and OFF to turn off.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setAirPurifierSetting(boolean isOn_1, boolean isOn_2, 
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	// The two-flag overload always sends false for flags 2 to 7.
    	boolean[] isOn = new boolean[8];
    	isOn[0] = isOn_1;
    	isOn[1] = isOn_2;
    	setAirPurifierSetting(isOn, callback, callbackHandler);
    }
    
    /**
     * Set air conditioner's on indoor unit air cleaning function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_PURIFIER_SETTING AIR_PURIFIER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air cleaning function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * boolean[]	isOn = new boolean[8];
     * // Switch on electrostatic filter
     * isOn[0] = true;
     * accessory.{@link NDAirCon#setAirPurifierSetting setAirPurifierSetting}(isOn, callback, handler);
     * // Switch off electrostatic filter
     * isOn[0] = !isOn[0];
     * accessory.{@link NDAirCon#setAirPurifierSetting setAirPurifierSetting}(isOn, callback, handler);</pre>
     * </p>
     *
     * @param iSon					ON to turn on devices in the air cleaning function of the unit.
     *                           	OFF to turn off devices in the air cleaning function of the unit.
     *                         		iSon[0]: ON to turn on electrostatic filter on indoor unit and OFF to turn off.
     *								iSon[1]: ON to turn on negative ion generator on indoor unit and OFF to turn off.
     *								iSon[2] to iSon[7]: For future extension.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setAirPurifierSetting(boolean[] iSon,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = AIR_PURIFIER_SETTING;
    		if (isFeatureSupport(command)) {
    			JSONArray jsonArray = new JSONArray();
    			// iSon must be non-null and hold at least eight entries. A shorter array throws
    			// ArrayIndexOutOfBoundsException, which escapes to the caller because only
    			// AccessoryNotReadyException is caught. Entries past index 7 are not sent. The
    			// payload is eight booleans in index order.
    			jsonArray.put(iSon[0]);
    			jsonArray.put(iSon[1]);
    			for (int i = 2; i < 8; i++) jsonArray.put(iSon[i]);
    			handler.configAccessoryWithPayload(this, command,
    					jsonArray, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set air conditioner's on outdoor unit air refresh function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_REFRESHER_SETTING AIR_REFRESHER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air refresh function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on plus ion emitter
     * accessory.{@link NDAirCon#setAirRefresherSetting setAirRefresherSetting}(true, false, callback, handler);
     * // Switch off all devices
     * accessory.{@link NDAirCon#setAirRefresherSetting setAirRefresherSetting}(false, false, callback, handler);</pre>
     * </p>
     *
     * @param isOn_1				ON to turn on plus ion emitter  on the outdoor unit and OFF to turn off.
     * @param isOn_2				ON to turn on minus ion emitter  on the outdoor unit and OFF to turn off.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setAirRefresherSetting(boolean isOn_1, boolean isOn_2, 
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	// The two-flag overload always sends false for flags 2 to 7.
    	boolean[] isOn = new boolean[8];
    	isOn[0] = isOn_1;
    	isOn[1] = isOn_2;
    	setAirRefresherSetting(isOn, callback, callbackHandler);
    }
    
    /**
     * Set air conditioner's on outdoor unit air refresh function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#AIR_REFRESHER_SETTING AIR_REFRESHER_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air refresh function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * boolean[]	isOn = new boolean[8];
     * // Switch on plus ion emitter
     * isOn[0] = true;
     * accessory.{@link NDAirCon#setAirRefresherSetting setAirRefresherSetting}(isOn, callback, handler);
     * // Switch off plus ion emitter
     * isOn[0] = !isOn[0];
     * accessory.{@link NDAirCon#setAirRefresherSetting setAirRefresherSetting}(isOn, callback, handler);</pre>
     * </p>
     *
     * @param iSon					ON to turn on devices in the air refresh function of the unit.
     *                           	OFF to turn off devices in the air refresh function of the unit.
     * 								iSon[0]: ON to turn on plus ion emitter  on the outdoor unit and OFF to turn off.
     *								iSon[1]: ON to turn on minus ion emitter  on the outdoor unit and OFF to turn off.
     *								iSon[2] to iSon[7]: For future extension.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setAirRefresherSetting(boolean[] iSon,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = AIR_REFRESHER_SETTING;
    		if (isFeatureSupport(command)) {
    			JSONArray jsonArray = new JSONArray();
    			// Same payload rule as the air purifier: exactly eight booleans, so iSon must hold
    			// at least eight entries.
    			jsonArray.put(iSon[0]);
    			jsonArray.put(iSon[1]);
    			for (int i = 2; i < 8; i++) jsonArray.put(iSon[i]);
    			handler.configAccessoryWithPayload(this, command,
    					jsonArray, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set air conditioner's on outdoor unit air self cleaning function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#SELF_CLEANING_SETTING SELF_CLEANING_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air self cleaning function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * // Switch on ozone generator
     * accessory.{@link NDAirCon#setSelfCleaningSetting setSelfCleaningSetting}(true, false, callback, handler);
     * // Switch off all devices
     * accessory.{@link NDAirCon#setSelfCleaningSetting setSelfCleaningSetting}(false, false, callback, handler);</pre>
     * </p>
     *
     * @param isOn_1				ON to turn on ozone generator on the outdoor unit and OFF to turn off.
     * @param isOn_2				ON to turn on aircon drying on the outdoor unit and OFF to turn off.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setSelfCleaningSetting(boolean isOn_1, boolean isOn_2, 
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	// The two-flag overload always sends false for flags 2 to 7.
    	boolean[] isOn = new boolean[8];
    	isOn[0] = isOn_1;
    	isOn[1] = isOn_2;
    	setSelfCleaningSetting(isOn, callback, callbackHandler);
    }
    
    /**
     * Set air conditioner's on outdoor unit air self cleaning function.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#SELF_CLEANING_SETTING SELF_CLEANING_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set air self cleaning function is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * boolean[]	isOn = new boolean[8];
     * // Switch on ozone generator
     * isOn[0] = true;
     * accessory.{@link NDAirCon#setSelfCleaningSetting setSelfCleaningSetting}(isOn, callback, handler);
     * // Switch off ozone generator
     * isOn[0] = !isOn[0];
     * accessory.{@link NDAirCon#setSelfCleaningSetting setSelfCleaningSetting}(isOn, callback, handler);</pre>
     * </p>
     *
     * @param iSon					ON to turn on devices in the self cleaning function of the unit.
     *                           	OFF to turn off devices in the self cleaning function of the unit.
     * 								iSon[0]: ON to turn on ozone generator on the outdoor unit and OFF to turn off.
     *								iSon[1]: ON to turn on aircon drying on the outdoor unit and OFF to turn off.
     *								iSon[2] to iSon[7]: For future extension.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setSelfCleaningSetting(boolean[] iSon,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = SELF_CLEANING_SETTING;
    		if (isFeatureSupport(command)) {
    			JSONArray jsonArray = new JSONArray();
    			// Same payload rule as the air purifier: exactly eight booleans, so iSon must hold
    			// at least eight entries.
    			jsonArray.put(iSon[0]);
    			jsonArray.put(iSon[1]);
    			for (int i = 2; i < 8; i++) jsonArray.put(iSon[i]);
    			handler.configAccessoryWithPayload(this, command,
    					jsonArray, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set air conditioner's special function mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#SPECIAL_FUNCTION_SETTING SPECIAL_FUNCTION_SETTING}.
     * </p>
     * <p>
     * An example code to show how to set special function mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setSpecialFunctionMode setSpecialFunctionMode}(SpecialFunction.CLOTHES_DRYER, callback, handler);</pre>
     * </p>
     *
     * @param function           	Mode data consisting of SpecialFunction type.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setSpecialFunctionMode(SpecialFunction function,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = SPECIAL_FUNCTION_SETTING;
    		if (isFeatureSupport(command)) {
    			// The SpecialFunction constant is passed as is, like the other enum-valued
    			// setters.
    			handler.configAccessoryWithPayload(this, command,
    					function, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Set air conditioner's thermostat function mode.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#THERMOSTAT_SETTING_OVERRIDE_FUNCTION THERMOSTAT_SETTING_OVERRIDE_FUNCTION}.
     * </p>
     * <p>
     * An example code to show how to set thermostat override mode is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setThermostatOverrideMode setThermostatOverrideMode}(ThermostatOverrideMode.ON, callback, handler);</pre>
     * </p>
     *
     * @param mode               	Mode data consisting of ThermostatOverrideMode type.
     * @param callback           	Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    	Handler on which the callback should be invoked, or null to use the current thread's looper.
     * @see #isFeatureSupport(String)
     */ 
    public void setThermostatOverrideMode(ThermostatOverrideMode mode,
    		final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
    	try {
    		String command = THERMOSTAT_SETTING_OVERRIDE_FUNCTION;
    		if (isFeatureSupport(command)) {
    			handler.configAccessoryWithPayload(this, command,
    					mode, callback, callbackHandler);
    		} else {
    			if (callback != null) {
    				callback.onFailure(this, new FeatureNotSupportException());
    			}
    		}
    	} catch (AccessoryNotReadyException e) {
    		if (callback != null) {
    			callback.onFailure(this, e);
    		}
    	}
    }
    
    /**
     * Trigger air conditioner's buzzer.
     * <p>
     * To check if this features is available or not for a <i>non-retained</i> accessory, use {@link NDAirCon#isFeatureSupport(String) isFeatureSupport}:{@link NDAirCon#BUZZER BUZZER}.
     * </p>
     * <p>
     * An example code to show how to trigger the buzzer is shown as following:<br/>
     * 
     * <pre class="prettyprint">{@link NDAirCon} accessory;
     * accessory.{@link NDAirCon#setBuzzer setBuzzer}(callback, handler);</pre>
     * </p>
     *
     * @param callback           Callback interface, see <i>{@link INDAccessoryResultCallback}</i>.
     * @param callbackHandler    Handler on which the callback should be invoked, or null to use the current thread's looper.
     * 
     * @see #isFeatureSupport(String)
     */
    public void setBuzzer(final NDAccessory.INDAccessoryResultCallback callback, Handler callbackHandler) {
        try {
        	if (isFeatureSupport(BUZZER)) {
                // The buzzer takes no argument; the fixed code 0x41 is always sent.
                handler.configAccessoryWithPayload(this, BUZZER,
                		Integer.valueOf(0x41), callback, callbackHandler);
            } else {
                if (callback != null) {
                    callback.onFailure(this, new FeatureNotSupportException());
                }
            }
        } catch (AccessoryNotReadyException e) {
            if (callback != null) {
                callback.onFailure(this, e);
            }
        }
    }
}
