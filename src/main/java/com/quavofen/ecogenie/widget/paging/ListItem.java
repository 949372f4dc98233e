/*
 * Base for list entries that are also their own DiffUtil.ItemCallback, so an adapter can ask an
 * item to compare itself with another; each item holds one position listener, set by the view
 * holder showing it.
 */
package com.quavofen.ecogenie.widget.paging;

import androidx.recyclerview.widget.DiffUtil;

public abstract class ListItem<DATA extends ListItem> extends DiffUtil.ItemCallback<DATA> {

    private ItemPositionListener listener;

    protected ItemPositionListener getListener() {
        return listener;
    }

    public void setListener(ItemPositionListener listener) {
        this.listener = listener;
    }

    public interface ItemPositionListener {

        public void onPositionChanged(int newPosition);

    }

    public abstract int getViewType();

    public interface SelectableItem {

        void setSelectionFlags(int event);
    }
}
