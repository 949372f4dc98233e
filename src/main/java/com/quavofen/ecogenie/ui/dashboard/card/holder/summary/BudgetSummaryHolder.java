/*
 * A summary form of the budget card. It always shows the budget panel built from the card data,
 * with no data-incomplete state, no no-budget state and no connection handling. onBindCard draws
 * the card straight away through refreshFull. Every message except the two wave start and stop
 * codes redraws the whole card.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.summary;

import android.text.Html;
import android.view.View;

import com.quavofen.ecogenie.ui.dashboard.adapter.CardListAdapter;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.BudgetCardHolder;
import com.quavofen.nextenergy.R;

public class BudgetSummaryHolder extends BudgetCardHolder {

    public BudgetSummaryHolder(View itemView, CardListAdapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitleWithDemo(R.string.monthly_budget, R.drawable.bg_budget_card_sm_header, R.drawable.ic_budget_card, true);
    }

    @Override
    public void onBindCard() {
        super.onBindCard();

        // The connection callbacks are empty here, so the bind itself has to draw the card.
        refreshFull();
    }

    @Override
    public void refreshFull() {
        refreshGatewayText();

        showLoading(CardSize.Big, false);
        int budget = getData().getBudget();
        float remaining = getData().getRemaining();
        String currencySymbol = getData().getUnitLabel();

        // Passing true inflates the budget panel on the first call. That is why valueText and
        // leftText can be used below without null checks.
        showBudgetPanel(true);
        String s = String.format(getContext().getString(R.string.str_dashboard_card_budget_value), String.valueOf(budget), currencySymbol);
        if(waveView != null) {
            waveView.stop();
            waveView.setShowBudget(false);
            waveView.updateLevel(budget, remaining);
            waveView.start();
        }

        valueText.setText(Html.fromHtml(s));

        // "%.2f" keeps two decimals, so 39.6 shows as "39.60". Unlike the base card, a remaining
        // amount above the budget still prints its number rather than "--".
        s = String.format(getContext().getString(R.string.str_dashboard_card_budget_left_value), String.format("%.2f", remaining), currencySymbol);
        leftText.setText(Html.fromHtml(s));

        // Always enabled here, with no check of the firmware or the connection.
        detailButton.setEnabled(true);
    }

    @Override
    public void refreshGatewayText() {
        if (gatewayText != null) {
            String title = getData().getTitle();
            // The text is set only when the title differs, which skips a redundant setText.
            if (!gatewayText.getText().toString().equals(title)) {
                gatewayText.setText(title);
            }
        }
    }

    @Override
    public void refreshWithPayload(int message) {
        // The base class handling is skipped entirely. The wave codes also act without checking
        // whether the budget panel is visible.
        switch (message) {
            case 65526:
                if(waveView != null) {
                    waveView.start();
                }
                break;
            case 65527:
                if(waveView != null) {
                    waveView.stop();
                }
                break;
            default:
                refreshFull();
                break;
        }

    }

    /**
     * Left empty so that none of the superclass connection handling runs, including
     * EnergyItemHolder's data-incomplete panel on connect.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
