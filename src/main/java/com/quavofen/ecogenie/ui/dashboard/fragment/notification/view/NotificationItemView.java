/*
 * Shows one notification row inflated from a layout: an icon, a text line, an arrow and an unread
 * badge that starts hidden. setContent stores the title and detail and renders them. setEnabled
 * recolours the text and arrow, then re-renders through setContent, so the enabled state decides
 * whether the row shows formatted HTML or only the bare title.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.notification.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.util.HtmlUtil;

import com.quavofen.ecogenie.widget.BadgeView;
import com.quavofen.nextenergy.R;

public class NotificationItemView extends ConstraintLayout {
    private ImageView iconView;
    private ImageView arrowView;
    private TextView textView;
    private BadgeView unreadBadge;

    private String title;
    private String detail;

    public NotificationItemView(Context context) {
        super(context);

        initLayout(context, null, 0);
    }

    public NotificationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout(context, attrs, 0);
    }

    public NotificationItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initLayout(context, attrs, defStyleAttr);
    }
    /**
     * Inflating with this view as the parent attaches the layout's children directly to it, which
     * is why the findViewById calls below can find the icon, arrow, text and badge.
     */
    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.notification_entry_list_item, this);

        iconView = findViewById(R.id.icon);
        arrowView = findViewById(R.id.arrow);
        textView = findViewById(R.id.text);
        unreadBadge = findViewById(R.id.unread);
        // Hide new notification indicator
        unreadBadge.setVisibility(View.GONE);
    }
    /**
     * Both values are stored before rendering so setEnabled can redraw the row later. When both
     * are non-null they fill the two arguments of the format string resource; when the detail is
     * null only the title is used. Enabled rows parse the result as HTML, while disabled rows show
     * the stored title as plain text. For example, title "Update" with detail "Saved" gives the
     * formatted pair when enabled and just "Update" when disabled.
     */
    public void setContent(String title, String detail) {
        this.title = title;
        this.detail = detail;

        String content;
        if (title != null && detail != null) {
            content = String.format(getResources().getString(R.string.cdata_normal_notification_entry_card_content), this.title, this.detail);
        } else {
            content = title;
        }

        // Simplify content when item is disabled
        if (isEnabled()) {
            this.textView.setText(HtmlUtil.fromHtml(content));
        } else {
            this.textView.setText(this.title);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first because setContent checks isEnabled, which must already report the new
        // state.
        super.setEnabled(enabled);

        arrowView.setEnabled(enabled);
        if (enabled) {
            textView.setTextColor(Color.BLACK);
            // With no stored title there is nothing to rebuild, so enabling a view that never
            // received content only changes its colours.
            if (title != null) {
                setContent(title, detail);
            }
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.ecogenie_text_color_light_gray));
            // The stored detail is kept so enabling again rebuilds the full content.
            setContent(title, detail);
        }
    }

    /**
     * Also marks the icon visible on each call, so it reappears even if it was hidden before.
     */
    public void setIcon(int icon) {
        iconView.setImageResource(icon);
        iconView.setVisibility(VISIBLE);
    }
}
