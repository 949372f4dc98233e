/*
 * Translates storage-battery characteristic codes into snake_case property names, either by
 * numeric IID or by raw code. Each characteristic is a short hex-style string that
 * TopicGenerator.genIID combines with the shared service code into a long IID. A static table
 * keyed by those IIDs gives each one a name, and getConfigMap hands that table to callers.
 * genSupportList does the same mapping from the raw codes with a string switch, so a device's list
 * of supported codes becomes a list of names. Both paths use identical name strings for the codes
 * they share, so names from either side line up.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns off Android lint's NewApi check for the whole class, so lint does not flag API-level use
 * of LongSparseArray or any other member here.
 */
@SuppressLint("NewApi")
public class StgBatteryConfig {
    /**
     * Every IID below except IID_NAME is built from this service code plus one characteristic
     * code.
     */
    public static final String SERVICE_STORAGE_BATTERY = "027D";

    /**
     * These two-character codes serve two roles: genIID input for the IID fields, and case labels
     * in genSupportList. Because they are case labels, each must stay a static final initialised
     * with a literal, and no two may share a value, or the switch will not compile.
     */
    public static final String CHAR_OPERATION_STATUS = "80";
    public static final String CHAR_CURRENT_TIME_SETTING = "97";
    public static final String CHAR_CURRENT_DATE_SETTING = "98";
    /**
     * C8 to CB and DC to DF are the combined max/min codes. The four-character codes further down
     * reuse these two characters as their prefix.
     */
    public static final String CHAR_MAX_MIN_CHARGING_ELECTRIC_POWER = "C8";
    public static final String CHAR_MAX_MIN_DISCHARGING_ELECTRIC_POWER = "C9";
    public static final String CHAR_MAX_MIN_CHARGING_CURRENT = "CA";
    public static final String CHAR_MAX_MIN_DISCHARGING_CURRENT = "CB";
    public static final String CHAR_WORKING_OPERATION_STATUS = "CF";
    public static final String CHAR_RATED_ELECTRIC_ENERGY = "D0";
    public static final String CHAR_RATED_CAPACITY = "D1";
    public static final String CHAR_RATED_VOLTAGE = "D2";
    public static final String CHAR_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER = "D3";
    public static final String CHAR_INSTANT_CHARGING_DISCHARGING_CURRENT = "D4";
    public static final String CHAR_INSTANT_CHARGING_DISCHARGING_VOLTAGE = "D5";
    public static final String CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = "D6";
    public static final String CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET = "D7";
    public static final String CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY = "D8";
    public static final String CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET = "D9";
    public static final String CHAR_OPERATION_MODE_SETTING = "DA";
    public static final String CHAR_SYSTEM_INTERCONNECTED_TYPE = "DB";
    public static final String CHAR_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER = "DC";
    public static final String CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER = "DD";
    public static final String CHAR_MAX_MIN_INDEPENDENT_CHARGING_CURRENT = "DE";
    public static final String CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT = "DF";
    public static final String CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING1 = "E0";
    public static final String CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING2 = "E1";
    public static final String CHAR_REMAINING_STORED_ELECTRICITY1 = "E2";
    public static final String CHAR_REMAINING_STORED_ELECTRICITY2 = "E3";
    public static final String CHAR_REMAINING_STORED_ELECTRICITY3 = "E4";
    public static final String CHAR_BATTERY_STATE_OF_HEALTH = "E5";
    public static final String CHAR_BATTERY_TYPE = "E6";
    public static final String CHAR_CHARGING_AMOUNT_SETTING1 = "E7";
    public static final String CHAR_DISCHARGING_AMOUNT_SETTING1 = "E8";
    public static final String CHAR_CHARGING_AMOUNT_SETTING2 = "E9";
    public static final String CHAR_DISCHARGING_AMOUNT_SETTING2 = "EA";
    public static final String CHAR_CHARGING_ELECTRIC_POWER_SETTING = "EB";
    public static final String CHAR_DISCHARGING_ELECTRIC_POWER_SETTING = "EC";
    public static final String CHAR_CHARGING_CURRENT_SETTING = "ED";
    public static final String CHAR_DISCHARGING_CURRENT_SETTING = "EE";
    public static final String CHAR_INDEPENDENT_RATED_VOLTAGE = "EF";

    /**
     * The A0 to AB group sits under the same service code and appears in configMap and
     * genSupportList just like the codes above.
     */
    public static final String CHAR_AC_EFFECTIVE_CAPACITY_CHARGING = "A0";
    public static final String CHAR_AC_EFFECTIVE_CAPACITY_DISCHARGING = "A1";
    public static final String CHAR_AC_CHARGEABLE_CAPACITY = "A2";
    public static final String CHAR_AC_DISCHARGEABLE_CAPACITY = "A3";
    public static final String CHAR_AC_CHARGEABLE_ELECTRIC_ENERGY = "A4";
    public static final String CHAR_AC_DISCHARGEABLE_ELECTRIC_ENERGY = "A5";
    public static final String CHAR_AC_CHARGE_UPPER_LIMIT_SETTING = "A6";
    public static final String CHAR_AC_DISCHARGE_LOWER_LIMIT_SETTING = "A7";
    public static final String CHAR_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY = "A8";
    public static final String CHAR_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = "A9";
    public static final String CHAR_AC_CHARGE_AMOUNT_SETTING_VALUE = "AA";
    public static final String CHAR_AC_DISCHARGE_AMOUNT_SETTING_VALUE = "AB";

    /**
     * These three permission codes are placed in configMap and matched in genSupportList like the
     * rest.
     */
    public static final String CHAR_RE_INTERCONNECTION_PERMISSION_SETTING = "CC";
    public static final String CHAR_OPERATION_PERMISSION_SETTING = "CD";
    public static final String CHAR_INDEPENDENT_OPERATION_PERMISSION_SETTING = "CE";

    /**
     * C7 comes last in both configMap and genSupportList.
     */
    public static final String CHAR_AC_RATED_ELECTRIC_ENERGY = "C7";

    /**
     * Each of these is one of the two-character codes above with a two-digit suffix: 01 on the MAX
     * names and 02 on the MIN names. For example, C8 followed by 01 gives C801.
     */
    public static final String CHAR_MAX_CHARGING_ELECTRIC_POWER = "C801";
    public static final String CHAR_MIN_CHARGING_ELECTRIC_POWER = "C802";
    public static final String CHAR_MAX_DISCHARGING_ELECTRIC_POWER = "C901";
    public static final String CHAR_MIN_DISCHARGING_ELECTRIC_POWER = "C902";
    public static final String CHAR_MAX_CHARGING_CURRENT = "CA01";
    public static final String CHAR_MIN_CHARGING_CURRENT = "CA02";
    public static final String CHAR_MAX_DISCHARGING_CURRENT = "CB01";
    public static final String CHAR_MIN_DISCHARGING_CURRENT = "CB02";
    public static final String CHAR_MAX_INDEPENDENT_CHARGING_ELECTRIC_POWER = "DC01";
    public static final String CHAR_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER = "DC02";
    public static final String CHAR_MAX_INDEPENDENT_DISCHARGING_ELECTRIC_POWER = "DD01";
    public static final String CHAR_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER = "DD02";
    public static final String CHAR_MAX_INDEPENDENT_CHARGING_CURRENT = "DE01";
    public static final String CHAR_MIN_INDEPENDENT_CHARGING_CURRENT = "DE02";
    public static final String CHAR_MAX_INDEPENDENT_DISCHARGING_CURRENT = "DF01";
    public static final String CHAR_MIN_INDEPENDENT_DISCHARGING_CURRENT = "DF02";

    /**
     * Built from two literal arguments instead of SERVICE_STORAGE_BATTERY. Its only use in this
     * class is the command_name entry in configMap.
     */
    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
    /**
     * Each IID is whatever long TopicGenerator.genIID returns for the service code and one
     * characteristic code, computed when the class initialises. Since these are method results and
     * not compile-time constants, they cannot be switch case labels. That is why genSupportList
     * switches on the string codes rather than on these IIDs.
     */
    public static final long IID_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_OPERATION_STATUS);
    /**
     * configMap gets no entry for this IID or for IID_CURRENT_DATE_SETTING, so configMap.get
     * returns null for both. genSupportList still yields names for the raw codes 97 and 98.
     */
    public static final long IID_CURRENT_TIME_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CURRENT_TIME_SETTING);
    public static final long IID_CURRENT_DATE_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CURRENT_DATE_SETTING);
    public static final long IID_MAX_MIN_CHARGING_ELECTRIC_POWER = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_CHARGING_ELECTRIC_POWER);
    public static final long IID_MAX_MIN_DISCHARGING_ELECTRIC_POWER = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_DISCHARGING_ELECTRIC_POWER);
    public static final long IID_MAX_MIN_CHARGING_CURRENT = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_CHARGING_CURRENT);
    public static final long IID_MAX_MIN_DISCHARGING_CURRENT = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_DISCHARGING_CURRENT);
    public static final long IID_WORKING_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_WORKING_OPERATION_STATUS);
    public static final long IID_RATED_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_RATED_ELECTRIC_ENERGY);
    public static final long IID_RATED_CAPACITY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_RATED_CAPACITY);
    public static final long IID_RATED_VOLTAGE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_RATED_VOLTAGE);
    public static final long IID_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER);
    public static final long IID_INSTANT_CHARGING_DISCHARGING_CURRENT = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_INSTANT_CHARGING_DISCHARGING_CURRENT);
    public static final long IID_INSTANT_CHARGING_DISCHARGING_VOLTAGE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_INSTANT_CHARGING_DISCHARGING_VOLTAGE);
    public static final long IID_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY);
    public static final long IID_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET);
    public static final long IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY);
    public static final long IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET);
    public static final long IID_OPERATION_MODE_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_OPERATION_MODE_SETTING);
    public static final long IID_SYSTEM_INTERCONNECTED_TYPE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_SYSTEM_INTERCONNECTED_TYPE);
    public static final long IID_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER);
    public static final long IID_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER);
    public static final long IID_MAX_MIN_INDEPENDENT_CHARGING_CURRENT = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_INDEPENDENT_CHARGING_CURRENT);
    public static final long IID_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT);
    public static final long IID_CHARGING_DISCHARGING_AMOUNT_SETTING1 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING1);
    public static final long IID_CHARGING_DISCHARGING_AMOUNT_SETTING2 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING2);
    public static final long IID_REMAINING_STORED_ELECTRICITY1 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_REMAINING_STORED_ELECTRICITY1);
    public static final long IID_REMAINING_STORED_ELECTRICITY2 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_REMAINING_STORED_ELECTRICITY2);
    public static final long IID_REMAINING_STORED_ELECTRICITY3 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_REMAINING_STORED_ELECTRICITY3);
    public static final long IID_BATTERY_STATE_OF_HEALTH = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_BATTERY_STATE_OF_HEALTH);
    public static final long IID_BATTERY_TYPE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_BATTERY_TYPE);
    public static final long IID_CHARGING_AMOUNT_SETTING1 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_AMOUNT_SETTING1);
    public static final long IID_DISCHARGING_AMOUNT_SETTING1 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_DISCHARGING_AMOUNT_SETTING1);
    public static final long IID_CHARGING_AMOUNT_SETTING2 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_AMOUNT_SETTING2);
    public static final long IID_DISCHARGING_AMOUNT_SETTING2 = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_DISCHARGING_AMOUNT_SETTING2);
    public static final long IID_CHARGING_ELECTRIC_POWER_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_ELECTRIC_POWER_SETTING);
    public static final long IID_DISCHARGING_ELECTRIC_POWER_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_DISCHARGING_ELECTRIC_POWER_SETTING);
    public static final long IID_CHARGING_CURRENT_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_CHARGING_CURRENT_SETTING);
    public static final long IID_DISCHARGING_CURRENT_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_DISCHARGING_CURRENT_SETTING);
    public static final long IID_INDEPENDENT_RATED_VOLTAGE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_INDEPENDENT_RATED_VOLTAGE);
    public static final long IID_AC_EFFECTIVE_CAPACITY_CHARGING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_EFFECTIVE_CAPACITY_CHARGING);
    public static final long IID_AC_EFFECTIVE_CAPACITY_DISCHARGING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_EFFECTIVE_CAPACITY_DISCHARGING);
    public static final long IID_AC_CHARGEABLE_CAPACITY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CHARGEABLE_CAPACITY);
    public static final long IID_AC_DISCHARGEABLE_CAPACITY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_DISCHARGEABLE_CAPACITY);
    public static final long IID_AC_CHARGEABLE_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CHARGEABLE_ELECTRIC_ENERGY);
    public static final long IID_AC_DISCHARGEABLE_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_DISCHARGEABLE_ELECTRIC_ENERGY);
    public static final long IID_AC_CHARGE_UPPER_LIMIT_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CHARGE_UPPER_LIMIT_SETTING);
    public static final long IID_AC_DISCHARGE_LOWER_LIMIT_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_DISCHARGE_LOWER_LIMIT_SETTING);
    public static final long IID_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY);
    public static final long IID_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY);
    public static final long IID_AC_CHARGE_AMOUNT_SETTING_VALUE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_CHARGE_AMOUNT_SETTING_VALUE);
    public static final long IID_AC_DISCHARGE_AMOUNT_SETTING_VALUE = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_DISCHARGE_AMOUNT_SETTING_VALUE);

    /**
     * The constant names here drop the underscore in RE_INTERCONNECTION, while the CHAR_ code name
     * above keeps it. Both refer to code CC.
     */
    public static final long IID_REINTERCONNECTION_PERMISSION_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_RE_INTERCONNECTION_PERMISSION_SETTING);
    public static final long IID_OPERATION_PERMISSION_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_OPERATION_PERMISSION_SETTING);
    public static final long IID_INDEPENDENT_OPERATION_PERMISSION_SETTING = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_INDEPENDENT_OPERATION_PERMISSION_SETTING);

    /**
     * This is the last IID the static block reads. All IID fields sit above that block, so each
     * holds its computed value before any put runs.
     */
    public static final long IID_AC_RATED_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_STORAGE_BATTERY, CHAR_AC_RATED_ELECTRIC_ENERGY);

    /**
     * Maps IID to property name. LongSparseArray keeps its keys sorted and finds them by binary
     * search, and get on an absent key returns null. There is one shared instance for the whole
     * process, and this class adds no locking around it.
     */
    private static final LongSparseArray<String> configMap = new LongSparseArray<>();
    static {
        // This is the only entry not derived from SERVICE_STORAGE_BATTERY. genSupportList has no
        // case that yields command_name.
        configMap.put(IID_NAME, "command_name");
        configMap.put(IID_OPERATION_STATUS, "operation_status");
        // From here on, each name string is identical to the one genSupportList adds for the same
        // characteristic code. For example, code C8 gives max_min_charging_electric_power in both
        // places.
        configMap.put(IID_MAX_MIN_CHARGING_ELECTRIC_POWER, "max_min_charging_electric_power");
        configMap.put(IID_MAX_MIN_DISCHARGING_ELECTRIC_POWER, "max_min_discharging_electric_power");
        configMap.put(IID_MAX_MIN_CHARGING_CURRENT, "max_min_charging_current");
        configMap.put(IID_MAX_MIN_DISCHARGING_CURRENT, "max_min_discharging_current");
        configMap.put(IID_WORKING_OPERATION_STATUS, "working_operation_status");
        configMap.put(IID_RATED_ELECTRIC_ENERGY, "rated_electric_energy");
        configMap.put(IID_RATED_CAPACITY, "rated_capacity");
        configMap.put(IID_RATED_VOLTAGE, "rated_voltage");
        // The three instantaneous readings use a measured_instantaneous_ prefix in their names.
        // The same strings appear in the D3 to D5 cases of genSupportList.
        configMap.put(IID_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER, "measured_instantaneous_charging_discharging_electric_power");
        configMap.put(IID_INSTANT_CHARGING_DISCHARGING_CURRENT, "measured_instantaneous_charging_discharging_current");
        configMap.put(IID_INSTANT_CHARGING_DISCHARGING_VOLTAGE, "measured_instantaneous_charging_discharging_voltage");
        configMap.put(IID_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY, "measured_cumulative_discharging_electric_energy");
        // The discharging reset name has no measured_ prefix, while the charging reset name on the
        // next-but-one line does. genSupportList uses the same two strings, so lookups by IID and
        // by code still agree.
        configMap.put(IID_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET, "cumulative_discharging_electric_energy_reset");
        configMap.put(IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY, "measured_cumulative_charging_electric_energy");
        configMap.put(IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET, "measured_cumulative_charging_electric_energy_reset");
        configMap.put(IID_OPERATION_MODE_SETTING, "operation_mode_setting");
        configMap.put(IID_SYSTEM_INTERCONNECTED_TYPE, "system_interconnected_type");
        configMap.put(IID_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER, "max_min_independent_charging_electric_power");
        configMap.put(IID_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER, "max_min_independent_discharging_electric_power");
        configMap.put(IID_MAX_MIN_INDEPENDENT_CHARGING_CURRENT, "max_min_independent_charging_current");
        configMap.put(IID_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT, "max_min_independent_discharging_current");
        configMap.put(IID_CHARGING_DISCHARGING_AMOUNT_SETTING1, "charging_discharging_amount_setting1");
        configMap.put(IID_CHARGING_DISCHARGING_AMOUNT_SETTING2, "charging_discharging_amount_setting2");
        configMap.put(IID_REMAINING_STORED_ELECTRICITY1, "remaining_stored_electricity1");
        configMap.put(IID_REMAINING_STORED_ELECTRICITY2, "remaining_stored_electricity2");
        configMap.put(IID_REMAINING_STORED_ELECTRICITY3, "remaining_stored_electricity3");
        configMap.put(IID_BATTERY_STATE_OF_HEALTH, "battery_state_of_health");
        configMap.put(IID_BATTERY_TYPE, "battery_type");
        configMap.put(IID_CHARGING_AMOUNT_SETTING1, "charging_amount_setting1");
        configMap.put(IID_DISCHARGING_AMOUNT_SETTING1, "discharging_amount_setting1");
        configMap.put(IID_CHARGING_AMOUNT_SETTING2, "charging_amount_setting2");
        configMap.put(IID_DISCHARGING_AMOUNT_SETTING2, "discharging_amount_setting2");
        configMap.put(IID_CHARGING_ELECTRIC_POWER_SETTING, "charging_electric_power_setting");
        configMap.put(IID_DISCHARGING_ELECTRIC_POWER_SETTING, "discharging_electric_power_setting");
        configMap.put(IID_CHARGING_CURRENT_SETTING, "charging_current_setting");
        configMap.put(IID_DISCHARGING_CURRENT_SETTING, "discharging_current_setting");
        configMap.put(IID_INDEPENDENT_RATED_VOLTAGE, "independent_rated_voltage");
        // The AC group carries an ac_ prefix. Its cumulative entries also carry measured_, just
        // after that prefix.
        configMap.put(IID_AC_EFFECTIVE_CAPACITY_CHARGING, "ac_effective_capacity_charging");
        configMap.put(IID_AC_EFFECTIVE_CAPACITY_DISCHARGING, "ac_effective_capacity_discharging");
        configMap.put(IID_AC_CHARGEABLE_CAPACITY, "ac_chargeable_capacity");
        configMap.put(IID_AC_DISCHARGEABLE_CAPACITY, "ac_dischargeable_capacity");
        configMap.put(IID_AC_CHARGEABLE_ELECTRIC_ENERGY, "ac_chargeable_electric_energy");
        configMap.put(IID_AC_DISCHARGEABLE_ELECTRIC_ENERGY, "ac_dischargeable_electric_energy");
        configMap.put(IID_AC_CHARGE_UPPER_LIMIT_SETTING, "ac_charge_upper_limit_setting");
        configMap.put(IID_AC_DISCHARGE_LOWER_LIMIT_SETTING, "ac_discharge_lower_limit_setting");
        configMap.put(IID_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY, "ac_measured_cumulative_charging_electric_energy");
        configMap.put(IID_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY, "ac_measured_cumulative_discharging_electric_energy");
        configMap.put(IID_AC_CHARGE_AMOUNT_SETTING_VALUE, "ac_charge_amount_setting_value");
        configMap.put(IID_AC_DISCHARGE_AMOUNT_SETTING_VALUE, "ac_discharge_amount_setting_value");

        // This name is written without an underscore between re and interconnection, the same as
        // in genSupportList.
        configMap.put(IID_REINTERCONNECTION_PERMISSION_SETTING, "reinterconnection_permission_setting");
        configMap.put(IID_OPERATION_PERMISSION_SETTING, "operation_permission_setting");
        configMap.put(IID_INDEPENDENT_OPERATION_PERMISSION_SETTING, "independent_operation_permission_setting");

        // This is the final entry. Apart from the time and date settings, every IID field declared
        // above has a name in the map.
        configMap.put(IID_AC_RATED_ELECTRIC_ENERGY, "ac_rated_electric_energy");
    }

    /**
     * Returns the static map itself, not a copy. A put or remove made through the returned
     * reference changes what every later caller sees, including lookups made elsewhere in this
     * class's users.
     */
    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }

    /**
     * Maps raw characteristic codes to property names in input order, skipping codes it does not
     * know. For example, input [80, C8, ZZ, 80] yields [operation_status,
     * max_min_charging_electric_power, operation_status]: ZZ matches no case, and the repeated 80
     * is added twice.
     */
    public static List<String> genSupportList(List<String> list) {
        // A new list is built on each call, so the result is never null and the caller's list is
        // left unchanged. An empty input gives an empty result.
        List<String> supportList = new ArrayList<>();
        // A null list throws NullPointerException when the loop starts. A null element throws
        // NullPointerException at the switch, because a string switch dereferences its value.
        for (String iid : list) {
            // A string switch matches by equals, so matching is exact and case-sensitive: c8 or a
            // padded C8 matches nothing. A code with a suffix, such as C801, also matches nothing.
            // With no default branch, unmatched codes are dropped silently.
            switch (iid) {
                // Each case ends in break. Removing one would let execution fall into the next
                // case and add a second, unrelated name for a single code.
                case CHAR_OPERATION_STATUS:
                    supportList.add("operation_status");
                    break;
                // Codes 97 and 98 produce names here even though configMap has no entries for
                // their IIDs. A name taken from this list may therefore be missing from the values
                // returned by getConfigMap.
                case CHAR_CURRENT_TIME_SETTING:
                    supportList.add("current_time_setting");
                    break;
                case CHAR_CURRENT_DATE_SETTING:
                    supportList.add("current_date_setting");
                    break;
                case CHAR_MAX_MIN_CHARGING_ELECTRIC_POWER:
                    supportList.add("max_min_charging_electric_power");
                    break;
                case CHAR_MAX_MIN_DISCHARGING_ELECTRIC_POWER:
                    supportList.add("max_min_discharging_electric_power");
                    break;
                case CHAR_MAX_MIN_CHARGING_CURRENT:
                    supportList.add("max_min_charging_current");
                    break;
                case CHAR_MAX_MIN_DISCHARGING_CURRENT:
                    supportList.add("max_min_discharging_current");
                    break;
                case CHAR_WORKING_OPERATION_STATUS:
                    supportList.add("working_operation_status");
                    break;
                case CHAR_RATED_ELECTRIC_ENERGY:
                    supportList.add("rated_electric_energy");
                    break;
                case CHAR_RATED_CAPACITY:
                    supportList.add("rated_capacity");
                    break;
                case CHAR_RATED_VOLTAGE:
                    supportList.add("rated_voltage");
                    break;
                // The instantaneous power, current and voltage cases use the same
                // measured_instantaneous_ strings as configMap.
                case CHAR_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER:
                    supportList.add("measured_instantaneous_charging_discharging_electric_power");
                    break;
                case CHAR_INSTANT_CHARGING_DISCHARGING_CURRENT:
                    supportList.add("measured_instantaneous_charging_discharging_current");
                    break;
                case CHAR_INSTANT_CHARGING_DISCHARGING_VOLTAGE:
                    supportList.add("measured_instantaneous_charging_discharging_voltage");
                    break;
                case CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                    supportList.add("measured_cumulative_discharging_electric_energy");
                    break;
                case CHAR_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY_RESET:
                    supportList.add("cumulative_discharging_electric_energy_reset");
                    break;
                case CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                    supportList.add("measured_cumulative_charging_electric_energy");
                    break;
                // This case yields the measured_ prefixed reset name, exactly as configMap does
                // for IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET.
                case CHAR_CUMULATIVE_CHARGING_ELECTRIC_ENERGY_RESET:
                    supportList.add("measured_cumulative_charging_electric_energy_reset");
                    break;
                case CHAR_OPERATION_MODE_SETTING:
                    supportList.add("operation_mode_setting");
                    break;
                case CHAR_SYSTEM_INTERCONNECTED_TYPE:
                    supportList.add("system_interconnected_type");
                    break;
                case CHAR_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER:
                    supportList.add("max_min_independent_charging_electric_power");
                    break;
                case CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER:
                    supportList.add("max_min_independent_discharging_electric_power");
                    break;
                case CHAR_MAX_MIN_INDEPENDENT_CHARGING_CURRENT:
                    supportList.add("max_min_independent_charging_current");
                    break;
                case CHAR_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT:
                    supportList.add("max_min_independent_discharging_current");
                    break;
                case CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING1:
                    supportList.add("charging_discharging_amount_setting1");
                    break;
                case CHAR_CHARGING_DISCHARGING_AMOUNT_SETTING2:
                    supportList.add("charging_discharging_amount_setting2");
                    break;
                case CHAR_REMAINING_STORED_ELECTRICITY1:
                    supportList.add("remaining_stored_electricity1");
                    break;
                case CHAR_REMAINING_STORED_ELECTRICITY2:
                    supportList.add("remaining_stored_electricity2");
                    break;
                case CHAR_REMAINING_STORED_ELECTRICITY3:
                    supportList.add("remaining_stored_electricity3");
                    break;
                case CHAR_BATTERY_STATE_OF_HEALTH:
                    supportList.add("battery_state_of_health");
                    break;
                case CHAR_BATTERY_TYPE:
                    supportList.add("battery_type");
                    break;
                case CHAR_CHARGING_AMOUNT_SETTING1:
                    supportList.add("charging_amount_setting1");
                    break;
                case CHAR_DISCHARGING_AMOUNT_SETTING1:
                    supportList.add("discharging_amount_setting1");
                    break;
                case CHAR_CHARGING_AMOUNT_SETTING2:
                    supportList.add("charging_amount_setting2");
                    break;
                case CHAR_DISCHARGING_AMOUNT_SETTING2:
                    supportList.add("discharging_amount_setting2");
                    break;
                case CHAR_CHARGING_ELECTRIC_POWER_SETTING:
                    supportList.add("charging_electric_power_setting");
                    break;
                case CHAR_DISCHARGING_ELECTRIC_POWER_SETTING:
                    supportList.add("discharging_electric_power_setting");
                    break;
                case CHAR_CHARGING_CURRENT_SETTING:
                    supportList.add("charging_current_setting");
                    break;
                case CHAR_DISCHARGING_CURRENT_SETTING:
                    supportList.add("discharging_current_setting");
                    break;
                case CHAR_INDEPENDENT_RATED_VOLTAGE:
                    supportList.add("independent_rated_voltage");
                    break;
                // The AC cases use the ac_ prefix, and ac_measured_ for the two cumulative
                // readings, matching the configMap values.
                case CHAR_AC_EFFECTIVE_CAPACITY_CHARGING:
                    supportList.add("ac_effective_capacity_charging");
                    break;
                case CHAR_AC_EFFECTIVE_CAPACITY_DISCHARGING:
                    supportList.add("ac_effective_capacity_discharging");
                    break;
                case CHAR_AC_CHARGEABLE_CAPACITY:
                    supportList.add("ac_chargeable_capacity");
                    break;
                case CHAR_AC_DISCHARGEABLE_CAPACITY:
                    supportList.add("ac_dischargeable_capacity");
                    break;
                case CHAR_AC_CHARGEABLE_ELECTRIC_ENERGY:
                    supportList.add("ac_chargeable_electric_energy");
                    break;
                case CHAR_AC_DISCHARGEABLE_ELECTRIC_ENERGY:
                    supportList.add("ac_dischargeable_electric_energy");
                    break;
                case CHAR_AC_CHARGE_UPPER_LIMIT_SETTING:
                    supportList.add("ac_charge_upper_limit_setting");
                    break;
                case CHAR_AC_DISCHARGE_LOWER_LIMIT_SETTING:
                    supportList.add("ac_discharge_lower_limit_setting");
                    break;
                case CHAR_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY:
                    supportList.add("ac_measured_cumulative_charging_electric_energy");
                    break;
                case CHAR_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY:
                    supportList.add("ac_measured_cumulative_discharging_electric_energy");
                    break;
                case CHAR_AC_CHARGE_AMOUNT_SETTING_VALUE:
                    supportList.add("ac_charge_amount_setting_value");
                    break;
                case CHAR_AC_DISCHARGE_AMOUNT_SETTING_VALUE:
                    supportList.add("ac_discharge_amount_setting_value");
                    break;
                // The permission cases keep reinterconnection as a single word, matching the
                // configMap value for code CC.
                case CHAR_RE_INTERCONNECTION_PERMISSION_SETTING:
                    supportList.add("reinterconnection_permission_setting");
                    break;
                case CHAR_OPERATION_PERMISSION_SETTING:
                    supportList.add("operation_permission_setting");
                    break;
                case CHAR_INDEPENDENT_OPERATION_PERMISSION_SETTING:
                    supportList.add("independent_operation_permission_setting");
                    break;
                // This is the last case, so its break changes nothing today. It must stay if
                // another case is added below, or C7 would fall through and add a second name.
                case CHAR_AC_RATED_ELECTRIC_ENERGY:
                    supportList.add("ac_rated_electric_energy");
                    break;
            }
        }
        // The result is never longer than the input. It may hold duplicates when the input repeats
        // a code.
        return supportList;
    }
}
