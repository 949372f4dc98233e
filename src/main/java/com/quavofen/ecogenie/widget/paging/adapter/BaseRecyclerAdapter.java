/*
 * RecyclerView adapter whose list lives in an AsyncListDiffer: submitItems hands a copy of the
 * caller's list to the differ, which diffs it against the current list off the main thread and
 * notifies this adapter. Comparisons are delegated to the ListItem entries themselves, binding
 * only stores the item in the holder, and attach and detach events make holders register or clear
 * themselves as the item's listener. Item actions are forwarded to an optional listener.
 */
package com.quavofen.ecogenie.widget.paging.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.widget.paging.BindableViewHolder;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.ecogenie.widget.listener.ItemListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<VH extends BindableViewHolder<DATA>, DATA extends ListItem> extends
        RecyclerView.Adapter<VH> implements ItemListener<DATA> {

    private ItemListener<DATA> itemClickListener;

    private final Object lock = new Object();

    /**
     * Delegates to the old item, since every ListItem is its own ItemCallback; contents are
     * compared only when both items have the same class, otherwise they count as changed.
     */
    private final DiffUtil.ItemCallback<DATA> diffCallback =
            new DiffUtil.ItemCallback<DATA>() {
                @Override
                public boolean areItemsTheSame(DATA oldItem, DATA newItem) {
                    return oldItem.areItemsTheSame(oldItem, newItem);
                }

                @Override
                public boolean areContentsTheSame(DATA oldItem, DATA newItem) {
                    if (oldItem.getClass().equals(newItem.getClass())) {
                        return oldItem.areContentsTheSame(oldItem, newItem);
                    }
                    return false;
                }

                @Override
                public Object getChangePayload(DATA oldItem, DATA newItem) {
                    return oldItem.getChangePayload(oldItem, newItem);
                }
            };

    private final AsyncListDiffer<DATA> differ = new AsyncListDiffer<>(this, diffCallback);

    public void setItemClickListener(ItemListener<DATA> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public abstract VH inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int vewType);

    public List<DATA> getItems() {
        // The differ's current list is read-only and is replaced, not mutated, when a submitted
        // diff completes.
        return differ.getCurrentList();
    }

    public DATA getItem(int position) {
        return differ.getCurrentList().get(position);
    }

    public void updateSelection(int event) {
        // Maps the selection mode to the flag passed to selectable items
        int eventId = -1;
        switch (event) {
            case 0: {
                eventId = 65526;
                break;
            }
            case 1:
            case 2: {
                eventId = 65527;
                break;
            }
            default: {
                break;
            }
        }
        // Event values other than 0, 1 and 2 leave eventId at -1, so no item is touched; items
        // that are not SelectableItem are skipped.
        if (eventId > 0) {
            for (DATA data : getItems()) {
                if (data instanceof ListItem.SelectableItem) {
                    ((ListItem.SelectableItem) data).setSelectionFlags(eventId);
                }
            }
        }
    }

    public void bindItem(VH viewHolder, int position) {
        // Binding only stores the item; drawing it is left to subclasses or the holder.
        viewHolder.setData(getItem(position));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself and is then passed to inflateViewHolder when a
        // holder is created.
        return differ.getCurrentList().get(position).getViewType();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        holder.setAttached(true);
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        holder.setAttached(false);

    }

    @Override
    public void onItemAction(int index, DATA item, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemAction(index, item, view);
        }
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public void submitItems(List<DATA> items) {
        synchronized (lock) {
            // Copying gives the differ its own list instance: later edits to the caller's list do
            // not reach it, and AsyncListDiffer ignores a resubmitted identical list.
            differ.submitList(new ArrayList<>(items));
        }

    }

}
