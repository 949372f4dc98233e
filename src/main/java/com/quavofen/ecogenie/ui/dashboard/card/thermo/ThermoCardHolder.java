/*
 * Binds an environment-sensor card that shows a temperature row and a humidity row, each with a
 * "more" button. Both rows reuse one child layout, so the constructor finds each row's text and
 * button inside that row's own container. Values are inserted into format resources and rendered
 * as HTML. refreshFull, onConnected and onDisconnected keep the two buttons' enabled state in step
 * with the connection. refreshWithPayload redraws only the row named by a payload code.
 */
package com.quavofen.ecogenie.ui.dashboard.card.thermo;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;

public class ThermoCardHolder extends CardHolder<ThermoPixiCard> {

    private TextView titleTv;
    private TextView connectedToTv;
    private LinearLayout temperatureLayout;
    private TextView temperatureTv;
    private TextView temperatureMoreBtn;
    private LinearLayout humidityLayout;
    private TextView humidityTv;
    private TextView humidityMoreBtn;

    public ThermoCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);

        titleTv = getItemView().findViewById(R.id.dashboard_thermo_title);
        connectedToTv = getItemView().findViewById(R.id.dashboard_thermo_connected_to_tv);

        temperatureLayout = getItemView().findViewById(R.id.dashboard_thermo_desc_temperature_ll);
        humidityLayout = getItemView().findViewById(R.id.dashboard_thermo_desc_humidity_ll);

        // The two rows share child ids, so each lookup is scoped to its row's layout; a lookup on
        // the whole item view would return the same view for both.
        temperatureTv = temperatureLayout.findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);
        humidityTv = humidityLayout.findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);

        temperatureMoreBtn = temperatureLayout.findViewById(R.id.dashboard_card_thermo_desc_info_btn_more);
        humidityMoreBtn = humidityLayout.findViewById(R.id.dashboard_card_thermo_desc_info_btn_more);
        // The tags are attached so the two buttons can be told apart when both report to the same
        // click listener.
        temperatureMoreBtn.setTag("temperature_more");
        humidityMoreBtn.setTag("humidity_more");

        temperatureMoreBtn.setText(R.string.str_homepage_thermo_temperature_button);
        humidityMoreBtn.setText(R.string.str_homepage_thermo_humidity_button);
    }

    /**
     * Fills the humidity row with the value from getHumidityText. The formatted resource is parsed
     * as HTML, so markup in the string is rendered.
     */
    private void showHumidity() {
        String humidity = getData().getHumidityText();

        String humidityFormat = getContext().getString(R.string.str_dashboard_card_omron_env_humidity);
        String humidityText = String.format(humidityFormat, humidity);
        humidityTv.setText(Html.fromHtml(humidityText));
    }

    /**
     * Fills the temperature row the same way, with the value from getTemperatureText.
     */
    private void showTemperature() {
        String temperature = getData().getTemperatureText();

        String temperatureFormat = getContext().getString(R.string.str_dashboard_card_omron_env_temperature);
        String temperatureText = String.format(temperatureFormat, temperature);
        temperatureTv.setText(Html.fromHtml(temperatureText));
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_thermo_offline_error;
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {
        // The holder itself becomes the listener for both buttons.
        temperatureMoreBtn.setOnClickListener(this);
        humidityMoreBtn.setOnClickListener(this);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Once connected, both buttons are enabled.
        temperatureMoreBtn.setEnabled(true);
        humidityMoreBtn.setEnabled(true);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // The buttons follow the data's own connection state rather than being disabled outright,
        // so they stay enabled if the data still reports connected when this callback fires.
        if (getData().getConnectionState().isConnected()) {
            temperatureMoreBtn.setEnabled(true);
            humidityMoreBtn.setEnabled(true);
        } else {
            temperatureMoreBtn.setEnabled(false);
            humidityMoreBtn.setEnabled(false);
        }
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        showHumidity();
        showTemperature();

        // This repeats the enabled-state rule used in onDisconnected, so a full redraw also
        // restores the buttons to match the current connection.
        if (getData().getConnectionState().isConnected()) {
            temperatureMoreBtn.setEnabled(true);
            humidityMoreBtn.setEnabled(true);
        } else {
            temperatureMoreBtn.setEnabled(false);
            humidityMoreBtn.setEnabled(false);
        }

    }

    @Override
    public void refreshGatewayText() {
        // The title is HTML-escaped before it goes into the HTML format, so characters such as <
        // or & in a name display literally instead of being read as markup. String.valueOf turns a
        // null title into the text "null".
        String name = TextUtils.htmlEncode(String.valueOf(getData().getCardTitle()));
        // The value from getCardTitle goes into the title format, which is rendered as HTML.
        String title = String.format(getContext().getString(R.string.str_dashboard_card_thermo_title), name);
        titleTv.setText(Html.fromHtml(title));

        // The gateway line is plain text, so the display name is inserted without escaping.
        String formatString = getContext().getResources().getString(R.string.str_dashboard_card_linked_gateway);
        String gateway = String.format(formatString, getData().getGatewayDisplayName());
        connectedToTv.setText(gateway);
    }

    @Override
    public void refreshWithPayload(int payload) {
        super.refreshWithPayload(payload);

        // Code 701 redraws only humidity and 702 only temperature; other codes change nothing here
        // beyond the base handling.
        switch (payload) {
            case 701:
                showHumidity();
                break;
            case 702:
                showTemperature();
                break;
            default:
                break;
        }
    }
}
