/*
 * Row shown for an empty list. All drawing happens in setData, which sets a fixed icon and the
 * item's text; bind and bindPayloads do nothing.
 */
package com.quavofen.ecogenie.ui.dashboard.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.share.item.EmptyShareItem;
import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

import java.util.List;

public class EmptyViewHolder extends BaseCardViewHolder {

    private ImageView iconView;
    private TextView descriptionView;

    public EmptyViewHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        iconView = itemView.findViewById(R.id.view_component_empty_iv_icon);
        descriptionView = itemView.findViewById(R.id.view_component_empty_tv_description);
    }

    @Override
    public void bind() {

    }

    @Override
    public void bindPayloads(List payloads) {

    }

    @Override
    public void setData(DiffListController.DiffItem data) {
        // Items other than EmptyShareItem leave the icon and text as they were. This override does
        // not call super.setData, so getData() keeps its previous value.
        if (data instanceof EmptyShareItem) {
            iconView.setImageResource(R.drawable.ic_member_empty);
            descriptionView.setText(((EmptyShareItem) data).getText());
        }
    }
}
