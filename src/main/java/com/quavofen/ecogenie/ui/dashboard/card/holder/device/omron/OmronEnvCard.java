/*
 * Environment-sensor card bound to the data class of the same simple name, which is written fully
 * qualified to avoid the clash; it supplies its title icon and offline message, and OmronCardBase
 * picks the env title template for it.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.device.omron;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import com.quavofen.nextenergy.R;

public class OmronEnvCard extends OmronCardBase<com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard> {
    public OmronEnvCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_omron_sensor_offline_error;
    }

    @Override
    protected int getTitleIconRes() {
        return R.drawable.ic_omron_env_dashboard_card;
    }
}
