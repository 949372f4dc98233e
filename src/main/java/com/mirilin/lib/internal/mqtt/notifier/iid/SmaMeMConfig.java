/*
 * Defines the codes of a smart-meter service, derives their topic numbers with genIID, and maps
 * each number to a command name for lookup through getConfigMap.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

@SuppressLint("NewApi")
public class SmaMeMConfig {

    public static final String SERVICE_SMAME_TYPEM = "025E";
    public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = "5EE0";
    public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = "5EE3";
    public static final String CHAR_CONNECTION_TYPE = "5E09";


    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
    public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = TopicGenerator.genIID(SERVICE_SMAME_TYPEM, CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL);
    public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = TopicGenerator.genIID(SERVICE_SMAME_TYPEM, CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE);
    public static final long IID_CHAR_CONNECTION_TYPE = TopicGenerator.genIID(SERVICE_SMAME_TYPEM, CHAR_CONNECTION_TYPE);

    private static final LongSparseArray<String> configMap = new LongSparseArray<>();

    static {
        // Callers match on these strings, so their exact spelling counts. The two energy entries
        // use dots and hyphens, while the others use underscores.
        configMap.put(IID_NAME, "command_name");
        configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL, "smart-meter.cumulative-amount-electric-energy-n");
        configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE, "smart-meter.cumulative-amount-electric-energy-r");
        configMap.put(IID_CHAR_CONNECTION_TYPE, "connection_type");
    }

    /**
     * Hands out the single static map, not a copy, so changes made through it are seen by all
     * callers.
     */
    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }
}
