package com.mirilin.lib.accessory.device.omron.listener;

import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;

/**
 * Omron 2JCIE-BL01 data listener
 *
 * @see NDOmronEnvSensor
 */
public interface INDOmronEnvDataListener extends INDOmronDataListener<NDOmronEnvSensor> {

    /**
     * Called when battery level updated
     *
     * @param accessory connected Omron 2JCIE-BL01
     * @param value     Battery level
     */
    void onBatteryLevelChanged(NDOmronEnvSensor accessory, int value);

    /**
     * Called when receive ultraviolet index data
     *
     * @param accessory connected Omron 2JCIE-BL01
     * @param value     Ultraviolet index
     */
    void onUVIndexUpdated(NDOmronEnvSensor accessory, double value);
}
