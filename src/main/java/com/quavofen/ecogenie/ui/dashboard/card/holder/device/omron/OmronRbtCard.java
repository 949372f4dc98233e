/*
 * Sensor card bound to the OmronRbtCard data class; it supplies its own title icon and offline
 * message, and OmronCardBase picks the RBT title template because the holder is this class.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.device.omron;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import com.quavofen.nextenergy.R;

public class OmronRbtCard extends OmronCardBase<com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronRbtCard> {

    public OmronRbtCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_rbt_sensor_offline_error;
    }

    @Override
    protected int getTitleIconRes() {
        return R.drawable.ic_omron_rbt_dashboard_card;
    }
}
