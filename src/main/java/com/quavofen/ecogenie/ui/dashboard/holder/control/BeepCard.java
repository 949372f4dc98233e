/*
 * Control card for a beep sensor whose title is HTML built from the card data. Binding makes the
 * whole item clickable and runs refreshFull, which in ControlCard only checks the connection. The
 * resulting onConnected or onDisconnected call first updates the header image, then rewrites the
 * title with or without readings. getCardStyle returns null, so the base constructor sets up no
 * styled header views.
 */
package com.quavofen.ecogenie.ui.dashboard.holder.control;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DecimalMath;
import app.util.HtmlUtil;

import com.quavofen.ecogenie.ui.dashboard.data.card.device.BeepSensorCard;
import com.quavofen.nextenergy.R;

import java.text.DecimalFormat;

public class BeepCard extends ControlCard<BeepSensorCard> {

    private TextView beepTitle;
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public BeepCard(View itemView, RecyclerView.Adapter disconnectReason) {
        super(itemView, disconnectReason);

        beepTitle = getItemView().findViewById(R.id.dashboard_control_card_beep_title);
    }

    @Override
    public void onBindCard() {
        super.onBindCard();
        getItemView().setOnClickListener(this);

        refreshFull();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Names are HTML-escaped before fromHtml parses the text, and String.valueOf turns a null
        // name into the word null. Each reading is rounded by DecimalMath and then printed with
        // the 0.0 pattern, so a humidity of 40 shows as 40.0 and the readings read like 21.5° /
        // 40.0%.
        setBeepTitle(String.format(getContext()
                .getString(R.string.cdata_control_card_beep_content),
                TextUtils.htmlEncode(String.valueOf(getData().getGatewayDisplayName())),
                TextUtils.htmlEncode(String.valueOf(getData().getAccessoryName())),
                String.format("%s° / %s%%",
                        decimalFormat.format(DecimalMath.roundHalfUp(getData().getTemperature(), 1)),
                        decimalFormat.format(DecimalMath.roundHalfUp(getData().getHumidity(), 1)))));
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        setBeepTitle(String.format(getContext()
                .getString(R.string.cdata_control_card_beep_content_disconnect),
                TextUtils.htmlEncode(String.valueOf(getData().getGatewayDisplayName())),
                TextUtils.htmlEncode(String.valueOf(getData().getAccessoryName()))));
    }

    public void setBeepTitle(String text) {
        beepTitle.setText(HtmlUtil.fromHtml(text));
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }
}
