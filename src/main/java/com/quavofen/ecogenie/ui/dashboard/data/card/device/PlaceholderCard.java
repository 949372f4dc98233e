/*
 * Fills the dashboard with a card of view type -3 when no other card exists. It has no owner or
 * accessory, so attach and detach do nothing. Any two placeholders are the same item with the same
 * contents and produce a null change payload, so the adapter never rebinds one for a change.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.device;

import android.content.Context;
import android.os.Handler;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.mirilin.lib.accessory.device.NDAccessory;

public class PlaceholderCard extends BaseCardData {

    public PlaceholderCard(Context context) {
        // View type -3 is what DashboardCardsManager.onAccessoryGone checks to keep this card; the
        // owner and accessory id are null.
        super(context, -3, null, null);
    }

    @Override
    public boolean areContentsTheSame(Object first, Object second) {
        return isSameData((PlaceholderCard) first, (PlaceholderCard) second);
    }

    @Override
    public boolean areItemsTheSame(Object first, Object second) {
        return hasSameContent((PlaceholderCard) first, (PlaceholderCard) second);
    }

    @Override
    public Object getChangePayload(Object first, Object second) {
        return computeDiff((PlaceholderCard) first, (PlaceholderCard) second);
    }

    @Override
    public boolean isSameCard(BaseCardData first, BaseCardData second) {
        return hasSameContent((PlaceholderCard) first, (PlaceholderCard) second);
    }

    public boolean hasSameContent(PlaceholderCard first, PlaceholderCard second) {
        // Only view types are compared, and every placeholder uses -3, so two placeholders always
        // match.
        if (first.getViewType() == second.getViewType())
            return true;
        else
            return false;

    }

    @Override
    public void onAccessoryDetached(NDAccessory accessory) {

    }

    @Override
    public void onAccessoryAttached(NDAccessory accessory, Handler handler) {

    }

    public boolean isSameData(PlaceholderCard first, PlaceholderCard second) {
        return true;
    }

    public Object computeDiff(PlaceholderCard first, PlaceholderCard second) {
        // A null payload means there are no partial changes to bind.
        return null;
    }
}
