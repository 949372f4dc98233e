/*
 * Shows a fixed placeholder row for an empty device list, with a set icon and description set on
 * bind. It ignores offline redraws and payload codes.
 */
package com.quavofen.ecogenie.ui.dashboard.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.item.EmptyItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class EmptyItemHolder extends DeviceItemHolder<EmptyItem> {

    private ImageView iconImage;
    private TextView descriptionTv;

    public EmptyItemHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        iconImage = itemView.findViewById(R.id.view_component_empty_iv_icon);
        descriptionTv = itemView.findViewById(R.id.view_component_empty_tv_description);
    }

    @Override
    public void bindData(EmptyItem data) {
        // The base bind still stores the item and registers the holder as its listener before the
        // fixed image and text are set.
        super.bindData(data);

        iconImage.setImageResource(R.drawable.ic_member_empty);
        descriptionTv.setText(R.string.str_device_list_empty_state);
    }

    @Override
    public void showOfflineState() {

    }

    @Override
    public void applyPayload(List<Integer> payload) {

    }
}
