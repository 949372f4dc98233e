/*
 * Base list row holder that stores its data item and forwards clicks, with the adapter position,
 * the item and the clicked view, to the listener set through setClickListener; subclasses draw the
 * row in bind and bindPayloads.
 */
package com.quavofen.ecogenie.ui.dashboard.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;

import java.util.List;

public abstract class BaseCardViewHolder<T extends DiffListController.DiffItem> extends RecyclerView.ViewHolder implements View.OnClickListener {
    private T data;
    private LegacyItemListener clickListener;

    public BaseCardViewHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public abstract void bind();

    public abstract void bindPayloads(List<Integer> payloads);

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if (clickListener != null)
            clickListener.onItemAction(getAdapterPosition(), getData(), v);
    }

    public void setClickListener(LegacyItemListener clickListener) {
        this.clickListener = clickListener;
    }
}
