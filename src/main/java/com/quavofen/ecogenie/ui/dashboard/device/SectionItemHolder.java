/*
 * Renders a section header row whose only content is the gateway id of its item, drawn when the
 * base class asks for a full redraw. Payload codes do nothing beyond that redraw.
 */
package com.quavofen.ecogenie.ui.dashboard.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.item.GatewayItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class SectionItemHolder extends DeviceItemHolder<GatewayItem> {

    /**
     * Layout resource for section rows, readable without a holder instance.
     */
    public static int layoutId = R.layout.recyclerview_item_share_section;

    private TextView titleTv;

    public SectionItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        titleTv = itemView.findViewById(R.id.recyclerview_item_share_section_title);
    }

    @Override
    public void showOfflineState() {
        bindTitle();
    }

    public void bindTitle() {
        // The gateway id is shown as given, as the header text.
        titleTv.setText(getData().getGatewayId());
    }

    @Override
    public void applyPayload(List<Integer> payload) {

    }
}
