/*
 * Keeps a chip list of gateways with at most one entry per gateway ID and tracks which one is
 * selected. addGateway and removeGateway find entries by ID, change the list from getChips in
 * place, and pass that same list to submitItems. selectGateway marks one chip as selected, clears
 * the flag on all others, and notifies each position it touches.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.content.Context;
import android.view.View;

import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.mirilin.lib.gateway.NDGateway;

import java.util.Iterator;

/**
 * Chip list of gateways. Every change to the chip list is made while holding lock.
 */
class GatewayListAdapter extends ChipSelectAdapter<GatewayListAdapter.GatewayViewHolder, GatewayListAdapter.GatewayItem> {

    /**
     * Items match by gateway ID alone, and areContentsTheSame always returns true, so an item
     * whose display name changed but whose ID is the same counts as unchanged.
     */
    class GatewayItem extends ChipItem<GatewayItem, NDGateway> {

        GatewayItem(NDGateway gateway){
            super(gateway);
        }

        @Override
        public boolean areItemsTheSame(GatewayItem oldItem, GatewayItem newItem) {
            return oldItem.getData().getID().equals(newItem.getData().getID());
        }

        @Override
        public boolean areContentsTheSame(GatewayItem oldItem, GatewayItem newItem) {
            return true;
        }
    }

    class GatewayViewHolder extends ChipViewHolder<GatewayItem>{

        GatewayViewHolder(View itemView, ChipSelectAdapter adapter) {
            super(itemView, adapter);
        }

        @Override
        public void setData(GatewayItem data) {
            super.setData(data);
            // The chip label is the gateway's display name, set after the base class has taken the
            // item.
            setLabel(data.getData().getDisplayName());
        }

    }
    /**
     * Private to this adapter, so it only orders add, remove and select against each other and not
     * against other users of the chip list.
     */
    private final Object lock = new Object();

    GatewayListAdapter(Context appContext){
        super(appContext);
    }

    private GatewayItem createItem(NDGateway gateway){
        return new GatewayItem(gateway);
    }

    /**
     * Only the first chip with a matching ID is removed. The list is submitted again even when
     * nothing matched.
     */
    void removeGateway(NDGateway gateway) {
        synchronized (lock) {
            Iterator<GatewayItem> items = getChips().iterator();
            while (items.hasNext()) {
                GatewayItem item = items.next();
                if (item.getData().getID().equals(gateway.getID())) {
                    items.remove();
                    break;
                }
            }
            submitItems(getChips());
        }
    }

    @Override
    public GatewayViewHolder createChipView(View itemView, int viewType){
        return new GatewayViewHolder(itemView, this);
    }

    /**
     * Two passes: the first records and selects the first matching chip, and the second clears
     * every other chip. For chips A, B, C and id "B", position 1 is set and selected, then
     * positions 0 and 2 are cleared. If no ID matches, every chip ends up cleared, but
     * setSelectedPosition is not called, so the stored position keeps its old value.
     */
    void selectGateway(String gatewayId){
        synchronized (lock){
            for (int i = 0; i < getChips().size(); i++) {
                if(getChips().get(i).getData().getID().equals(gatewayId)){
                    setSelectedPosition(i);
                    getChips().get(i).setSelected(true);
                    notifyItemChanged(i);
                    break;
                }
            }
            for (int i = 0; i < getChips().size(); i++) {
                if (!getChips().get(i).getData().getID().equals(gatewayId)) {
                    getChips().get(i).setSelected(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    void addGateway(NDGateway gateway) {
        synchronized (lock){
            // A gateway whose ID is already listed returns early, so neither the list nor
            // submitItems is touched.
            for(GatewayItem item:getChips()){
                if(item.getData().getID().equals(gateway.getID())){
                    return;
                }
            }
            getChips().add(createItem(gateway));
            submitItems(getChips());
        }
    }
}
