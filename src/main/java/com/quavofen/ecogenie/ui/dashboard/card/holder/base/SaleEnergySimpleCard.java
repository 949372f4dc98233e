package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.nextenergy.R;

/**
 * Sale energy simple card
 */
public class SaleEnergySimpleCard extends SaleEnergyCard {

    /**
     * Construct a card holder.
     *
     * @param view       the root view
     * @param dispatcher dispatcher for events
     */
    public SaleEnergySimpleCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    /**
     * Replaces the parent's dark-title small header with the white-title header; all binding and
     * refresh logic is inherited from SaleEnergyCard.
     */
    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitle(R.string.lab_tit_pei, R.drawable.bg_sale_energy_card_pwd_header, R.drawable.ic_sale_energy_card);
    }

    /**
     * Swaps the parent's smart meter offline message for the distribution board one.
     */
    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_distribution_board_offline_error;
    }
}
