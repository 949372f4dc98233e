/*
 * Callback receiving a SmaMe-TypeM energy total plus its direction flag.
 */
package com.mirilin.lib.accessory.device.limited.smame.listener;

import com.mirilin.lib.accessory.device.limited.smame.NDSmaMeM;

public interface INDSmaMeMDataListener {
    void onCumulativeElectricEnergyUpdated(NDSmaMeM sensor, double electricEnergy, boolean isBuy);
}
