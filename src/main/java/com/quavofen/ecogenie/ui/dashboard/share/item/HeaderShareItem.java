/*
 * Section title row with view type 0; the constructor's context is not kept. Identity and content
 * both compare titles with equals, so a header with the same title text is matched across
 * refreshes. A different title counts as a new row. getTitle is called on this item during
 * comparison, so setTitle must run before the item is diffed.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public class HeaderShareItem extends BaseShareItem {
    private String title;

    public HeaderShareItem(Context context) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isSameItem(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        if (diffItem instanceof HeaderShareItem
                && getTitle().equals(((HeaderShareItem) diffItem).getTitle())) {
            return true;
        }

        return false;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSameContent(DiffListController.DiffItem diffItem) {
        return diffItem instanceof HeaderShareItem
                && ((HeaderShareItem) diffItem).getTitle().equals(getTitle());
    }

    @Override
    public int getChangeFlags(DiffListController.DiffItem diffItem) {
        return 65535;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
