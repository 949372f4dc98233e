/*
 * Adapts two lists of DiffItem to DiffUtil.Callback, answering every per-position question by
 * asking the item from the old list about the item at the new position.
 */
package com.quavofen.ecogenie.widget.paging;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

@Deprecated
public class DiffCallback<T extends DiffListController.DiffItem> extends DiffUtil.Callback {

    /**
     * Both lists are held by reference, so they must stay unchanged while DiffUtil computes the
     * diff.
     */
    private List<T> oldList;
    private List<T> newList;

    public DiffCallback(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        T oldItem = oldList.get(oldItemPosition);
        T newItem = newList.get(newItemPosition);
        // Returns the old item's int change flags, boxed, as the payload handed to the adapter for
        // a changed item.
        return oldItem.getChangeFlags(newItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        T oldItem = oldList.get(oldItemPosition);
        T newItem = newList.get(newItemPosition);
        return oldItem.isSameItem(newItem);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        T oldItem = oldList.get(oldItemPosition);
        T newItem = newList.get(newItemPosition);
        return oldItem.isSameContent(newItem);
    }
}
