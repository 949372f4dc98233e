package com.mirilin.lib.accessory.device.pixi;

import com.mirilin.lib.accessory.device.pixi.listener.INDThermoPixiDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Accessory: NDThermoPixi (temperature and humidity)
 *
 * @see NDPixi
 */
public class NDThermoPixi extends NDPixi<INDThermoPixiDataListener, AccessoryActionHandler> {

    /**
     * Command: notify when battery level changed<br>
     * SDK should call <b>{@link #notifyBatteryLevelChanged(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDThermoPixiDataListener#onBatteryLevelChanged(NDThermoPixi, int)}</b> to receive data.
     */
    public static final String COMMAND_BATTERY_LEVEL = "command_battery_level";

    /**
     * Command: notify when humidity changed<br>
     * SDK should call <b>{@link #notifyHumidityUpdate(boolean, double)}</b> to notify data.<br>
     * APP should call <b>{@link INDThermoPixiDataListener#onHumidityUpdated(NDThermoPixi, double)}</b> to receive data.
     */
    public static final String COMMAND_HUMIDITY = "command_humidity";

    /**
     * Command: notify when temperature changed<br>
     * SDK should call <b>{@link #notifyTemperatureUpdate(boolean, double)}</b> to notify data.<br>
     * APP should call <b>{@link INDThermoPixiDataListener#onTemperatureUpdated(NDThermoPixi, double)}</b> to receive data.
     */
    public static final String COMMAND_TEMPERATURE = "command_temperature";

    /**
     * Command: notify when button changed<br>
     * SDK should call <b>{@link #notifyButtonClick(long)}</b> to notify data.<br>
     * APP should call <b>{@link INDThermoPixiDataListener#onButtonClicked(NDThermoPixi, long)}</b> to receive data.
     */
    public static final String COMMAND_BUTTON = "command_button";

    // Humidity, temperature
    protected double temperature = -100, humidity = -1;


    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param handler command class
     */
    public NDThermoPixi(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        // The model "Pixi-HT" sets it apart from NDMotionPixi's "Pixi-G". Both share the NDPixi
        // battery and click fields.
        super(uuid, hostId, serialNumber, manufacturer, "Pixi-HT", handler);
    }

    /**
     * Call this method when receive battery level
     *
     * @param value Battery level
     */
    @Override
    public void notifyBatteryLevelChanged(int value) {
        noteCommandHasValue(COMMAND_BATTERY_LEVEL);
        batteryLevel = value;
        notifyDataChanged(COMMAND_BATTERY_LEVEL);
    }

    /**
     * Call this method when button clicked
     *
     * @param value Click time
     */
    @Override
    public void notifyButtonClick(long value) {
        noteCommandHasValue(COMMAND_BUTTON);
        clickTime = value;
        notifyDataChanged(COMMAND_BUTTON);
    }

    /**
     * Call this method when receive humidity
     *
     * @param valid whether the received data is valid
     * @param value humidity
     */
    public void notifyHumidityUpdate(boolean valid, double value) {
        // humidity is stored before notifying, because dispatchSensorData passes the field to
        // listeners.
        noteCommandHasValue(COMMAND_HUMIDITY);
        humidity = value;
        notifyDataChanged(COMMAND_HUMIDITY);
    }

    /**
     * Call this method when receive temperature
     *
     * @param valid whether the received data is valid
     * @param value temperature
     */
    public void notifyTemperatureUpdate(boolean valid, double value) {
        // temperature starts at -100 and humidity at -1 until their first update.
        noteCommandHasValue(COMMAND_TEMPERATURE);
        temperature = value;
        notifyDataChanged(COMMAND_TEMPERATURE);
    }

    /**
     * Battery, temperature and humidity are re-sent in that order. The click time is not re-sent,
     * and a false retain sends nothing.
     */
    @Override
    protected void provideRetain(boolean retain) {
        if (retain) {
            notifyDataChanged(COMMAND_BATTERY_LEVEL);
            notifyDataChanged(COMMAND_TEMPERATURE);
            notifyDataChanged(COMMAND_HUMIDITY);
        }
    }

    /**
     * When connected, only this new listener gets the current battery, temperature and humidity
     * right after registration. The click time is left out.
     */
    @Override
    public void addSensorDataListener(INDThermoPixiDataListener listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            notifyDataChanged(COMMAND_BATTERY_LEVEL, listener);
            notifyDataChanged(COMMAND_TEMPERATURE, listener);
            notifyDataChanged(COMMAND_HUMIDITY, listener);
        }
    }

    @Override
    protected void onSensorDataReceived(String command, Object payload) {
        // do nothing
    }

    /**
     * Each command maps to one callback. Unknown commands are ignored, and a null command throws
     * NullPointerException in the switch.
     */
    @Override
    protected void dispatchSensorData(String command, INDThermoPixiDataListener listener) {
        switch (command) {
            case COMMAND_BUTTON:
                listener.onButtonClicked(this, clickTime);
                break;
            case COMMAND_BATTERY_LEVEL:
                listener.onBatteryLevelChanged(this, batteryLevel);
                break;
            case COMMAND_TEMPERATURE:
                listener.onTemperatureUpdated(this, temperature);
                break;
            case COMMAND_HUMIDITY:
                listener.onHumidityUpdated(this, humidity);
                break;
            default:
                break;
        }
    }
}
