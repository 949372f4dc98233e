/*
 * Feeds readings from an Omron environment sensor into the temperature, humidity and discomfort
 * index values held by EnvironmentCard. The card registers itself as the sensor's data listener
 * when the accessory attaches, and unregisters when it detaches. While registered, each of the
 * three handled readings goes through the matching base setter. That setter stores the value,
 * posts its change code plus the generic one, and marks the card initialized.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.environment;

import android.content.Context;
import android.os.Handler;

import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronEnvDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class OmronEnvCard extends EnvironmentCard<OmronEnvCard,NDOmronEnvSensor> implements INDOmronEnvDataListener {

    /**
     * Creates a new OmronEnvCard object.
     * @param context The context
     * @param host The gateway hosting the accessory
     * @param accessoryId The id of the accessory in the given gateway
     */
    public OmronEnvCard(Context context, GenericNDGateway host, String accessoryId) {
        // Accessory type 3 is fixed for this card and passed to the base card.
        super(context, 3, host, accessoryId);
    }

    @Override
    public void onDiscomfortIndexUpdated(NDOmronEnvSensor envSensor, double value) {
        setDiscomfortIndex(value);
    }

    @Override
    public void onHumidityUpdated(NDOmronEnvSensor envSensor, double value) {
        setHumidity(value);
    }

    @Override
    public void onTemperatureUpdated(NDOmronEnvSensor envSensor, double value) {
        setTemperature(value);
    }

    @Override
    public void onAccessoryAttached(NDOmronEnvSensor envSensor, Handler handler) {
        // The supplied handler is only tested for null; registration uses the card's own
        // getHandler(), and a null handler leaves the card without sensor updates.
        if (handler != null) {
            envSensor.addSensorDataListener(this, getHandler());
        }
    }

    @Override
    public void onAccessoryDetached(NDOmronEnvSensor envSensor) {
        envSensor.removeSensorDataListener(this);
    }

    /**
     * This card has no field for pressure, light, error, heatstroke, noise, battery or UV
     * readings, so these callbacks do nothing.
     */
    @Override
    public void onAtmosphericPressureUpdated(NDOmronEnvSensor envSensor, double value) {

    }

    @Override
    public void onAmbientLightUpdated(NDOmronEnvSensor envSensor, int value) {

    }

    @Override
    public void onErrorStatusUpdated(NDOmronEnvSensor envSensor, int value) {

    }

    @Override
    public void onHeatstrokeRiskUpdated(NDOmronEnvSensor envSensor, double value) {

    }

    @Override
    public void onSoundNoiseUpdated(NDOmronEnvSensor envSensor, double value) {

    }

    @Override
    public void onBatteryLevelChanged(NDOmronEnvSensor envSensor, int value) {

    }

    @Override
    public void onUVIndexUpdated(NDOmronEnvSensor envSensor, double value) {

    }
}
