package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.nextenergy.R;

/**
 * Budget card
 */
public class BudgetCard extends BudgetCardHolder {
    /**
     * Construct a card holder.
     *
     * @param view       the root view
     * @param dispatcher dispatcher for events
     */
    public BudgetCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    /**
     * White-title style pairing the monthly budget label with the budget header background and
     * icon.
     */
    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitle(R.string.monthly_budget, R.drawable.bg_budget_card_pwd_header, R.drawable.ic_budget_card);
    }

    /**
     * The offline message names the distribution board, the same as on the consumption card.
     */
    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_distribution_board_offline_error;
    }
}
