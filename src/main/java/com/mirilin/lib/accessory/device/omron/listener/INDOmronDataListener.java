package com.mirilin.lib.accessory.device.omron.listener;

import com.mirilin.lib.accessory.device.omron.NDOmronSensor;

/**
 * Omron sensor data listener
 *
 * @see INDOmronEnvDataListener
 * @see INDOmronRbtDataListener
 */
public interface INDOmronDataListener<T extends NDOmronSensor> {

    /**
     * Called when receive temperature data
     *
     * @param accessory connected Omron sensor
     * @param value     temperature
     */
    void onTemperatureUpdated(T accessory, double value);

    /**
     * Called when receive humidity data
     *
     * @param accessory connected Omron sensor
     * @param value     humidity
     */
    void onHumidityUpdated(T accessory, double value);

    /**
     * Called when receive pressure data
     *
     * @param accessory connected Omron sensor
     * @param value     air pressure
     */
    void onAtmosphericPressureUpdated(T accessory, double value);

    /**
     * Called when receive noise data
     *
     * @param accessory connected Omron sensor
     * @param value     noise
     */
    void onSoundNoiseUpdated(T accessory, double value);

    /**
     * Called when receive discomfort data
     *
     * @param accessory connected Omron sensor
     * @param value     discomfort index
     */
    void onDiscomfortIndexUpdated(T accessory, double value);

    /**
     * Called when receive risk data
     *
     * @param accessory connected Omron sensor
     * @param value     heat stroke risk
     */
    void onHeatstrokeRiskUpdated(T accessory, double value);

    /**
     * Called when receive error code
     *
     * @param accessory connected Omron sensor
     * @param value     error code
     */
    void onErrorStatusUpdated(T accessory, int value);

    /**
     * Called when receive light data
     *
     * @param accessory connected Omron sensor
     * @param value     ambient light
     */
    void onAmbientLightUpdated(T accessory, int value);
}
