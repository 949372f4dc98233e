package com.mirilin.lib.accessory.device.omron;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Omron Sensor, contains common data sent from accessory
 *
 * @see NDOmronEnvSensor
 * @see NDOmronRbtSensor
 */
public abstract class NDOmronSensor<T extends INDOmronDataListener> extends NDAccessory<T, AccessoryActionHandler> {

    /**
     * Command: notify when temperature changed<br>
     * SDK should call <b>{@link #notifyTemperatureUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onTemperatureUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_TEMPERATURE = "command_temperature";

    /**
     * Command: notify when humidity changed<br>
     * SDK should call <b>{@link #notifyHumidityUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onHumidityUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_HUMIDITY = "command_humidity";

    /**
     * Command: notify when pressure changed<br>
     * SDK should call <b>{@link #notifyAtmosphericPressureUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onAtmosphericPressureUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_PRESSURE = "command_pressure";

    /**
     * Command: notify when noise level changed<br>
     * SDK should call <b>{@link #notifySoundNoiseUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onSoundNoiseUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_NOISE = "command_noise";

    /**
     * Command: notify when discomfort index changed<br>
     * SDK should call <b>{@link #notifyDiscomfortIndexUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onDiscomfortIndexUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_DISCOMFORT = "command_discomfort";

    /**
     * Command: notify when heat stroke risk changed<br>
     * SDK should call <b>{@link #notifyHeatstrokeRiskUpdate(double)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onHeatstrokeRiskUpdated(NDOmronSensor, double)}</b> to receive data.
     */
    public static final String COMMAND_RISK = "command_risk";

    /**
     * Command: notify when error changed<br>
     * SDK should call <b>{@link #notifyErrorStatusUpdate(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onErrorStatusUpdated(NDOmronSensor, int)}</b> to receive data.
     */
    public static final String COMMAND_CODE = "command_code";

    /**
     * Command: notify when light level changed<br>
     * SDK should call <b>{@link #notifyAmbientLightUpdate(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronDataListener#onAmbientLightUpdated(NDOmronSensor, int)}</b> to receive data.
     */
    public static final String COMMAND_LUMINANCE = "command_luminance";


    // Temperature
    private double temperature = -100;

    // Humidity
    private double humidity = -1;

    // Pressure
    private double pressure = -1;

    // Noise
    private double noise = -1;

    // Discomfort index
    private double discomfort = -1;

    // Heatstroke risk
    private double risk = -1;

    // Error code
    private int code = -1;

    // Ambient Light
    private int luminance = -1;


    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param model   model name of accessory
     * @param handle  command class
     */
    public NDOmronSensor(String uuid, String hostId, String serialNumber, String manufacturer, String model, AccessoryActionHandler handle) {
        // The model string comes from the subclass, for example "2JCIE-BL01" or "2JCIE-BU01".
        super(uuid, hostId, serialNumber, manufacturer, model, handle);
    }

    /**
     * Call this method when receive light value
     *
     * @param value ambient light
     */
    public void notifyAmbientLightUpdate(int value) {
        // Every notify method here keeps the same order: note the command, store the value, then
        // notify. dispatchSensorData sends the stored field, so the value must be in place before
        // listeners are told.
        noteCommandHasValue(COMMAND_LUMINANCE);
        luminance = value;
        notifyDataChanged(COMMAND_LUMINANCE);
    }

    /**
     * Call this method when receive air pressure
     *
     * @param value air pressure
     */
    public void notifyAtmosphericPressureUpdate(double value) {
        noteCommandHasValue(COMMAND_PRESSURE);
        pressure = value;
        notifyDataChanged(COMMAND_PRESSURE);
    }

    /**
     * Call this method when receive discomfort index
     *
     * @param value discomfort index
     */
    public void notifyDiscomfortIndexUpdate(double value) {
        noteCommandHasValue(COMMAND_DISCOMFORT);
        discomfort = value;
        notifyDataChanged(COMMAND_DISCOMFORT);
    }

    /**
     * Call this method when receive error code
     *
     * @param value error code
     */
    public void notifyErrorStatusUpdate(int value) {
        noteCommandHasValue(COMMAND_CODE);
        code = value;
        notifyDataChanged(COMMAND_CODE);
    }

    /**
     * Call this method when receive risk of heat stroke
     *
     * @param value heat stroke risk
     */
    public void notifyHeatstrokeRiskUpdate(double value) {
        noteCommandHasValue(COMMAND_RISK);
        risk = value;
        notifyDataChanged(COMMAND_RISK);
    }

    /**
     * Call this method when receive humidity
     *
     * @param value humidity
     */
    public void notifyHumidityUpdate(double value) {
        noteCommandHasValue(COMMAND_HUMIDITY);
        humidity = value;
        notifyDataChanged(COMMAND_HUMIDITY);
    }

    /**
     * Call this method when receive noise
     *
     * @param value noise
     */
    public void notifySoundNoiseUpdate(double value) {
        noteCommandHasValue(COMMAND_NOISE);
        noise = value;
        notifyDataChanged(COMMAND_NOISE);
    }

    /**
     * Call this method when receive temperature
     *
     * @param value temperature
     */
    public void notifyTemperatureUpdate(double value) {
        // Until the first call, temperature holds -100, unlike the -1 used by the other readings.
        noteCommandHasValue(COMMAND_TEMPERATURE);
        temperature = value;
        notifyDataChanged(COMMAND_TEMPERATURE);
    }

    /**
     * Re-sends all eight shared readings when retain is true and does nothing when it is false.
     * Subclasses call this before sending their own readings, so the shared ones always go out
     * first.
     */
    @Override
    protected void provideRetain(boolean retain) {
        if (retain) {
            notifyDataChanged(COMMAND_TEMPERATURE);
            notifyDataChanged(COMMAND_HUMIDITY);
            notifyDataChanged(COMMAND_PRESSURE);
            notifyDataChanged(COMMAND_NOISE);
            notifyDataChanged(COMMAND_DISCOMFORT);
            notifyDataChanged(COMMAND_RISK);
            notifyDataChanged(COMMAND_CODE);
            notifyDataChanged(COMMAND_LUMINANCE);
        }
    }

    /**
     * The listener is registered with the base first. If connected, only this listener then
     * receives the current value of each shared reading, and subclass overrides add their extra
     * readings after this returns.
     */
    @Override
    public void addSensorDataListener(T listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            notifyDataChanged(COMMAND_TEMPERATURE, listener);
            notifyDataChanged(COMMAND_HUMIDITY, listener);
            notifyDataChanged(COMMAND_PRESSURE, listener);
            notifyDataChanged(COMMAND_NOISE, listener);
            notifyDataChanged(COMMAND_DISCOMFORT, listener);
            notifyDataChanged(COMMAND_RISK, listener);
            notifyDataChanged(COMMAND_CODE, listener);
            notifyDataChanged(COMMAND_LUMINANCE, listener);
        }
    }

    /**
     * Data is not taken in through this hook. Values arrive only through the notify methods.
     */
    @Override
    protected void onSensorDataReceived(String command, Object data) {
        // do nothing
    }

    /**
     * Handles only the shared commands. Subclasses call this first and then switch on their own
     * commands, so an unmatched string must fall through quietly. A null command throws
     * NullPointerException in the switch.
     */
    @Override
    protected void dispatchSensorData(String command, T listener) {
        switch (command) {
            case COMMAND_TEMPERATURE:
                listener.onTemperatureUpdated(this, temperature);
                break;
            case COMMAND_HUMIDITY:
                listener.onHumidityUpdated(this, humidity);
                break;
            case COMMAND_PRESSURE:
                listener.onAtmosphericPressureUpdated(this, pressure);
                break;
            case COMMAND_NOISE:
                listener.onSoundNoiseUpdated(this, noise);
                break;
            case COMMAND_DISCOMFORT:
                listener.onDiscomfortIndexUpdated(this, discomfort);
                break;
            case COMMAND_RISK:
                listener.onHeatstrokeRiskUpdated(this, risk);
                break;
            case COMMAND_CODE:
                listener.onErrorStatusUpdated(this, code);
                break;
            case COMMAND_LUMINANCE:
                listener.onAmbientLightUpdated(this, luminance);
                break;
            // Subclass commands land here and are left to the subclass switch.
            default:
                break;
        }
    }
}
