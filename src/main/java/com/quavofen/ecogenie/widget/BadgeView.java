package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Small rounded label (an unread count or a word such as "new") drawn over a coloured pill.
 */
public class BadgeView extends AppCompatTextView {

    private int badgePosition = Gravity.END | Gravity.TOP;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBadgeBackgroundColor(0xFFFF6969);
    }

    public void setBadgeBackgroundColor(int color) {
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(getResources().getDisplayMetrics().density * 10);
        pill.setColor(color);
        setBackground(pill);
    }

    /** Gravity-style position of the badge inside its parent. */
    public void setBadgePosition(int position) {
        badgePosition = position;
    }

    public int getBadgePosition() {
        return badgePosition;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
