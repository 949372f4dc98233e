/*
 * Header row of the share list that shows its HeaderShareItem's section title; bind draws it and
 * payload updates change nothing.
 */
package com.quavofen.ecogenie.ui.dashboard.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.share.item.HeaderShareItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class ShareSectionViewHolder extends BaseCardViewHolder<HeaderShareItem> {

    public static int layoutSection = R.layout.recyclerview_item_share_section;

    private TextView titleView;

    public ShareSectionViewHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        titleView = itemView.findViewById(R.id.recyclerview_item_share_section_title);
    }

    @Override
    public void bind() {
        bindTitle();
    }

    @Override
    public void bindPayloads(List<Integer> payload) {

    }

    public void bindTitle() {
        // Needs setData to have run first, because getData() is read without a null check.
        titleView.setText(getData().getTitle());
    }


}
