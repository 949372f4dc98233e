/*
 * Binds the shared callbacks to NDThermoPixi and adds humidity and temperature updates, both
 * passed as doubles.
 */
package com.mirilin.lib.accessory.device.pixi.listener;

import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;

public interface INDThermoPixiDataListener extends INDPixiDataListener<NDThermoPixi> {
    void onHumidityUpdated(NDThermoPixi accessory, double humidityValue);
    void onTemperatureUpdated(NDThermoPixi accessory, double temperatureValue);
}
