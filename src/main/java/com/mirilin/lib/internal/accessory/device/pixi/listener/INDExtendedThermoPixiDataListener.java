/*
 * Listener callbacks that deliver humidity and temperature together with the trigger flag set by
 * the extended thermo sensor.
 */
package com.mirilin.lib.internal.accessory.device.pixi.listener;

import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDThermoPixiDataListener;

public interface INDExtendedThermoPixiDataListener extends INDThermoPixiDataListener{

    void onHumidityUpdated(NDThermoPixi pixi, boolean isTriggered, double humidity);

    void onTemperatureUpdated(NDThermoPixi pixi, boolean isTriggered, double temperature);
}
