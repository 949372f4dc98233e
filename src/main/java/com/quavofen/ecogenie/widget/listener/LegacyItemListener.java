package com.quavofen.ecogenie.widget.listener;

import android.view.View;

import com.quavofen.ecogenie.widget.paging.DiffListController;

/**
 * The legacy item action interface.
 *
 * @param <K> item data type, must extends DiffItem.
 */
@Deprecated
public interface LegacyItemListener<K extends DiffListController.DiffItem> {

    /**
     * Call while item action happen.
     * @param position position of item in adapter
     * @param data data of item
     * @param view view of clicked area
     */
    void onItemAction(int position, K data, View view);

}
