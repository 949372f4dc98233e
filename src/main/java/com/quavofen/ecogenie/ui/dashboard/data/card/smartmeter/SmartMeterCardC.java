/*
 * Connects a SaleEnergyCardData card to smart meter readings. getSensorListener lazily creates one
 * SmartMeterListener. getEnergyDevice falls back to the placeholder meter from getMeter whenever
 * getAccessory returns null. Its only constructor requires a gateway and an accessory id.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter;

import android.content.Context;

import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SensorListenerBase;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SmartMeterListener;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.accessory.device.smartmeter.NDExtendedSmartMeter;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class SmartMeterCardC extends SaleEnergyCardData<SmartMeterCardC, NDExtendedSmartMeter> {
    /**
     * This field is filled on the first getSensorListener call and kept, so the card uses one
     * listener instance from then on.
     */
    private SmartMeterListener sensorListener;

    /**
     * Supplies the fixed code 4 with the gateway and accessory id to SaleEnergyCardData.
     */
    public SmartMeterCardC(Context context, GenericNDGateway gateway, String accessoryId) {
        super(context, 4, gateway, accessoryId);
    }

    protected NDExtendedSmartMeter getMeter() {
        // Builds a placeholder meter from the accessory and host ids on the first call only; later
        // calls reuse the instance in placeholderAccessory.
        placeholderAccessory = placeholderAccessory == null ? new NDExtendedSmartMeter(getAccessoryId(), getHostId(), "", "", null) : placeholderAccessory;

        return placeholderAccessory;
    }

    @Override
    protected SensorListenerBase<NDExtendedSmartMeter> getSensorListener() {
        if (sensorListener == null) {
            sensorListener = new SmartMeterListener();
        }

        return sensorListener;
    }

    /**
     * The live accessory is returned when getAccessory gives one, and the cast throws
     * ClassCastException if it is not an NDEnergyDevice. A null accessory yields the placeholder
     * meter instead, so callers always receive a device.
     */
    @Override
    public NDEnergyDevice getEnergyDevice() {
        NDEnergyDevice accessory = (NDEnergyDevice) getAccessory();

        if (accessory != null) {
            return accessory;
        }

        return getMeter();
    }

    @Override
    public void applyStatus(NDExtendedSmartMeter accessory, int value) {

    }
}
