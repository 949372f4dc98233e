/*
 * Represents a gateway's camera as a dashboard card with view type 6 and no accessory id. Two
 * cards count as the same item when their view types and non-null host ids match. They have the
 * same contents when the gateway display names match and the camera-connected states agree. The
 * change payload is always a list holding 65535. Attach and detach do nothing, and bindGateway
 * rebinds the card to a gateway.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.device;

import android.content.Context;
import android.os.Handler;

import app.log.AppLog;

import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class CameraCard extends BaseCardData {

    /**
     * Package-private, so only code in this package such as DashboardCardsManager creates these
     * cards; the accessory id is null.
     */
    CameraCard(Context context, GenericNDGateway owner) {
        super(context, 6, owner, null);
    }

    @Override
    public boolean areContentsTheSame(Object first, Object second) {
        return isSameData((CameraCard) first, (CameraCard) second);
    }

    @Override
    public boolean areItemsTheSame(Object first, Object second) {
        return hasSameContent((CameraCard) first, (CameraCard) second);
    }

    @Override
    public Object getChangePayload(Object first, Object second) {
        return computeDiff((CameraCard) first, (CameraCard) second);
    }

    @Override
    public boolean isSameCard(BaseCardData first, BaseCardData second) {
        return hasSameContent((CameraCard) first, (CameraCard) second);
    }

    public boolean hasSameContent(CameraCard first, CameraCard second) {
        // If either host id is null the result is false, so hostless camera cards never match.
        if (first.getViewType() == second.getViewType() &&
            first.getHostId() != null && second.getHostId() != null &&
            first.getHostId().equals(second.getHostId())) {
            return true;
        } else {
            return false;
        }
    }

    public Object computeDiff(CameraCard first, CameraCard second) {
        ThreadSafeList diff = new ThreadSafeList<>();
        diff.clear();
        diff.add(65535);
        return diff;
    }

    void bindGateway(NDGateway gateway) {
        AppLog.debugTagged("CameraData", "bindNDGateway: " + gateway.getName());
        // Binds with a null accessory and the card's current handler, so only the gateway side is
        // refreshed.
        super.updateAccessory(gateway, null, getHandler());
    }

    public boolean isSameData(CameraCard first, CameraCard second) {
        // A change in the gateway name or the camera connection state alone makes the adapter
        // rebind the card.
        if (first.getGatewayDisplayName().equals(second.getGatewayDisplayName()) &&
            first.getConnectionState().isCameraConnected() == second.getConnectionState().isCameraConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAccessoryDetached(NDAccessory accessory) {

    }

    @Override
    public void onAccessoryAttached(NDAccessory accessory, Handler handler) {

    }

}
