/*
 * Passes solar panel readings to the agent held by SensorListenerBase: instant electric energy
 * goes to onStatusUpdated, and cumulative electric energy, as a float, goes to onCumulativeUpdated
 * depending on the effective-data flag. The setting, limit and operation-status callbacks are
 * empty overrides. register and unregister attach and detach this one instance on a given panel.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.listeners;

import android.os.Handler;

import app.log.AppLog;
import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.accessory.device.limited.solarpanel.listener.INDSolarPowerPanelSensorDataListener;
import com.mirilin.lib.internal.accessory.device.limited.solarpanel.NDExtendedSolarPowerPanel;

public class SolarPanelListener extends SensorListenerBase<NDExtendedSolarPowerPanel> implements
        INDSolarPowerPanelSensorDataListener {
    /**
     * The value and flag are logged before the agent check. Because of that order, every callback
     * shows up in the debug log even when nothing is forwarded.
     */
    @Override
    public void onCumulativeElectricEnergyUpdated(NDSolarPowerPanel ndSolarPowerPanel, float cumulativeElectricEnergy,
                                                  boolean isEffectiveData) {
        AppLog.debug(
                "SolarPowerAgent::onCumulativeElectricEnergyUpdated(): " + cumulativeElectricEnergy + "|" + isEffectiveData);

        if (getAgent() != null && !isEffectiveData) {
            getAgent().onCumulativeUpdated((NDExtendedSolarPowerPanel)
                    ndSolarPowerPanel, cumulativeElectricEnergy);
        }
    }

    /**
     * With no agent set, the reading is dropped. The cast throws ClassCastException if the panel
     * is not an NDExtendedSolarPowerPanel.
     */
    @Override
    public void onInstantElectricEnergyUpdated(NDSolarPowerPanel ndSolarPowerPanel, int instantElectricEnergy) {
        if (getAgent() != null) {
            getAgent().onStatusUpdated((NDExtendedSolarPowerPanel) ndSolarPowerPanel, instantElectricEnergy);
        }
    }

    @Override
    public void onRatedPowerOutputSettingUpdated(NDSolarPowerPanel ndSolarPowerPanel, int i,
                                                 boolean b) {}

    @Override
    public void onSystemInterconnectedTypeUpdated(NDSolarPowerPanel ndSolarPowerPanel,
                                                  NDSolarPowerPanel.SystemInterconnectedType systemInterconnectedType) {}

    @Override
    public void onPowerGenerationOutputLimit1Updated(NDSolarPowerPanel ndSolarPowerPanel, int i) {}

    @Override
    public void onPowerGenerationOutputLimit2Updated(NDSolarPowerPanel ndSolarPowerPanel, int i) {}

    @Override
    public void onSoldElectricityLimitUpdated(NDSolarPowerPanel ndSolarPowerPanel, int i) {}

    @Override
    public void onOperationStatusUpdated(NDSolarPowerPanel ndSolarPowerPanel, boolean b) {}

    /**
     * The handler goes to addSensorDataListener unchanged along with this listener.
     */
    @Override
    public void register(NDExtendedSolarPowerPanel accessory, Handler handler) {
        accessory.addSensorDataListener(this, handler);
    }

    /**
     * Removes the same listener object that register added from the panel.
     */
    @Override
    public void unregister(NDExtendedSolarPowerPanel accessory) {
        accessory.removeSensorDataListener(this);
    }
}
