/*
 * Drives the monthly budget card. It shows one of three panels: the data-incomplete panel from
 * EnergyItemHolder; a budget panel with a wave, the budget value and the remaining amount; or a
 * no-budget panel with an edit button. The two budget panels are inflated from ViewStubs the first
 * time they are shown, so waveView, valueText and leftText stay null until the budget panel has
 * appeared once. The detail button is enabled only while the firmware has been checked and the
 * connection is up. It is re-evaluated on connect, on disconnect, on a full refresh and on message
 * 65524.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.PermissionChecker;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.widget.WaveView;
import com.quavofen.nextenergy.R;

public class BudgetCardHolder extends EnergyItemHolder<EnergyCardData> {

    /**
     * Field initializers run right after the CardHolder constructor returns, so this lookup relies
     * on getItemView already returning the bound view at that point.
     */
    protected TextView detailButton = getItemView().findViewById(R.id.dashboard_card_budget_detail_button);
    /**
     * waveView, valueText and leftText are assigned only in showBudgetPanel, when the budget stub
     * is inflated, so every use before that point must check them for null.
     */
    protected WaveView waveView;
    protected TextView valueText;
    protected TextView leftText;
    protected TextView editButton;

    /**
     * Both panel fields are looked up again on every showBudgetPanel call. They are null while
     * their stub is still uninflated.
     */
    private View hasBudgetPanel;
    private View noBudgetPanel;

    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitle(R.string.monthly_budget, R.drawable.bg_budget_card_sm_header, R.drawable.ic_budget_card);
    }

    public BudgetCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public void onBindCard() {
        detailButton.setOnClickListener(this);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_smart_meter_offline_error;
    }

    @Override
    public void onConnected() {
        super.onConnected();
        updateDetailButton();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        updateDetailButton();
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        // An unset budget shows the no-budget panel. Otherwise showBudget picks between the budget
        // panel and the data-incomplete panel.
        if (getData().isBudgetUnset()) {
            showEmptyBudget();
        } else {
            showBudget();
        }

        updateDetailButton();
    }

    @Override
    public void refreshWithPayload(int state) {
        super.refreshWithPayload(state);

        // 301 forces the data-incomplete panel. 601 forces the no-budget state. 602 re-decides the
        // state from the data, just as refreshFull does. Other codes only get the base class
        // handling.
        switch (state) {
            case 301:
                showDataIncomplete(true);
                break;
            case 601:
                showEmptyBudget();
                break;
            case 602:
                if (getData().isBudgetUnset()) {
                    showEmptyBudget();
                } else {
                    showBudget();
                }
                break;
            case 65524:
                updateDetailButton();
                break;
            // the wave only animates while the budget panel is shown
            case 65526:
                if(hasBudgetPanel != null && hasBudgetPanel.getVisibility() == View.VISIBLE && waveView != null) {
                    waveView.start();
                }
                break;
            case 65527:
                if(hasBudgetPanel != null && hasBudgetPanel.getVisibility() == View.VISIBLE && waveView != null) {
                    waveView.stop();
                }
                break;
        }
    }

    private void updateDetailButton() {
        if (getData().isFirmwareChecked() && getData().getConnectionState().isConnected()) {
            detailButton.setEnabled(true);
        } else {
            detailButton.setEnabled(false);
        }
    }

    /**
     * Hides the incomplete and budget panels, shows the no-budget panel, and then clears any old
     * values and stops the wave. That way, a budget shown later does not flash stale numbers.
     */
    private void showEmptyBudget() {
        showDataIncomplete(false);
        showBudgetPanel(false);

        // reset all budget value
        if (valueText != null) {
            valueText.setText("");
        }

        if (leftText != null) {
            leftText.setText("");
        }

        if(waveView != null) {
            waveView.stop();
        }
    }

    private void showBudget() {
        // Example: a budget of 100 with 40 remaining shows "100", a wave level of 100/40 and "40"
        // left. With 120 remaining, the left text becomes "--" because 120 is more than 100. A
        // negative budget shows "--" as the value and leaves the wave untouched.
        boolean hasData = getData().hasData();
        int budget = getData().getBudget();

        String text;

        if (hasData) {
            float remaining = getData().getRemaining();
            showDataIncomplete(false);
            String currencySymbol = getData().getUnitLabel();

            showBudgetPanel(true);

            if (budget < 0) {
                text = String.format(getContext().getString(R.string.str_dashboard_card_budget_value), "--", currencySymbol);
            } else {
                text = String.format(getContext().getString(R.string.str_dashboard_card_budget_value), String.valueOf(budget), currencySymbol);
                // The wave is stopped before its level changes and then started again, and only
                // for a budget of zero or more.
                if(waveView != null) {
                    waveView.stop();
                    waveView.setShowBudget(false);
                    waveView.updateLevel(budget, remaining);
                    waveView.start();
                }
            }

            // Html.fromHtml means the string resource can carry markup around the value and the
            // currency symbol.
            valueText.setText(Html.fromHtml(text));

            if (remaining > budget) {
                text = String.format(getContext().getString(R.string.str_dashboard_card_budget_left_value), "--", currencySymbol);
            } else {
                // "%.0f" rounds to a whole number, so 39.6 remaining shows as "40".
                text = String.format(getContext().getString(R.string.str_dashboard_card_budget_left_value), String.format("%.0f", remaining), currencySymbol);
            }
            leftText.setText(Html.fromHtml(text));
        } else {
            // Without data, only the incomplete panel is shown. The budget panels keep whatever
            // visibility they already had.
            showDataIncomplete(true);
        }
    }

    protected void showBudgetPanel(boolean hasBudgetSetting) {
        // After a ViewStub inflates, it leaves the hierarchy and the inflated view takes its
        // place. So a null panel lookup is the test for "not yet inflated", and after inflation
        // the stub lookup returns null.
        ViewStub hasBudgetViewStub = getItemView().findViewById(R.id.dashboard_card_budget_has_set_budget_viewstub);
        hasBudgetPanel = getItemView().findViewById(R.id.dashboard_card_budget_has_set_budget_panel);
        ViewStub noBudgetViewStub = getItemView().findViewById(R.id.dashboard_card_budget_no_set_budget_viewstub);
        noBudgetPanel = getItemView().findViewById(R.id.dashboard_card_budget_no_set_budget_panel);

        if (hasBudgetSetting) {
            if (hasBudgetPanel == null) {
                hasBudgetPanel = hasBudgetViewStub.inflate();
                // The wave and text views exist only inside the inflated layout, so they can be
                // found only after inflate() returns.
                waveView = getItemView().findViewById(R.id.dashboard_card_budget_wave_view);
                valueText = getItemView().findViewById(R.id.dashboard_card_budget_value_tv);
                leftText = getItemView().findViewById(R.id.dashboard_card_budget_left_tv);
            }
            hasBudgetPanel.setVisibility(View.VISIBLE);

            if (noBudgetPanel != null) {
                noBudgetPanel.setVisibility(View.GONE);
            }
        } else {
            if (hasBudgetPanel != null) {
                hasBudgetPanel.setVisibility(View.GONE);
            }

            // Without a gateway, the edit button stays hidden because the permission defaults to
            // false.
            boolean hasPermission = false;
            if (getData().getGateway() != null) {
                hasPermission = PermissionChecker.hasPermission(getContext(), getData().getGateway().getID(), PermissionChecker.Permission.BUDGET_SETTING);
            }

            if (noBudgetPanel == null) {
                noBudgetPanel = noBudgetViewStub.inflate();
            }

            // The edit button is looked up again on each call, and its visibility follows the
            // permission every time the no-budget panel is shown.
            editButton = getItemView().findViewById(R.id.dashboard_card_budget_edit_button);
            editButton.setVisibility(hasPermission ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(this);
            noBudgetPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int dataIncompletePanelId() {
        return R.id.dashboard_card_budget_data_incomplete_panel;
    }

    @Override
    public int dataIncompleteStubId() {
        return R.id.dashboard_card_budget_data_incomplete_viewstub;
    }

}
