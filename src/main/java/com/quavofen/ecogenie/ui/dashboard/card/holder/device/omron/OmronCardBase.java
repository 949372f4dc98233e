/*
 * Shared holder for environment-sensor cards that draws a title, the linked gateway, and
 * temperature, humidity and discomfort readings from an EnvironmentCard. Subclasses supply the
 * title icon and the offline message, and the title template is chosen by the holder's runtime
 * class. A full refresh redraws the three readings, payloads 801, 802 and 803 redraw one each, and
 * refreshGatewayText redraws the title and the gateway line. The detail button is enabled on
 * connect and follows the data's connection state on disconnect.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.device.omron;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.EnvironmentCard;
import com.quavofen.nextenergy.R;

/**
 * Environment sensor card base class
 */
public abstract class OmronCardBase<T extends EnvironmentCard> extends CardHolder<T> implements View.OnClickListener {
    private TextView titleTextView, temperatureTextView, humidityTextView, discomfortTextView, connectedToTextView;
    private ImageView detailButton, titleIcon;

    {
        titleTextView = getItemView().findViewById(R.id.dashboard_omron_env_title);
        temperatureTextView = getItemView().findViewById(R.id.dashboard_card_omron_env_temperature_tv);
        humidityTextView = getItemView().findViewById(R.id.dashboard_card_omron_env_humidity_tv);
        discomfortTextView = getItemView().findViewById(R.id.dashboard_card_omron_env_discomfort_tv);
        connectedToTextView = getItemView().findViewById(R.id.dashboard_omron_env_connected_to_tv);
        detailButton = getItemView().findViewById(R.id.dashboard_card_omron_env_detail_button);
        titleIcon = getItemView().findViewById(R.id.dashboard_omron_env_title_iv);
    }

    public OmronCardBase(View view, RecyclerView.Adapter dispatcher) {
        super(view, dispatcher);
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {
        detailButton.setOnClickListener(this);
        int iconRes = getTitleIconRes();
        // A value of zero or below leaves whatever icon the layout already shows.
        if (iconRes > 0) {
            titleIcon.setImageResource(iconRes);
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        detailButton.setEnabled(true);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // The data can still report a connection after this callback, and in that case the button
        // stays enabled.
        if (getData().getConnectionState().isConnected()) {
            detailButton.setEnabled(true);
        } else {
            detailButton.setEnabled(false);
        }
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        updateTemperature();
        updateHumidity();
        updateDiscomfort();
    }

    @Override
    public void refreshGatewayText() {
        // The name is HTML-escaped because the title is parsed with Html.fromHtml, so a name such
        // as "A<B" shows literally, and String.valueOf turns a null name into "null".
        String deviceName = TextUtils.htmlEncode(String.valueOf(getData().getSensorName()));
        // Only these two subclasses get a title, and any other subclass leaves titleTextView
        // unchanged.
        if (this instanceof OmronEnvCard) {
            String title = String.format(getContext().getString(R.string.str_dashboard_card_omron_env_title), deviceName);
            titleTextView.setText(Html.fromHtml(title));
        } else if (this instanceof OmronRbtCard) {
            String title = String.format(getContext().getString(R.string.str_dashboard_card_omron_rbt_title), deviceName);
            titleTextView.setText(Html.fromHtml(title));
        }

        // The gateway name is inserted as plain text and is not parsed as HTML.
        String connectedTo = String.format(getContext().getResources().getString(R.string.str_dashboard_card_linked_gateway), getData().getGatewayDisplayName());
        connectedToTextView.setText(connectedTo);
    }

    /**
     * Set up temperature
     */
    public void updateTemperature() {
        String formatTemp = getData().getTemperatureText();
        String temperature = String.format(getContext().getString(R.string.str_dashboard_card_omron_env_temperature), formatTemp);
        // The filled template is parsed as HTML, so markup in the template is rendered rather than
        // shown.
        temperatureTextView.setText(Html.fromHtml(temperature));
    }

    /**
     * Set up humidity
     */
    public void updateHumidity() {
        String formatHumidity = getData().getHumidityText();
        String humidity = String.format(getContext().getString(R.string.str_dashboard_card_omron_env_humidity), formatHumidity);
        humidityTextView.setText(Html.fromHtml(humidity));
    }

    /**
     * Set up discomfort index
     */
    public void updateDiscomfort() {
        setDiscomfort(getData().getDiscomfortIndex());
    }

    /**
     * Set discomfort value
     * @param value a double value of discomfort
     */
    private void setDiscomfort(double value) {
        // EnvironmentCard.getDiscomfortDescription turns the index into text, so the card shows
        // that description rather than the number.
        String discomfortValue = String.format(getContext().getString(R.string.str_dashboard_card_omron_env_discomfort), EnvironmentCard.getDiscomfortDescription(getContext(), value));
        discomfortTextView.setText(Html.fromHtml(discomfortValue));
    }

    protected abstract int getTitleIconRes();

    @Override
    public void refreshWithPayload(int payload) {
        super.refreshWithPayload(payload);
        // Runs after the superclass handling, and codes other than 801 to 803 change nothing here.
        switch (payload) {
            case 801:
                updateHumidity();
                break;
            case 802:
                updateTemperature();
                break;
            case 803:
                updateDiscomfort();
                break;
            default:
                break;
        }
    }
}
