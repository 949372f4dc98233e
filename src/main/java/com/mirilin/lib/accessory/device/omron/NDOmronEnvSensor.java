package com.mirilin.lib.accessory.device.omron;

import com.mirilin.lib.accessory.device.omron.listener.INDOmronEnvDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Omron 2JCIE-BL01 accessory
 *
 * @see NDOmronSensor
 */
public class NDOmronEnvSensor extends NDOmronSensor<INDOmronEnvDataListener> {

    /**
     * Command: notify when battery level changed<br>
     * SDK should call <b>{@link #notifyBatteryLevelChanged(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronEnvDataListener#onBatteryLevelChanged(NDOmronEnvSensor, int)}</b> to receive data.
     */
    public static final String COMMAND_BATTERY_LEVEL = "command_battery_level";

    /**
     * Command: notify when UV changed<br>
     * SDK should call <b>{@link #notifyUVUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronEnvDataListener#onUVIndexUpdated(NDOmronEnvSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_UV = "command_uv";

    // Battery level
    private int batteryLevel = -1;

    // UV index
    private double uv = -1;


    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param handler command class
     */
    public NDOmronEnvSensor(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "2JCIE-BL01", handler);
    }

    /**
     * Call this method when receive battery level
     *
     * @param value Battery level
     */
    public void notifyBatteryLevelChanged(int value) {
        // batteryLevel must be assigned before notifyDataChanged, because dispatchSensorData hands
        // listeners the field, not this argument.
        noteCommandHasValue(COMMAND_BATTERY_LEVEL);
        batteryLevel = value;
        notifyDataChanged(COMMAND_BATTERY_LEVEL);
    }

    /**
     * Call this method when receive ultraviolet index
     *
     * @param value Ultraviolet index
     */
    public void notifyUVUpdate(double value) {
        noteCommandHasValue(COMMAND_UV);
        uv = value;
        notifyDataChanged(COMMAND_UV);
    }

    /**
     * The base re-sends the shared readings first, then this model's UV and battery values follow.
     * A false retain sends nothing.
     */
    @Override
    protected void provideRetain(boolean retain) {
        super.provideRetain(retain);
        if (retain) {
            notifyDataChanged(COMMAND_UV);
            notifyDataChanged(COMMAND_BATTERY_LEVEL);
        }
    }

    /**
     * While connected, only the newly added listener gets the current UV and battery values, right
     * after the shared readings sent by the base.
     */
    @Override
    public void addSensorDataListener(INDOmronEnvDataListener listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            notifyDataChanged(COMMAND_UV, listener);
            notifyDataChanged(COMMAND_BATTERY_LEVEL, listener);
        }
    }

    /**
     * The base switch runs first and covers the shared commands. These command strings must stay
     * distinct from the base ones, or a listener would get two callbacks for one command.
     */
    @Override
    protected void dispatchSensorData(String command, INDOmronEnvDataListener listener) {
        super.dispatchSensorData(command, listener);

        switch (command) {
            case COMMAND_BATTERY_LEVEL:
                listener.onBatteryLevelChanged(this, batteryLevel);
                break;
            case COMMAND_UV:
                listener.onUVIndexUpdated(this, uv);
                break;
            default:
                break;
        }
    }
}
