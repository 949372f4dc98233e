/*
 * The view registers itself as its own click listener. A tap inflates the menu resource read from
 * the layout into a new PopupMenu anchored to the view. Picking an item writes the item's title
 * into the text and then passes the item on to the listener set through
 * setOnMenuItemClickListener.
 */
package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.AppCompatTextView;

import com.quavofen.nextenergy.R;

/**
 * A text field that opens its menu (app:comboMenu) as a popup when tapped; the chosen item's
 * title becomes the text and the item goes to the menu item click listener.
 */
public class ComboBox extends AppCompatTextView implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Resource id taken from the comboMenu attribute. It is 0 when the attribute is absent, and
     * then taps do nothing.
     */
    private int menuRes;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
        menuRes = typedArray.getResourceId(R.styleable.ComboBox_comboMenu, 0);
        typedArray.recycle();
        setOnClickListener(this);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (menuRes == 0) {
            return;
        }
        // A new popup is built and inflated on each tap, so no popup state is kept between taps.
        PopupMenu popupMenu = new PopupMenu(getContext(), this);
        popupMenu.inflate(menuRes);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        setText(item.getTitle());
        // The title is shown before the item is forwarded. With no listener set, the click is
        // reported as not handled.
        return menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item);
    }
}
