/*
 * Backs a dashboard card for a storage battery. It subscribes to the battery's sensor data when
 * the accessory attaches and caches three values: remaining stored electricity 1, remaining stored
 * electricity 3 and the working operation mode. As each value arrives it signals the adapter with
 * a code for that value. The diff callbacks compare two card snapshots on exactly those values
 * plus the common content checked by the base class, so a list can redraw only the changed parts.
 * The card reports itself initialized only after all three values have arrived at least once, and
 * every other sensor callback is ignored.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.home.storagebattery;

import android.content.Context;
import android.os.Handler;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.accessory.device.limited.stgbattery.listener.INDStorageBatterySensorDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class StorageBatteryCard extends BaseCardData<StorageBatteryCard, NDStorageBattery> implements INDStorageBatterySensorDataListener {

    /* Cache last value for comparison */
    private NDStorageBattery.OperationMode operationMode = null;

    /**
     * Stays 0 until the first onRemainingStoredElectricity1Updated call, so the getter returns 0
     * before any data arrives; remainingStoredElectricity3 behaves the same way.
     */
    private int remainingStoredElectricity1 = 0;

    private int remainingStoredElectricity3 = 0;

    /**
     * Each flag is set by its own callback and never cleared, and markInitialized needs all three
     * to be true.
     */
    private boolean operationStatusReceived = false;
    private boolean electricity3Received = false;
    private boolean electricity1Received = false;

    public StorageBatteryCard(Context context, GenericNDGateway gateway, String accessoryId) {
        super(context, 10, gateway, accessoryId);
    }

    /**
     * Builds the partial-update payload: the first element is whatever computeChanges returns for
     * the shared fields, followed by one code per changed card value, using the same codes the
     * update callbacks pass to notifyAdapter. For example, old electricity1 40 and new 45 with
     * everything else equal gives the base result followed by 1102.
     */
    @Override
    public Object getChangePayload(StorageBatteryCard oldData, StorageBatteryCard newData) {
        ThreadSafeList<Object> payloads = new ThreadSafeList<>();
        payloads.add(this.computeChanges(oldData, newData));

        if (oldData.remainingStoredElectricity1 != newData.remainingStoredElectricity1) {
            payloads.add(1102);
        }

        if (oldData.remainingStoredElectricity3 != newData.remainingStoredElectricity3) {
            payloads.add(1103);
        }

        // The mode code is added only when both snapshots have a mode and their codes differ, so a
        // change from null to a first mode adds no 1101.
        if (oldData.operationMode != null
                && newData.operationMode != null
                && oldData.operationMode.getCode() != newData.operationMode.getCode()) {
            payloads.add(1101);
        }

        return payloads;
    }

    /**
     * Returns true only when the base content check finds no change, both electricity values match
     * and the mode codes match; every check runs even after one has already failed.
     */
    @Override
    public boolean areContentsTheSame(StorageBatteryCard oldData, StorageBatteryCard newData) {
        boolean commonContentChanged = this.isContentChanged(oldData, newData);

        boolean operationModeEqual;

        // A null mode on either side counts as unequal, so the method returns false whenever
        // either snapshot has not yet received its working operation status.
        if (oldData.operationMode != null && newData.operationMode != null) {
            operationModeEqual = oldData.operationMode.getCode() == newData.operationMode.getCode();
        } else {
            operationModeEqual = false;
        }

        /* Only compare data that needs to be display on the card */
        boolean result = true;

        if (commonContentChanged) {
            result = false;
        }

        if (oldData.remainingStoredElectricity3 != newData.remainingStoredElectricity3) {
            result = false;
        }

        if (oldData.remainingStoredElectricity1 != newData.remainingStoredElectricity1) {
            result = false;
        }

        if (operationModeEqual != true) {
            result = false;
        }

        return result;
    }

    /**
     * Registers this card for sensor callbacks, passing the card's own handler from getHandler
     * rather than the one passed in; when the handler argument is null, nothing is registered.
     */
    @Override
    public void onAccessoryAttached(NDStorageBattery accessory, Handler handler) {
        if (handler != null) {
            accessory.addSensorDataListener(this, this.getHandler());
        }
    }

    /**
     * Unregisters the listener added in onAccessoryAttached so a detached battery no longer
     * updates this card.
     */
    @Override
    public void onAccessoryDetached(NDStorageBattery accessory) {
        accessory.removeSensorDataListener(this);
    }

    /**
     * No-op, like every other empty callback here: the card keeps only remaining stored
     * electricity 1 and 3 and the working operation status, so these updates change no state and
     * notify no adapter.
     */
    @Override
    public void onACChargeAmountValueUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACChargeUpperLimitSettingUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACChargeableCapacityUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACChargeableElectricEnergyUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACChargingEffectiveCapacityUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACDischargeAmountValueUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACDischargeLowerLimitSettingUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACDischargeableCapacityUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACDischargeableElectricEnergyUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACDischargingEffectiveCapacityUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onACMeasuredCumulativeChargingElectricEnergyUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onACMeasuredCumulativeDischargingElectricEnergyUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onACRatedElectricEnergyUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onBatteryStateOfHealthUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onBatteryTypeUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onChargingAmountSetting1Updated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onChargingAmountSetting2Updated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onChargingCurrentSettingUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onChargingDischargingAmountSetting1Updated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onChargingDischargingAmountSetting2Updated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onChargingElectricPowerSettingUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onCurrentDateUpdated(NDStorageBattery accessory, int year, int month, int day) {

    }

    @Override
    public void onCurrentTimeUpdated(NDStorageBattery accessory, int hour, int minute) {

    }

    @Override
    public void onDischargingAmountSetting1Updated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onDischargingAmountSetting2Updated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onDischargingCurrentSettingUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onDischargingElectricPowerSettingUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onIndependentOperationPermissionUpdated(NDStorageBattery accessory, boolean value) {

    }

    @Override
    public void onIndependentRatedVoltageUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onMaxMinimumChargingCurrentUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Float> value) {

    }

    @Override
    public void onMaxMinimumChargingElectricPowerUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Integer> value) {

    }

    @Override
    public void onMaxMinimumDischargingCurrentUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Float> value) {

    }

    @Override
    public void onMaxMinimumDischargingElectricPowerUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Integer> value) {

    }

    @Override
    public void onMaxMinimumIndependentChargingCurrentUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Float> value) {

    }

    @Override
    public void onMaxMinimumIndependentChargingElectricPowerUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Integer> value) {

    }

    @Override
    public void onMaxMinimumIndependentDischargingCurrentUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Float> value) {

    }

    @Override
    public void onMaxMinimumIndependentDischargingElectricPowerUpdated(NDStorageBattery accessory, NDStorageBattery.MaxMinValue<Integer> value) {

    }

    @Override
    public void onMeasuredCumulativeChargingElectricEnergyUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onMeasuredCumulativeDischargingElectricEnergyUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onMeasuredInstantaneousChargingDischargingCurrentUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onMeasuredInstantaneousChargingDischargingElectricPowerUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onMeasuredInstantaneousChargingDischargingVoltageUpdated(NDStorageBattery accessory, int value) {

    }

    /**
     * Left empty because the cached operationMode is filled by onWorkingOperationStatusUpdated
     * instead, so operation-mode updates alone never change the card.
     */
    @Override
    public void onOperationModeUpdated(NDStorageBattery accessory, NDStorageBattery.OperationMode value) {

    }

    @Override
    public void onOperationPermissionUpdated(NDStorageBattery accessory, boolean value) {

    }

    @Override
    public void onOperationStatusUpdated(NDStorageBattery accessory, boolean value) {

    }

    @Override
    public void onRatedCapacityUpdated(NDStorageBattery accessory, float value) {

    }

    @Override
    public void onRatedElectricEnergyUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onRatedVoltageUpdated(NDStorageBattery accessory, int value) {

    }

    @Override
    public void onReInterconnectionPermissionUpdated(NDStorageBattery accessory, boolean value) {

    }

    /**
     * Sets the received flag before calling markInitialized so that this value counts toward
     * initialization. It then stores the value and notifies the adapter with 1102, the same code
     * getChangePayload adds when this value differs.
     */
    @Override
    public void onRemainingStoredElectricity1Updated(NDStorageBattery accessory, int value) {
        electricity1Received = true;
        this.remainingStoredElectricity1 = value;
        this.notifyAdapter(1102);
        this.markInitialized();
    }

    @Override
    public void onRemainingStoredElectricity2Updated(NDStorageBattery accessory, float value) {

    }

    /**
     * Mirrors onRemainingStoredElectricity1Updated with code 1103; the float electricity 2
     * callback above is ignored.
     */
    @Override
    public void onRemainingStoredElectricity3Updated(NDStorageBattery accessory, int value) {
        electricity3Received = true;
        this.remainingStoredElectricity3 = value;
        this.notifyAdapter(1103);
        this.markInitialized();
    }

    @Override
    public void onSystemInterconnectedTypeUpdated(NDStorageBattery accessory, NDStorageBattery.SystemInterconnectedType value) {

    }

    /**
     * Caches the reported mode as operationMode and notifies with 1101. If the value is null,
     * areContentsTheSame will return false and 1101 is left out of the change payload.
     */
    @Override
    public void onWorkingOperationStatusUpdated(NDStorageBattery accessory, NDStorageBattery.OperationMode value) {
        operationStatusReceived = true;
        this.operationMode = value;
        this.notifyAdapter(1101);
        this.markInitialized();
    }

    /**
     * Forwards to the base class only once all three values have arrived, and since the flags
     * never reset, each later update forwards again. For example, with electricity1 and the
     * operation status already received, an electricity3 update sets the last flag and its call
     * reaches super.markInitialized.
     */
    @Override
    public void markInitialized() {
        if(operationStatusReceived && electricity3Received && electricity1Received) {
            super.markInitialized();
        }
    }

    /**
     * The title is the accessory name from the base class, not a stored field.
     */
    public String getCardTitle() {
        return this.getAccessoryName();
    }

    public int getRemainingStoredElectricity1() {
        return this.remainingStoredElectricity1;
    }

    public int getRemainingStoredElectricity3() {
        return this.remainingStoredElectricity3;
    }

    /**
     * Returns null until the first working-operation-status update arrives.
     */
    public NDStorageBattery.OperationMode getOperationMode() {
        return this.operationMode;
    }
}
