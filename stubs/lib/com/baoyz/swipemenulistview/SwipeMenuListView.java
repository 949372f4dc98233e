/*
 * Stand-in for com.baoyz.swipemenulistview's SwipeMenuListView (library 1.3.0 is not served). A
 * plain ListView: no swipe gesture; smoothOpenMenu(position) builds the row's menu with the creator
 * (by the adapter's view type) and shows its items as a list dialog; choosing one calls the
 * OnMenuItemClickListener with the position, the menu and the item index.
 */
package com.baoyz.swipemenulistview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void smoothOpenMenu(final int position) {
        if (menuCreator == null || getAdapter() == null || position < 0 || position >= getAdapter().getCount()) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu(getContext(), getAdapter().getItemViewType(position));
        menuCreator.create(menu);
        if (menu.getMenuItems().isEmpty()) {
            return;
        }
        String[] titles = new String[menu.getMenuItems().size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = menu.getMenuItems().get(i).getTitle();
        }
        new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onMenuItemClick(position, menu, which);
                }
            }
        }).show();
    }
}
