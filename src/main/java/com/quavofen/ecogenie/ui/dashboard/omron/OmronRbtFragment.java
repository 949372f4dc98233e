/*
 * Dashboard fragment for an Omron RBT sensor: it registers itself as that sensor's data listener
 * and forwards each reading callback to the matching show method inherited from OmronFragmentBase,
 * passing the value through unchanged. The registerListener and unregisterListener overrides both
 * act on boundAccessory rather than on the sensor they receive.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import android.annotation.SuppressLint;

import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronRbtDataListener;

@SuppressLint("DefaultLocale")
public class OmronRbtFragment extends OmronFragmentBase<NDOmronRbtSensor>
        implements INDOmronRbtDataListener {

    @Override
    protected String getLogTag() {
        return "OmronRbt";
    }

    @Override
    public String getServiceName() {
        return "OmronRbt Fragment";
    }

    //region INDOmronRbtDataListener callbacks
    @Override
    public void onAmbientLightUpdated(NDOmronRbtSensor sensor, int lux) {
        // Lux arrives as an int; the other readings below keep their callback units (dB, Celsius,
        // percent, ppm, ppb, hPa) when handed to the base class.
        showAmbientLight(lux);
    }

    @Override
    public void onSoundNoiseUpdated(NDOmronRbtSensor sensor, double dB) {
        showNoise(dB);
    }

    @Override
    public void onTemperatureUpdated(NDOmronRbtSensor sensor, double celsius) {
        showTemperature(celsius);
    }

    @Override
    public void onHumidityUpdated(NDOmronRbtSensor sensor, double percent) {
        showHumidity(percent);
    }

    @Override
    public void onDiscomfortIndexUpdated(NDOmronRbtSensor sensor, double index) {
        showDiscomfort(index);
    }

    @Override
    public void onHeatstrokeRiskUpdated(NDOmronRbtSensor sensor, double index) {
        showHeatstroke(index);
    }

    @Override
    public void onCO2ValueUpdated(NDOmronRbtSensor sensor, int ppm) {
        showEco2(ppm);
    }

    @Override
    public void onETVOCValueUpdated(NDOmronRbtSensor sensor, int ppb) {
        showEtvoc(ppb);
    }

    @Override
    public void onAtmosphericPressureUpdated(NDOmronRbtSensor sensor, double hPa) {
        showPressure(hPa);
    }

    @Override
    public void onErrorStatusUpdated(NDOmronRbtSensor sensor, int statusCode) {
        // The status code is passed on as the raw int, with no decoding here.
        showErrorStatus(statusCode);
    }
    //endregion

    //region listener lifecycle
    @Override
    void registerListener(NDOmronRbtSensor sensor) {
        // Registration goes through boundAccessory rather than the sensor argument, so unregisterListener
        // must remove the same listener from the same object or updates keep arriving.
        boundAccessory.addSensorDataListener(this);
    }

    @Override
    void unregisterListener(NDOmronRbtSensor sensor) {
        // The sensor argument is unused here as in registerListener; removal targets
        // boundAccessory so it matches the object that registration used.
        boundAccessory.removeSensorDataListener(this);
    }

    //endregion
}
