package com.mirilin.lib.accessory.device.omron.listener;

import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;

/**
 * Omron 2JCIE-BU01 data listener
 *
 * @see NDOmronRbtSensor
 */
public interface INDOmronRbtDataListener extends INDOmronDataListener<NDOmronRbtSensor> {

    /**
     * Called when receive ECO2 value
     *
     * @param accessory connected Omron 2JCIE-BU01
     * @param value     eCO2
     */
    void onCO2ValueUpdated(NDOmronRbtSensor accessory, int value);

    /**
     * Called when receive ETVOC value
     *
     * @param accessory connected Omron 2JCIE-BU01
     * @param value     eTVOC
     */
    void onETVOCValueUpdated(NDOmronRbtSensor accessory, int value);
}
