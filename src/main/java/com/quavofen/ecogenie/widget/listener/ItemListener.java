package com.quavofen.ecogenie.widget.listener;

import android.view.View;

import com.quavofen.ecogenie.widget.paging.ListItem;

/**
 * Item action listener for list items.
 */
public interface ItemListener<DATA extends ListItem> {

    /**
     * Call while item action happen.
     * @param position position of item in adapter
     * @param data data of item
     * @param view view of clicked area
     */
    void onItemAction(int position, DATA data, View view);

}
