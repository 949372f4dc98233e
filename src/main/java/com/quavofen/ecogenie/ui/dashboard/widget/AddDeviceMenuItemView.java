/*
 * Menu entry for adding a device. It inflates a layout holding a title, a title icon, a bottom
 * icon and a container, then fills them from XML attributes or from the setters. setEnabled greys
 * the title and icon and stores a flag. setOnClickListener sends clicks through the container,
 * where a wrapper checks that flag at click time, so a listener set before disabling stops firing
 * without being removed. The one- and two-argument constructors reach initLayout through small
 * helpers that pass -1.
 */
package com.quavofen.ecogenie.ui.dashboard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;


import com.quavofen.nextenergy.R;

public class AddDeviceMenuItemView extends ConstraintLayout {
    private TextView titleView;

    private AppCompatImageView bottomIconView;

    private ImageView titleIconView;

    private RelativeLayout container;

    private OnClickListener clickListener;

    /**
     * Read by the container's click wrapper on every click and kept in step with setEnabled.
     */
    boolean clickEnabled = true;

    public AddDeviceMenuItemView(Context context) {
        super(context);

        init(context);
    }

    public AddDeviceMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initWithAttributes(context, attrs);
    }

    public AddDeviceMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initLayout(context, attrs, defStyleAttr);
    }

    /**
     * Resource ids of zero or less are ignored and leave the current image in place, so passing 0
     * means no change.
     */
    public void setBottomIcon(int iconResource) {
        if (iconResource > 0) {
            bottomIconView.setImageResource(iconResource);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        this.clickEnabled = enabled;

        // Set enabled for target views
        if (container != null) {
            container.setEnabled(enabled);
        }
        if (bottomIconView != null) {
            bottomIconView.setEnabled(enabled);
        }

        // Disabled entries use one flat grey for both the icon's colour filter and the title text.
        // Enabling clears the filter so the icon's own colours return, and sets the text back to
        // its normal colour.
        if (!enabled) {
            titleIconView.setColorFilter(Color.rgb(227, 227, 227));
            titleView.setTextColor(Color.rgb(227, 227, 227));
        } else {
            titleIconView.clearColorFilter();
            titleView.setTextColor(Color.parseColor("#5a5a5a"));
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The listener is kept in a field so the wrapper always calls the most recent one. When
        // the container exists, clicks are taken there and the listener receives this view, not
        // the container, as the source; a null listener removes the container's handler. Without a
        // container the listener is set on this view itself, where the enabled flag is not
        // checked.
        clickListener = listener;

        if (container != null) {
            if (clickListener != null) {
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is checked on each click rather than when the wrapper is
                        // installed, so calling setEnabled later takes effect at once.
                        if (clickEnabled) {
                            clickListener.onClick(AddDeviceMenuItemView.this);
                        }
                    }
                });
            } else {
                container.setOnClickListener(null);
            }
        } else {
            super.setOnClickListener(listener);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Same rule as setBottomIcon: ids of zero or less leave the icon unchanged.
     */
    public void setTitleIcon(int iconResource) {
        if (iconResource > 0) {
            titleIconView.setImageResource(iconResource);
        }
    }

    private void init(Context context) {
        initLayout(context, null, -1);
    }

    private void initWithAttributes(Context context, AttributeSet attrs) {
        initLayout(context, attrs, -1);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_add_device_menu_item, this);

        titleView = findViewById(R.id.title);
        bottomIconView = findViewById(R.id.bottom_icon);
        titleIconView = findViewById(R.id.title_icon);
        container = findViewById(R.id.container);

        // Load custom attributes: the title, the title icon and the bottom icon
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AddDeviceMenuItemView, 0, 0);
        try {
            // A resource reference such as @string/... yields a positive id and is loaded as a
            // resource. A literal text value yields 0 here, so it is read with getString instead.
            // A missing attribute leaves the layout's own text in place.
            int titleResId = a.getResourceId(R.styleable.AddDeviceMenuItemView_menuItemTitle, 0);
            if (titleResId > 0) {
                titleView.setText(titleResId);
            } else {
                String title = a.getString(R.styleable.AddDeviceMenuItemView_menuItemTitle);
                if (title != null) {
                    titleView.setText(title);
                }
            }

            int titleIconResId = a.getResourceId(R.styleable.AddDeviceMenuItemView_menuItemTitleIcon, 0);
            if (titleIconResId > 0) {
                titleIconView.setImageResource(titleIconResId);
            }

            int bottomImageResId = a.getResourceId(R.styleable.AddDeviceMenuItemView_menuItemBottomIcon, 0);
            if (bottomImageResId > 0) {
                bottomIconView.setImageResource(bottomImageResId);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            a.recycle();
        }
    }
}
