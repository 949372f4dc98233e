package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of step dots; the current one is drawn filled, the others as faint dots.
 */
public class DotViewer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dots = 0;
    private int currentDot = 0;

    public DotViewer(Context context) {
        super(context);
    }

    public DotViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDots(int dots) {
        this.dots = dots;
        invalidate();
    }

    public void setCurrentDot(int currentDot) {
        setCurrentDot(currentDot, false);
    }

    /**
     * animate is accepted for the callers; the dot changes at once.
     */
    public void setCurrentDot(int currentDot, boolean animate) {
        this.currentDot = currentDot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dots <= 0) {
            return;
        }
        float radius = Math.min(getHeight() / 2f, getWidth() / (dots * 4f));
        float step = radius * 4f;
        float start = (getWidth() - step * (dots - 1)) / 2f;
        for (int i = 0; i < dots; i++) {
            paint.setColor(i == currentDot ? 0xFF2E7D32 : 0x552E7D32);
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
