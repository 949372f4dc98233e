/*
 * Forwards smart meter readings to the agent held by SensorListenerBase: instant power goes to
 * onStatusUpdated and cumulative usage, as a double, goes to onCumulativeUpdated, while signal
 * strength is ignored. register and unregister attach and detach this one instance on a meter.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.listeners;

import android.os.Handler;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.internal.accessory.device.smartmeter.NDExtendedSmartMeter;
import com.mirilin.lib.internal.accessory.device.smartmeter.listener.INDExtendedSmartMeterDataListener;

public class SmartMeterListener extends SensorListenerBase<NDExtendedSmartMeter> implements
        INDExtendedSmartMeterDataListener {
    @Override
    public void onSignalStrengthUpdated(NDSmartMeter ndSmartMeter, int i) {
    }

    /**
     * Without an agent the reading is dropped. The cast throws ClassCastException for a meter that
     * is not an NDExtendedSmartMeter.
     */
    @Override
    public void onInstantPowerUpdated(NDSmartMeter ndSmartMeter, int power) {
        if (getAgent() != null) {
            getAgent().onStatusUpdated((NDExtendedSmartMeter) ndSmartMeter, power);
        }
    }

    /**
     * No support flag is checked here, so each cumulative value goes to the agent whenever one is
     * set.
     */
    @Override
    public void onCumulativePowerUsageUpdated(NDSmartMeter ndSmartMeter, double cumulative) {
        if (getAgent() != null) {
            getAgent().onCumulativeUpdated((NDExtendedSmartMeter) ndSmartMeter, cumulative);
        }
    }

    @Override
    public void register(NDExtendedSmartMeter accessory, Handler handler) {
        accessory.addSensorDataListener(this, handler);
    }

    @Override
    public void unregister(NDExtendedSmartMeter accessory) {
        accessory.removeSensorDataListener(this);
    }
}
