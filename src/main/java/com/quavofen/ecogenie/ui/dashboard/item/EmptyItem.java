/*
 * Placeholder dashboard row with view type 0, a fixed key, no title and icon resource 0. It
 * returns 0 change flags, so comparisons report nothing changed.
 */
package com.quavofen.ecogenie.ui.dashboard.item;

import android.content.Context;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public class EmptyItem extends DashboardItem {

    public EmptyItem(Context context) {
        super(context);
    }

    @Override
    public int getChangeFlags(final DiffListController.DiffItem diffItem) {
        return 0;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isSameItem(final DiffListController.DiffItem diffItem) {
        return false;
    }

    @Override
    public String getKey() {
        // Because the key is fixed, any two EmptyItems have equal content under isSameContent.
        return "EmptyItem";
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
