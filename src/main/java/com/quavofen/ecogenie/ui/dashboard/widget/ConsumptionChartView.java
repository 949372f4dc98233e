package com.quavofen.ecogenie.ui.dashboard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A view to show a consumption chart which can show more than 1 series of data.
 */
public class ConsumptionChartView extends View {

    /**
     * The interface which is used for callback when the touch selection in the chart
     * starts or ends.
     */
    public interface SelectionCallback {
        /**
         * This callback function is called when the user starts or stops selecting entries
         * by touching the chart.
         *
         * @param selected true if selecting by touch has started; false if it has ended
         */
        void onSelectionChanged(boolean selected);
    }

    public ConsumptionChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    private ArrayList<Double> mValues = new ArrayList<Double>();

    private ArrayList<Float> mYLabelPos = new ArrayList<Float>();
    private SparseArray<Float> xPositions = new SparseArray<Float>();
    private SparseArray<String> labels = new SparseArray<>();

    /**
     * The chart view height.
     */
    private int h;

    /**
     * The chart view width.
     */
    private int w;
    /**
     * The flag to enable user selection.
     */
    boolean selectable;

    /**
     * The callback of selection.
     */
    private SelectionCallback callback;

    /**
     * The index of selected point.
     */
    private int selectedIndex;

    /**
     * {@code true} while the chart is being touched.
     */
    private boolean touching;

    /**
     * The bar paint.
     */
    Paint barPaint;

    /**
     * The bar rectangle.
     */
    RectF barRect;
    /**
     * The half of bar width.
     */
    float barHalfWidth;

    /**
     * The Y position of the bottom of the chart.
     */
    float bottomY;
    /**
     * The line paint.
     */
    Paint linePaint;
    /**
     * The grid line paint.
     */
    Paint gridPaint;
    /**
     * The line path.
     */
    Path linePath;

    /**
     * The path buffer.
     */
    Path pathBuffer;

    /**
     * The selection highlight paint.
     */
    Paint highlightPaint;
    Paint textPaint;

    /**
     * The tooltip value paint.
     */
    Paint valuePaint;
    Paint unitPaint;
    Paint datePaint;

    private SimpleDateFormat rangeDateFormat;
    private SimpleDateFormat tooltipDateFormat;
    String unitX;
    String unitY;

    private DataRange dataRange;
    boolean drawStartEndX;

    Rect textBounds;
    RectF highlightRect;
    RectF tooltipRect;

    public void setMaxYAxis(float maxYAxis) {

    }

    public void setMinYAxis(float minYAxis) {

    }

    public void setDataDigits(int dataDigits) {

    }

    /**
     * Paint the chart in a view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The empty-state text is centred in the area left of the right padding, at a fixed 16sp
        // size.
        int rightX = w - paddingRight;
        if (series == null || series.size() == 0) {
            textPaint.setTextSize(spToPx(16));
            if (this.emptyText != null) {
                int noDataWidth = (int) textPaint.measureText(this.emptyText);
                canvas.drawText(this.emptyText, rightX / 2 - noDataWidth / 2, h / 2, textPaint);
            }
            return;
        }
        textPaint.setTextSize(textSize);

        int bottomY = h - paddingBottom;
        if (unitY != null && unitY.length() > 0) {
            canvas.drawText("(" + unitY + ")", 0, plotTop + unitTop, textPaint);
        }
        // draw text line value in vertical
        float distance = (bottomY - textSize - xAxisGap - plotTop) / (mValues.size() - 1);
        // The plot's left edge becomes the widest formatted y value plus labelSpacing, so the y
        // labels right-align against it.
        float paddingLeft = Float.MIN_VALUE;
        for (int i = 0; i < mValues.size(); i++) {
            float textwidth = (textPaint.measureText(valueFormat.format(mValues.get(i))) + labelSpacing);
            if (textwidth > paddingLeft)
                paddingLeft = textwidth;
        }

        mYLabelPos.clear();
        for (int i = 0; i < mValues.size(); i++) {
            // Index 0 is the lowest grid line. Each later value sits one distance higher, for
            // example i = 2 with distance 100 is 200 px above it.
            float y = textSize * labelScale + bottomY - yAxisGap - i * distance;

            // Later steps read mYLabelPos.get(0) as the bottom grid line and index j as the line
            // for mValues.get(j).
            mYLabelPos.add(y);
            // The lowest grid line gets no value text, only its line.
            if (i != 0)
                canvas.drawText(valueFormat.format(mValues.get(i)), paddingLeft - (textPaint.measureText(valueFormat.format(mValues.get(i))) + labelSpacing), y + (textSize * labelScale), textPaint);
            canvas.drawLine(paddingLeft, y, rightX, y, gridPaint);
        }

        float plotWidth = rightX - paddingLeft;
        // Slots are spread evenly from paddingLeft to rightX. For example, plotWidth 600 and 7
        // slots are 100 px apart, with the last slot at rightX.
        float distance_x = plotWidth / (xPositions.size() - 1);
        for (int i = 0; i < xPositions.size(); i++) {
            // Only existing keys 0..size-1 are rewritten, so the slot count is set by whoever
            // filled xPositions.
            xPositions.put(i, i * distance_x + paddingLeft);
        }

        // Any exception in this pass ends it with nothing logged. Points not yet reached keep the
        // barX and yPos from the previous draw.
        try {
            for (int s = 0; s < series.size(); s++) {
                List<ConsumptionChartView.ChartEntry> points = series.get(s).points;
                for (int i = 0; i < series.get(s).getCount(); i++) {
                    float x = getPositionForTime(series.get(s).getTimestamp(i));

                    // -1 means no data range is set; the point keeps its previous barX.
                    if (x >= 0) {
                        points.get(i).barX = x;
                    }
                }
                // This must run after the grid loop above, because y positions come from
                // mYLabelPos.
                assignYPositions(points);
            }
        }
        catch (Exception e) {}
        // draw X labels
        if (!drawStartEndX) {
            for (int i = 0; i < xPositions.size(); i++) {
                float x = xPositions.get(i);
                // X labels sit labelGap below the bottom grid line.
                float labely = mYLabelPos.get(0) + labelGap;
                if (shouldShowLabel(i)) {
                    // Every label is centred using the width of label 0, so the labels are taken
                    // to be about equally wide.
                    canvas.drawText(labels.get(i), x - textPaint.measureText(labels.get(0)) * 0.5f, labely, textPaint);
                }
            }
        } else {
            // Start and end dates are drawn only with more than one series and at least two points
            // in the first series.
            if (series.size() > 1) {
                if (series.get(0).points.size() > 1) {
                    // draw label as start and end date
                    List<ConsumptionChartView.ChartEntry> series1 = series.get(0).points;
                    float xStart = xPositions.get(0);
                    float labelY = mYLabelPos.get(0) + labelGap;
                    canvas.drawText(rangeDateFormat.format(series1.get(0).time), xStart, labelY, textPaint);

                    float widths = textPaint.measureText(rangeDateFormat.format(series1.get(series1.size() - 1).time));
                    // The end date is right-aligned on the slot whose index equals the first
                    // series' last point index. This assumes those points fill slots from 0
                    // without gaps.
                    float xEnd = xPositions.get(series1.size() - 1) - widths;

                    canvas.drawText(rangeDateFormat.format(series1.get(series1.size() - 1).time), xEnd, labelY, textPaint);
                }
            }
        }

        // Highlight and tooltip appear only in selectable mode with exactly one series.
        // selectedIndex must be a valid index into that series.
        if (selectable && series.size() == 1) {
            highlightRect.set(
                    series.get(0).points.get(selectedIndex).barX - barHalfWidth,
                    plotTop,
                    series.get(0).points.get(selectedIndex).barX + barHalfWidth,
                    mYLabelPos.get(0));
            canvas.drawRect(highlightRect, highlightPaint);

            String strText = valueFormat.format(series.get(0).points.get(selectedIndex).secondValue);
            String strUnit = unitY != null ? unitY : "";
            // Half the tooltip width covers half the value text, half the unit text and the gap
            // between them, so the box centres on the bar.
            float availableWidth = valuePaint.measureText(strText)/2 + unitPaint.measureText(strUnit)/2+tooltipSpacing;
            float xValueOffset = series.get(0).points.get(selectedIndex).barX - availableWidth - tooltipPadding;
            float xValueEnd = series.get(0).points.get(selectedIndex).barX + availableWidth + tooltipPadding;
            // Because bottomY is h - paddingBottom, this equals plotTop - paddingBottom -
            // dpToPx(50) + dpToPx(20), about 30dp above plotTop - paddingBottom.
            float yValueOffset = bottomY - h + plotTop - dpToPx(50) + dpToPx(20);
            // bounds
            if(xValueOffset<0){
                xValueEnd=(tooltipPadding+availableWidth)*2;
                xValueOffset=0;
            }
            if(xValueEnd > w){
                xValueOffset = w - (availableWidth + tooltipPadding)*2;
            }

            canvas.drawText(strText, xValueOffset + tooltipPadding, yValueOffset-labelOffset/2, valuePaint);
            // The unit text follows the value text after tooltipSpacing and sits a further
            // labelOffset / 2 higher.
            canvas.drawText(strUnit, xValueOffset + tooltipPadding + valuePaint.measureText(strText)+tooltipSpacing, yValueOffset-labelOffset, unitPaint);


            // The rounded box is sized from the date text alone. The value text above keeps its
            // own offsets.
            strText = tooltipDateFormat.format(series.get(0).points.get(selectedIndex).time);
            availableWidth = datePaint.measureText(strText)/2;
            xValueOffset = series.get(0).points.get(selectedIndex).barX - availableWidth - tooltipPadding;
            xValueEnd = series.get(0).points.get(selectedIndex).barX + availableWidth + tooltipPadding;
            yValueOffset = bottomY - h + plotTop - dpToPx(50) + dpToPx(20);
            // bounds
            if(xValueOffset<0){
                xValueEnd=(tooltipPadding+availableWidth)*2;
                xValueOffset=0;
            }
            if(xValueEnd > w){
                xValueOffset = w - (availableWidth + tooltipPadding)*2;
                xValueEnd=w;
            }
            tooltipRect.set(xValueOffset, plotTop - dpToPx(40), xValueEnd, plotTop);
            canvas.drawRoundRect(tooltipRect,dpToPx(40), dpToPx(40), tooltipBackgroundPaint);
            canvas.drawText(strText, xValueOffset + tooltipPadding, yValueOffset + tooltipBaseline, datePaint);
        }

        // drawLine clamps to this field, so it must hold the bottom grid line before the series
        // loop.
        this.bottomY = mYLabelPos.get(0);
        // Series are drawn after the highlight, so bars and lines paint over it.
        for (int s = 0; s < series.size(); s++) {
            List<ConsumptionChartView.ChartEntry> points = series.get(s).points;
            if (series.get(s).type == SeriesType.LINE) {
                drawLine(canvas, points);
            } else if (series.get(s).type == SeriesType.BAR) {
                drawBars(canvas, series.get(s), this.bottomY);
            }
        }

        if (unitX != null && unitX.length() > 0) {
            String strUnitX = "(" + unitX + ")";
            float labely = mYLabelPos.get(0) + (labelGap * 2);
            canvas.drawText(strUnitX, paddingLeft, labely, textPaint);

            if (!selectable) {

                // Legend width is 13dp for a dot marker or 19dp for a line marker, plus a 26dp gap
                // per marked series, plus the width of the joined names.
                float labelWidth = 0;
                String label = "";

                for(int i = 0; i < series.size(); i++)
                {
                    if(series.get(i).marker != null) {
                        if(series.get(i).marker == MarkerType.DOT)
                            labelWidth += dpToPx(13);
                        else if(series.get(i).marker == MarkerType.LINE)
                            labelWidth += dpToPx(19);

                        labelWidth += dpToPx(26);
                    }
                    label += series.get(i).name;
                }

                // Centres the legend under the plot. For example, plotWidth 600 and total width
                // 200 start it at paddingLeft + 200.
                float labelX = (plotWidth * 0.5f) - (labelWidth + textPaint.measureText(label)) * 0.5f + paddingLeft;

                for (int i = 0; i < series.size(); i++) {
                    if(series.get(i).marker == null)
                        continue;

                    float offset = 0;

                    if (series.get(i).marker == MarkerType.DOT) {
                        textPaint.getTextBounds(series.get(i).name, 0, series.get(i).name.length(), textBounds);
                        offset = textPaint.measureText(series.get(i).name) + 0;
                        offset += dpToPx(13);
                        // exactCenterY is negative for text above the baseline, so the 6 px dot is
                        // centred on the text height.
                        canvas.drawCircle(labelX + dpToPx(3), labely + textBounds.exactCenterY(), 6, barPaint);
                        canvas.drawText(series.get(i).name, labelX + dpToPx(13), labely, textPaint);
                    }else if (series.get(i).marker == MarkerType.LINE) {
                        textPaint.getTextBounds(series.get(i).name, 0, series.get(i).name.length(), textBounds);
                        offset = textPaint.measureText(series.get(i).name) + 0;
                        offset += dpToPx(19);
                        canvas.drawLine(labelX, labely + textBounds.exactCenterY(), labelX + dpToPx(12), labely + textBounds.exactCenterY(), linePaint);
                        canvas.drawText(series.get(i).name, labelX + dpToPx(19), labely, textPaint);
                    }

                    // Moves to the next entry: name width, marker space and the 26dp gap.
                    labelX += offset + dpToPx(26);
                }
            }
        }
    }

    /**
     * Decides whether the X label at the given index is drawn for the current data range.
     *
     * @param index the index of the X label
     * @return true if the label should be drawn
     */
    private boolean shouldShowLabel(int index) {
        // Day shows slots 5, 11, 17 and 23, month shows every fifth slot from 4, week and year
        // show all, and a null range shows none.
        if (dataRange == DataRange.DATA_RANGE_DAY) {
            return (index + 1) % 6 == 0;
        }
        if (dataRange == DataRange.DATA_RANGE_WEEK) {
            return true;
        }
        if (dataRange == DataRange.DATA_RANGE_MONTH) {
            return (index + 1) % 5 == 0;
        }
        return dataRange == DataRange.DATA_RANGE_YEAR;
    }

    /**
     * Called when the size of the chart view is determined.
     *
     * @param widthMeasureSpec  view width
     * @param heightMeasureSpec view height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // w and h keep the raw spec sizes whatever the spec mode. onDraw lays out from these.
        w = View.MeasureSpec.getSize(widthMeasureSpec);
        h = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);
        // This runs last and sets the measured size again from View's default rules. w and h are
        // unaffected.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A exception on processing chart data.
     */
    public class DataException extends Exception {
        /**
         * Constructor.
         *
         * @param desc the description of exception
         */
        public DataException(String desc) {
            super(desc);
        }
    }
    /**
     * Called by system when there is a touching event occurred in the view
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();
        switch (action) {
            // Both DOWN and MOVE begin a selection. Only ACTION_UP or ACTION_CANCEL ends it.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    touching = true;
                    if (callback != null) {
                        // Posting delivers the callback after this event finishes instead of
                        // inside touch dispatch.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSelectionChanged(true);
                            }
                        });
                    }
                }
                int index = findNearestIndex((int) x);
                // Redraws only when the nearest point actually changes.
                if (index != -1 && index != selectedIndex) {
                    selectedIndex = index;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    if (callback != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSelectionChanged(false);
                            }
                        });
                    }
                }
                break;
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void setCallback(SelectionCallback cb) {
        this.callback = cb;
        if (this.callback != null) {
            // The new callback is told the current touch state straight away, so it starts in
            // sync.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSelectionChanged(touching);
                }
            });
        }
    }

    public void setDataAggregateRange(DataRange dataRange) {
        this.dataRange = dataRange;
    }

    public void setDrawStartEndX(boolean drawStartEndX) {
        this.drawStartEndX = drawStartEndX;
    }

    /**
     * Set the phase of animation.
     *
     * @param phase animation phase
     */
    @Keep
    public void setPhase(float phase) {
        // Phase 1 draws points at their yPos and phase 0 at twice their yPos, clamped to the
        // bottom. For example, yPos 200 at phase 0.5 gives 300.
        this.phase = phase;
        this.invalidate();
        int phaseState = phase > 1f ? 1 : phase == 1f ? 0 : -1;
    }

    public void setUnitX(String unit) {
        this.unitX = unit;
    }

    public void setUnitY(String unit) {
        this.unitY = unit;
    }

    private float getPositionForTime(long time) {
        float x = -1;
        // Uses the default time zone and locale to split the timestamp.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if (dataRange == DataRange.DATA_RANGE_DAY) {
            x = xPositions.get(calendar.get(Calendar.HOUR_OF_DAY));
        } else if (dataRange == DataRange.DATA_RANGE_WEEK) {
            // DAY_OF_WEEK runs 1..7 starting at Sunday, so Sunday maps to slot 0.
            x = xPositions.get(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        } else if (dataRange == DataRange.DATA_RANGE_MONTH) {
            // Day of month 1..31 maps to slots 0..30.
            x = xPositions.get(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        } else if (dataRange == DataRange.DATA_RANGE_YEAR) {
            // Calendar.MONTH is already zero-based
            x = xPositions.get(calendar.get(Calendar.MONTH));
        }

        // Every key read above must exist in xPositions, or unboxing the missing value throws.
        return x;
    }

    /**
     * Find the nearest bar by X value.
     *
     * @param x X value
     * @return [0, +∞) which stands for the index of bar, -1 if not found
     */
    public int findNearestIndex(int x) {
        // Only single-series charts are selectable. An empty series also gives -1.
        if (series.size() != 1) {
            return -1;
        }
        int np = -1, d = Integer.MAX_VALUE;

        for (int i = 0; i < series.get(0).points.size(); i++) {
            int di = (int) Math.abs(series.get(0).points.get(i).barX - x);
            // The strict comparison keeps the lower index on ties. Distances are truncated to
            // whole pixels.
            if (di < d) {
                d = di;
                np = i;
            }
        }
        return np;
    }

    /**
     * Draw the bars.
     *
     * @param canvas the canvas to draw on
     * @param s      the chart series
     * @param bottom the y-position of bottom
     */
    private void drawBars(Canvas canvas, ChartSeries s, float bottom) {

        for (int i = 0; i < s.points.size(); i++) {
            ConsumptionChartView.ChartEntry p = s.points.get(i);
            float top = (p.yPos + (1 - this.phase) * p.yPos);
            // Phase can push top below the axis, so it is clamped to bottom.
            top = top > bottom ? bottom : top;
            float left = p.barX;
            barRect.set(left - barHalfWidth, top, left + barHalfWidth, bottom);
            // In selectable mode, bars whose value exactly equals minValue or maxValue are drawn
            // as one solid colour, not stacked.
            if (p.value == this.minValue && selectable) {
                barPaint.setColor(Color.rgb(255, 92, 104));
                canvas.drawRect(barRect, barPaint);
            } else if (p.value == this.maxValue && selectable) {
                barPaint.setColor(Color.rgb(99, 215, 178));
                canvas.drawRect(barRect, barPaint);
            } else {
                double[] weights = p.timestamp;
                int[] acolors = p.colors;
                // Each stacked segment needs exactly one colour.
                if (weights.length != acolors.length)
                    throw new RuntimeException("can't draw bar due to color set (" + acolors.length + ") not matching value set(" + weights.length + ")");
                float tempY[] = new float[weights.length + 1];
                tempY[0] = top;
                for (int j = 0; j < weights.length; j++) {
                    barPaint.setColor(acolors[j]);
                    // Each boundary follows the previous one by its share of the bar height, and the
                    // last segment always ends at bottom. For example, top 100, bottom 200, value 10
                    // and weights {2, 3, 5} give boundaries 120, 150 and bottom.
                    tempY[j + 1] = j == weights.length - 1 ? bottom : (float) (tempY[j] + weights[j] * (bottom - top) / p.value);
                    barRect.set(left - barHalfWidth, tempY[j], left + barHalfWidth, tempY[j + 1]);
                    canvas.drawRect(barRect, barPaint);
                }

            }
        }
    }

    /**
     * Draw the line(s) for all consumption (line) series.
     *
     * @param canvas the canvas to draw on
     * @param points the data points
     */
    private void drawLine(Canvas canvas, List<ConsumptionChartView.ChartEntry> points) {
        linePath.reset();
        pathBuffer.reset();

        // Fewer than two points draw nothing. Each segment is clamped to this.bottomY like the
        // bars.
        for (int i = 0; i < points.size() - 1; i++) {
            ConsumptionChartView.ChartEntry p1 = points.get(i);
            ConsumptionChartView.ChartEntry p2 = points.get(i + 1);
            float y1, y2;
            // calculate y-offset
            float startY = (p1.yPos + (1 - this.phase) * p1.yPos);
            y1 = startY > this.bottomY ? this.bottomY : startY;

            float endY = (p2.yPos + (1 - this.phase) * p2.yPos);
            y2 = endY > this.bottomY ? this.bottomY : endY;
            // Fill path
            if (i == 0) {
                linePath.moveTo(p1.barX, y1);
            }
            linePath.lineTo(p2.barX, y2);
            // Draw lines
            canvas.drawLine(p1.barX, y1, p2.barX, y2, linePaint);

        }
    }

    /**
     * Assigns the y-position of each point from its value and the y-axis label positions.
     *
     * @param points the data points
     */
    private void assignYPositions(List<ConsumptionChartView.ChartEntry> points) {
        double x;
        for (int i = 0; i < points.size(); i++) {
            ConsumptionChartView.ChartEntry p1 = points.get(i);
            x = p1.getValue();
            for (int j = 0; j < mValues.size(); j++) {
                // A value equal to a grid value snaps to that grid line.
                if (x == mValues.get(j)) {
                    p1.yPos = mYLabelPos.get(j);
                }
            }
            if (x == mValues.get(0)) {
                p1.yPos = mYLabelPos.get(0);
            } else if (x == mValues.get(1)) {
                p1.yPos = mYLabelPos.get(1);
            } else if (x > mValues.get(0)) {
                // Values above mValues.get(0) are placed linearly from the first two grid lines,
                // which needs at least two grid values. For example, values {0, 10} at y {500,
                // 400} put 25 at 250. Other values below the first grid value keep their previous
                // yPos.
                p1.yPos = (float) (mYLabelPos.get(1) + (mValues.get(1) - x) / (mValues.get(1) - mValues.get(0)) * (mYLabelPos.get(0) - mYLabelPos.get(1)));
            }
        }
    }

    /**
     * Converts dp to pixels.
     *
     * @param dp the size in dp
     * @return the size in pixels
     */
    public int dpToPx(int dp) {
        // Uses system display metrics, not the view's context, and truncates toward zero.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Converts sp to pixels.
     *
     * @param sp the size in sp
     * @return the size in pixels
     */
    public int spToPx(float sp) {
        // Includes the system font scale and truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public enum MarkerType {
        DOT, LINE
    }

    /**
     * An enumeration for a series to be drawn.
     */
    public enum SeriesType {
        /**
         * Indicates the series should be drawn as bars.
         */
        BAR,
        /**
         * Indicates the series should be drawn as lines.
         */
        LINE
    }

    public enum DataRange {
        DATA_RANGE_DAY, DATA_RANGE_WEEK, DATA_RANGE_MONTH, DATA_RANGE_YEAR
    }

    /**
     * A class to represent a data point.
     */
    public static class ChartEntry {
        /**
         * The timestamp of the data point.
         */
        long time;
        /**
         * The value of the data point.
         */
        double value;

        /**
         * The value shown in the selection tooltip, which may differ from value.
         */
        double secondValue;
        /**
         * The weights of the stacked bar segments.
         */
        double[] timestamp;
        /**
         * The x-position of the data point.
         */
        public float barX;
        /**
         * One colour per entry in timestamp, in the same order.
         */
        int[] colors;
        /**
         * The y-position of the data point.
         */
        public float yPos;

        /**
         * Gets the timestamp of the data point.
         *
         * @return the timestamp
         */
        public long getTime() {
            return time;
        }

        /**
         * Gets the value of the data point.
         *
         * @return the value
         */
        public double getValue() {
            return value;
        }
    }

    /**
     * A class to represent a series to be shown in a bar chart.
     */
    private class ChartSeries {
        /**
         * The name of the series.
         */
        String name;
        /**
         * The list of the points.
         */
        List<ConsumptionChartView.ChartEntry> points;
        /**
         * The type of the series (whether the series should be drawn as bars or lines).
         */
        SeriesType type;

        MarkerType marker;
        /**
         * The reference to the enclosing view.
         */
        ConsumptionChartView owner;

        /**
         * Get the number of data points.
         *
         * @return number of data points
         */
        public int getCount() {
            return points.size();
        }

        /**
         * Get the timestamp of one data point.
         *
         * @param i the index of the data point
         * @return the timestamp in millisecond
         * @throws DataException if the data point cannot be read
         */
        public long getTimestamp(int i) throws DataException {
            long result;
            try {
                result = points.get(i).getTime();
            } catch (Exception e) {
                // owner must be set for this wrap to work, because DataException is an inner
                // class.
                throw owner.new DataException(e.getMessage());
            }
            return result;
        }
    }

    Paint tooltipBackgroundPaint;
    double minValue;
    double maxValue;
    int paddingRight;
    int paddingBottom;

    DecimalFormat valueFormat;

    float labelScale;

    float labelGap;

    float xAxisGap;

    float yAxisGap;

    float unitTop;

    float tooltipPadding;

    float tooltipBaseline;

    /**
     * Starts at 0, so bars and lines sit at the bottom until the phase is set.
     */
    private float phase;

    /**
     * The handler to run message loop.
     */
    private Handler uiHandler;

    /**
     * The message to show when there is nothing to be shown.
     */
    private String emptyText;
    int plotTop;

    float labelSpacing;
    float tooltipSpacing;

    int labelOffset;
    /**
     * The data series list.
     */
    private List<ConsumptionChartView.ChartSeries> series;
    /**
     * The font size of text label.
     */
    private int textSize;
}
