/*
 * Holds the characteristic codes of a smart-lock service, turns each into a topic number with
 * genIID, and maps those numbers to command names. The name number is built from "3e" and "23"
 * rather than from the lock service, the same inputs the other config classes here use for
 * IID_NAME.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

@SuppressLint("NewApi")
public class NDSmartLockConfig {

    public static final String SERVICE_SMART_LOCK = "7570";
    public static final String CHAR_SMART_LOCK_CONTROL = "7571";
    public static final String CHAR_SMART_LOCK_BATTERY_MONITOR = "7573";
    public static final String CHAR_SMART_LOCK_STATE = "757a";
    public static final String CHAR_SMART_LOCK_EXTRA = "757b";
    public static final String CHAR_SMART_LOCK_RAW_CONTROL = "757e";
    public static final String CHAR_SMART_LOCK_NOTIFICATION = "757f";


    public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
    public static final long IID_SMART_LOCK_CONTROL = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_CONTROL);
    public static final long IID_SMART_LOCK_BATTERY_MONITOR = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_BATTERY_MONITOR);
    public static final long IID_SMART_LOCK_STATE = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_STATE);
    public static final long IID_SMART_LOCK_EXTRA = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_EXTRA);
    public static final long IID_SMART_LOCK_RAW_CONTROL = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_RAW_CONTROL);
    public static final long IID_SMART_LOCK_NOTIFICATION = TopicGenerator.genIID(SERVICE_SMART_LOCK, CHAR_SMART_LOCK_NOTIFICATION);

    /**
     * Filled once by the static block, which runs after the IID fields above because it follows
     * them in source order.
     */
    private static final LongSparseArray<String> configMap = new LongSparseArray<>();

    static {
        configMap.put(IID_NAME, "command_name");
        configMap.put(IID_SMART_LOCK_CONTROL, "command_control_lock");
        configMap.put(IID_SMART_LOCK_BATTERY_MONITOR, "command_lock_battery_level");
        configMap.put(IID_SMART_LOCK_STATE, "command_lock_state");
        configMap.put(IID_SMART_LOCK_EXTRA, "command_lock_extra");
        configMap.put(IID_SMART_LOCK_RAW_CONTROL, "command_raw_control_lock");
    }

    /**
     * Returns the shared map itself, so a put or remove by any caller changes lookups for every
     * other caller.
     */
    public static LongSparseArray<String> getConfigMap() {
        return configMap;
    }
}
