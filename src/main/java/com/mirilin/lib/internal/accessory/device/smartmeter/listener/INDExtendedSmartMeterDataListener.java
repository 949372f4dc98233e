/*
 * Listener callback that receives the cumulative energy value reported by the extended smart
 * meter.
 */
package com.mirilin.lib.internal.accessory.device.smartmeter.listener;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.accessory.device.smartmeter.listener.INDSmartMeterDataListener;

public interface INDExtendedSmartMeterDataListener extends INDSmartMeterDataListener {

    void onCumulativePowerUsageUpdated(NDSmartMeter smartMeter, double cumulative);
}
