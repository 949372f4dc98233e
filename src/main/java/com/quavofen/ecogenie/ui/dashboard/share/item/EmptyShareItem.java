/*
 * Placeholder row holding one message, with view type 3. Any two EmptyShareItem rows count as the
 * same row. Content equality delegates to equals, and the change flags are the same constant the
 * other rows return.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public class EmptyShareItem extends BaseShareItem {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean isSameContent(DiffListController.DiffItem diffItem) {
        return this.equals(diffItem);
    }

    public String getText() {
        return text;
    }

    @Override
    public int getChangeFlags(DiffListController.DiffItem diffItem) {
        return 65535;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public boolean isSameItem(DiffListController.DiffItem diffItem) {
        return diffItem instanceof EmptyShareItem;
    }
}
