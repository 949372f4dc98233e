/*
 * Holds one bound list item and, while its view is attached, registers itself as that item's
 * position listener so the item can call back into it.
 */
package com.quavofen.ecogenie.widget.paging;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BindableViewHolder<DATA extends ListItem> extends RecyclerView.ViewHolder implements ListItem
        .ItemPositionListener {

    private DATA data;

    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    public DATA getData() {
        return data;
    }

    public void setData(DATA data) {
        this.data = data;
    }

    /**
     * Requires setData to have run first, since getData() is dereferenced; detaching clears the
     * listener so the item no longer holds this holder.
     */
    public void setAttached(boolean isAttach) {
        if (isAttach) {
            getData().setListener(this);
        }
        else {
            getData().setListener(null);
        }

        onAttachedChanged(isAttach);
    }

    protected abstract void onAttachedChanged(boolean isAttach);
}
