/*
 * Control card for a camera. Its data type shares this class's simple name, hence the fully
 * qualified type argument. Binding makes the item clickable and calls refreshGatewayText, which
 * ControlCard routes to refreshFull and so to the connection check below. In both states the title
 * is rebuilt from the HTML-escaped gateway name, using a separate string resource for the
 * disconnected case.
 */
package com.quavofen.ecogenie.ui.dashboard.holder.control;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.HtmlUtil;

import com.quavofen.nextenergy.R;

public class CameraCard extends ControlCard<com.quavofen.ecogenie.ui.dashboard.data.card.device.CameraCard> {

    private TextView cameraTitle;

    public CameraCard(View itemView, RecyclerView.Adapter disconnectReason) {
        super(itemView, disconnectReason);

        cameraTitle = getItemView().findViewById(R.id.dashboard_control_card_camera_title);
    }

    private void setCameraTitle(String text) {
        cameraTitle.setText(HtmlUtil.fromHtml(text));
    }

    @Override
    public void onBindCard() {
        super.onBindCard();
        getItemView().setOnClickListener(this);
        refreshGatewayText();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        setCameraTitle(String.format(getContext().getString(R.string.cdata_control_card_camera_content),
                TextUtils.htmlEncode(String.valueOf(getData().getGatewayDisplayName()))));
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        setCameraTitle(String.format(getContext().getString(R.string.cdata_control_card_camera_content_disconnect),
                TextUtils.htmlEncode(String.valueOf(getData().getGatewayDisplayName()))));
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    /**
     * Replaces the base check. Both a gateway connection and a ready camera are required. Every
     * failure shows the gateway reason, and nothing is logged.
     */
    @Override
    public void refreshConnectionStatus() {
        // While a check is pending, the card keeps its current state. For example, a connected
        // gateway whose camera is not yet ready still shows the disconnected title.
        if (!getData().isConnectionCheckPending()) {
            if (getData().getConnectionState().isGatewayConnected()
                    && getData().getConnectionState().isCameraReady()) {
                onConnected();
            } else {
                setDisconnectReason(getGatewayDisconnectReason());
                onDisconnected();
            }
        }
    }
}
