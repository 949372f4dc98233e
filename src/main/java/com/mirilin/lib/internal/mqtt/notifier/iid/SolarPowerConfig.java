/*
 * Describes a solar power service: twelve characteristic codes, their topic numbers from genIID
 * paired with SERVICE_SOLAR_POWER, and a name topic built from "3e" and "23". configMap turns a
 * received topic number into its command name. genSupportList turns the codes an accessory reports
 * into the list of command names it supports. The two tables repeat the same names, so adding a
 * characteristic means adding a constant, an IID, a map entry and a switch case that agree.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SolarPowerConfig {

    /**
     * Passed as the service argument to every genIID call below except the one for IID_NAME.
     */
    public static final String SERVICE_SOLAR_POWER = "279";
    /**
     * These must stay compile-time constant strings because genSupportList uses the CHAR_ values
     * as switch case labels. Two equal CHAR_ values would fail to compile as duplicate labels.
     */
    public static final String CHAR_OPERATION_STATUS = "80";
    public static final String CHAR_INTERCONNECTED_TYPE = "D0";
    public static final String CHAR_INSTANT_ELECTRIC_ENERGY = "E0";
    public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY = "E1";
    public static final String CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY = "E2";
    public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD = "E3";
    public static final String CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD = "E4";
    public static final String CHAR_OUTPUT_LIMIT_SETTING1 = "E5";
    public static final String CHAR_OUTPUT_LIMIT_SETTING2 = "E6";
    public static final String CHAR_LIMIT_ELECTRICITY_SOLD = "E7";
    public static final String CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED = "E8";
    public static final String CHAR_RATED_POWER_OUTPUT_INDEPENDENT = "E9";

    /**
     * These are computed during static initialisation in source order, before configMap and its
     * static block, so the puts below see their final values.
     */
    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
    public static final long IID_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_OPERATION_STATUS);
    public static final long IID_CHAR_INTERCONNECTED_TYPE = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_INTERCONNECTED_TYPE);
    public static final long IID_CHAR_INSTANT_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_INSTANT_ELECTRIC_ENERGY);
    public static final long IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_CUMULATIVE_ELECTRIC_ENERGY);
    public static final long IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY);
    public static final long IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD);
    public static final long IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD);
    public static final long IID_CHAR_OUTPUT_LIMIT_SETTING1 = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_OUTPUT_LIMIT_SETTING1);
    public static final long IID_CHAR_OUTPUT_LIMIT_SETTING2 = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_OUTPUT_LIMIT_SETTING2);
    public static final long IID_CHAR_LIMIT_ELECTRICITY_SOLD = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_LIMIT_ELECTRICITY_SOLD);
    public static final long IID_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED);
    public static final long IID_CHAR_RATED_POWER_OUTPUT_INDEPENDENT = TopicGenerator.genIID(SERVICE_SOLAR_POWER, CHAR_RATED_POWER_OUTPUT_INDEPENDENT);

    /**
     * Holds one entry per IID field above, thirteen in all. getConfigMap returns it directly, so
     * callers share it and can alter it.
     */
    private static final LongSparseArray<String> configMap = new LongSparseArray<>();

    static {
        // The name entry has no counterpart in genSupportList, which never emits "command_name".
        configMap.put(IID_NAME, "command_name");
        configMap.put(IID_OPERATION_STATUS, "command_solar_power_operation_status");
        configMap.put(IID_CHAR_INTERCONNECTED_TYPE, "command_solar_power_char_interconnected_type");
        configMap.put(IID_CHAR_INSTANT_ELECTRIC_ENERGY, "command_solar_power_char_instant_electric_energy");
        configMap.put(IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY, "command_solar_power_char_cumulative_electric_energy");
        configMap.put(IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY, "command_solar_power_char_reset_cumulative_electric_energy");
        configMap.put(IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD, "command_solar_power_char_cumulative_electric_energy_sold");
        configMap.put(IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD, "command_solar_power_char_reset_cumulative_electric_energy_sold");
        configMap.put(IID_CHAR_OUTPUT_LIMIT_SETTING1, "command_solar_power_char_output_limit_setting1");
        configMap.put(IID_CHAR_OUTPUT_LIMIT_SETTING2, "command_solar_power_char_output_limit_setting2");
        configMap.put(IID_CHAR_LIMIT_ELECTRICITY_SOLD, "command_solar_power_char_limit_electricity_sold");
        configMap.put(IID_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED, "command_solar_power_char_rated_power_output_system_interconnected");
        configMap.put(IID_CHAR_RATED_POWER_OUTPUT_INDEPENDENT, "command_solar_power_char_rated_power_output_independent");
    }

    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }

    /**
     * Builds a new list, in input order, with one command name per recognised code. Matching is
     * exact and case-sensitive, so "e0" does not match "E0". Unknown codes are skipped without
     * error, and a repeated code yields a repeated name. For example, ["80", "E1", "ZZ", "80"]
     * gives command_solar_power_operation_status,
     * command_solar_power_char_cumulative_electric_energy, command_solar_power_operation_status.
     * An empty list gives an empty list. A null list, or a null element reaching the String
     * switch, throws NullPointerException.
     */
    public static List<String> genSupportList(List<String> uuidList) {
        List<String> commandNameList = new ArrayList<>();
        for (String uuid : uuidList) {
            // With no default branch, an unrecognised code passes through the switch and adds
            // nothing.
            switch (uuid) {
                case CHAR_OPERATION_STATUS:
                    commandNameList.add("command_solar_power_operation_status");
                    break;
                case CHAR_INTERCONNECTED_TYPE:
                    commandNameList.add("command_solar_power_char_interconnected_type");
                    break;
                case CHAR_INSTANT_ELECTRIC_ENERGY:
                    commandNameList.add("command_solar_power_char_instant_electric_energy");
                    break;
                case CHAR_CUMULATIVE_ELECTRIC_ENERGY:
                    commandNameList.add("command_solar_power_char_cumulative_electric_energy");
                    break;
                case CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY:
                    commandNameList.add("command_solar_power_char_reset_cumulative_electric_energy");
                    break;
                case CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                    commandNameList.add("command_solar_power_char_cumulative_electric_energy_sold");
                    break;
                case CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                    commandNameList.add("command_solar_power_char_reset_cumulative_electric_energy_sold");
                    break;
                case CHAR_OUTPUT_LIMIT_SETTING1:
                    commandNameList.add("command_solar_power_char_output_limit_setting1");
                    break;
                case CHAR_OUTPUT_LIMIT_SETTING2:
                    commandNameList.add("command_solar_power_char_output_limit_setting2");
                    break;
                case CHAR_LIMIT_ELECTRICITY_SOLD:
                    commandNameList.add("command_solar_power_char_limit_electricity_sold");
                    break;
                case CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED:
                    commandNameList.add("command_solar_power_char_rated_power_output_system_interconnected");
                    break;
                case CHAR_RATED_POWER_OUTPUT_INDEPENDENT:
                    commandNameList.add("command_solar_power_char_rated_power_output_independent");
                    break;
            }
        }
        // The caller receives this list directly; it may be empty but is never null.
        return commandNameList;
    }
}
