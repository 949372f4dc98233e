package com.quavofen.ecogenie.ui.dashboard.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @TargetApi(21)
    public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrolling
        return !this.scrollingEnabled ? false : super.onInterceptTouchEvent(ev);
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, refusing ACTION_DOWN means this view gets no further events from that
        // gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // if we can scroll pass the event to the superclass
            return this.scrollingEnabled ? super.onTouchEvent(ev) : false;
        }
        return super.onTouchEvent(ev);
    };

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }
}
