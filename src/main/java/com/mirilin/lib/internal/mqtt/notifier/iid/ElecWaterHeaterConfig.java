/*
 * Maps the electric water heater's characteristic codes to readable property names, and turns a
 * list of reported codes into a list of those names. Each characteristic has a short string code
 * and a long IID. TopicGenerator.genIID builds each IID from the service code plus the
 * characteristic code. The static block then files a name under each IID in one shared
 * LongSparseArray. genSupportList walks a caller's list of code strings, matches each against the
 * constants in a switch, and looks up the matching IID in that array, while getConfigMap hands out
 * the same array for direct IID lookups. The IIDs and the array are filled during class
 * initialization, so every lookup sees the complete table.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The NewApi suppression covers the whole class, so lint stays silent about any platform call in
 * it that needs a newer API level than the module's minimum; calls added here later get no such
 * warning either.
 */
@SuppressLint("NewApi")
public class ElecWaterHeaterConfig {
    /**
     * Service code passed as the first argument to genIID for every characteristic IID in this
     * class; IID_NAME is the one IID built from a different pair. Changing this value changes
     * every derived IID, and so every key in configMap, at once.
     */
    public static final String SERVICE_ELEC_WATER_HEATER = "26B";

    /**
     * Each CHAR_ constant is a literal, so it is a compile-time constant and can serve as a case
     * label in genSupportList; the matching IID_ comes from a method call and cannot. A new
     * characteristic therefore needs a CHAR_, an IID_, a put in the static block and a switch case
     * to be reachable by code.
     */
    public static final String CHAR_OPERATION_STATUS = "80";
    /**
     * Static fields initialize in textual order, so this genIID call runs before the static block
     * below, and the block sees the finished value; an exception thrown by genIID here would
     * surface as a failure to initialize the whole class.
     */
    public static final long IID_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_OPERATION_STATUS);

    /**
     * B0 is stored under the name automatic_water_heating, without the _setting suffix the
     * constant carries, so property names cannot be derived from constant names; read the static
     * block for the exact string.
     */
    public static final String CHAR_AUTOMATIC_WATER_HEATING_SETTING = "B0";
    public static final long IID_AUTOMATIC_WATER_HEATING_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_AUTOMATIC_WATER_HEATING_SETTING);

    /**
     * B1 likewise maps to automatic_water_temperature_control, also dropping _setting.
     */
    public static final String CHAR_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING = "B1";
    public static final long IID_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING);

    public static final String CHAR_WATER_HEATER_STATUS = "B2";
    public static final long IID_WATER_HEATER_STATUS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_WATER_HEATER_STATUS);

    /**
     * B3 maps to water_heating_temperature, dropping _setting as well.
     */
    public static final String CHAR_WATER_HEATING_TEMPERATURE_SETTING = "B3";
    public static final long IID_WATER_HEATING_TEMPERATURE_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_WATER_HEATING_TEMPERATURE_SETTING);

    public static final String CHAR_MANUAL_WATER_HEATING_STOP_DAYS = "B4";
    public static final long IID_MANUAL_WATER_HEATING_STOP_DAYS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MANUAL_WATER_HEATING_STOP_DAYS);

    public static final String CHAR_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME = "B5";
    public static final long IID_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME);

    public static final String CHAR_TANK_OPERATION_MODE = "B6";
    public static final long IID_TANK_OPERATION_MODE = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_TANK_OPERATION_MODE);

    /**
     * C0 maps to daytime_reheating_permission, spelled with reheating rather than the constant's
     * reheat.
     */
    public static final String CHAR_DAYTIME_REHEAT_PERMISSION = "C0";
    public static final long IID_DAYTIME_REHEAT_PERMISSION = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_DAYTIME_REHEAT_PERMISSION);

    /**
     * C1 maps to temperature_of_water_in_water_heater, a reordering of the constant's words rather
     * than a copy of them.
     */
    public static final String CHAR_MEASURED_TEMPERATURE_IN_WATER_HEATER = "C1";
    public static final long IID_MEASURED_TEMPERATURE_IN_WATER_HEATER = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MEASURED_TEMPERATURE_IN_WATER_HEATER);

    public static final String CHAR_ALARM_STATUS = "C2";
    public static final long IID_ALARM_STATUS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_ALARM_STATUS);

    public static final String CHAR_HOT_WATER_SUPPLY_STATUS = "C3";
    public static final long IID_HOT_WATER_SUPPLY_STATUS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_HOT_WATER_SUPPLY_STATUS);

    public static final String CHAR_KEEP_BATH_TEMPERATURE_RELATIVE_TIME = "C4";
    public static final long IID_KEEP_BATH_TEMPERATURE_RELATIVE_TIME = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_KEEP_BATH_TEMPERATURE_RELATIVE_TIME);

    public static final String CHAR_SUPPLIED_WATER_TEMPERATURE = "D1";
    public static final long IID_SUPPLIED_WATER_TEMPERATURE = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_SUPPLIED_WATER_TEMPERATURE);

    public static final String CHAR_BATH_WATER_TEMPERATURE = "D3";
    public static final long IID_BATH_WATER_TEMPERATURE = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_TEMPERATURE);

    public static final String CHAR_BATH_WATER_VOLUME = "E0";
    public static final long IID_BATH_WATER_VOLUME = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME);

    /**
     * E1 maps to water_remain_in_tank, not to a lowercased form of the constant name.
     */
    public static final String CHAR_REMAINING_IN_TANK_MEASURED_AMOUNT = "E1";
    public static final long IID_REMAINING_IN_TANK_MEASURED_AMOUNT = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_REMAINING_IN_TANK_MEASURED_AMOUNT);

    public static final String CHAR_TANK_CAPACITY = "E2";
    public static final long IID_TANK_CAPACITY = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_TANK_CAPACITY);

    public static final String CHAR_AUTOMATIC_BATH_WATER_HEATING_MODE = "E3";
    public static final long IID_AUTOMATIC_BATH_WATER_HEATING_MODE = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_AUTOMATIC_BATH_WATER_HEATING_MODE);

    /**
     * E9 maps to bathroom_priority_setting, adding a suffix the constant lacks.
     */
    public static final String CHAR_BATHROOM_PRIORITY = "E9";
    public static final long IID_BATHROOM_PRIORITY = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATHROOM_PRIORITY);

    /**
     * EA is declared between E9 and E4. Declaration order does not affect lookups, because
     * genSupportList matches by string equality and LongSparseArray keeps its keys sorted whatever
     * the insertion order.
     */
    public static final String CHAR_BATH_OPERATION_STATUS = "EA";
    public static final long IID_BATH_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_OPERATION_STATUS);

    public static final String CHAR_MANUAL_BATH_REHEATING_OPERATION = "E4";
    public static final long IID_MANUAL_BATH_REHEATING_OPERATION = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MANUAL_BATH_REHEATING_OPERATION);

    public static final String CHAR_MANUAL_BATH_HOT_WATER_ADDITION = "E5";
    public static final long IID_MANUAL_BATH_HOT_WATER_ADDITION = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MANUAL_BATH_HOT_WATER_ADDITION);

    public static final String CHAR_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER = "E6";
    public static final long IID_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER);

    public static final String CHAR_BATH_WATER_VOLUME_SETTING1 = "E7";
    public static final long IID_BATH_WATER_VOLUME_SETTING1 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME_SETTING1);

    public static final String CHAR_BATH_WATER_VOLUME_SETTING2 = "E8";
    public static final long IID_BATH_WATER_VOLUME_SETTING2 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME_SETTING2);

    /**
     * Volume setting 3 uses code EE, while setting 4 and its maximum below use D4 and D5, so the
     * numbering of these settings does not follow the code sequence.
     */
    public static final String CHAR_BATH_WATER_VOLUME_SETTING3 = "EE";
    public static final long IID_BATH_WATER_VOLUME_SETTING3 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME_SETTING3);

    public static final String CHAR_BATH_WATER_VOLUME_SETTING4 = "D4";
    public static final long IID_BATH_WATER_VOLUME_SETTING4 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME_SETTING4);

    /**
     * D5 maps to bath_water_volume_setting4_max, shortening maximum to max.
     */
    public static final String CHAR_BATH_WATER_VOLUME_SETTING4_MAXIMUM = "D5";
    public static final long IID_BATH_WATER_VOLUME_SETTING4_MAXIMUM = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_BATH_WATER_VOLUME_SETTING4_MAXIMUM);

    /**
     * The timer codes 90 and 91 are strings like the rest, so the switch compares them as text; an
     * input such as 090 matches neither.
     */
    public static final String CHAR_ON_TIMER_RESERVATION = "90";
    public static final long IID_ON_TIMER_RESERVATION = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_ON_TIMER_RESERVATION);

    public static final String CHAR_ON_TIMER_SETTING = "91";
    public static final long IID_ON_TIMER_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_ON_TIMER_SETTING);

    /**
     * D6 and D7 are among the codes whose stored names equal the lowercased constant names.
     */
    public static final String CHAR_VOLUME_SETTING = "D6";
    public static final long IID_VOLUME_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_VOLUME_SETTING);

    public static final String CHAR_MUTE_SETTING = "D7";
    public static final long IID_MUTE_SETTING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_MUTE_SETTING);

    /**
     * D8 maps to remain_hot_water_volume rather than remaining_hot_water_volume.
     */
    public static final String CHAR_REMAINING_HOT_WATER_VOLUME = "D8";
    public static final long IID_REMAINING_HOT_WATER_VOLUME = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_REMAINING_HOT_WATER_VOLUME);

    public static final String CHAR_SURPLUS_EE_PREDICTION_VALUE = "D9";
    public static final long IID_SURPLUS_EE_PREDICTION_VALUE = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_SURPLUS_EE_PREDICTION_VALUE);

    /**
     * DB and DD map to rated_power_consumption_winter and rated_power_consumption_summer without
     * the in_, while DC keeps rated_power_consumption_in_between.
     */
    public static final String CHAR_RATED_POWER_CONSUMPTION_IN_WINTER = "DB";
    public static final long IID_RATED_POWER_CONSUMPTION_IN_WINTER = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_RATED_POWER_CONSUMPTION_IN_WINTER);

    public static final String CHAR_RATED_POWER_CONSUMPTION_IN_BETWEEN = "DC";
    public static final long IID_RATED_POWER_CONSUMPTION_IN_BETWEEN = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_RATED_POWER_CONSUMPTION_IN_BETWEEN);

    public static final String CHAR_RATED_POWER_CONSUMPTION_IN_SUMMER = "DD";
    public static final long IID_RATED_POWER_CONSUMPTION_IN_SUMMER = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_RATED_POWER_CONSUMPTION_IN_SUMMER);

    public static final String CHAR_PARTICIPATION_IN_ENERGY_SHIFT = "C7";
    public static final long IID_PARTICIPATION_IN_ENERGY_SHIFT = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_PARTICIPATION_IN_ENERGY_SHIFT);

    public static final String CHAR_STANDARD_TIME_TO_START_HEATING = "C8";
    public static final long IID_STANDARD_TIME_TO_START_HEATING = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_STANDARD_TIME_TO_START_HEATING);

    /**
     * C9 maps to number_of_energy_shift, with the words in a different order from the constant.
     */
    public static final String CHAR_ENERGY_SHIFTS_NUMBER = "C9";
    public static final long IID_ENERGY_SHIFTS_NUMBER = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_ENERGY_SHIFTS_NUMBER);

    /**
     * CA and CD keep the constant's own wording, daytime_heating_shift_time1 and
     * daytime_heating_shift_time2.
     */
    public static final String CHAR_DAYTIME_HEATING_SHIFT_TIME1 = "CA";
    public static final long IID_DAYTIME_HEATING_SHIFT_TIME1 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_DAYTIME_HEATING_SHIFT_TIME1);

    /**
     * CB and CE map to expected_energy_daytime_heating_shift_time1 and time2, and CC and CF to
     * consumption_of_electric_energy_per_hour1 and hour2, spelling out the EE in the constant
     * names.
     */
    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1 = "CB";
    public static final long IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1);

    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR1 = "CC";
    public static final long IID_CONSUMPTION_OF_EE_PER_HOUR1 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_CONSUMPTION_OF_EE_PER_HOUR1);

    public static final String CHAR_DAYTIME_HEATING_SHIFT_TIME2 = "CD";
    public static final long IID_DAYTIME_HEATING_SHIFT_TIME2 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_DAYTIME_HEATING_SHIFT_TIME2);

    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2 = "CE";
    public static final long IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2);

    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR2 = "CF";
    public static final long IID_CONSUMPTION_OF_EE_PER_HOUR2 = TopicGenerator.genIID(SERVICE_ELEC_WATER_HEATER, CHAR_CONSUMPTION_OF_EE_PER_HOUR2);

    /**
     * Built from its own service and characteristic pair instead of SERVICE_ELEC_WATER_HEATER, and
     * no CHAR_ constant holds its code. genSupportList therefore never emits command_name; this
     * entry is reached only through getConfigMap with this IID.
     */
    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");

    /**
     * The suffixed codes from here down are four-character strings with no IID and no configMap
     * entry. genSupportList has no case for them, so a characteristics list containing, for
     * example, CC13 contributes nothing to the result; any use of them happens outside this class.
     */
    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR1_13 = "CC13";
    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR2_13 = "CF13";

    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1_13 = "CB13";
    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2_13 = "CE13";

    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR1_15 = "CC15";
    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR2_15 = "CF15";

    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1_15 = "CB15";
    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2_15 = "CE15";

    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR1_17 = "CC17";
    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR2_17 = "CF17";

    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1_17 = "CB17";
    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2_17 = "CE17";

    /**
     * Suffix 10 exists only for the hour1 and time1 codes; there is no CF10 or CE10 constant,
     * while the 13, 15 and 17 groups each come in pairs.
     */
    public static final String CHAR_CONSUMPTION_OF_EE_PER_HOUR1_10 = "CC10";

    public static final String CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1_10 = "CB10";

    /**
     * Single shared table from IID to property name. It must stay above the static block, since
     * Java rejects reading a static field by its simple name in an initializer that comes before
     * its declaration. LongSparseArray keeps the long keys sorted and finds them by binary search,
     * so get takes a logarithmic number of comparisons and returns null for an IID that was never
     * put.
     */
    private static final LongSparseArray<String> configMap = new LongSparseArray<>();
    static {
        // A put with an IID already present replaces the earlier name, so if two generated IIDs
        // ever coincided only the later name would survive. The command name goes in first, and
        // the rest follow the order of the constants above.
        configMap.put(IID_NAME, "command_name");
        // 80: operation_status
        configMap.put(IID_OPERATION_STATUS, "operation_status");
        // B0: automatic_water_heating_setting
        configMap.put(IID_AUTOMATIC_WATER_HEATING_SETTING, "automatic_water_heating");
        // B1: automatic_water_temperature_control_setting
        configMap.put(IID_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING, "automatic_water_temperature_control");
        // B2: water_heater_status
        configMap.put(IID_WATER_HEATER_STATUS, "water_heater_status");
        // B3: water_heating_temperature_setting
        configMap.put(IID_WATER_HEATING_TEMPERATURE_SETTING, "water_heating_temperature");
        // B4: manual_water_heating_stop_days
        configMap.put(IID_MANUAL_WATER_HEATING_STOP_DAYS, "manual_water_heating_stop_days");
        // B5: manual_water_heating_off_relative_time
        configMap.put(IID_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME, "manual_water_heating_off_relative_time");
        // B6: tank_operation_mode
        configMap.put(IID_TANK_OPERATION_MODE, "tank_operation_mode");
        // C0: daytime_reheat_permission
        configMap.put(IID_DAYTIME_REHEAT_PERMISSION, "daytime_reheating_permission");
        // C1: measured_temperature_in_water_heater
        configMap.put(IID_MEASURED_TEMPERATURE_IN_WATER_HEATER, "temperature_of_water_in_water_heater");
        // C2: alarm_status
        configMap.put(IID_ALARM_STATUS, "alarm_status");
        // C3: hot_water_supply_status
        configMap.put(IID_HOT_WATER_SUPPLY_STATUS, "hot_water_supply_status");
        // C4: keep_bath_temperature_relative_time
        configMap.put(IID_KEEP_BATH_TEMPERATURE_RELATIVE_TIME, "keep_bath_temperature_relative_time");
        // D1: supplied_water_temperature
        configMap.put(IID_SUPPLIED_WATER_TEMPERATURE, "supplied_water_temperature");
        // D3: bath_water_temperature
        configMap.put(IID_BATH_WATER_TEMPERATURE, "bath_water_temperature");
        // E0: bath_water_volume
        configMap.put(IID_BATH_WATER_VOLUME, "bath_water_volume");
        // E1: remaining_in_tank_measured_amount
        configMap.put(IID_REMAINING_IN_TANK_MEASURED_AMOUNT, "water_remain_in_tank");
        // E2: tank_capacity
        configMap.put(IID_TANK_CAPACITY, "tank_capacity");
        // E3: automatic_bath_water_heating_mode
        configMap.put(IID_AUTOMATIC_BATH_WATER_HEATING_MODE, "automatic_bath_water_heating_mode");
        // E9: bathroom_priority
        configMap.put(IID_BATHROOM_PRIORITY, "bathroom_priority_setting");
        // EA: bath_operation_status
        configMap.put(IID_BATH_OPERATION_STATUS, "bath_operation_status");
        // E4: manual_bath_reheating_operation
        configMap.put(IID_MANUAL_BATH_REHEATING_OPERATION, "manual_bath_reheating_operation");
        // E5: manual_bath_hot_water_addition
        configMap.put(IID_MANUAL_BATH_HOT_WATER_ADDITION, "manual_bath_hot_water_addition");
        // E6: manual_lukewarm_water_temperature_lower
        configMap.put(IID_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER, "manual_lukewarm_water_temperature_lower");
        // E7: bath_water_volume_setting1
        configMap.put(IID_BATH_WATER_VOLUME_SETTING1, "bath_water_volume_setting1");
        // E8: bath_water_volume_setting2
        configMap.put(IID_BATH_WATER_VOLUME_SETTING2, "bath_water_volume_setting2");
        // EE: bath_water_volume_setting3
        configMap.put(IID_BATH_WATER_VOLUME_SETTING3, "bath_water_volume_setting3");
        // D4: bath_water_volume_setting4
        configMap.put(IID_BATH_WATER_VOLUME_SETTING4, "bath_water_volume_setting4");
        // D5: bath_water_volume_setting4_maximum
        configMap.put(IID_BATH_WATER_VOLUME_SETTING4_MAXIMUM, "bath_water_volume_setting4_max");
        // 90: on_timer_reservation
        configMap.put(IID_ON_TIMER_RESERVATION, "on_timer_reservation");
        // 91: on_timer_setting
        configMap.put(IID_ON_TIMER_SETTING, "on_timer_setting");
        // D6: volume_setting
        configMap.put(IID_VOLUME_SETTING, "volume_setting");
        // D7: mute_setting
        configMap.put(IID_MUTE_SETTING, "mute_setting");
        // D8: remaining_hot_water_volume
        configMap.put(IID_REMAINING_HOT_WATER_VOLUME, "remain_hot_water_volume");
        // D9: surplus_ee_prediction_value
        configMap.put(IID_SURPLUS_EE_PREDICTION_VALUE, "surplus_ee_prediction_value");
        // DB: rated_power_consumption_in_winter
        configMap.put(IID_RATED_POWER_CONSUMPTION_IN_WINTER, "rated_power_consumption_winter");
        // DC: rated_power_consumption_in_between
        configMap.put(IID_RATED_POWER_CONSUMPTION_IN_BETWEEN, "rated_power_consumption_in_between");
        // DD: rated_power_consumption_in_summer
        configMap.put(IID_RATED_POWER_CONSUMPTION_IN_SUMMER, "rated_power_consumption_summer");
        // C7: participation_in_energy_shift
        configMap.put(IID_PARTICIPATION_IN_ENERGY_SHIFT, "participation_in_energy_shift");
        // C8: standard_time_to_start_heating
        configMap.put(IID_STANDARD_TIME_TO_START_HEATING, "standard_time_to_start_heating");
        // C9: energy_shifts_number
        configMap.put(IID_ENERGY_SHIFTS_NUMBER, "number_of_energy_shift");
        // CA: daytime_heating_shift_time1
        configMap.put(IID_DAYTIME_HEATING_SHIFT_TIME1, "daytime_heating_shift_time1");
        // CB: expected_ee_daytime_heating_shift_time1
        configMap.put(IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1, "expected_energy_daytime_heating_shift_time1");
        // CC: consumption_of_ee_per_hour1
        configMap.put(IID_CONSUMPTION_OF_EE_PER_HOUR1, "consumption_of_electric_energy_per_hour1");
        // CD: daytime_heating_shift_time2
        configMap.put(IID_DAYTIME_HEATING_SHIFT_TIME2, "daytime_heating_shift_time2");
        // CE: expected_ee_daytime_heating_shift_time2
        configMap.put(IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2, "expected_energy_daytime_heating_shift_time2");
        // CF: consumption_of_ee_per_hour2
        configMap.put(IID_CONSUMPTION_OF_EE_PER_HOUR2, "consumption_of_electric_energy_per_hour2");
    }

    /**
     * Returns, in input order, the property name for each entry of characteristics that equals one
     * of the two-character CHAR_ codes handled below. Entries that match no case are dropped, and
     * a repeated entry adds its name again, so the result can be shorter than the input and can
     * hold duplicates. For example, [80, B0, ZZ, 80] yields [operation_status,
     * automatic_water_heating, operation_status]. An empty list gives an empty list; a null list
     * throws at the loop.
     */
    public static List<String> genSupportList(List<String> characteristics) {
        // A new list is built on every call, so the caller owns the result and changing it does
        // not touch configMap.
        List<String> supportList = new ArrayList<>();
        // Named uuid, but each element is compared against the short CHAR_ codes.
        for (String uuid : characteristics) {
            // A switch on a String matches with equals, so matching is exact and case-sensitive:
            // b0 in lower case matches nothing. A null element throws a NullPointerException here
            // and aborts the whole call. Case labels must be distinct, so two CHAR_ constants with
            // the same value could not both appear below.
            switch (uuid) {
                // Each case reads the name for its own IID through getConfigMap, which returns the
                // array the static block filled. Every IID used in these cases has a put in that
                // block, so the value added is a mapped name rather than null.
                case CHAR_OPERATION_STATUS:
                    supportList.add(getConfigMap().get(IID_OPERATION_STATUS));
                    break;
                case CHAR_AUTOMATIC_WATER_HEATING_SETTING:
                    supportList.add(getConfigMap().get(IID_AUTOMATIC_WATER_HEATING_SETTING));
                    break;
                case CHAR_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING:
                    supportList.add(getConfigMap().get(IID_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING));
                    break;
                case CHAR_WATER_HEATER_STATUS:
                    supportList.add(getConfigMap().get(IID_WATER_HEATER_STATUS));
                    break;
                case CHAR_WATER_HEATING_TEMPERATURE_SETTING:
                    supportList.add(getConfigMap().get(IID_WATER_HEATING_TEMPERATURE_SETTING));
                    break;
                case CHAR_MANUAL_WATER_HEATING_STOP_DAYS:
                    supportList.add(getConfigMap().get(IID_MANUAL_WATER_HEATING_STOP_DAYS));
                    break;
                case CHAR_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME:
                    supportList.add(getConfigMap().get(IID_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME));
                    break;
                case CHAR_TANK_OPERATION_MODE:
                    supportList.add(getConfigMap().get(IID_TANK_OPERATION_MODE));
                    break;
                case CHAR_DAYTIME_REHEAT_PERMISSION:
                    supportList.add(getConfigMap().get(IID_DAYTIME_REHEAT_PERMISSION));
                    break;
                case CHAR_MEASURED_TEMPERATURE_IN_WATER_HEATER:
                    supportList.add(getConfigMap().get(IID_MEASURED_TEMPERATURE_IN_WATER_HEATER));
                    break;
                case CHAR_ALARM_STATUS:
                    supportList.add(getConfigMap().get(IID_ALARM_STATUS));
                    break;
                case CHAR_HOT_WATER_SUPPLY_STATUS:
                    supportList.add(getConfigMap().get(IID_HOT_WATER_SUPPLY_STATUS));
                    break;
                case CHAR_KEEP_BATH_TEMPERATURE_RELATIVE_TIME:
                    supportList.add(getConfigMap().get(IID_KEEP_BATH_TEMPERATURE_RELATIVE_TIME));
                    break;
                case CHAR_SUPPLIED_WATER_TEMPERATURE:
                    supportList.add(getConfigMap().get(IID_SUPPLIED_WATER_TEMPERATURE));
                    break;
                case CHAR_BATH_WATER_TEMPERATURE:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_TEMPERATURE));
                    break;
                case CHAR_BATH_WATER_VOLUME:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME));
                    break;
                // E1 adds water_remain_in_tank, the stored name, not
                // remaining_in_tank_measured_amount.
                case CHAR_REMAINING_IN_TANK_MEASURED_AMOUNT:
                    supportList.add(getConfigMap().get(IID_REMAINING_IN_TANK_MEASURED_AMOUNT));
                    break;
                case CHAR_TANK_CAPACITY:
                    supportList.add(getConfigMap().get(IID_TANK_CAPACITY));
                    break;
                case CHAR_AUTOMATIC_BATH_WATER_HEATING_MODE:
                    supportList.add(getConfigMap().get(IID_AUTOMATIC_BATH_WATER_HEATING_MODE));
                    break;
                case CHAR_BATHROOM_PRIORITY:
                    supportList.add(getConfigMap().get(IID_BATHROOM_PRIORITY));
                    break;
                case CHAR_BATH_OPERATION_STATUS:
                    supportList.add(getConfigMap().get(IID_BATH_OPERATION_STATUS));
                    break;
                case CHAR_MANUAL_BATH_REHEATING_OPERATION:
                    supportList.add(getConfigMap().get(IID_MANUAL_BATH_REHEATING_OPERATION));
                    break;
                case CHAR_MANUAL_BATH_HOT_WATER_ADDITION:
                    supportList.add(getConfigMap().get(IID_MANUAL_BATH_HOT_WATER_ADDITION));
                    break;
                case CHAR_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER:
                    supportList.add(getConfigMap().get(IID_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER));
                    break;
                case CHAR_BATH_WATER_VOLUME_SETTING1:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME_SETTING1));
                    break;
                case CHAR_BATH_WATER_VOLUME_SETTING2:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME_SETTING2));
                    break;
                case CHAR_BATH_WATER_VOLUME_SETTING3:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME_SETTING3));
                    break;
                // D4 and D5 have their own cases even though their codes sit apart from E7, E8 and
                // EE, the other bath volume settings.
                case CHAR_BATH_WATER_VOLUME_SETTING4:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME_SETTING4));
                    break;
                case CHAR_BATH_WATER_VOLUME_SETTING4_MAXIMUM:
                    supportList.add(getConfigMap().get(IID_BATH_WATER_VOLUME_SETTING4_MAXIMUM));
                    break;
                case CHAR_ON_TIMER_RESERVATION:
                    supportList.add(getConfigMap().get(IID_ON_TIMER_RESERVATION));
                    break;
                case CHAR_ON_TIMER_SETTING:
                    supportList.add(getConfigMap().get(IID_ON_TIMER_SETTING));
                    break;
                case CHAR_VOLUME_SETTING:
                    supportList.add(getConfigMap().get(IID_VOLUME_SETTING));
                    break;
                case CHAR_MUTE_SETTING:
                    supportList.add(getConfigMap().get(IID_MUTE_SETTING));
                    break;
                case CHAR_REMAINING_HOT_WATER_VOLUME:
                    supportList.add(getConfigMap().get(IID_REMAINING_HOT_WATER_VOLUME));
                    break;
                case CHAR_SURPLUS_EE_PREDICTION_VALUE:
                    supportList.add(getConfigMap().get(IID_SURPLUS_EE_PREDICTION_VALUE));
                    break;
                case CHAR_RATED_POWER_CONSUMPTION_IN_WINTER:
                    supportList.add(getConfigMap().get(IID_RATED_POWER_CONSUMPTION_IN_WINTER));
                    break;
                case CHAR_RATED_POWER_CONSUMPTION_IN_BETWEEN:
                    supportList.add(getConfigMap().get(IID_RATED_POWER_CONSUMPTION_IN_BETWEEN));
                    break;
                case CHAR_RATED_POWER_CONSUMPTION_IN_SUMMER:
                    supportList.add(getConfigMap().get(IID_RATED_POWER_CONSUMPTION_IN_SUMMER));
                    break;
                case CHAR_PARTICIPATION_IN_ENERGY_SHIFT:
                    supportList.add(getConfigMap().get(IID_PARTICIPATION_IN_ENERGY_SHIFT));
                    break;
                case CHAR_STANDARD_TIME_TO_START_HEATING:
                    supportList.add(getConfigMap().get(IID_STANDARD_TIME_TO_START_HEATING));
                    break;
                case CHAR_ENERGY_SHIFTS_NUMBER:
                    supportList.add(getConfigMap().get(IID_ENERGY_SHIFTS_NUMBER));
                    break;
                case CHAR_DAYTIME_HEATING_SHIFT_TIME1:
                    supportList.add(getConfigMap().get(IID_DAYTIME_HEATING_SHIFT_TIME1));
                    break;
                case CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1:
                    supportList.add(getConfigMap().get(IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1));
                    break;
                // CC adds the per-hour name for slot 1; the suffixed variants such as CC13 or CC10
                // reach no case and add nothing.
                case CHAR_CONSUMPTION_OF_EE_PER_HOUR1:
                    supportList.add(getConfigMap().get(IID_CONSUMPTION_OF_EE_PER_HOUR1));
                    break;
                case CHAR_DAYTIME_HEATING_SHIFT_TIME2:
                    supportList.add(getConfigMap().get(IID_DAYTIME_HEATING_SHIFT_TIME2));
                    break;
                case CHAR_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2:
                    supportList.add(getConfigMap().get(IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2));
                    break;
                // Last case. There is no default branch, so an unmatched value leaves the switch
                // with nothing added and the loop moves on.
                case CHAR_CONSUMPTION_OF_EE_PER_HOUR2:
                    supportList.add(getConfigMap().get(IID_CONSUMPTION_OF_EE_PER_HOUR2));
                    break;
            }
        }
        // The result is never null; its size equals the number of matched entries, duplicates
        // included.
        return supportList;
    }

    /**
     * Returns the shared table itself, not a copy, so a put or remove by any caller changes what
     * genSupportList and every other reader see afterwards. Keys are the IID_ values, so a caller
     * holding only a code string needs the matching IID_ constant to look up its name.
     */
    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }
}
