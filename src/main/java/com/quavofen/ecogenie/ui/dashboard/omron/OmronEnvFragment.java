/*
 * Connects an NDOmronEnvSensor to the shared environment dashboard in OmronFragmentBase. Each
 * sensor callback passes its reading straight to the matching base show method, which formats it
 * and displays it. The base class calls registerListener when the accessory is bound or the
 * fragment resumes, and unregisterListener on pause, so readings reach the views only while the
 * fragment is active.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import android.annotation.SuppressLint;

import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronEnvDataListener;

@SuppressLint("DefaultLocale")
public class OmronEnvFragment extends OmronFragmentBase<NDOmronEnvSensor> implements INDOmronEnvDataListener {

    @Override
    protected String getLogTag() {
        return "OmronEnv";
    }

    @Override
    public void onAmbientLightUpdated(NDOmronEnvSensor omronEnvSensor, int lux) {
        showAmbientLight(lux);
    }

    /**
     * Battery level changes are received but not shown.
     */
    @Override
    public void onBatteryLevelChanged(NDOmronEnvSensor omronEnvSensor, int batteryLevel) {

    }

    @Override
    public void onDiscomfortIndexUpdated(NDOmronEnvSensor omronEnvSensor, double discomfortIndex) {
        showDiscomfort(discomfortIndex);
    }

    @Override
    public void onSoundNoiseUpdated(NDOmronEnvSensor omronEnvSensor, double soundNoise) {
        showNoise(soundNoise);
    }

    @Override
    public void onTemperatureUpdated(NDOmronEnvSensor omronEnvSensor, double temperature) {
        showTemperature(temperature);
    }

    @Override
    public void onUVIndexUpdated(NDOmronEnvSensor omronEnvSensor, double uvIndex) {
        showUvIndex(uvIndex);
    }

    @Override
    public String getServiceName() {
        // OmronHelpFragment compares this exact string to decide whether to add the "fe11" tag, so
        // changing it changes the help tags.
        return "OmronEnv Fragment";
    }

    @Override
    public void onAtmosphericPressureUpdated(NDOmronEnvSensor omronEnvSensor, double pressure) {
        showPressure(pressure);
    }

    @Override
    public void onErrorStatusUpdated(NDOmronEnvSensor omronEnvSensor, int errorCode) {
        showErrorStatus(errorCode);
    }

    @Override
    public void onHeatstrokeRiskUpdated(NDOmronEnvSensor omronEnvSensor, double heatstrokeRisk) {
        showHeatstroke(heatstrokeRisk);
    }

    @Override
    public void onHumidityUpdated(NDOmronEnvSensor omronEnvSensor, double humidity) {
        showHumidity(humidity);
    }

    @Override
    void registerListener(NDOmronEnvSensor accessory) {
        // The base class always passes boundAccessory itself, so using the field registers on the
        // same accessory.
        boundAccessory.addSensorDataListener(this);
    }

    @Override
    void unregisterListener(NDOmronEnvSensor accessory) {
        ((NDOmronEnvSensor) boundAccessory).removeSensorDataListener(this);
    }
}
