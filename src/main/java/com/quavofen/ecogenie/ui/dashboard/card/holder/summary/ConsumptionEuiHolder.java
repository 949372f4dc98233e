/*
 * A summary form of the consumption card that compares the peak rate with the off-peak rate
 * instead of costs over periods. refreshFull sets both bar guidelines directly and fills in the
 * two cost texts. The tabs get a listener of this class in place of the period-switching one, and
 * every message simply redraws the card.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.summary;

import android.graphics.Color;
import android.text.Html;
import android.view.View;

import com.quavofen.ecogenie.ui.dashboard.adapter.CardListAdapter;
import com.quavofen.ecogenie.ui.dashboard.card.holder.base.ConsumptionCardHolder;
import com.quavofen.nextenergy.R;

public class ConsumptionEuiHolder extends ConsumptionCardHolder {

    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                default:
                    break;
            }
        }
    };

    public ConsumptionEuiHolder(View itemView, CardListAdapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitleWithDemo(R.string.lab_tit_eui, R.drawable.bg_consumption_card_sm_header, R.drawable.ic_consumption_card, true);
    }

    @Override
    public void onBindCard() {
        super.onBindCard();

        // This replaces the listener that the superclass onBindCard has just installed, so tab
        // clicks no longer change the period or redraw the bars.
        setTabListener(tabClickListener);
        refreshFull();
    }

    @Override
    public void refreshFull() {
        refreshGatewayText();

        showLoading(CardSize.Big, false);
        // The day tab is marked selected here, but the other tabs keep whatever selection they
        // had.
        dayTab.setSelected(true);
        String lastCostString = "";
        String currCostString = "";

        // The larger rate fills its bar and the other is scaled against it. Peak 30 and off-peak
        // 20 give left 1 and right 0.667. Peak 10 and off-peak 20 give right 1 and left 0.5. When
        // both rates are 0, both bars are full. The positions are set at once, not through
        // postToUi.
        int curr = getData().getPeakRate();
        int last = getData().getOffPeakRate();
        if(curr > last) {
            setGuidelinePosition(leftBarGuideline, 1);
            setGuidelinePosition(rightBarGuideline, last * 1f / curr);
        } else {
            setGuidelinePosition(rightBarGuideline, 1);
            setGuidelinePosition(leftBarGuideline, last > 0 ? curr * 1f / last : 1);
        }

        // The left text shows the peak rate and the right text shows the off-peak rate, matching
        // the bars above.
        lastCostString = String.format(getContext().getString(R.string.str_dashboard_card_consump_cost), Integer.toString(getData().getPeakRate()));
        currCostString = String.format(getContext().getString(R.string.str_dashboard_card_consump_cost), Integer.toString(getData().getOffPeakRate()));

       currCost.setTextColor(Color.rgb(18, 134, 130));

        lastCost.setText(Html.fromHtml(lastCostString));
        currCost.setText(Html.fromHtml(currCostString));
    }

    @Override
    public void refreshGatewayText() {
        if (gatewayText != null) {
            String title = getData().getTitle();
            if (!gatewayText.getText().toString().equals(title)) {
                gatewayText.setText(title);
            }
        }
    }

    @Override
    public void refreshWithPayload(int message) {
        // Every message, whatever its code, leads to a full redraw.
        refreshFull();
    }

    /**
     * Both connection callbacks are empty, so connection changes never alter this card.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
