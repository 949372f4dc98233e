/*
 * Holds the lookup data for an air-conditioner service: two-character characteristic codes, a long
 * IID for each code, and a snake_case friendly name for each characteristic. Each IID comes from
 * TopicGenerator.genIID applied to the service code and one characteristic code, and all of them
 * are computed once when the class loads. The static block then fills configMap from IID to name,
 * so getConfigMap lets a caller turn a numeric IID into a readable name. genSupportList works from
 * the raw codes instead, turning a list of characteristic codes into the names it recognises. Each
 * name string is written separately in the map and in the switch, so adding or renaming a
 * characteristic means editing its CHAR_ constant, its IID, its configMap entry and its switch
 * case together.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Air conditioner characteristic codes, their IIDs and friendly names.
 */
@SuppressLint("NewApi")
public class AirConConfig {

    /**
     * Characteristic codes as two-character uppercase strings. genSupportList compares incoming
     * codes to them with String equality, so a code must match exactly, including case: "B0"
     * matches but "b0" does not. They must stay static final with literal values, because the
     * switch in genSupportList uses them as case labels, and Java only accepts compile-time
     * constants there.
     */
    public static final String CHAR_OPERATION_STATUS = "80";
    public static final String CHAR_POWER_SAVING_OPERATION_SETTING = "8F";
    public static final String CHAR_AIRCON_OPERATION_MODE_SETTING = "B0";
    public static final String CHAR_AUTO_TEMPERATURE_CTRL = "B1";
    public static final String CHAR_WORKING_OPERATION_MODE_SETTING = "B2";
    public static final String CHAR_SET_COOLING_THRESHOLD = "B3";
    public static final String CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING = "B4";
    public static final String CHAR_TEMPERATURE_IN_COOLING = "B5";
    public static final String CHAR_TEMPERATURE_IN_HEATING = "B6";
    public static final String CHAR_TEMPERATURE_IN_DEHUMIDIFYING = "B7";
    public static final String CHAR_RATED_POWER_CONSUMPTION = "B8";
    public static final String CHAR_CURRENT_CONSUMPTION = "B9";
    public static final String CHAR_CURRENT_RELATIVE_HUMIDITY = "BA";
    public static final String CHAR_CURRENT_TEMPERATURE = "BB";
    public static final String CHAR_TEMPERATURE_IN_USER_REMOTE_CTRL = "BC";
    public static final String CHAR_MEASURED_COOLED_AIR_TEMPERATURE = "BD";
    public static final String CHAR_MEASURED_OUTDOOR_AIR_TEMPERATURE = "BE";
    public static final String CHAR_RELATIVE_TEMPERATURE_SETTING = "BF";
    /**
     * The A-series codes come after the B-series here, but declaration order has no effect, since
     * every lookup goes by value, not position.
     */
    public static final String CHAR_AIR_FLOW_RATE = "A0";
    public static final String CHAR_AIR_FLOW_DIRECTION_SETTING = "A1";
    public static final String CHAR_AIR_FLOW_AUTO_SWING = "A3";
    public static final String CHAR_AIR_FLOW_DIRECTION_VERTICAL = "A4";
    public static final String CHAR_AIR_FLOW_DIRECTION_HORIZONTAL = "A5";
    public static final String CHAR_SPECIAL_STATE = "AA";
    public static final String CHAR_NO_PRIORITY_STATE = "AB";
    /**
     * Only the codes declared here are recognised. A code such as "C3", which has no constant,
     * produces no name in genSupportList and has no IID or configMap entry.
     */
    public static final String CHAR_VENTILATION_SETTING = "C0";
    public static final String CHAR_HUMIDIFIER_SETTING = "C1";
    public static final String CHAR_VENTILATION_AIR_FLOW_RATE = "C2";
    public static final String CHAR_HUMIDIFICATION_DEGREE = "C4";
    public static final String CHAR_MOUNTED_AIR_CLEANING_METHOD = "C6";
    public static final String CHAR_AIR_PURIFIER_SETTING = "C7";
    public static final String CHAR_MOUNTED_AIR_REFRESH_METHOD = "C8";
    public static final String CHAR_AIR_REFRESHER_SETTING = "C9";
    public static final String CHAR_MOUNTED_SELF_CLEANING_METHOD = "CA";
    public static final String CHAR_SELF_CLEANING_SETTING = "CB";
    public static final String CHAR_SPECIAL_FUNCTION_SETTING = "CC";
    public static final String CHAR_COMPONENTS_OPERATION_MODE = "CD";
    public static final String CHAR_THERMOSTAT_SETTING_OVERRIDE_FUNCTION = "CE";
    public static final String CHAR_AIR_PURIFICATION_MODE = "CF";
    public static final String CHAR_BUZZER = "D0";
    /**
     * Timer codes follow the same pattern and are passed to genIID with the same service code as
     * the rest.
     */
    public static final String CHAR_ON_TIMER_BASED_RESERVATION = "90";
    public static final String CHAR_ON_RELATIVE_TIMER_SETTING = "91";
    public static final String CHAR_ON_TIMER_SETTING = "92";
    public static final String CHAR_OFF_TIMER_BASED_RESERVATION = "94";
    public static final String CHAR_OFF_RELATIVE_TIMER_SETTING = "95";
    public static final String CHAR_OFF_TIMER_SETTING = "96";

    /**
     * Service code passed with every characteristic code to genIID below. Changing it changes all
     * those IID values and therefore all configMap keys, while genSupportList, which works only on
     * the raw codes, is unaffected.
     */
    public static final String SERVICE_AIR_CONDITION = "0130";

    /**
     * Built from its own pair of codes rather than SERVICE_AIR_CONDITION, and it has no entry in
     * configMap, so looking it up there yields null from LongSparseArray.get.
     */
    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");

    // Characteristics
    public static final long IID_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_OPERATION_STATUS);
    /**
     * These are ordinary static finals computed by a method call, not compile-time constants, so
     * they receive their values one by one in declaration order while the class initialises.
     */
    public static final long IID_POWER_SAVING_OPERATION_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_POWER_SAVING_OPERATION_SETTING);
    public static final long IID_AIRCON_OPERATION_MODE_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIRCON_OPERATION_MODE_SETTING);
    public static final long IID_AUTO_TEMPERATURE_CTRL = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AUTO_TEMPERATURE_CTRL);
    public static final long IID_WORKING_OPERATION_MODE_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_WORKING_OPERATION_MODE_SETTING);
    public static final long IID_SET_COOLING_THRESHOLD = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_SET_COOLING_THRESHOLD);
    /**
     * This constant's name carries an extra CHAR_ that its neighbours lack; configMap refers to it
     * by exactly this name.
     */
    public static final long IID_CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING);
    public static final long IID_TEMPERATURE_IN_COOLING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_TEMPERATURE_IN_COOLING);
    public static final long IID_TEMPERATURE_IN_HEATING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_TEMPERATURE_IN_HEATING);
    public static final long IID_TEMPERATURE_IN_DEHUMIDIFYING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_TEMPERATURE_IN_DEHUMIDIFYING);
    public static final long IID_RATED_POWER_CONSUMPTION = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_RATED_POWER_CONSUMPTION);
    public static final long IID_CURRENT_CONSUMPTION = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_CURRENT_CONSUMPTION);
    public static final long IID_CURRENT_RELATIVE_HUMIDITY = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_CURRENT_RELATIVE_HUMIDITY);
    public static final long IID_CURRENT_TEMPERATURE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_CURRENT_TEMPERATURE);
    public static final long IID_TEMPERATURE_IN_USER_REMOTE_CTRL = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_TEMPERATURE_IN_USER_REMOTE_CTRL);
    public static final long IID_MEASURED_COOLED_AIR_TEMPERATURE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_MEASURED_COOLED_AIR_TEMPERATURE);
    public static final long IID_MEASURED_OUTDOOR_AIR_TEMPERATURE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_MEASURED_OUTDOOR_AIR_TEMPERATURE);
    public static final long IID_RELATIVE_TEMPERATURE_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_RELATIVE_TEMPERATURE_SETTING);
    public static final long IID_AIR_FLOW_RATE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_FLOW_RATE);
    public static final long IID_AIR_FLOW_DIRECTION_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_FLOW_DIRECTION_SETTING);
    public static final long IID_AIR_FLOW_AUTO_SWING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_FLOW_AUTO_SWING);
    public static final long IID_AIR_FLOW_DIRECTION_VERTICAL = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_FLOW_DIRECTION_VERTICAL);
    public static final long IID_AIR_FLOW_DIRECTION_HORIZONTAL = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_FLOW_DIRECTION_HORIZONTAL);
    public static final long IID_SPECIAL_STATE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_SPECIAL_STATE);
    public static final long IID_NO_PRIORITY_STATE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_NO_PRIORITY_STATE);
    public static final long IID_VENTILATION_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_VENTILATION_SETTING);
    public static final long IID_HUMIDIFIER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_HUMIDIFIER_SETTING);
    public static final long IID_VENTILATION_AIR_FLOW_RATE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_VENTILATION_AIR_FLOW_RATE);
    public static final long IID_HUMIDIFICATION_DEGREE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_HUMIDIFICATION_DEGREE);
    public static final long IID_MOUNTED_AIR_CLEANING_METHOD = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_MOUNTED_AIR_CLEANING_METHOD);
    public static final long IID_AIR_PURIFIER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_PURIFIER_SETTING);
    public static final long IID_MOUNTED_AIR_REFRESH_METHOD = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_MOUNTED_AIR_REFRESH_METHOD);
    public static final long IID_AIR_REFRESHER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_REFRESHER_SETTING);
    public static final long IID_MOUNTED_SELF_CLEANING_METHOD = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_MOUNTED_SELF_CLEANING_METHOD);
    public static final long IID_SELF_CLEANING_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_SELF_CLEANING_SETTING);
    public static final long IID_SPECIAL_FUNCTION_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_SPECIAL_FUNCTION_SETTING);
    public static final long IID_COMPONENTS_OPERATION_MODE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_COMPONENTS_OPERATION_MODE);
    public static final long IID_THERMOSTAT_SETTING_OVERRIDE_FUNCTION = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_THERMOSTAT_SETTING_OVERRIDE_FUNCTION);
    public static final long IID_AIR_PURIFICATION_MODE = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_AIR_PURIFICATION_MODE);
    public static final long IID_BUZZER = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_BUZZER);
    public static final long IID_ON_TIMER_BASED_RESERVATION = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_ON_TIMER_BASED_RESERVATION);
    public static final long IID_ON_RELATIVE_TIMER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_ON_RELATIVE_TIMER_SETTING);
    public static final long IID_ON_TIMER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_ON_TIMER_SETTING);
    public static final long IID_OFF_TIMER_BASED_RESERVATION = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_OFF_TIMER_BASED_RESERVATION);
    public static final long IID_OFF_RELATIVE_TIMER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_OFF_RELATIVE_TIMER_SETTING);
    public static final long IID_OFF_TIMER_SETTING = TopicGenerator.genIID(SERVICE_AIR_CONDITION, CHAR_OFF_TIMER_SETTING);


    /**
     * Maps each characteristic IID to its friendly name. LongSparseArray keeps its keys sorted and
     * finds them by binary search, storing the long keys without boxing them as a HashMap would.
     * final fixes only the reference, not the contents.
     */
    private static final LongSparseArray<String> configMap;
    static {
        // This block must stay after the IID declarations. The IIDs are not constants, and reading
        // them by simple name before their declaration is rejected by the compiler as an illegal
        // forward reference.
        configMap = new LongSparseArray<>();
        // If two IIDs ever came out equal, put would replace the earlier name with the later one,
        // leaving the map with fewer entries than there are characteristics.
        configMap.put(IID_OPERATION_STATUS, "operation_status");
        configMap.put(IID_POWER_SAVING_OPERATION_SETTING, "power_saving_operation_setting");
        configMap.put(IID_AIRCON_OPERATION_MODE_SETTING, "aircon_operation_mode_setting");
        configMap.put(IID_AUTO_TEMPERATURE_CTRL, "auto_temperature_ctrl");
        configMap.put(IID_WORKING_OPERATION_MODE_SETTING, "working_operation_mode_setting");
        configMap.put(IID_SET_COOLING_THRESHOLD, "set_cooling_threshold");
        // The stored name has no CHAR_ prefix, and it matches the string genSupportList appends
        // for the same code.
        configMap.put(IID_CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING, "relative_humidity_in_dehumidifying");
        configMap.put(IID_TEMPERATURE_IN_COOLING, "temperature_in_cooling");
        configMap.put(IID_TEMPERATURE_IN_HEATING, "temperature_in_heating");
        configMap.put(IID_TEMPERATURE_IN_DEHUMIDIFYING, "temperature_in_dehumidifying");
        configMap.put(IID_RATED_POWER_CONSUMPTION, "rated_power_consumption");
        configMap.put(IID_CURRENT_CONSUMPTION, "current_consumption");
        configMap.put(IID_CURRENT_RELATIVE_HUMIDITY, "current_relative_humidity");
        configMap.put(IID_CURRENT_TEMPERATURE, "current_temperature");
        configMap.put(IID_TEMPERATURE_IN_USER_REMOTE_CTRL, "temperature_in_user_remote_ctrl");
        configMap.put(IID_MEASURED_COOLED_AIR_TEMPERATURE, "measured_cooled_air_temperature");
        configMap.put(IID_MEASURED_OUTDOOR_AIR_TEMPERATURE, "measured_outdoor_air_temperature");
        configMap.put(IID_RELATIVE_TEMPERATURE_SETTING, "relative_temperature_setting");
        configMap.put(IID_AIR_FLOW_RATE, "air_flow_rate");
        configMap.put(IID_AIR_FLOW_DIRECTION_SETTING, "air_flow_direction_setting");
        configMap.put(IID_AIR_FLOW_AUTO_SWING, "air_flow_auto_swing");
        configMap.put(IID_AIR_FLOW_DIRECTION_VERTICAL, "air_flow_direction_vertical");
        configMap.put(IID_AIR_FLOW_DIRECTION_HORIZONTAL, "air_flow_direction_horizontal");
        configMap.put(IID_SPECIAL_STATE, "special_state");
        configMap.put(IID_NO_PRIORITY_STATE, "no_priority_state");
        configMap.put(IID_VENTILATION_SETTING, "ventilation_setting");
        configMap.put(IID_HUMIDIFIER_SETTING, "humidifier_setting");
        configMap.put(IID_VENTILATION_AIR_FLOW_RATE, "ventilation_air_flow_rate");
        configMap.put(IID_HUMIDIFICATION_DEGREE, "humidification_degree");
        configMap.put(IID_MOUNTED_AIR_CLEANING_METHOD, "mounted_air_cleaning_method");
        configMap.put(IID_AIR_PURIFIER_SETTING, "air_purifier_setting");
        configMap.put(IID_MOUNTED_AIR_REFRESH_METHOD, "mounted_air_refresh_method");
        configMap.put(IID_AIR_REFRESHER_SETTING, "air_refresher_setting");
        configMap.put(IID_MOUNTED_SELF_CLEANING_METHOD, "mounted_self_cleaning_method");
        configMap.put(IID_SELF_CLEANING_SETTING, "self_cleaning_setting");
        configMap.put(IID_SPECIAL_FUNCTION_SETTING, "special_function_setting");
        configMap.put(IID_COMPONENTS_OPERATION_MODE, "components_operation_mode");
        configMap.put(IID_THERMOSTAT_SETTING_OVERRIDE_FUNCTION, "thermostat_setting_override_function");
        configMap.put(IID_AIR_PURIFICATION_MODE, "air_purification_mode");
        configMap.put(IID_BUZZER, "buzzer");
        configMap.put(IID_ON_TIMER_BASED_RESERVATION, "on_timer_based_reservation");
        configMap.put(IID_ON_RELATIVE_TIMER_SETTING, "on_relative_timer_setting");
        configMap.put(IID_ON_TIMER_SETTING, "on_timer_setting");
        configMap.put(IID_OFF_TIMER_BASED_RESERVATION, "off_timer_based_reservation");
        configMap.put(IID_OFF_RELATIVE_TIMER_SETTING, "off_relative_timer_setting");
        configMap.put(IID_OFF_TIMER_SETTING, "off_timer_setting");
    }

    /**
     * Converts raw characteristic codes into friendly names by matching each code against the
     * CHAR_ constants in a string switch. Output order follows input order, and a code listed
     * twice yields its name twice. A code that matches no case is skipped silently, so the result
     * can be shorter than the input, and an empty input gives an empty list. Example: ["80", "ZZ",
     * "B0"] gives ["operation_status", "aircon_operation_mode_setting"].
     */
    public static List<String> genSupportList(List<String> characteristicsList) {

        // A new list is made on each call, so the caller owns the result and can modify it without
        // affecting later calls.
        List<String> charFriendlyNameList = new ArrayList<>();

        // The for-each loop dereferences the list, so the argument may be empty but must not be
        // null.
        for (String chara : characteristicsList) {
            // A switch on a String compares by hashCode and then equals, so matching is exact and
            // case-sensitive. A null element makes the switch throw NullPointerException.
            switch (chara) {
                // Cases are not in code order, and each ends in break. Removing a break would fall
                // through and append the next case's name as well.
                case CHAR_AIR_FLOW_DIRECTION_HORIZONTAL:
                    charFriendlyNameList.add("air_flow_direction_horizontal");
                    break;
                case CHAR_AIR_FLOW_DIRECTION_SETTING:
                    charFriendlyNameList.add("air_flow_direction_setting");
                    break;
                case CHAR_AIR_FLOW_DIRECTION_VERTICAL:
                    charFriendlyNameList.add("air_flow_direction_vertical");
                    break;
                case CHAR_AIR_FLOW_RATE:
                    charFriendlyNameList.add("air_flow_rate");
                    break;
                case CHAR_AIR_FLOW_AUTO_SWING:
                    charFriendlyNameList.add("air_flow_auto_swing");
                    break;
                case CHAR_AIR_PURIFICATION_MODE:
                    charFriendlyNameList.add("air_purification_mode");
                    break;
                case CHAR_AIR_PURIFIER_SETTING:
                    charFriendlyNameList.add("air_purifier_setting");
                    break;
                case CHAR_AIR_REFRESHER_SETTING:
                    charFriendlyNameList.add("air_refresher_setting");
                    break;
                case CHAR_AIRCON_OPERATION_MODE_SETTING:
                    charFriendlyNameList.add("aircon_operation_mode_setting");
                    break;
                case CHAR_AUTO_TEMPERATURE_CTRL:
                    charFriendlyNameList.add("auto_temperature_ctrl");
                    break;
                case CHAR_BUZZER:
                    charFriendlyNameList.add("buzzer");
                    break;
                case CHAR_COMPONENTS_OPERATION_MODE:
                    charFriendlyNameList.add("components_operation_mode");
                    break;
                case CHAR_CURRENT_CONSUMPTION:
                    charFriendlyNameList.add("current_consumption");
                    break;
                case CHAR_CURRENT_RELATIVE_HUMIDITY:
                    charFriendlyNameList.add("current_relative_humidity");
                    break;
                case CHAR_CURRENT_TEMPERATURE:
                    charFriendlyNameList.add("current_temperature");
                    break;
                case CHAR_HUMIDIFICATION_DEGREE:
                    charFriendlyNameList.add("humidification_degree");
                    break;
                case CHAR_HUMIDIFIER_SETTING:
                    charFriendlyNameList.add("humidifier_setting");
                    break;
                case CHAR_MEASURED_COOLED_AIR_TEMPERATURE:
                    charFriendlyNameList.add("measured_cooled_air_temperature");
                    break;
                case CHAR_MEASURED_OUTDOOR_AIR_TEMPERATURE:
                    charFriendlyNameList.add("measured_outdoor_air_temperature");
                    break;
                case CHAR_MOUNTED_AIR_CLEANING_METHOD:
                    charFriendlyNameList.add("mounted_air_cleaning_method");
                    break;
                case CHAR_MOUNTED_AIR_REFRESH_METHOD:
                    charFriendlyNameList.add("mounted_air_refresh_method");
                    break;
                case CHAR_MOUNTED_SELF_CLEANING_METHOD:
                    charFriendlyNameList.add("mounted_self_cleaning_method");
                    break;
                case CHAR_NO_PRIORITY_STATE:
                    charFriendlyNameList.add("no_priority_state");
                    break;
                case CHAR_OPERATION_STATUS:
                    charFriendlyNameList.add("operation_status");
                    break;
                case CHAR_POWER_SAVING_OPERATION_SETTING:
                    charFriendlyNameList.add("power_saving_operation_setting");
                    break;
                case CHAR_RATED_POWER_CONSUMPTION:
                    charFriendlyNameList.add("rated_power_consumption");
                    break;
                case CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING:
                    charFriendlyNameList.add("relative_humidity_in_dehumidifying");
                    break;
                case CHAR_RELATIVE_TEMPERATURE_SETTING:
                    charFriendlyNameList.add("relative_temperature_setting");
                    break;
                case CHAR_SELF_CLEANING_SETTING:
                    charFriendlyNameList.add("self_cleaning_setting");
                    break;
                case CHAR_SET_COOLING_THRESHOLD:
                    charFriendlyNameList.add("set_cooling_threshold");
                    break;
                case CHAR_SPECIAL_FUNCTION_SETTING:
                    charFriendlyNameList.add("special_function_setting");
                    break;
                case CHAR_SPECIAL_STATE:
                    charFriendlyNameList.add("special_state");
                    break;
                case CHAR_TEMPERATURE_IN_COOLING:
                    charFriendlyNameList.add("temperature_in_cooling");
                    break;
                case CHAR_TEMPERATURE_IN_DEHUMIDIFYING:
                    charFriendlyNameList.add("temperature_in_dehumidifying");
                    break;
                case CHAR_TEMPERATURE_IN_HEATING:
                    charFriendlyNameList.add("temperature_in_heating");
                    break;
                case CHAR_TEMPERATURE_IN_USER_REMOTE_CTRL:
                    charFriendlyNameList.add("temperature_in_user_remote_ctrl");
                    break;
                case CHAR_THERMOSTAT_SETTING_OVERRIDE_FUNCTION:
                    charFriendlyNameList.add("thermostat_setting_override_function");
                    break;
                case CHAR_VENTILATION_AIR_FLOW_RATE:
                    charFriendlyNameList.add("ventilation_air_flow_rate");
                    break;
                case CHAR_VENTILATION_SETTING:
                    charFriendlyNameList.add("ventilation_setting");
                    break;
                case CHAR_WORKING_OPERATION_MODE_SETTING:
                    charFriendlyNameList.add("working_operation_mode_setting");
                    break;
                // The timer cases close the switch. There is no default branch, so an unrecognised
                // code adds nothing and raises no error.
                case CHAR_ON_TIMER_BASED_RESERVATION:
                    charFriendlyNameList.add("on_timer_based_reservation");
                    break;
                case CHAR_ON_RELATIVE_TIMER_SETTING:
                    charFriendlyNameList.add("on_relative_timer_setting");
                    break;
                case CHAR_ON_TIMER_SETTING:
                    charFriendlyNameList.add("on_timer_setting");
                    break;
                case CHAR_OFF_TIMER_BASED_RESERVATION:
                    charFriendlyNameList.add("off_timer_based_reservation");
                    break;
                case CHAR_OFF_RELATIVE_TIMER_SETTING:
                    charFriendlyNameList.add("off_relative_timer_setting");
                    break;
                case CHAR_OFF_TIMER_SETTING:
                    charFriendlyNameList.add("off_timer_setting");
                    break;
            }
        }
        // The result holds only recognised names and may contain repeats. A caller that needs each
        // name once must remove duplicates itself.
        return charFriendlyNameList;
    }

    /**
     * Exposes the IID-to-name table built in the static block. A lookup such as
     * getConfigMap().get(iid) returns null when the IID has no entry, for example IID_NAME or an
     * IID built with another service code.
     */
    public static LongSparseArray<String> getConfigMap() {
        // Returns the stored instance itself, not a copy, so a put or remove by any caller changes
        // what every later caller sees.
        return configMap;
    }
}
