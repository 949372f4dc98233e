/*
 * Routes data from an Omron sensor of the Rbt kind into the temperature, humidity and discomfort
 * index setters of EnvironmentCard. The card starts listening when the accessory attaches and
 * stops on detach. Each of those three readings is stored, announced to the adapter with its own
 * code followed by the generic one, and marks the card initialized. All other readings this
 * listener receives are dropped.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.environment;

import android.content.Context;
import android.os.Handler;

import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronRbtDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class OmronRbtCard extends EnvironmentCard<OmronRbtCard,NDOmronRbtSensor> implements INDOmronRbtDataListener {

    /**
     * Creates a new OmronRbtCard object.
     * @param context The context
     * @param host The hosting gateway of the accessory
     * @param accessoryId The id of the accessory in the gateway
     */
    public OmronRbtCard(Context context, GenericNDGateway host, String accessoryId) {
        // Accessory type 7 is fixed for this card and passed to the base card.
        super(context, 7, host, accessoryId);
    }

    @Override
    public void onDiscomfortIndexUpdated(NDOmronRbtSensor rbtSensor, double value) {
        setDiscomfortIndex(value);
    }

    @Override
    public void onHumidityUpdated(NDOmronRbtSensor rbtSensor, double value) {
        setHumidity(value);
    }

    @Override
    public void onTemperatureUpdated(NDOmronRbtSensor rbtSensor, double value) {
        setTemperature(value);
    }

    @Override
    public void onAccessoryAttached(NDOmronRbtSensor rbtSensor, Handler handler) {
        // Registration happens only for a non-null handler, and it uses getHandler() rather than
        // the handler argument.
        if (handler != null) {
            rbtSensor.addSensorDataListener(this, getHandler());
        }
    }

    @Override
    public void onAccessoryDetached(NDOmronRbtSensor rbtSensor) {
        rbtSensor.removeSensorDataListener(this);
    }

    /**
     * The readings from here down, including CO2 and eTVOC, have no place on this card and are
     * ignored.
     */
    @Override
    public void onAtmosphericPressureUpdated(NDOmronRbtSensor rbtSensor, double value) {

    }

    @Override
    public void onAmbientLightUpdated(NDOmronRbtSensor rbtSensor, int value) {

    }

    @Override
    public void onErrorStatusUpdated(NDOmronRbtSensor rbtSensor, int value) {

    }

    @Override
    public void onHeatstrokeRiskUpdated(NDOmronRbtSensor rbtSensor, double value) {

    }

    @Override
    public void onSoundNoiseUpdated(NDOmronRbtSensor rbtSensor, double value) {

    }

    @Override
    public void onCO2ValueUpdated(NDOmronRbtSensor rbtSensor, int value) {

    }

    @Override
    public void onETVOCValueUpdated(NDOmronRbtSensor rbtSensor, int value) {

    }
}
