/*
 * Dashboard row identified only by a gateway id, which is set after construction. It has view type
 * 1, no title and icon resource 0.
 */
package com.quavofen.ecogenie.ui.dashboard.item;

import android.content.Context;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public class GatewayItem extends DashboardItem {

    private String gatewayId;

    public GatewayItem(Context context) {
        super(context);
    }

    /**
     * Must be called before isSameItem, because that method calls equals on this id.
     */
    public void setGatewayId(final String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public boolean isSameItem(final DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        if (diffItem instanceof GatewayItem) {
            // Two GatewayItems are the same item when their ids are equal; any other item type
            // never matches.
            return getGatewayId().equals(((GatewayItem) diffItem).getGatewayId());
        } else {
            return false;
        }
    }

    @Override
    public String getKey() {
        return getGatewayId();
    }

    public String getGatewayId() {
        return gatewayId;
    }

    @Override
    public int getChangeFlags(final DiffListController.DiffItem diffItem) {
        // Every bit in the low 16 is reported as changed, whatever the other item is.
        return 0xFFFF;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

}
