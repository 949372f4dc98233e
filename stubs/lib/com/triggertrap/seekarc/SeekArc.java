/*
 * Stand-in for the SeekArc widget (com.triggertrap:seekarc), which no registry serves here: an arc
 * slider with the members the app calls. Written from its callers (AirConControlView).
 * The range is 0..max, max from android:max (default 100); the arc sweeps 300 degrees starting at
 * the bottom-left, clockwise.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * The start and sweep angles are fixed here, while the library lets its start angle, sweep
     * angle and rotation be set from attributes or setters.
     */
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress = 0;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Max and progress are read from the android namespace, while the library reads its
            // own styled attributes, so app-namespace values set for the library are ignored here.
            max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
            progress = attrs.getAttributeIntValue(ANDROID_NS, "progress", 0);
        }
        arcPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8f);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8f);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        updateProgress(progress, false);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    private void updateProgress(int value, boolean fromUser) {
        int clamped = Math.max(0, Math.min(max, value));
        progress = clamped;
        if (listener != null) {
            listener.onProgressChanged(this, clamped, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        arcRect.set(left, top, left + side, top + side);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        float sweep = max > 0 ? SWEEP_ANGLE * progress / max : 0f;
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    private void updateOnTouch(MotionEvent event) {
        double dx = event.getX() - getWidth() / 2.0;
        double dy = event.getY() - getHeight() / 2.0;
        double angle = Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE;
        while (angle < 0) {
            angle += 360;
        }
        if (angle > SWEEP_ANGLE) {
            return;
        }
        updateProgress((int) Math.round(angle / SWEEP_ANGLE * max), true);
    }
}
