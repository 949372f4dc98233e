/*
 * Custom view that draws a time-series chart: a primary and a secondary series, each as bars or
 * lines over horizontal grid rows of reference values, with an optional tooltip for a selected
 * point. onMeasure stores the size, and onDraw lays out point x positions from the labels, builds
 * row y positions from the values, then maps each point's value to a y. Touch down or move selects
 * the primary point nearest in x and redraws. setPhase scales the points between their baseline
 * and their final position. The constructor sets only labelPaint and emptyMessage; drawing data
 * needs the lists, paints, formats and calendar populated first.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.home.budget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import com.quavofen.nextenergy.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class BudgetChartView extends View {

    /**
     * Chosen per series; a series whose type is null is not drawn.
     */
    public enum ChartType {
        BAR,
        LINE,
    }

    /**
     * x and y are screen coordinates rewritten on each onDraw; value is compared exactly against
     * the reference values and against valueA and valueB.
     */
    private class DataPoint {
        long timestamp;
        float x;
        float y;
        double value;
    }

    ChartType primaryType;
    ChartType secondaryType;
    GregorianCalendar calendar;

    Paint barPaint;
    Paint barPaintA;
    Paint barPaintB;
    Paint gridPaint;
    Paint labelPaint;
    Paint linePaint;
    Paint selectionPaint;
    Path selectionPath;
    RectF tooltipRect;
    Paint tooltipPaint;
    Paint tooltipTextPaint;

    /**
     * Parallel to values: index i holds the pixel row of values[i], rebuilt on every draw.
     */
    private ArrayList<Float> yPositions;
    /**
     * Grid reference values with index 0 at the bottom row; assignYPositions reads indices 0 to 2,
     * so it expects at least three.
     */
    private ArrayList<Double> values;
    private List<DataPoint> primaryPoints;
    private List<DataPoint> secondaryPoints;
    private ArrayList<String> labels;
    private String emptyMessage;

    RectF barRect;

    float baseY;
    int tooltipBaselineOffset;
    SimpleDateFormat dateFormat;
    DecimalFormat valueFormat;
    String unit;
    private int selectedIndex;
    /**
     * Animation factor: at 1 points sit at their y; at 0 their y doubles, clamped to baseY.
     */
    private float phase;
    private int width;
    private int height;
    private int textSize;

    /**
     * Points whose value exactly equals valueA or valueB are drawn with barPaintA or barPaintB.
     */
    double valueA;
    double valueB;

    boolean showInfo;
    /**
     * 75 pixels while the tooltip shows, pushing the chart area down to make room for it.
     */
    int infoOffset;

    public BudgetChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint = new Paint();
        emptyMessage = context.getString(R.string.no_data);
    }

    /**
     * Linear scan of primary x positions with the distance truncated to int; a tie keeps the
     * earlier index. Example: x at 40, 100, 160 and touch at 125 give deltas 85, 25, 35, so the
     * result is 1. Returns -1 for a null or empty list.
     */
    public int findNearestIndex(int range) {
        int delta;
        int index = -1;
        int min = Integer.MAX_VALUE;

        if (primaryPoints == null) {
            return -1;
        }

        for (int i = 0; i < primaryPoints.size(); ++i) {
            delta = (int) Math.abs(primaryPoints.get(i).x - range);
            if (delta < min) {
                index = i;
                min = delta;
            }
        }

        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Right edge for grid lines, and the width used to centre the empty message.
        int space = width - 16;

        if (showInfo) {
            infoOffset = 75;
        } else {
            infoOffset = 0;
        }

        // If empty, do not draw chart
        if (primaryPoints == null || primaryPoints.size() == 0) {
            int emptyMessaTextWidth = (int) labelPaint.measureText(emptyMessage);
            canvas.drawText(emptyMessage, (space / 2) - (emptyMessaTextWidth / 2), height / 2, labelPaint);
            return;
        }

        // Determine paddings
        int reservedSpace = (int) labelPaint.measureText("" + String.valueOf(values.get(0)));
        int paddingVertical = 30;
        int paddingHorizontal = 6;

        // Spacing
        int xSpacing = (space - paddingHorizontal) / (labels.size() + 1);
        int ySpacing;

        // Lower boundary
        int marginTop = height - paddingVertical;
        int yStart = height - (paddingVertical + infoOffset);

        // Draw x labels and their respective positions
        for (int i = 0; i < labels.size(); ++i) {
            // Example: reservedSpace 20, xSpacing 39, i = 2 gives 20 + 6 + 78 + 10 = 114.
            float xPos = reservedSpace + paddingHorizontal + (i * xSpacing) + (reservedSpace * 0.5f);

            if (isLabelDay(primaryPoints.get(i))) {
                String labelString = labels.get(i);
                // Every label is centred using the width of label 0.
                float offset = (labelPaint.measureText(labels.get(0)) * 0.5f);
                canvas.drawText(labelString, xPos - offset, marginTop, labelPaint);

                // Draw some visual indicators as to where those labels go
                canvas.drawLine(xPos, marginTop - 40, xPos, marginTop - 20, gridPaint);
            }

            // Each label index also sets that primary point's x, so primaryPoints needs at least
            // as many entries as labels; the secondary series may be shorter.
            primaryPoints.get(i).x = xPos;

            if (i < secondaryPoints.size()) {
                secondaryPoints.get(i).x = xPos;
            }
        }

        canvas.drawText("(" + unit + ")", 0, 20 + infoOffset, labelPaint);
        // Example: height 400, infoOffset 0, textSize 30 gives yStart 370 and, with three values,
        // (370 - 30 - 50) / 2 = 145.
        ySpacing = (int) ((yStart - textSize - 50.0f) / (values.size() - 1));
        // Draw values and lines
        yPositions.clear();
        for (int i = 0; i < values.size(); ++i) {
            // Row 0 is lowest, and each next row sits ySpacing higher. Example: marginTop 370,
            // textSize 30 and ySpacing 145 give rows at 345, 200 and 55.
            float yPos = marginTop - 40 + (textSize * 0.5f) - (i * ySpacing);
            yPositions.add(yPos);
            // A zero value gets no text but still gets its grid line, which starts 10 pixels past
            // the formatted label's width.
            if (values.get(i) != 0) {
                canvas.drawText(valueFormat.format(values.get(i)), 0, yPos + (textSize * 0.5f), labelPaint);
            }
            canvas.drawLine(10 + labelPaint.measureText(valueFormat.format(values.get(i))), yPos, space, yPos, gridPaint);
        }

        // Must follow the row loop, since the mapping reads the freshly built yPositions.
        assignYPositions(primaryPoints);
        assignYPositions(secondaryPoints);

        // Mark the selected point and show its details

        if (showInfo) {

            selectionPath.rewind();
            selectionPath.moveTo(primaryPoints.get(selectedIndex).x, marginTop - paddingVertical);
            // marginTop - height is -30, so with the tooltip shown the line ends at y 45, the
            // tooltip's bottom edge.
            selectionPath.lineTo(primaryPoints.get(selectedIndex).x, marginTop - height + infoOffset);
            canvas.drawPath(selectionPath, selectionPaint);

            // Draw the tooltip
            String infoText = dateFormat.format(primaryPoints.get(selectedIndex).timestamp) + " " + primaryPoints.get(selectedIndex).value + " " + unit;
            float infoLen = (tooltipTextPaint.measureText(infoText) / 2);

            float rectLeft = primaryPoints.get(selectedIndex).x - infoLen - 30;
            float rectTop = marginTop - height + paddingVertical;
            float rectRight = primaryPoints.get(selectedIndex).x + infoLen + 30;
            float rectBottom = marginTop - height + infoOffset;

            // Clamping keeps the box width at 2 * (infoLen + 30); if both edges overflow, the
            // right-edge clamp is applied last and wins.
            if (rectLeft < 0) {
                rectRight = (infoLen + 30) * 2;
                rectLeft = 0;
            }

            if (rectRight > width) {
                rectLeft = width - (infoLen + 30) * 2;
                rectRight = width;
            }

            tooltipRect.set(rectLeft, rectTop, rectRight, rectBottom);
            canvas.drawRoundRect(tooltipRect, 50, 50, tooltipPaint);
            canvas.drawText(infoText, rectLeft + 30, rectBottom - (tooltipBaselineOffset / 2), tooltipTextPaint);

        }

        // Same y as grid row 0, so bars grow up from the lowest row.
        baseY = marginTop - 40 + (textSize * 0.5f);
        // Draw the respective items
        if (secondaryType == ChartType.LINE) {
            drawLines(canvas, secondaryPoints);
        } else if (secondaryType == ChartType.BAR) {
            drawBars(canvas, secondaryPoints, baseY);
        }

        if (primaryType == ChartType.LINE) {
            drawLines(canvas, primaryPoints);
        } else if (primaryType == ChartType.BAR) {
            drawBars(canvas, primaryPoints, baseY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, whatever the measure mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps move events coming after the down; a redraw happens only when the
        // nearest index changes.
        super.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int resultIndex = findNearestIndex((int) x);
            if (resultIndex != -1 && resultIndex != selectedIndex) {
                selectedIndex = resultIndex;
                invalidate();
            }
        }
        return true;
    }

    private void drawBars(Canvas canvas, List<DataPoint> points, float baseY) {
        float top;
        for (int i = 0; i < points.size(); ++i) {
            DataPoint datapoint = points.get(i);
            // y scaled by (2 - phase), clamped to baseY. Example: y 200, baseY 345, phase 0.5
            // gives 300; at phase 0 it gives 400, clamped to 345, an empty bar.
            float last = (datapoint.y + ((1.0f - phase) * datapoint.y));
            top = last > baseY ? baseY : last;
            // Each bar is 8 pixels wide, centred on the point's x.
            barRect.set(datapoint.x - 4, top, datapoint.x + 4, baseY);
            // valueA is checked first, so a value equal to both uses barPaintA.
            if (datapoint.value == valueA) {
                canvas.drawRoundRect(barRect, 10, 10, barPaintA);
            } else if (datapoint.value == valueB) {
                canvas.drawRoundRect(barRect, 10, 10, barPaintB);
            } else {
                canvas.drawRoundRect(barRect, 10, 10, barPaint);
            }
        }
    }

    @Keep
    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
        if (phase == 1.0f) {

        }
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setShowInfo(boolean showInfo) {
        if (this.showInfo != showInfo) {
            this.showInfo = showInfo;
            invalidate();
        }
    }


    /**
     * Draws n - 1 segments, so a single point draws nothing; endpoints use the same phase scaling
     * and clamp as bars.
     */
    private void drawLines(Canvas canvas, List<DataPoint> points) {
        for (int i = 0; i < points.size() - 1; ++i) {
            DataPoint from = points.get(i);
            DataPoint to = points.get(i + 1);
            float yStartCache = from.y + ((1.0f - phase) * from.y);
            float yStart = yStartCache > baseY ? baseY : yStartCache;

            float yEndCache = to.y + ((1.0f - phase) * to.y);
            float yEnd = yEndCache > baseY ? baseY : yEndCache;

            canvas.drawLine(from.x, yStart, to.x, yEnd, linePaint);
        }
    }

    /**
     * Reuses the shared calendar field; only days 5, 10, 15, 20, 25 and 30 get a label.
     */
    private boolean isLabelDay(DataPoint point) {
        calendar.setTime(new Date(point.timestamp));
        return calendar.get(Calendar.DAY_OF_MONTH) % 5 == 0;
    }

    /**
     * The inner loop sets y on any exact row match. The chain then sets it again for any value
     * equal to, above or below row 1, using rows 0 to 2 only. Example: values [0, 50, 100] with
     * rows [345, 200, 55]. Value 75 gives 55 + 25/50 * 145 = 127.5. Value 25 gives 200 + 25/50 *
     * 145 = 272.5.
     */
    private void assignYPositions(List<DataPoint> points) {
        for (int i = 0; i < points.size(); ++i) {
            DataPoint datapoint = points.get(i);
            double value = datapoint.value;

            for (int j = 0; j < values.size(); ++j) {
                if (value == values.get(j)) {
                    datapoint.y = yPositions.get(j);
                }
            }

            if (value == values.get(0)) {
                datapoint.y = yPositions.get(0);
            } else if (value == values.get(1)) {
                datapoint.y = yPositions.get(1);
            } else if (value == values.get(2)) {
                datapoint.y = yPositions.get(2);
            } else if (value > values.get(1)) {
                datapoint.y = (float) (yPositions.get(2) + (values.get(2) - value) / (values.get(2) - values.get(1)) * (yPositions.get(1) - yPositions.get(2)));
            } else if (value < values.get(1)) {
                datapoint.y = (float) (yPositions.get(1) + (values.get(1) - value) / (values.get(1) - values.get(0)) * (yPositions.get(0) - yPositions.get(1)));
            }
        }
    }
}
