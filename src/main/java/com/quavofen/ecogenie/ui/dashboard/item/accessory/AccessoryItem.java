/*
 * Base row for an accessory attached to a gateway, typed by the accessory class T. It keeps the
 * ids it was built with, and once GatewayManager finds the stored Accessory record, the record's
 * id and host id take their place. Status follows either the accessory's connection state or the
 * gateway's availability, and each change sends the same flag value to notifyHost. Subclasses
 * supply only the title and icon.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;

import com.quavofen.ecogenie.ui.dashboard.item.DashboardItem;
import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

public abstract class AccessoryItem<T extends NDAccessory> extends DashboardItem implements NDGateway.INDGatewayStatusChangeListener {

    private String accessoryId;
    private String gatewayId;
    /**
     * Starts as NEXT until a connection or availability update says otherwise.
     */
    private ItemStatus status = ItemStatus.NEXT;
    private Accessory record;

    public AccessoryItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context);
        this.accessoryId = accessoryId;
        this.gatewayId = gatewayId;

        // The record may be null here; getRecord repeats the lookup on each call until it finds
        // one.
        record = GatewayManager.getInstance(getContext()).findAccessory(accessoryId);
    }

    public void updateFromAccessory(final T accessory) {
        // A connected accessory shows NEXT and a disconnected one shows ERROR.
        if (accessory.isConnected()) {
            status = ItemStatus.NEXT;
        } else {
            status = ItemStatus.ERROR;
        }

        notifyHost(0xFFF5);
    }

    @Override
    public String getKey() {
        return getAccessoryId();
    }

    public String getAccessoryId() {
        // Once a record exists, its id takes the place of the constructor argument.
        if (getRecord() == null) {
            return accessoryId;
        } else {
            return record.getId();
        }
    }

    protected Accessory getRecord() {
        if (record == null) {
            record = GatewayManager.getInstance(getContext()).findAccessory(accessoryId);
        }
        return record;
    }

    public String getAccessoryName() throws NullPointerException {
        final NDGateway ndGateway = GatewayManager.getInstance(getContext()).getNDGateway(getGatewayId());
        // The live name is read only when the gateway is READY_TO_USE and holds this accessory.
        // Otherwise the stored record's name is used, which needs a record to exist.
        if (ndGateway != null && ndGateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
            final NDAccessory accessory = ndGateway.getAccessory(getAccessoryId());
            if (accessory != null) {
                return accessory.getName();
            } else {
                return getRecord().getName();
            }
        } else {
            return getRecord().getName();
        }
    }

    public String getGatewayId() {
        if (getRecord() == null) {
            return gatewayId;
        } else {
            // Once a record exists, its host id takes the place of the constructor's gatewayId.
            return record.getHostId();
        }
    }

    public ItemStatus getStatus() {
        return status;
    }

    @Override
    public void onAvailabilityChanged(final NDGateway ndGateway, final NDGateway.Availability availability) {
        // Availability values not listed here keep the current status, but the host is still
        // notified.
        switch (availability) {
            case READY_TO_USE:
                status = ItemStatus.NEXT;
                break;
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                status = ItemStatus.ERROR;
                break;
        }
        notifyHost(0xFFF5);
    }

    @Override
    public void onGatewayInfoUpdated(final NDGateway ndGateway) {

    }

    @Override
    public int getChangeFlags(final DiffListController.DiffItem diffItem) {
        return 0xFFFF;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public boolean isSameItem(final DiffListController.DiffItem diffItem) {
        return false;
    }
}
