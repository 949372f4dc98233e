/*
 * Builds a settings row from a layout it inflates into itself, with a title, an optional subtitle
 * and an arrow. hasSubtitle records whether subtitle text was ever set, so setEnable can hide the
 * subtitle when the row is disabled and bring it back when it is reenabled; rows that never got a
 * subtitle keep it hidden.
 */
package com.quavofen.ecogenie.ui.devicesetting.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.TextColorUtil;

import com.quavofen.nextenergy.R;

public class SettingsItemConstraintLayout extends RelativeLayout {
    private TextView titleView;
    private TextView subtitleView;
    private ImageView arrowView;
    /**
     * Set by either subtitle setter and never cleared, so once any text was given, setEnable(true)
     * shows the subtitle again.
     */
    private boolean hasSubtitle = false;

    public SettingsItemConstraintLayout(Context context) {
        this(context, null);
    }

    public SettingsItemConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.item_dashboard_settings_item, this);

        titleView = findViewById(R.id.item_title);
        subtitleView = findViewById(R.id.item_subtitle);
        // Hidden until a subtitle is set, so rows without one take no space for it.
        subtitleView.setVisibility(View.GONE);
        arrowView = findViewById(R.id.item_arrow);
    }

    public void setArrowVisible(boolean visible) {
        if (visible) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
    }

    public void setTitleTextView(int resId) {
        titleView.setText(resId);
    }

    public void setTitleTextView(String text) {
        titleView.setText(text);
    }

    public void setSubtitleTextView(int resId) {
        hasSubtitle = true;
        subtitleView.setText(resId);
        subtitleView.setVisibility(View.VISIBLE);
    }

    public void setSubtitleTextView(String text) {
        hasSubtitle = true;
        subtitleView.setText(text);
        subtitleView.setVisibility(View.VISIBLE);
    }

    public void setEnable(boolean enable) {
        // Only the title colour and the arrow follow the enabled state; the row view's own enabled
        // flag is not changed, so its click listener still fires.
        TextColorUtil.applyStateColor(titleView, enable);

        arrowView.setEnabled(enable);

        // A disabled row always hides its subtitle, e.g. the camera frequency text disappears
        // while the gateway is unavailable and returns with onGatewayReady.
        if (enable && hasSubtitle) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }
}
