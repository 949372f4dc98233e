/*
 * Base for control cards, which show connection state by enabling or disabling the header image.
 * The connection callbacks do not call super, so the CardHolder disconnect panel is not toggled
 * for these cards. refreshFull is reduced to the connection check and skips the loading indicator.
 * refreshGatewayText reuses refreshFull, so subclasses rebuild their titles in one place.
 */
package com.quavofen.ecogenie.ui.dashboard.holder.control;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;

public abstract class ControlCard<T extends BaseCardData> extends CardHolder<T> {

    private ImageView controlHeaderImage;

    public ControlCard(View itemView, RecyclerView.Adapter disconnectReason) {
        super(itemView, disconnectReason);

        controlHeaderImage = getItemView().findViewById(R.id.dashboard_control_card_header_image);
    }

    private void setHeaderEnabled(boolean enabled) {
        controlHeaderImage.setEnabled(enabled);
    }

    @Override
    public void onConnected() {
        setHeaderEnabled(true);
    }

    @Override
    public void onDisconnected() {
        setHeaderEnabled(false);
    }

    @Override
    public void onBindCard() {
    }

    @Override
    public void refreshFull() {
        refreshConnectionStatus();
    }

    @Override
    public void refreshGatewayText() {
        refreshFull();
    }
}
