/*
 * Fixes the topic numbers for a sensor accessory and maps each back to a command name. IID_NAME
 * comes from genIID on "3e" and "23", and the rest come from genIID on SERVICE_RATOC with one
 * characteristic code each. configMap pairs every one of the six numbers with its name.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

public class NDRatocConfig {

    public static final String SERVICE_RATOC = "7520";
    public static final String CHAR_RELATIVE_HUMIDITY = "10";
    public static final String CHAR_TEMPERATURE = "11";
    public static final String CHAR_AMBIENT_LIGHT = "FE10";
    public static final String CHAR_LATEST_SENSING_DATA = "FE20";
    public static final String CHAR_IRDA_DATA = "FE0B";


    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
    public static final long IID_RELATIVE_HUMIDITY = TopicGenerator.genIID(SERVICE_RATOC, CHAR_RELATIVE_HUMIDITY);
    public static final long IID_TEMPERATURE = TopicGenerator.genIID(SERVICE_RATOC, CHAR_TEMPERATURE);
    public static final long IID_AMBIENT_LIGHT = TopicGenerator.genIID(SERVICE_RATOC, CHAR_AMBIENT_LIGHT);
    public static final long IID_LATEST_SENSING_DATA = TopicGenerator.genIID(SERVICE_RATOC, CHAR_LATEST_SENSING_DATA);
    public static final long IID_IRDA_DATA = TopicGenerator.genIID(SERVICE_RATOC, CHAR_IRDA_DATA);

    /**
     * This field is declared after the IID fields, so static initialisation has computed them
     * before the static block below fills the map. If two IIDs came out equal, the later put would
     * replace the earlier name.
     */
    private static final LongSparseArray<String> configMap = new LongSparseArray<>();

    static {
        configMap.put(IID_NAME, "command_name");
        configMap.put(IID_RELATIVE_HUMIDITY, "relative_humidity");
        configMap.put(IID_TEMPERATURE, "temperature");
        configMap.put(IID_AMBIENT_LIGHT, "ambient_light");
        configMap.put(IID_LATEST_SENSING_DATA, "latest_sensing_data");
        configMap.put(IID_IRDA_DATA, "irda_data");
    }

    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }
}
