/*
 * Draws a horizontal range selector: a gradient bar, a labelled tick scale, a grey band between
 * two selected values and a round thumb at each end, which the user drags to pick a min and max.
 * setupAxis builds one AxisItem per integer from min to max. It must run before the first draw or
 * touch, because the tick lists exist only after it. Each onDraw spaces the ticks evenly across
 * the bar, records their x positions in tickPositions and finds each thumb's x from the selected
 * values. Touch handling snaps a finger x to the nearest recorded position and updates selectedMin
 * or selectedMax. Listener callbacks are posted to a main-looper Handler: onRangeChanged after
 * each draw that places both thumbs, and onRangeChangeFinished on finger up.
 */
package com.quavofen.ecogenie.ui.notification.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.util.UnitFormatter;

import java.util.ArrayList;

public class GradientView extends View {
    /**
     * HUMIDITY_UNIT comes from UnitFormatter.getUnitSymbol and is not used anywhere else in this class.
     */
    public static final String HUMIDITY_UNIT = UnitFormatter.getUnitSymbol("10");
    /**
     * Built once, at the first draw, from that draw's bar left and right, then reused, so later
     * size changes keep the first span.
     */
    private Shader gradient;
    private Paint barPaint = new Paint();
    private RectF barRect = new RectF();
    //tick
    private Paint tickPaint = new Paint();
    //label paint
    private Paint labelPaint = new Paint();
    //thumb
    private Paint thumbPaint = new Paint();

    //selected range
    private int selectedMin, selectedMax; //real range
    /**
     * x of every tick, refilled by each onDraw; findClosestTickIndex searches it, so it is empty
     * until the first draw.
     */
    private ArrayList<Float> tickPositions;
    /**
     * One item per integer value from setupAxis's min to max inclusive, e.g. 20 to 30 gives 11
     * items.
     */
    private ArrayList<AxisItem> ticks;
    private Paint selectedPaint = new Paint();
    private RectF selectedRect = new RectF();
    /**
     * Raw spec size from onMeasure; onDraw ends the bar 25 dp in from it and the partial
     * invalidations use it as their width.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Every tickInterval-th tick gets a mark; setupAxis replaces it with showInterval.
     */
    private int tickInterval = 4;
    /**
     * Labels go on every labelInterval-th mark.
     */
    private int labelInterval = 2;
    private int textSizePx;
    private Handler handler;
    private SelectionChangeListener listener;
    /**
     * These sizes are in dp (textSize in sp) and are converted where used; cornerRadius also sets
     * the bar's height.
     */
    private int cornerRadius = 4;
    private int thumbSize = 12;
    private int tickLength = 5;
    private int textSize = 12;
    /**
     * Pixel x of the max and min thumbs; -1 until a draw finds a tick whose value equals the
     * selection, and drawing and dragging act on the thumbs only when both are above 0.
     */
    private float maxX = -1;
    private float minX = -1;
    /**
     * Which thumb ACTION_MOVE drags: 0 min (also the starting value), 1 max, -1 none after finger
     * up.
     */
    private int dragMode = 0;
    /**
     * Reads selectedMin and selectedMax when it runs, not when it is posted.
     */
    private final Runnable rangeChangeFinishedRunner = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRangeChangeFinished(selectedMin, selectedMax);
            }
        }
    };
    private final Runnable rangeChangeRunner = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRangeChanged(selectedMin, selectedMax);
            }
        }
    };

    /**
     * Each constructor ends in initPaints, which also creates the main-looper handler that the
     * runnables are posted to.
     */
    @SuppressLint("NewApi")
    public GradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    public GradientView(Context context) {
        super(context);
        initPaints();
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is inset 25 dp on each side; at density 2.0 and a width of 400 px it spans 50 to
        // 350.
        int barLeft = dpToPx(25);
        int barRight = measuredWidth - dpToPx(25);
        int barTop = dpToPx(4);
        if (gradient == null) {
            gradient = new LinearGradient(barLeft, 0, barRight, 0, new int[]{Color.parseColor("#82c6d5"), Color.parseColor("#eeffe343"), Color.parseColor("#e1ff5a2d")}, new float[]{0, 0.68f, 1}, Shader.TileMode.CLAMP);
            barPaint.setDither(true);
            barPaint.setShader(gradient);
        }

        // The bar is cornerRadius dp tall and uses the same value for both corner radii.
        barRect.set(barLeft, barTop, barRight, barTop + dpToPx(cornerRadius));
        canvas.drawRoundRect(barRect, dpToPx(cornerRadius), dpToPx(cornerRadius), barPaint);

        //top position of tick
        int tickTop = barTop + dpToPx(12);
        //bottom position of tick
        int tickBottom = tickTop + dpToPx(tickLength);

        // Ticks start and end 1 dp inside the bar ends.
        int start = barLeft + dpToPx(1);
        int end = barRight - dpToPx(1);

        // The divisor is the tick count minus one. With 100 px and 5 ticks the step is 25 and x
        // takes 0, 25, 50, 75, 100, which is one position per tick.
        float width = (end - start) * 1f / (ticks.size() - 1);

        //positions are collected again on every draw
        tickPositions.clear();

        //draw tick
        int tickCount = 0;
        // A mark is drawn every tickInterval ticks and a label every tickInterval * labelInterval
        // ticks. With 4 and 2, marks fall on indices 0, 4, 8, 12 and labels on 0 and 8.
        // The loop counts ticks rather than comparing x with end, as float rounding can carry the
        // last x just past end and drop the last tick.
        for (float x = start; tickCount < ticks.size(); x += width) {
            if (tickCount % tickInterval == 0) {
                canvas.drawLine(x, tickTop, x, tickBottom, tickPaint);
                if (tickCount % (tickInterval * labelInterval) == 0) {
                    float textWidth = labelPaint.measureText(ticks.get(tickCount).label);
                    textWidth = textWidth / 2;
                    // The label is centred on its tick by shifting it left by half its width, and
                    // sits 10 dp plus half the text size below the mark.
                    canvas.drawText(ticks.get(tickCount).label, x - textWidth, tickBottom + dpToPx(10) + textSizePx / 2, labelPaint);
                }
            }
            if (tickCount < ticks.size()) {
                //list tick x point
                tickPositions.add(x);
                // A tick that matches the selection sets that thumb's x; a value not among the
                // ticks leaves the previous x in place.
                if (ticks.get(tickCount).value == selectedMax || ticks.get(tickCount).value == selectedMin) {
                    if (ticks.get(tickCount).value == selectedMax) {
                        maxX = x;
                    }
                    if (ticks.get(tickCount).value == selectedMin) {
                        minX = x;
                    }
                }
            }
            tickCount++;
        }

        // Both thumbs must be located; the -1 starting value keeps the band and thumbs hidden
        // until they are.
        if (maxX > 0 && minX > 0) {
            //draw selected rectangle background
            selectedRect.set(minX, barTop, maxX, barTop + dpToPx(cornerRadius));
            canvas.drawRect(selectedRect, selectedPaint);

            //draw max value thumb
            drawThumb(canvas, maxX, dpToPx(thumbSize / 2), dpToPx(thumbSize / 2), Color.WHITE, 2f, Color.parseColor("#141414"), thumbPaint);

            //draw min value thumb
            drawThumb(canvas, minX, dpToPx(thumbSize / 2), dpToPx(thumbSize / 2), Color.WHITE, 2f, Color.parseColor("#141414"), thumbPaint);

            // A callback is posted after every such draw, so dragging reports each intermediate
            // range.
            if (listener != null) {
                handler.post(rangeChangeRunner);
            }
        }
    }

    /**
     * measuredWidth and measuredHeight keep the raw spec sizes, whatever mode the spec carries.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //calculate width and height
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method returns true, so the view keeps receiving the rest of the gesture.
        super.onTouchEvent(event);
        int motion = event.getAction();
        float x = event.getX();
        event.getY();

        switch (motion) {
            // A down within thumbSize dp of a thumb moves it; the min thumb is tested first, so
            // when both thumbs are that close the min one moves.
            case MotionEvent.ACTION_DOWN:
                if (Math.abs(x - minX) < dpToPx(thumbSize)) {
                    Log.i("Gview", "mix click");
                    moveMinThumb(x);
                } else if (Math.abs(x - maxX) < dpToPx(thumbSize)) {
                    Log.i("Gview", "max click");
                    moveMaxThumb(x);
                }
            // ACTION_DOWN has no break, so a down event also runs this branch and moves the thumb
            // that dragMode names.
            case MotionEvent.ACTION_MOVE:
                Log.i("Gview", "minX: " + minX);
                Log.i("Gview", "maxX: " + maxX);

                if (minX > 0 && maxX > 0) {
                    if (dragMode == 0)
                        moveMinThumb(x);
                    else if (dragMode == 1)
                        moveMaxThumb(x);
                }

                break;

            // Finger up sets dragMode to -1, so a later move drags nothing until moveMinThumb or
            // moveMaxThumb sets it again; the listener then gets the final range.
            case MotionEvent.ACTION_UP:
                dragMode = -1;
                if (listener != null) {
                    handler.post(rangeChangeFinishedRunner);
                }
                break;
        }
        return true;
    }

    /**
     * Calls onRangeChanged at once with the current values, not through the handler, so a new
     * listener starts in sync.
     */
    public void setSelectionChangeListener(SelectionChangeListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onRangeChanged(selectedMin, selectedMax);
        }
    }

    private void initPaints() {
        //tickPaint
        tickPaint.setStrokeWidth(1.0f);
        tickPaint.setColor(Color.parseColor("#141414"));
        tickPaint.setAntiAlias(true);

        // 12 sp becomes pixels using the view's display metrics; at a scaled density of 3.0 this
        // is 36.
        textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        //labelPaint
        labelPaint.setTextSize(textSizePx);
        labelPaint.setColor(Color.rgb(112, 112, 112));
        labelPaint.setAntiAlias(true);

        //selected range
        selectedPaint.setColor(Color.parseColor("#d6d6d6"));
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);

        // The main-looper handler makes listener callbacks run on the UI thread after the current
        // draw or touch returns.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Scans for the index of the recorded tick x nearest xMin; the strict < keeps the lower index
     * on a tie. It returns -1 while tickPositions is empty, before any draw. With positions 0, 25,
     * 50 and xMin 30 it returns 1.
     */
    public int findClosestTickIndex(int xMin) {
        Log.i("Gview", "of: " + xMin);

        float closestDistance = Float.MAX_VALUE;
        int closesttXAxisPoint = -1;

        for (int i = 0; i < tickPositions.size(); i++) {
            float distance = Math.abs(tickPositions.get(i) - xMin);

            if (distance < closestDistance) {
                closestDistance = distance;
                closesttXAxisPoint = i;
            }

        }
        if (closesttXAxisPoint != -1)
            Log.i("Gview", "mXAxisPoint closer: " + String.valueOf(tickPositions.get(closesttXAxisPoint)));
        Log.i("Gview", "closest: " + closesttXAxisPoint);
        return closesttXAxisPoint;
    }

    /**
     * Snaps x to the nearest tick and makes that tick's value the new minimum only if it stays
     * below selectedMax, so dragging never lets min reach max; the redraw then moves the thumb.
     */
    private void moveMinThumb(float x) {
        int closesttXAxisPoint = findClosestTickIndex((int) x);
        if (closesttXAxisPoint != -1) {
            if (closesttXAxisPoint != minX) {
                if (minX <= maxX) {
                    dragMode = 0;
                    if (ticks.get(closesttXAxisPoint).value < selectedMax) {
                        selectedMin = ticks.get(closesttXAxisPoint).value;
                        // Only the strip from the top down to thumbSize dp is marked dirty, which
                        // covers the thumbs and the bar.
                        postInvalidate(0, 0, measuredWidth, dpToPx(thumbSize));
                    }
                }
            }
        }
    }

    /**
     * Throws unless max is above min; the values are not checked against the ticks, and a value
     * that matches none leaves its thumb at its last x.
     */
    public void setSelectedRange(int min, int max) {
        if (max <= min) {
            throw new IllegalArgumentException("max <= min");
        }
        selectedMax = max;
        selectedMin = min;
        postInvalidate(0, 0, measuredWidth, dpToPx(thumbSize));
    }

    /**
     * Works like moveMinThumb, but accepts a tick only if its value is above selectedMin, and sets
     * dragMode to 1.
     */
    private void moveMaxThumb(float x) {
        int closesttXAxisPoint = findClosestTickIndex((int) x);
        if (closesttXAxisPoint != -1) {
            if (closesttXAxisPoint != maxX) {
                if (minX <= maxX) {
                    dragMode = 1;
                    if (ticks.get(closesttXAxisPoint).value > selectedMin) {
                        selectedMax = ticks.get(closesttXAxisPoint).value;
                        postInvalidate(0, 0, measuredWidth, dpToPx(thumbSize));
                    }
                }
            }
        }
    }

    /**
     * The argument order puts selectedMax before selectedMin; labels fall on every second mark.
     */
    @SuppressLint("DefaultLocale")
    public void setupAxis(int min, int max, int showInterval, int selectedMax, int selectedMin, String unitOfValue) {
        setupAxis(min, max, showInterval, 2, selectedMax, selectedMin, unitOfValue);
    }


    /**
     * Rebuilds the ticks for min to max inclusive and sets both selections. max must exceed min,
     * so there are at least two ticks and onDraw's step divisor is nonzero. Unlike
     * setSelectedRange, the selected pair may be equal here.
     */
    public void setupAxis(int min, int max, int showInterval, int labelInterval, int selectedMax, int selectedMin, String unitOfValue) {
        if (max <= min) {
            throw new IllegalArgumentException("max value is small than min value");
        }
        if (showInterval < 1) {
            throw new IllegalArgumentException("show interval must larger than 1");
        }
        if (selectedMax < selectedMin) {
            throw new IllegalArgumentException("selected error");
        }
        tickInterval = showInterval;
        this.labelInterval = labelInterval;
        ticks = new ArrayList<>(max - min);
        tickPositions = new ArrayList<>(max - min);

        for (int temp = min; temp <= max; temp++) {
            AxisItem item = new AxisItem();
            // The label is the integer followed by the unit, e.g. 25 and "%" give "25%".
            item.label = String.format("%d%s", temp, unitOfValue);
            item.value = temp;
            ticks.add(item);
        }

        this.selectedMax = selectedMax;
        this.selectedMin = selectedMin;

        // A full invalidate, because the whole scale changes.
        postInvalidate();
    }

    // Helper methods
    public int dpToPx(final int dp) {
        // Uses the system display metrics rather than the view's, and truncates: at density 2.75,
        // 25 dp gives 68 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * Fills a circle in thumbColor, then strokes an outline whose radius is cut by half the stroke
     * width so the stroke stays inside the fill's edge. The paint's color, style and stroke width
     * are restored afterwards; antialiasing stays on.
     */
    private void drawThumb(Canvas canvas, float thumbCenterX, float thumbCenterY, float thumbRadius, int thumbColor, float outlineWidth, int outlineColor, Paint thumbPaint) {
        int oldColor = thumbPaint.getColor();
        thumbPaint.setColor(thumbColor);

        // draw thumb
        Paint.Style oldStyle = thumbPaint.getStyle();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setAntiAlias(true);
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, thumbPaint);

        // draw outline
        if (outlineWidth > 0) {
            thumbPaint.setColor(outlineColor);
            thumbPaint.setStyle(Paint.Style.STROKE);
            float oldStrokeWidth = thumbPaint.getStrokeWidth();
            thumbPaint.setStrokeWidth(outlineWidth);
            canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius - outlineWidth / 2, thumbPaint);
            thumbPaint.setStrokeWidth(oldStrokeWidth);
        }

        // restore paint
        thumbPaint.setColor(oldColor);
        thumbPaint.setStyle(oldStyle);
    }


    //Listener
    public interface SelectionChangeListener {
        /**
         * Called after each draw that shows both thumbs, and once on registration.
         */
        void onRangeChanged(int min, int max);

        /**
         * Posted on each finger up, even when no thumb moved.
         */
        void onRangeChangeFinished(int min, int max);
    }

    /**
     * value is compared with selectedMin and selectedMax; label is the text drawn under labelled
     * marks.
     */
    private static class AxisItem {
        public String label;
        public int value;
    }
}
