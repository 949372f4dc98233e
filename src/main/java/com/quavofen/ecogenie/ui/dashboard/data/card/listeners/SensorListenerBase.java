package com.quavofen.ecogenie.ui.dashboard.data.card.listeners;

import android.os.Handler;

import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.AccessoryUpdateListener;
import com.mirilin.lib.accessory.device.NDAccessory;

/**
 * Forwards sensor data of an accessory to the agent that is set on it.
 */
public abstract class SensorListenerBase<T extends NDAccessory> {
    /**
     * Null until setAgent is called; every subclass callback checks it and drops sensor data while
     * it is unset.
     */
    private AccessoryUpdateListener<T> agent;

    SensorListenerBase() {}

    public void setAgent(AccessoryUpdateListener<T> agent) {
        this.agent = agent;
    }

    protected AccessoryUpdateListener<T> getAgent() {
        return agent;
    }

    public abstract void unregister(T accessory);

    public abstract void register(T accessory, Handler handler);
}
