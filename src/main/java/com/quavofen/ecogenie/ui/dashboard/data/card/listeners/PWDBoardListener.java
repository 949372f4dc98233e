/*
 * Relays board readings from the accessory library to the agent held by SensorListenerBase. Only
 * two callbacks act: instant electric energy goes to onStatusUpdated and cumulative electric
 * energy goes to onCumulativeUpdated, and every other callback is an empty override. register and
 * unregister add and remove this one instance on a given board.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.listeners;

import android.os.Handler;

import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.limited.pwdboard.listener.INDPWDBoardDataListener;
import com.mirilin.lib.internal.accessory.device.limited.pwdboard.NDExtendedPWDBoard;

public class PWDBoardListener extends SensorListenerBase<NDExtendedPWDBoard> implements INDPWDBoardDataListener {
    @Override
    public void onChannelInfoUpdated(NDPWDBoard ndpwdBoard, NDPWDBoard.ChannelInfo channelInfo) {}
    @Override
    public void onInstantVoltagePhraseUpdated(NDPWDBoard ndpwdBoard, NDPWDBoard.Phrase phrase) {}
    @Override
    public void onInstantCurrentPhraseUpdated(NDPWDBoard ndpwdBoard, NDPWDBoard.Phrase phrase) {}
    @Override
    public void onRatedChannelsNumberUpdated(NDPWDBoard ndpwdBoard, int i, boolean b) {}
    @Override
    public void onInstantConsumptionChannelsRangeUpdated(NDPWDBoard ndpwdBoard, int i, boolean b) {}
    @Override
    public void onCumulativeConsumptionChannelsRangeUpdated(NDPWDBoard ndpwdBoard, int i, boolean b) {}
    @Override
    public void onInstantCurrentChannelsRangeUpdated(NDPWDBoard ndpwdBoard, int i, boolean b) {}
    @Override
    public void onOperationStatusUpdated(NDPWDBoard ndpwdBoard, boolean b) {}
    @Override
    public void onMasterRatedCapacityUpdated(NDPWDBoard ndpwdBoard, int i) {}

    /**
     * A reading that arrives before setAgent, or after the agent is set to null, is dropped rather
     * than queued. The cast throws ClassCastException if the board passed in is not an
     * NDExtendedPWDBoard.
     */
    @Override
    public void onInstantElectricEnergyUpdated(NDPWDBoard ndpwdBoard, int value) {
        if (getAgent() != null) {
            getAgent().onStatusUpdated((NDExtendedPWDBoard) ndpwdBoard, value);
        }
    }

    /**
     * A cumulative value reaches the agent only when isSupported is true. A reading flagged
     * unsupported is discarded even when an agent is set.
     */
    @Override
    public void onCumulativeElectricEnergyUpdated(NDPWDBoard ndpwdBoard, int value, boolean isSupported) {
        if (getAgent() != null && isSupported) {
            getAgent().onCumulativeUpdated((NDExtendedPWDBoard) ndpwdBoard, value);
        }
    }

    @Override
    public void onCumulativeElectricEnergyUnitUpdated(NDPWDBoard ndpwdBoard, float v) {}

    /**
     * The handler is passed to addSensorDataListener unchanged, so the caller's choice of handler
     * travels with the registration.
     */
    @Override
    public void register(NDExtendedPWDBoard accessory, Handler handler) {
        accessory.addSensorDataListener(this, handler);
    }

    /**
     * Removes this same listener object, the one that register added, from the board.
     */
    @Override
    public void unregister(NDExtendedPWDBoard accessory) {
        accessory.removeSensorDataListener(this);
    }
}
