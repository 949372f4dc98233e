/*
 * Dashboard card holder for a solar panel that shows the current power in W, the day's energy in
 * kWh, a weather condition, the panel name and the linked gateway. Views are looked up in the
 * constructor after super returns. A full refresh redraws power, energy and weather, payloads
 * 1001, 1002 and 1003 redraw one each, and other codes get only the superclass handling. The more
 * icon is enabled on connect and follows the data's connection state on disconnect.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.device.solar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.cloudapi.data.WeatherData;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;

/**
 * Solar panel card holder
 */
public class SolarPowerCard extends CardHolder<com.quavofen.ecogenie.ui.dashboard.data.card.solar.SolarPowerCard> {

    private ImageView moreIcon;
    private TextView instantValueTextView,
            cumulativeValueTextView,
            weatherTextView,
            titleTextView,
            connectedToTextView;


    public SolarPowerCard(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
        instantValueTextView = view.findViewById(R.id.dashboard_solar_power_instant_value_tv);
        cumulativeValueTextView = view.findViewById(R.id.dashboard_solar_power_cumulative_value_tv);
        weatherTextView = view.findViewById(R.id.dashboard_solar_power_weather);
        titleTextView = view.findViewById(R.id.dashboard_card_accessory_title);
        connectedToTextView = view.findViewById(R.id.dashboard_water_heater_connected_to_tv);
        moreIcon = view.findViewById(R.id.dashboard_solar_power_iv_more);
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {
        // The holder itself receives the icon's clicks.
        moreIcon.setOnClickListener(this);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        moreIcon.setEnabled(true);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // The data can still report a connection after this callback, and that keeps the icon
        // enabled.
        if (getData().getConnectionState().isConnected()) {
            moreIcon.setEnabled(true);
        } else {
            moreIcon.setEnabled(false);
        }
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        updateInstant();
        updateCumulative();
        updateWeather();
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_solar_panel_offline_error;
    }

    @Override
    public void refreshWithPayload(int payload) {
        super.refreshWithPayload(payload);
        switch (payload) {
            case 1001:
                updateInstant();
                break;
            case 1002:
                updateCumulative();
                break;
            case 1003:
                updateWeather();
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshGatewayText() {
        // The title is the panel name taken as is, unlike the Omron cards, which format it with a
        // template.
        String title = getData().getPanelName();
        titleTextView.setText(title);
        String connectedTo = String.format(getContext().getResources().getString(R.string.str_dashboard_card_linked_gateway), getData().getGatewayDisplayName());
        connectedToTextView.setText(connectedTo);
    }
    private void updateInstant() {
        int instant = getData().getCurrentPower();
        // Integer.MIN_VALUE marks a missing reading; any other value prints as a whole number, so
        // 450 shows as "450 W".
        if(Integer.MIN_VALUE == instant) {
            instantValueTextView.setText("-- W");
        } else {
            instantValueTextView.setText(String.format("%d W", instant));
        }
    }

    private void updateCumulative() {
        float cumulative = getData().getDailyEnergy();
        // Only the exact value -Float.MIN_VALUE, the negative float closest to zero, shows the
        // dash; any other value prints with one decimal in the default locale, so 12.34 shows as
        // "12.3 kWh".
        if(-Float.MIN_VALUE == cumulative) {
            cumulativeValueTextView.setText("-- kWh");
        } else {
            cumulativeValueTextView.setText(String.format("%.1f kWh", cumulative));
        }
    }

    private void updateWeather() {
        WeatherData weather = getData().getPanelInfo();
        // With no panel info, the previous weather text stays on screen.
        if (weather != null) {
            // The condition object writes its own display into the view.
            weather.getCondition().bindTo(getContext(), weatherTextView);
        }
    }
}
