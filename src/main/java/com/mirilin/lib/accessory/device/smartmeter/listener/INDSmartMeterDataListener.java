package com.mirilin.lib.accessory.device.smartmeter.listener;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;

/**
 * The sensor data listener will callback when SmartMeter updates status.
 */
public interface INDSmartMeterDataListener {
    /**
     * power receives the meter's instant value, which is -1 before the first update.
     */
    void onInstantPowerUpdated(NDSmartMeter smartMeter, int power);
    void onSignalStrengthUpdated(NDSmartMeter smartMeter, int strength);
}
