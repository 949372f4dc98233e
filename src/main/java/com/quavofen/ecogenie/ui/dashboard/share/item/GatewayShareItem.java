/*
 * Owner-side cube row, with view type 1, that looks up its NDGateway from GatewayManager once, in
 * the constructor. When a gateway is found, the key and display name come from it. Otherwise the
 * key is the id passed in, and the name comes from the cube record in AssociationManager.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import app.gateway.manager.GatewayManager;
import app.model.AssociatedCube;
import app.model.AssociationManager;

import com.mirilin.lib.gateway.NDGateway;

public class GatewayShareItem extends ShareItem {
    private NDGateway gateway;

    private String gatewayId;

    public GatewayShareItem(Context context, String gatewayId) {
        super(context);

        this.gatewayId = gatewayId;
        gateway = GatewayManager.getInstance(context).getNDGateway(gatewayId);
    }

    @Override
    public String getKey() {
        return gateway != null ? gateway.getID() : gatewayId;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public String getGatewayName() {
        if (gateway != null) {
            return gateway.getDisplayName();
        }

        AssociatedCube associatedCube = AssociationManager.initialize(getContext()).getCube(gatewayId);
        return associatedCube.getShortName();
    }
}
