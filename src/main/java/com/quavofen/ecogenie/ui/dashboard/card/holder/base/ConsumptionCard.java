package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.nextenergy.R;

/**
 * Consumption card
 */
public class ConsumptionCard extends ConsumptionCardHolder {
    /**
     * Construct a card holder.
     *
     * @param view       the root view
     * @param dispatcher dispatcher for events
     */
    public ConsumptionCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    /**
     * White-title style using the same kinds of resources as the budget card, with the consumption
     * label, header and icon.
     */
    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitle(R.string.lab_tit_eui, R.drawable.bg_consumption_card_pwd_header, R.drawable.ic_consumption_card);
    }

    /**
     * The offline message names the distribution board rather than the smart meter.
     */
    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_distribution_board_offline_error;
    }
}
