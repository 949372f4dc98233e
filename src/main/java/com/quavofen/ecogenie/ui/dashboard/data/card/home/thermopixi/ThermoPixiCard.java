/*
 * Backs a dashboard card for a temperature and humidity sensor. It subscribes to sensor data on
 * attach, caches the latest temperature and humidity, notifies the adapter with a per-value code
 * on each update, and exposes both values as whole-number strings. The diff callbacks compare two
 * snapshots on these two values plus the base class's common content. The card counts as
 * initialized only once both values have arrived.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi;

import android.content.Context;
import android.os.Handler;

import app.util.DecimalMath;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDThermoPixiDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.Locale;

public class ThermoPixiCard extends BaseCardData<ThermoPixiCard, NDThermoPixi> implements INDThermoPixiDataListener {

    /* Cache last values and convert value to display */
    private double temperature = 0.0;

    /**
     * Both readings start at 0.0, so the text getters show 0 until data arrives.
     */
    private double humidity = 0.0;

    private boolean temperatureReceived =  false;
    private boolean humidityReceived =  false;

    public ThermoPixiCard(Context context, GenericNDGateway gateway, String accessoryId) {
        super(context, 8, gateway, accessoryId);
    }

    /**
     * The payload starts with the computeChanges result, then adds 701 for a humidity change and
     * 702 for a temperature change, matching the codes the two update callbacks send. Doubles are
     * compared exactly, so any difference adds a code, even one that rounds to the same displayed
     * number.
     */
    @Override
    public Object getChangePayload(ThermoPixiCard oldData, ThermoPixiCard newData) {
        ThreadSafeList<Object> payloads = new ThreadSafeList<>();
        payloads.add(this.computeChanges(oldData, newData));

        /* Verify data update from sensor */
        if (oldData.humidity != newData.humidity) {
            payloads.add(701);
        }

        if (oldData.temperature != newData.temperature) {
            payloads.add(702);
        }

        return payloads;
    }

    @Override
    public boolean areContentsTheSame(ThermoPixiCard oldData, ThermoPixiCard newData) {
        boolean commonContentChanged = this.isContentChanged(oldData, newData);

        /* Only compare data that needs to be displayed on the card */
        boolean result = true;

        if (commonContentChanged) {
            result = false;
        }

        if (oldData.humidity != newData.humidity) {
            result = false;
        }

        if (oldData.temperature != newData.temperature) {
            result = false;
        }

        return result;
    }

    /**
     * Battery level and button clicks are ignored and change no cached value.
     */
    @Override
    public void onBatteryLevelChanged(NDThermoPixi accessory, int batteryPercentage) {

    }

    @Override
    public void onButtonClicked(NDThermoPixi accessory, long clickedTimestamp) {

    }

    @Override
    public void onHumidityUpdated(NDThermoPixi accessory, double humidity) {
        humidityReceived = true;
        this.humidity = humidity;
        this.notifyAdapter(701);
        this.markInitialized();
    }

    @Override
    public void onTemperatureUpdated(NDThermoPixi accessory, double temperature) {
        temperatureReceived = true;
        this.temperature = temperature;
        this.notifyAdapter(702);
        this.markInitialized();
    }


    /**
     * Both flags must be set, and since they never reset, every update after both values have
     * arrived forwards to the base class again.
     */
    @Override
    public void markInitialized() {
        if(temperatureReceived && humidityReceived) {
            super.markInitialized();
        }
    }

    /**
     * Rounds with DecimalMath.roundHalfUp at 0 places, then formats with no decimals in the
     * default locale, so a humidity of 41.2 reads as 41.
     */
    public String getHumidityText() {
        return String.format(Locale.getDefault(), "%.0f", DecimalMath.roundHalfUp(this.humidity, 0));
    }

    public String getCardTitle() {
        return this.getAccessoryName();
    }

    public String getTemperatureText() {
        return String.format(Locale.getDefault(), "%.0f", DecimalMath.roundHalfUp(this.temperature, 0));
    }

    /**
     * Registers with the card's own handler from getHandler, and only when the handler argument is
     * not null.
     */
    @Override
    public void onAccessoryAttached(NDThermoPixi accessory, Handler handler) {
        if (handler != null) {
            accessory.addSensorDataListener(this, this.getHandler());
        }
    }

    @Override
    public void onAccessoryDetached(NDThermoPixi accessory) {
        accessory.removeSensorDataListener(this);
    }

}
