/*
 * Renders an accessory row in the device list: an icon, the accessory name, a subtitle, a status
 * icon and an error marker. showOfflineState draws the whole row. applyPayload handles only code
 * 65525, which refreshes the name and status. bindData stores the item through the base class and
 * makes the whole row clickable.
 */
package com.quavofen.ecogenie.ui.dashboard.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.item.DashboardItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.AccessoryItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class AccessoryItemHolder extends DeviceItemHolder<AccessoryItem> {

    private TextView titleTv;
    private TextView subTitleTv;
    private ImageView iconImage;
    private ImageView optionIcon;
    private ImageView disconnectIcon;

    public AccessoryItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        titleTv = itemView.findViewById(R.id.device_list_item_accessory_title);
        subTitleTv = itemView.findViewById(R.id.device_list_item_accessory_sub_title);
        iconImage = itemView.findViewById(R.id.device_list_item_accessory_icon);
        optionIcon = itemView.findViewById(R.id.device_list_item_accessory_option_icon);
        disconnectIcon = itemView.findViewById(R.id.device_list_item_accessory_disconnect);
    }

    @Override
    public void showOfflineState() {
        bindTitleAndIcon();
        bindOptionAndDisconnect();
    }

    /**
     * A NullPointerException thrown while reading the accessory name is printed and swallowed, so
     * the subtitle is still set afterward.
     */
    private void bindTitleAndIcon() {
        iconImage.setImageResource(getData().getIconRes());
        try {
            titleTv.setText(getData().getAccessoryName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        subTitleTv.setText(getData().getTitle());
    }

    private void bindOptionAndDisconnect() {
        // The status supplies its own icon, and the disconnect marker is shown only when the
        // status equals ERROR; it is hidden for every other status.
        optionIcon.setImageResource(getData().getStatus().getIconRes());
        disconnectIcon.setVisibility((getData().getStatus().equals(DashboardItem.ItemStatus.ERROR)) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyPayload(List<Integer> payload) {
        // Codes are applied in list order, one at a time.
        for (Integer i : payload) {
            applyUpdate(i);
        }
    }

    private void applyUpdate(int i) {
        switch (i) {
            case 65525:
                try {
                    // The title is rewritten only when the displayed text differs from the current
                    // accessory name.
                    if (!titleTv.getText().toString().equals(getData().getAccessoryName())) {
                        titleTv.setText(getData().getAccessoryName());
                    }
                    bindOptionAndDisconnect();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                bindOptionAndDisconnect();
                break;
            default:
                break;
        }
    }

    @Override
    public void bindData(AccessoryItem data) {
        super.bindData(data);
        // The whole row reports clicks through the base holder's onClick.
        itemView.setOnClickListener(this);
    }
}
