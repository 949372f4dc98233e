/*
 * Dashboard card holder that shows yesterday's and accumulated sold energy in kWh and a detail
 * button, all read from a SaleEnergyCardData. A full refresh redraws both figures and the button,
 * while refreshWithPayload redraws a single part for codes 301, 501, 502, 503 and 65524. Each
 * figure update first ends the loading state and then shows or hides the incomplete-data panel
 * based on hasNoData. The button is enabled only while firmware is checked and the connection is
 * up, and the connect and disconnect callbacks apply that rule again.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DecimalMath;
import app.util.HtmlUtil;

import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.nextenergy.R;

public class SaleEnergyCard extends EnergyItemHolder<SaleEnergyCardData> {
    private TextView yesterdayTextView, accumulatedTextView, detailButton;

    {
        yesterdayTextView = getItemView().findViewById(R.id.dashboard_card_sale_energy_yesterday_textview);
        accumulatedTextView = getItemView().findViewById(R.id.dashboard_card_sale_energy_accumulated_textview);
        detailButton = getItemView().findViewById(R.id.dashboard_card_sale_energy_detail_button);
    }

    public SaleEnergyCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    @Override
    public CardStyle getCardStyle() {
        return CardStyle.create(R.string.lab_tit_pei, R.color.dashboard_card_title_dark, R.drawable.bg_sale_energy_card_sm_header,
                R.drawable.ic_sale_energy_card);
    }

    @Override
    public void onBindCard() {
        // The holder itself is the button's click listener.
        detailButton.setOnClickListener(this);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        updateDetailButton();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // The data may still report a connection after this callback, and then the firmware rule
        // decides; otherwise the button is always disabled.
        if (getData().getConnectionState().isConnected()) {
            updateDetailButton();
        } else {
            detailButton.setEnabled(false);
        }
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        updateYesterday();
        updateAccumulated();
        updateDetailButton();
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_smart_meter_offline_error;
    }

    @Override
    public int dataIncompletePanelId() {
        return R.id.dashboard_card_sale_energy_virgin_panel;
    }

    @Override
    public int dataIncompleteStubId() {
        return R.id.dashboard_card_sale_energy_virgin_viewstub;
    }

    @Override
    public void refreshWithPayload(int payload) {
        super.refreshWithPayload(payload);
        // Payload 301 shows the incomplete panel without checking hasNoData, and unknown codes get
        // only the superclass handling.
        switch (payload) {
            case 301:
                showDataIncomplete(true);
                break;
            case 501:
                refreshFull();
                break;
            case 502:
                updateAccumulated();
                break;
            case 503:
                updateYesterday();
                break;
            case 65524:
                updateDetailButton();
                break;
            default:
                break;
        }
    }

    private void updateDetailButton() {
        // Both conditions are required, so a connected card whose firmware is unchecked still has
        // a disabled button.
        if (getData().isFirmwareChecked() && getData().getConnectionState().isConnected()) {
            detailButton.setEnabled(true);
        } else {
            detailButton.setEnabled(false);
        }
    }

    private void updateYesterday() {
        refreshCard();
        float yesterdayEnergyValue = getData().getYesterdayEnergy();
        // A negative value shows "--", and any other value is rounded to zero decimals and cast to
        // int, so the template receives either an int or a String and its placeholder must accept
        // both, since a %d would throw on "--".
        String yesterdayEnergy = String.format(getContext().getResources().getString(R.string.str_dashboard_card_sale_energy_yesterday_kwh), (yesterdayEnergyValue >= 0)? (int) (DecimalMath.roundFloat(yesterdayEnergyValue, 0)) : "--");
        yesterdayTextView.setText(HtmlUtil.fromHtml(yesterdayEnergy));
    }

    private void updateAccumulated() {
        refreshCard();
        float accumulatedEnergyValue = getData().getAccumulatedEnergy();
        String accumulatedEnergy = String.format(getContext().getResources().getString(R.string.str_dashboard_card_sale_energy_accumulated_kwh), (accumulatedEnergyValue >= 0)? (int) (DecimalMath.roundFloat(accumulatedEnergyValue, 0)) : "--");
        accumulatedTextView.setText(HtmlUtil.fromHtml(accumulatedEnergy));
    }

    /**
     * Each figure update calls this, so whichever figure arrives first ends loading, and during
     * refreshFull it runs twice.
     */
    private void refreshCard() {
        getData().setLoading(false);
        if (getData().hasNoData()) {
            showDataIncomplete(true);
        } else {
            showDataIncomplete(false);
        }
    }
}
