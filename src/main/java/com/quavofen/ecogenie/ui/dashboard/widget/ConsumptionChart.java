/*
 * Draws energy-use data as stacked bars or line segments over a calendar axis of hours, weekdays,
 * month days or months, with grid lines at zero, half the maximum and the maximum. addBarData and
 * addLineData append a series and call refreshData, which rebuilds the y grid values, the x slot
 * keys and labels, picks a default selection and starts the grow-in animation. Each onDraw turns
 * slot keys into pixel x positions, writes xPos and yPos into the callers' DataPoint objects, then
 * draws the grid, labels, selection box and series. With exactly one series, touches move the
 * selection, and releasing a press on the rounded date button reports the selected point. All
 * listener callbacks are posted to a main-thread Handler.
 */
package com.quavofen.ecogenie.ui.dashboard.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Keep;

import app.util.DimensionUtils;

import com.quavofen.nextenergy.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ConsumptionChart extends View {

    /**
     * Each constructor runs initSizes before initPaints because initPaints reads labelTextSize,
     * which initSizes sets; swapping them would give the label paint a text size of zero.
     */
    public ConsumptionChart(Context context) {
        super(context);
        initSizes();
        initPaints();
    }

    public ConsumptionChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
        initPaints();
    }

    public ConsumptionChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
        initPaints();
    }

    /**
     * Only callable on API 21 and above, where the four-argument View constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConsumptionChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSizes();
        initPaints();
    }

    /**
     * One x slot of a series. primarySum sets the bar or line height and the y scale, while
     * secondarySum plus extraValue is the number shown in the selection box. A negative
     * secondarySum marks the point as having no valid value: it cannot be selected and shows "--".
     * onDraw writes xPos and yPos on every draw.
     */
    public static class DataPoint {
        double[] primaryValues;
        double[] secondaryValues;
        int[] colors;
        double primarySum = 0;
        double secondarySum = 0;
        double extraValue = 0; // added to secondarySum for the displayed value, not to the breakdown
        /**
         * Mapped to an x slot through the calendar fields of the default time zone, so two points
         * in the same hour, weekday, day or month share one slot.
         */
        long timestamp;

        // position of the point on the canvas
        public float xPos, yPos;

        /**
         * @param primaryValues:   values stacked in the bar / summed for the line
         * @param secondaryValues: values summed for the displayed value
         * @param colors:          one color per primary value
         * @param timestamp:       time of the data set
         */
        public DataPoint(double[] primaryValues, double[] secondaryValues, int[] colors, long timestamp) {
            // The sums are computed only here; replacing the arrays later through setPrimaryValues
            // or setSecondaryValues leaves primarySum and secondarySum as they were. Example:
            // primaryValues {1.5, 2.5} gives primarySum 4.0, and empty arrays give 0.
            this.primaryValues = primaryValues;
            this.secondaryValues = secondaryValues;
            this.colors = colors;
            this.timestamp = timestamp;

            for (double primaryValue : primaryValues) {
                primarySum += primaryValue;
            }
            for (double secondaryValue : secondaryValues) {
                secondarySum += secondaryValue;
            }
        }

        public void setExtraValue(double extraValue) {
            this.extraValue = extraValue;
        }

        public double[] getSecondaryValues() {
            return secondaryValues;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public double getSecondarySum() {
            return secondarySum;
        }

        public double getPrimarySum() {
            return primarySum;
        }

        public double[] getPrimaryValues() {
            return primaryValues;
        }

        public double getExtraValue() {
            return extraValue;
        }

        public void setPrimaryValues(double[] primaryValues) {
            this.primaryValues = primaryValues;
        }

        public void setSecondaryValues(double[] secondaryValues) {
            this.secondaryValues = secondaryValues;
        }

        public void setColors(int[] colors) {
            // Colors pair with primaryValues by index, one color per stacked segment; drawBars
            // repeats this check at draw time and throws there too.
            if (colors.length != primaryValues.length) {
                throw new RuntimeException("new colorSet size not equal usage degreeSet size");
            }

            this.colors = colors;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Chooses how refreshData builds x slots and how getValueForTime maps a timestamp onto them:
     * 24 hour slots, 7 weekday slots, one slot per day of a month, or 12 month slots. The value is
     * handed back unchanged in onPointSelected.
     */
    public enum DataRange {
        DATA_RANGE_DAY,
        DATA_RANGE_WEEK,
        DATA_RANGE_MONTH,
        DATA_RANGE_YEAR;

        @Override
        public String toString() {
            String retVal = "";
            // Every constant has its own case, so the lowercase word is what is returned; the
            // empty default is only the initial value.
            switch (this) {
                case DATA_RANGE_DAY:
                    retVal = "day";
                    break;
                case DATA_RANGE_MONTH:
                    retVal = "month";
                    break;
                case DATA_RANGE_WEEK:
                    retVal = "week";
                    break;
                case DATA_RANGE_YEAR:
                    retVal = "year";
                    break;
            }
            return retVal;
        }
    }

    /**
     * BAR series go through drawBars and LINE series through drawLines, in the order they were
     * added.
     */
    public enum ChartType {
        BAR, LINE
    }

    /**
     * Affects only the legend, which is drawn with more than one series and a non-empty unitX; a
     * null marker leaves the series out of the legend symbols.
     */
    public enum MarkerStyle {
        DOT, LINE
    }

    /**
     * Callbacks run later on the main thread through the handler, not inside the touch or data
     * call that triggers them. onPressChanged reports only changes of the touching flag, plus the
     * current state once when a listener is set.
     */
    public interface ChartListener {
        void onPointSelected(long timestamp, DataRange range);

        void onDataEmpty();

        void onPressChanged(boolean pressed);
    }

    /**
     * The points list is kept by reference, so drawing writes positions into the caller's
     * DataPoint objects. The name must be unique among added series; addData enforces this.
     */
    private class DataSeries {
        final String name;
        final ChartType type;
        final List<DataPoint> points;
        final MarkerStyle marker;

        private DataSeries(String name, ChartType type, MarkerStyle marker, List<DataPoint> points) {
            this.name = name;
            this.type = type;
            this.points = points;
            this.marker = marker;
        }
    }

    /**
     * Formats the timestamp that starts the info line under the selected value.
     */
    public interface TimeFormatter {
        String formatTime(long time);
    }

    private List<DataSeries> series = new ArrayList<>();
    /**
     * Must be set before data is added, since refreshData builds the slots from it;
     * getValueForTime also reads it at draw time.
     */
    private DataRange dataRange = DataRange.DATA_RANGE_DAY;
    /**
     * Replaced by a localized string resource in initPaints.
     */
    private String noDataText = "no data to show";

    String unitY;   // shown at the top of the y-axis
    String unitX;   // shown next to the x-axis
    String unitInfo; // shown in the info area; unitY is used when not set

    /**
     * Runs from 0 to 1 during the grow-in animation. A drawn y is yPos + (1 - phase) * yPos,
     * clamped to the zero line, so points start at twice their final offset and settle onto it.
     */
    private float phase;
    /**
     * Index into the points of the only series, or -1 for no selection; refreshData resets it and
     * may preselect a point.
     */
    private int selectedIndex = -1;
    private ChartListener listener;
    /**
     * Largest primarySum over all series; it starts at 0 in refreshData, so all-negative data
     * leaves it at 0.
     */
    double maxValue; // topmost value
    double minValue; // bottommost value
    private boolean showValues = true;

    private SimpleDateFormat monthFormat;
    private String customDatePattern;

    private Handler handler;


    /**
     * Set only in onMeasure; all drawing coordinates derive from these.
     */
    private int viewWidth, viewHeight; // view size

    /**
     * Keyed by slot index; only drawn when timestamp keys are off.
     */
    private SparseArray<String> labels; // x-axis labels
    /**
     * Keys are slot indexes, or day timestamps in month timestamp mode; refreshData stores 0 and
     * onDraw replaces each value with the slot's pixel x.
     */
    private LongSparseArray<Float> valuePositions; // x-axis coordinates

    /**
     * Always three entries after refreshData: 0, half the maximum and the maximum, each rounded to
     * dataDigits.
     */
    private ArrayList<Double> yValues; // value list
    /**
     * Pixel y of each grid line, index-matched with yValues and rebuilt on every draw; entry 0 is
     * the zero line.
     */
    private ArrayList<Float> yPixels; // pixel position list
    private int labelTextSize;
    float baseline, textTopOffset, lineOffset, barLabelOffset;
    float sidePadding, topOffset, horizontalPadding, baselineOffset, smallPadding, tinyPadding;
    /**
     * Room above the chart for the selection box and date button: 115dp with one series, 0
     * otherwise. The initial 100 is overwritten in initSizes.
     */
    int topPadding = 100, rightPadding, bottomPadding;

    // paint elements
    Paint fillPaint = new Paint();
    Paint linePaint = new Paint();
    Paint dotPaint = new Paint();
    Path linePath = new Path();
    Path secondaryLinePath = new Path();
    Paint textPaint = new Paint();
    Paint gridPaint = new Paint();
    RectF selectionRect = new RectF();
    /**
     * Re-set on each draw that shows a selection; touch handling tests against the bounds from the
     * last such draw.
     */
    RectF infoButtonRect = new RectF(30, 30, 80, 50);
    Rect textBounds = new Rect();
    Paint selectionPaint = new Paint();

    Paint valuePaint = new Paint();
    Paint unitPaint = new Paint();
    Paint infoPaint = new Paint();
    Paint datePaint = new Paint();
    Paint buttonPaint = new Paint();
    Paint barPaint = new Paint();
    RectF barRect = new RectF();

    // other sizes
    int valueTextSize = 28, unitTextSize = 18, infoTextSize = 12, dateTextSize = 13;
    /**
     * Decimal places for the grid values and the info-line value; roundTo rejects a negative
     * count.
     */
    int dataDigits = 1;

    // animation duration
    long animDuration = 1000;

    // miscellaneous data
    boolean useTimestampKeys = false;
    boolean useRangeLimits = false;
    /**
     * Recomputed from all points in refreshData; earliestTime picks the month whose days are laid
     * out.
     */
    long latestTime = 0, earliestTime = Long.MAX_VALUE;
    /**
     * Used only as the text of the two end labels when range limits are on.
     */
    long rangeStart = 0, rangeEnd = Long.MAX_VALUE;

    /**
     * Fixed two-decimal pattern for grid labels and values, independent of dataDigits.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    /**
     * Builds a fresh formatter per call, using the default locale and time zone.
     */
    private TimeFormatter timeFormatter = new TimeFormatter() {
        @Override
        public String formatTime(long time) {
            return new SimpleDateFormat("MM/dd, EEE").format(time);
        }
    };
    /**
     * True until refreshData sees more than one series. It gates topPadding, the selection box,
     * the info button's touch handling and the legend.
     */
    boolean singleSeries = true;
    DecelerateInterpolator interpolator = new DecelerateInterpolator();

    // half width of a bar and of the selection rectangle
    float barWidth2 = DimensionUtils.dp(3);

    /**
     * touching is true while a gesture is in progress. infoPressed is true while that gesture
     * began on the info button; it blocks point selection during moves and darkens the button.
     */
    private boolean touching = false;
    private boolean infoPressed = false;

    /**
     * Rebuilt on each refreshData, with the year pattern for the year range and the day pattern
     * otherwise; only the timestamp-mode end labels use it.
     */
    private SimpleDateFormat xAxisFormat;

    /**
     * The handler exists from construction, so this can be called any time. The posted call tells
     * a new listener whether a press is already in progress.
     */
    public void setCallback(final ChartListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConsumptionChart.this.listener.onPressChanged(touching);
                }
            });
        }
    }

    /**
     * Takes effect at the next refreshData, which runs on each addData, so call it before adding
     * series.
     */
    public void setDataAggregateRange(DataRange dataRange) {
        this.dataRange = dataRange;
    }

    public void setDataDigits(int dataDigits) {
        this.dataDigits = dataDigits;
    }

    /**
     * Shortcut for setRange with range limits off and an unbounded range.
     */
    public void setDrawStartEndX(boolean useTimestampKeys) {
        setRange(useTimestampKeys, false, 0, Long.MAX_VALUE);
    }

    public void setInfoBtnTimeFormat(TimeFormatter timeFormatter) {
        this.timeFormatter = timeFormatter;
    }

    /**
     * Kept under this name because ObjectAnimator finds setPhase by reflection from the property
     * name "phase"; renaming or stripping it would stop the animation. Each step triggers a
     * redraw.
     */
    @Keep
    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
    }

    /**
     * Read when drawing; none of the unit setters requests a redraw.
     */
    public void setUnitInfo(String unitInfo) {
        this.unitInfo = unitInfo;
    }

    public void setUnitX(String unit) {
        this.unitX = unit;
    }

    public void setUnitY(String unit) {
        this.unitY = unit;
    }

    // x position of the given timestamp for the current range, -1 for an unknown range
    private float getValueForTime(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        float ret = -1;

        if (dataRange == DataRange.DATA_RANGE_DAY) {
            ret = valuePositions.get(cal.get(Calendar.HOUR_OF_DAY));
        } else if (dataRange == DataRange.DATA_RANGE_WEEK) {
            ret = valuePositions.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
        } else if (dataRange == DataRange.DATA_RANGE_MONTH) {
            if (!useTimestampKeys) {
                ret = valuePositions.get(cal.get(Calendar.DAY_OF_MONTH) - 1);
            } else if (useRangeLimits) {
                // With range limits the keys are day indexes, and so are the points' timestamps.
                ret = (valuePositions.get(timestamp));
            } else {
                ret = getPositionForDay(cal);
            }
        } else if (dataRange == DataRange.DATA_RANGE_YEAR) {
            ret = valuePositions.get(cal.get(Calendar.MONTH));
        }

        return ret;
    }

    // x position of the timestamp key on the same calendar day, -1 if there is none
    private float getPositionForDay(Calendar cal) {
        Calendar keyCal = Calendar.getInstance();
        for (int i = 0; i < valuePositions.size(); i++) {
            keyCal.setTimeInMillis(valuePositions.keyAt(i));
            if (keyCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                    && keyCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                return valuePositions.valueAt(i);
            }
        }
        return -1;
    }

    /**
     * Preparing layout (view dimensions)
     */
    private void initSizes() {
        topPadding = singleSeries ? DimensionUtils.dp(115) : 0;
        labelTextSize = DimensionUtils.sp(11f);
        rightPadding = DimensionUtils.dp(8);
        bottomPadding = DimensionUtils.dp(30);

        textTopOffset = DimensionUtils.dp(10f);
        lineOffset = DimensionUtils.dp(0.25f);
        sidePadding = DimensionUtils.dp(25f);
        topOffset = DimensionUtils.dp(20f);

        DimensionUtils.dp(20f);
        horizontalPadding = DimensionUtils.dp(15f); // horizontal padding of the info texts
        baselineOffset = DimensionUtils.dp(10); // vertical offset of the info line
        smallPadding = DimensionUtils.dp(8); // gap after the y-axis labels
        barLabelOffset = DimensionUtils.dp(15); // vertical gap between the x-axis and its labels
        tinyPadding = DimensionUtils.dp(2);
    }

    /**
     * Paint function for canvas component
     */
    private void initPaints() {
        gridPaint.setStrokeWidth(DimensionUtils.dp(1));
        gridPaint.setColor(Color.rgb(231, 231, 231));
        gridPaint.setAntiAlias(true);

        textPaint.setTextSize(labelTextSize);
        textPaint.setStrokeWidth(DimensionUtils.dp(2f));
        textPaint.setColor(Color.rgb(143, 143, 143));
        textPaint.setAntiAlias(true);

        fillPaint.setColor(Color.rgb(18, 134, 130));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        dotPaint.setColor(Color.parseColor("#008f92"));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(Color.parseColor("#54BECA"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DimensionUtils.dp(3f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        selectionPaint.setColor(Color.rgb(231, 231, 231));
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.FILL);

        valuePaint.setColor(Color.parseColor("#141414"));
        valuePaint.setStrokeWidth(DimensionUtils.dp(2f));
        valuePaint.setTextSize(DimensionUtils.sp(valueTextSize));
        valuePaint.setAntiAlias(true);

        unitPaint.setColor(Color.parseColor("#141414"));
        unitPaint.setStrokeWidth(DimensionUtils.dp(2f));
        unitPaint.setTextSize(DimensionUtils.sp(unitTextSize));
        unitPaint.setAntiAlias(true);

        infoPaint.setColor(Color.parseColor("#6f6f6f"));
        infoPaint.setStrokeWidth(DimensionUtils.dp(0.5f));
        infoPaint.setTextSize(DimensionUtils.sp(infoTextSize));
        infoPaint.setAntiAlias(true);

        datePaint.setColor(Color.WHITE);
        datePaint.setStrokeWidth(DimensionUtils.dp(0.5f));
        datePaint.setTextSize(DimensionUtils.sp(dateTextSize));
        datePaint.setAntiAlias(true);

        buttonPaint.setColor(Color.rgb(132, 198, 212));
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setAntiAlias(true);


        handler = new Handler(Looper.getMainLooper());
        noDataText = getContext().getString(R.string.no_data);

        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);
    }

    /**
     * Each animation step calls setPhase, which invalidates, so the series grow in over
     * animDuration with deceleration.
     */
    private void startPhaseAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phase", 0f, 1f);
        animator.setDuration(animDuration);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    @SuppressLint("SimpleDateFormat")
    private void refreshData() throws ChartException {
        selectedIndex = -1;

        // Posted rather than called directly, so the listener runs after this method returns.
        if (series.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDataEmpty();
                    }
                }
            });
        } else if (series.size() == 1) { // preselect the last valid bar or the middle point of a line
            // Bars preselect the last point with a valid value, scanning backwards. Lines
            // preselect the middle point: 7 points give (int) 3.5 = 3, and 6 points give 3.
            singleSeries = true;
            if (series.get(0).type == ChartType.BAR) {
                for (int i = series.get(0).points.size() - 1; i >= 0; i--) {
                    if (series.get(0).points.get(i).secondarySum >= 0) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                selectedIndex = series.get(0).points.isEmpty() ? -1 : (int) (series.get(0).points.size() / 2f);
            }
        } else {
            // singleSeries is cleared here and set back to true when exactly one series is added.
            singleSeries = false;
        }

        // Kept in step with singleSeries, since the selection box and date button are drawn inside
        // this padding.
        topPadding = singleSeries ? DimensionUtils.dp(115) : 0;

        maxValue = 0;
        minValue = Float.MAX_VALUE;
        latestTime = 0;
        earliestTime = Long.MAX_VALUE;

        double sample;
        long timestamp;
        for (int i = 0; i < series.size(); i++) {
            for (int j = 0; j < series.get(i).points.size(); j++) {
                sample = series.get(i).points.get(j).getPrimarySum();
                if (sample >= maxValue) {
                    maxValue = sample;
                }
                if (sample < minValue) {
                    minValue = sample;
                }

                timestamp = series.get(i).points.get(j).getTimestamp();
                if (timestamp >= latestTime) {
                    latestTime = timestamp;
                }

                if (timestamp < earliestTime) {
                    earliestTime = timestamp;
                }
            }
        }

        yPixels = new ArrayList<>();
        yValues = new ArrayList<>();

        // calculate notable vertical values
        yValues.add(0D);
        yValues.add(roundTo(maxValue * 0.5D, dataDigits));
        yValues.add(roundTo(maxValue, dataDigits));

        // Both maps are reused across calls and emptied so keys from an earlier range do not
        // survive.
        if (valuePositions == null) {
            valuePositions = new LongSparseArray<>();
        }
        valuePositions.clear();

        if (labels == null) {
            labels = new SparseArray<String>();
        }
        labels.clear();
        // Created from a resource pattern only if setDateFormat has not supplied one; it formats
        // the date button text.
        if (monthFormat == null) {
            monthFormat = new SimpleDateFormat(getContext().getString(
                    R.string.str_pattern_aggregation_range_month));
        }

        // Styling for x-axis
        xAxisFormat = new SimpleDateFormat(getContext().getString(
                R.string.str_pattern_aggregation_xaxis_day));

        // calculate x-axis positions used to draw label strings
        if (dataRange == DataRange.DATA_RANGE_DAY) {
            // 24 hour slots labeled "0" to "23"; shouldShowLabel draws every sixth.
            for (int i = 0; i <= 23; i++) {
                valuePositions.put(i, 0f);
                labels.put(i, String.valueOf(i));
            }
        } else if (dataRange == DataRange.DATA_RANGE_WEEK) {
            // Sunday-first order, matching the DAY_OF_WEEK - 1 keys in getValueForTime.
            for (int i = 0; i <= 6; i++) {
                valuePositions.put(i, 0f);

                switch (i) {
                    case (0):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_sun));
                        break;
                    case (1):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_mon));
                        break;
                    case (2):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_tue));
                        break;
                    case (3):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_wed));
                        break;
                    case (4):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_thu));
                        break;
                    case (5):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_fri));
                        break;
                    case (6):
                        labels.put(i, getContext().getString(R.string.str_pattern_week_sat));
                        break;
                }
            }
        } else if (dataRange == DataRange.DATA_RANGE_MONTH) {
            // The month layout is taken from the earliest point across all series.
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(earliestTime);

            if (!useTimestampKeys) {
                // Slot count is the length of the earliest point's month: February of a non-leap
                // year gives 28 keys labeled "1" to "28".
                for (int i = 0; i < dateCal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                    valuePositions.put(i, 0f);
                    labels.put(i, String.valueOf(i + 1));
                }
            } else {
                if (!useRangeLimits) {
                    int i = 0;
                    // One key per calendar day from the earliest to the latest point, keyed by
                    // millisecond timestamp. getValueForTime finds a point by the key on its
                    // calendar day. The labels built here are not drawn in timestamp mode.
                    while (dateCal.getTimeInMillis() <= latestTime) {
                        valuePositions.put(dateCal.getTimeInMillis(), 0f);
                        labels.put(i, String.valueOf(i + 1));
                        i++;
                        // Example: earliest point at midnight on the 3rd and latest at midnight on
                        // the 5th give keys for the 3rd, 4th and 5th, each at midnight.
                        dateCal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else {
                    // 31 fixed index slots, whatever the month length; the points' timestamps are
                    // expected to be day indexes in this mode.
                    for (int i = 0; i < 31; i++) {
                        valuePositions.put(i, 0f);
                        labels.put(i, String.valueOf(i + 1));
                    }
                }
            }
        } else if (dataRange == DataRange.DATA_RANGE_YEAR) {
            // 12 month slots labeled "1" to "12", and the end-label format switches to the year
            // pattern.
            xAxisFormat = new SimpleDateFormat(getContext().getString(
                    R.string.str_pattern_aggregation_xaxis_year));

            for (int i = 0; i <= 11; i++) {
                valuePositions.put(i, 0f);
                labels.put(i, String.valueOf(i + 1));
            }
        }

        startPhaseAnimation();
    }

    /**
     * Finds the point of the only data series whose x position is closest to the given x,
     * skipping points without a valid value.
     *
     * @param x: x-axis
     * @return index of the nearest point, -1 if there is none or more than one series
     */
    public int findNearestIndex(int x) {
        if (series.size() != 1) {
            return -1;
        }
        int index = -1;
        int dist, minDist = Integer.MAX_VALUE;

        for (int j = 0; j < series.get(0).points.size(); j++) {
            if (series.get(0).points.get(j).secondarySum < 0) {
                continue;
            }
            dist = (int) Math.abs(series.get(0).points.get(j).xPos - x);

            if (dist < minDist) {
                minDist = dist;
                index = j;
            }
        }

        return index;
    }

    /**
     * Shows or hides the value in the info line of the selected point
     *
     * @param showValues: yes or no
     */
    public void setValueVisible(boolean showValues) {
        this.showValues = showValues;
    }

    /**
     * Read by refreshData and onDraw, so set it before adding data.
     */
    public void setRange(boolean timestampKeys, boolean useLimits, long start, long end) {
        this.useTimestampKeys = timestampKeys;
        this.useRangeLimits = useLimits;
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    /**
     * formatDate uses the pattern, when non-null, as a String.format template whose single
     * argument is the date formatted by format; for example "Week of %s".
     */
    public void setDateFormat(SimpleDateFormat format, String formatPattern) {
        this.monthFormat = format;
        this.customDatePattern = formatPattern;
    }

    /**
     * Adds a bar data series
     *
     * @param label:      name label show
     * @param dataPoints: passing data set
     * @throws ChartException if a series with the same label was already added
     */
    public void addBarData(String label, List<DataPoint> dataPoints, MarkerStyle markerStyle)
            throws ChartException {
        addData(label, ChartType.BAR, markerStyle, dataPoints);
    }

    /**
     * Adds the series with a null marker, so it gets no legend symbol.
     */
    public void addBarData(String label, List<DataPoint> dataPoints) throws ChartException {
        addBarData(label, dataPoints, null);
    }

    /**
     * Adds a line data series
     *
     * @param label:      name label show
     * @param dataPoints: passing data set
     * @throws ChartException if a series with the same label was already added
     */
    public void addLineData(String label, List<DataPoint> dataPoints, MarkerStyle markerStyle)
            throws ChartException {
        addData(label, ChartType.LINE, markerStyle, dataPoints);
    }

    /**
     * The duplicate check and the append share one lock on this chart, so two concurrent adds
     * cannot both pass the name check; refreshData then runs outside the lock. Names are compared
     * with equals, so they are case-sensitive.
     */
    private void addData(String label, ChartType chartType, MarkerStyle markerStyle,
                         List<DataPoint> dataPoints)
            throws ChartException {
        DataSeries newDataSeries;
        synchronized (this) {
            for (DataSeries s : series) {
                if (s.name.equals(label)) {
                    throw new ChartException("data with name: " + label + " has already added");
                }
            }
            newDataSeries = new DataSeries(label, chartType, markerStyle, dataPoints);
            series.add(newDataSeries);
        }
        refreshData();
    }

    /**
     * Day range labels hours 0, 6, 12 and 18; month range labels days 5, 10, 15 and so on, because
     * the index is zero-based; week and year label every slot.
     */
    private boolean shouldShowLabel(int i) {
        boolean shouldShow = false;

        if (dataRange == DataRange.DATA_RANGE_DAY) {
            shouldShow = (i % 6 == 0);
        } else if (dataRange == DataRange.DATA_RANGE_WEEK) {
            shouldShow = true;
        } else if (dataRange == DataRange.DATA_RANGE_MONTH) {
            shouldShow = ((i + 1) % 5 == 0);
        } else if (dataRange == DataRange.DATA_RANGE_YEAR) {
            shouldShow = true;
        }
        return shouldShow;
    }

    public void reset() {
    }

    /**
     * Removes every series under the same lock as addData, but neither rebuilds the axes nor
     * requests a redraw, so the no-data text appears at the next draw.
     */
    public void clearData() {
        synchronized (this) {
            for (Iterator<DataSeries> it = series.iterator(); it.hasNext(); ) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Non-static inner class, so each instance is tied to the chart that throws it; addData throws
     * it for a repeated label.
     */
    public class ChartException extends Exception {
        public ChartException(String message) {
            super(message);
        }
    }

    public void setMinYAxis(float minYAxis) {
    }

    public void setMaxYAxis(float maxYAxis) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The selection box and date button appear only with exactly one series and a selected
        // point.
        boolean drawSelection = (singleSeries && series.size() == 1 && selectedIndex >= 0);
        int chartRight = viewWidth - rightPadding;

        if (series == null || series.size() == 0) {
            // The no-data text uses 16sp and is centered in the area left of the right padding;
            // the normal label size is restored on the data path.
            textPaint.setTextSize(DimensionUtils.sp(16f));
            int labelLength = (int) textPaint.measureText(noDataText);
            canvas.drawText(noDataText, chartRight / 2 - labelLength / 2, viewHeight / 2, textPaint);
            return;
        }

        textPaint.setTextSize(labelTextSize);
        // Float.MIN_VALUE is the smallest positive float, so any measured y-unit or y-label width
        // replaces it.
        float sideMargin = Float.MIN_VALUE;
        int chartBottom = viewHeight - bottomPadding;
        // Example at density 1 with viewHeight 400: chartBottom 370, drawableHeight 370 - 11 - 25
        // - 115 = 219, and heightStep 109.5 between the three lines.
        float drawableHeight = (chartBottom - labelTextSize - sidePadding - topPadding);
        float heightStep = drawableHeight / (yValues.size() - 1);
        float valueX, heightRatio;

        // y-axis unit
        if (unitY != null && unitY.length() > 0) {
            String modifiedUnitY = "(" + unitY + ")";
            canvas.drawText(modifiedUnitY, 0, textTopOffset + topPadding, textPaint);
            sideMargin = textPaint.measureText(modifiedUnitY) + smallPadding;
        }

        // widest y-axis label
        for (int i = 0; i < yValues.size(); i++) {
            float tmp = textPaint.measureText(valueFormat.format(yValues.get(i))) + smallPadding;
            if (tmp > sideMargin) {
                sideMargin = tmp;
            }
        }

        // Leaves extra room on the right so a box over the last slot is less likely to be cut off.
        if (drawSelection) {
            chartRight -= DimensionUtils.dp(10);
        }

        // horizontal grid lines
        yPixels.clear();
        float drawY;
        for (int i = 0; i < yValues.size(); i++) {
            // Continuing the example with lineOffset 0.25: the lines sit at 352.75, 243.25 and
            // 133.75, the first being the zero line.
            drawY = labelTextSize * lineOffset + chartBottom - topOffset - i * heightStep;
            yPixels.add(drawY);
            // The zero value gets no label; the others are right-aligned to end smallPadding
            // before the left margin.
            if (i != 0) {
                canvas.drawText(
                        valueFormat.format(yValues.get(i)),
                        sideMargin - (textPaint.measureText(valueFormat.format(yValues.get(i))) + smallPadding),
                        drawY + lineOffset * labelTextSize,
                        textPaint
                );
            }
            canvas.drawLine(sideMargin, drawY, chartRight, drawY, gridPaint);
        }

        // Despite its name, heightRatio is the horizontal spacing between slots: a 300px chart
        // with 24 hour slots spaces them 300 / 23, about 13.04px, apart. With one slot or fewer it
        // is 0.
        float chartWidth = chartRight - sideMargin;
        heightRatio = valuePositions.size() > 1 ? chartWidth / (valuePositions.size() - 1) : 0;
        // Index keys run 0 to n-1, so key i is slot i; timestamp keys are taken in ascending key
        // order and spaced evenly.
        if (!useTimestampKeys) {
            for (int i = 0; i < valuePositions.size(); i++) {
                valuePositions.put(i, i * heightRatio + sideMargin);
            }
        } else {
            for (int i = 0; i < valuePositions.size(); i++) {
                long k = valuePositions.keyAt(i);

                valuePositions.put(k, i * heightRatio + sideMargin);
            }
        }

        // A throw while positioning, such as a slot key missing for a point, is swallowed here;
        // the points of that series and of any later series not yet processed keep their previous
        // positions.
        try {
            for (int i = 0; i < series.size(); i++) {
                List<DataPoint> points = series.get(i).points;
                for (int j = 0; j < series.get(i).points.size(); j++) {
                    valueX = getValueForTime(series.get(i).points.get(j).getTimestamp());
                    // A negative result means no matching slot, and the point keeps the xPos from
                    // its last placement.
                    if (valueX >= 0) {
                        points.get(j).xPos = valueX;
                    }
                }
                // Sets each point's yPos from the grid just built; xPos was set in the loop above.
                assignXPositions(points);
            }
        } catch (Exception e) {
            // the chart is not ready to draw yet
        }

        if (!useTimestampKeys) {
            for (int j = 0; j < valuePositions.size(); j++) {
                valueX = valuePositions.get(j);

                if (shouldShowLabel(j)) {
                    canvas.drawText(
                            labels.get(j),
                            valueX - textPaint.measureText(labels.get(j)) * 0.5f,
                            yPixels.get(0) + barLabelOffset,
                            textPaint
                    );
                }
            }
        } else {
            // Only the two ends get labels, and only when the first series has more than one
            // point. The left label starts at the first slot and the right label ends at the last
            // slot; the right label's width is measured from the last point's timestamp even when
            // rangeEnd is drawn.
            if (series.size() >= 1 && series.get(0).points.size() > 1) {
                List<DataPoint> points = series.get(0).points;
                // Draw the first and last timestamp values on the graph
                valueX = valuePositions.get(valuePositions.keyAt(0));

                if (!useRangeLimits) {
                    canvas.drawText(
                            xAxisFormat.format(points.get(0).timestamp),
                            valueX,
                            yPixels.get(0) + barLabelOffset,
                            textPaint
                    );
                } else {
                    canvas.drawText(
                            xAxisFormat.format(rangeStart),
                            valueX,
                            yPixels.get(0) + barLabelOffset,
                            textPaint
                    );
                }

                float textLength = textPaint.measureText(xAxisFormat.format(points.get(points.size() - 1).timestamp));
                valueX = valuePositions.get(valuePositions.keyAt(valuePositions.size() - 1)) - textLength;
                if (!useRangeLimits) {
                    canvas.drawText(
                            xAxisFormat.format(points.get(points.size() - 1).timestamp),
                            valueX,
                            yPixels.get(0) + barLabelOffset,
                            textPaint
                    );
                } else {
                    canvas.drawText(
                            xAxisFormat.format(rangeEnd),
                            valueX,
                            yPixels.get(0) + barLabelOffset,
                            textPaint
                    );
                }
            }
        }

        if (drawSelection) {
            DataPoint point = series.get(0).points.get(selectedIndex);
            // Column from the top padding down to the zero line, as wide as a bar.
            selectionRect.set(
                    point.xPos - barWidth2,
                    topPadding,
                    point.xPos + barWidth2,
                    yPixels.get(0)
            );
            canvas.drawRect(selectionRect, selectionPaint);

            String value;
            // A negative secondarySum shows "--"; otherwise extraValue is added only to the
            // displayed number.
            if (point.secondarySum >= 0) {
                value = valueFormat.format(point.secondarySum + point.extraValue);
            } else {
                value = "--";
            }

            // unitInfo falls back to unitY, then to an empty string.
            String tempUnitInfo = unitInfo;
            if(unitInfo == null) {
                tempUnitInfo = unitY != null ? unitY : "";
            }

            // length is half the combined width of value and unit, so the box is centered on the
            // point and then kept inside the view. Example: xPos 10, length 40 and
            // horizontalPadding 15 give left -45, which is clamped to 0.
            float length = (valuePaint.measureText(value)) / 2 + unitPaint.measureText(tempUnitInfo) / 2 + tinyPadding;
            float left = point.xPos - length - horizontalPadding;
            float right = point.xPos + length + horizontalPadding;
            // Since chartBottom is viewHeight - bottomPadding, this equals topPadding -
            // bottomPadding - 30dp; at density 1 that is 115 - 30 - 30 = 55.
            float bottom = chartBottom - viewHeight + topPadding - DimensionUtils.dp(50) + DimensionUtils.dp(20);

            if (left < 0) {
                left = 0;
                right = (horizontalPadding + length) * 2;
            }

            // When the box would pass the right edge it is shifted left to end exactly at
            // viewWidth.
            if (right > viewWidth) {
                left = viewWidth - (length + horizontalPadding) * 2;
            }

            // valueTextSize is used here as a raw pixel offset, not scaled to sp.
            canvas.drawText(value, left + horizontalPadding, bottom - valueTextSize / 2, valuePaint);
            canvas.drawText(tempUnitInfo, left + horizontalPadding + valuePaint.measureText(value) + tinyPadding,
                    bottom - valueTextSize, unitPaint);

            // Example with dataDigits 1: a primarySum of 3.14159 rounds to 3.1 and is shown as
            // "3.10" by valueFormat. Value and unit are left out when showValues is false.
            double value2 = roundTo(point.getPrimarySum(), dataDigits);
            String str = String.format(
                    "%s %s%s",
                    timeFormatter.formatTime(point.timestamp),
                    showValues ? valueFormat.format(value2) : "",
                    unitY != null && unitY.length() > 0 && showValues ? unitY : ""
            );

            length = infoPaint.measureText(str) / 2;
            left = point.xPos - length - horizontalPadding;
            right = point.xPos + length + horizontalPadding;
            bottom = chartBottom - viewHeight + topPadding - DimensionUtils.dp(50) + DimensionUtils.dp(20);

            if (left < 0) {
                left = 0;
                right = (horizontalPadding + length) * 2;
            }

            if (right > viewWidth) {
                left = viewWidth - (length + horizontalPadding) * 2;
            }

            canvas.drawText(str, left + horizontalPadding, bottom + baselineOffset, infoPaint);

            // The date button is a pill 40dp tall ending at topPadding and fitted to the text plus
            // horizontalPadding on each side; its bounds become the touch target.
            String monthStr = formatDate(point.timestamp);
            length = datePaint.measureText(monthStr) / 2;
            left = point.xPos - length - horizontalPadding;
            DimensionUtils.dp(40);
            right = point.xPos + length + horizontalPadding;
            DimensionUtils.dp(50);
            DimensionUtils.dp(20);

            if (left < 0) {
                left = 0;
                right = (horizontalPadding + length) * 2;
            }

            if (right > viewWidth) {
                left = viewWidth - (length + horizontalPadding) * 2;
                right = viewWidth;
            }

            infoButtonRect.set(left, topPadding - DimensionUtils.dp(40), right, topPadding);

            // Darker fill while a press that began on the button is held.
            if (infoPressed) {
                buttonPaint.setColor(Color.parseColor("#5b8b95"));
            } else {
                buttonPaint.setColor(Color.parseColor("#82c6d5"));
            }

            canvas.drawRoundRect(
                    infoButtonRect,
                    DimensionUtils.dp(40),
                    DimensionUtils.dp(40),
                    buttonPaint
            );

            // Text is vertically centered on the pill's midline, 20dp above topPadding, using the
            // measured text height.
            datePaint.getTextBounds(monthStr, 0, monthStr.length(), textBounds);
            canvas.drawText(monthStr, left + horizontalPadding,
                    topPadding - DimensionUtils.dp(20) + textBounds.height() * 0.5f, datePaint);
        }

        // Stored in the field so drawLines, which takes no baseline argument, clamps to the same
        // zero line as drawBars.
        baseline = yPixels.get(0);
        for (int i = 0; i < series.size(); i++) {
            List<DataPoint> pts = series.get(i).points;
            if (series.get(i).type == ChartType.LINE) {
                drawLines(canvas, pts);
            } else if (series.get(i).type == ChartType.BAR) {
                drawBars(canvas, series.get(i), baseline);
            }
        }

        // The x unit and the legend both appear only when unitX is non-empty.
        if (unitX != null && unitX.length() > 0) {
            String modifiedUnitX = "(" + unitX + ")";
            float x = sideMargin;
            float y = yPixels.get(0) + barLabelOffset * 2;
            canvas.drawText(modifiedUnitX, x, y, textPaint);

            int markerSize;
            // First pass measures the legend: 13dp per DOT and 19dp per LINE symbol, 26dp of gap
            // per marked series, plus the names of all series, including unmarked ones. cumX then
            // centers that total under the chart area.
            if (!singleSeries) {
                String str = "";
                float idxX = 0;
                for (int i = 0; i < series.size(); i++) {
                    if (series.get(i).marker != null) {
                        if (series.get(i).marker == MarkerStyle.DOT) {
                            markerSize = DimensionUtils.dp(13);
                            idxX += markerSize;
                        } else if (series.get(i).marker == MarkerStyle.LINE) {
                            markerSize = DimensionUtils.dp(19);
                            idxX += markerSize;
                        }

                        idxX += DimensionUtils.dp(26);
                    }

                    str += series.get(i).name;
                }

                // legend centered below the chart
                float cumX = chartWidth * 0.5f - (idxX + textPaint.measureText(str)) * 0.5f + sideMargin;
                for (int i = 0; i < series.size(); i++) {
                    if (series.get(i).marker != null) {
                        float width;
                        if (series.get(i).marker == MarkerStyle.DOT) {
                            textPaint.getTextBounds(series.get(i).name, 0, series.get(i).name.length(), textBounds);
                            width = DimensionUtils.dp(13) + textPaint.measureText(series.get(i).name);
                            canvas.drawCircle(cumX + DimensionUtils.dp(3), y + textBounds.exactCenterY(), 6, barPaint);
                            canvas.drawText(series.get(i).name, cumX + DimensionUtils.dp(13), y, textPaint);
                        } else if (series.get(i).marker == MarkerStyle.LINE) {
                            textPaint.getTextBounds(series.get(i).name, 0, series.get(i).name.length(), textBounds);
                            width = DimensionUtils.dp(19) + textPaint.measureText(series.get(i).name);
                            canvas.drawLine(cumX, y + textBounds.exactCenterY(), cumX + DimensionUtils.dp(12), y + textBounds.exactCenterY(), linePaint);
                            canvas.drawText(series.get(i).name, cumX + DimensionUtils.dp(19), y, textPaint);
                        } else {
                            width = 0;
                        }
                        // Advances past the symbol, the name and a 26dp gap; unmarked series add
                        // nothing here.
                        cumX += width + DimensionUtils.dp(26);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        super.onTouchEvent(e);

        int action = e.getAction();
        float x = e.getX();
        float y = e.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Hit-tested against the button bounds from the last draw; the button exists only
                // in single-series mode.
                if (singleSeries) {
                    if (x > infoButtonRect.left && x < infoButtonRect.right &&
                            y > infoButtonRect.top && y < infoButtonRect.bottom) {
                        if (!touching) {
                            touching = true;
                            if (listener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConsumptionChart.this.listener.onPressChanged(true);
                                    }
                                });
                            }
                        }
                        infoPressed = true;

                        invalidate();

                        return true;
                    }
                    infoPressed = false;
                }
                // a press outside the info button selects a point, as a move does
            case MotionEvent.ACTION_MOVE:
                // While a press that began on the button is held, moves do not change the
                // selection.
                if (!infoPressed) {
                    if (!touching) {
                        touching = true;
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ConsumptionChart.this.listener.onPressChanged(true);
                                }
                            });
                        }
                    }
                    int index = findNearestIndex((int) x);
                    // Redraws only when the nearest valid point differs from the current
                    // selection.
                    if (index != -1 && index != selectedIndex) {
                        selectedIndex = index;
                        invalidate();
                    }
                }

                return true;
            case MotionEvent.ACTION_UP:
                if (touching) {
                    touching = false;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConsumptionChart.this.listener.onPressChanged(false);
                            }
                        });
                    }
                }
                if (singleSeries) {
                    // Reports only when the finger lifts inside the button and the press also
                    // started there.
                    if (x > infoButtonRect.left && x < infoButtonRect.right &&
                            y > infoButtonRect.top && y < infoButtonRect.bottom && infoPressed
                            && series.size() == 1 && selectedIndex >= 0) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads selectedIndex when the posted call runs, not when the
                                    // finger lifted.
                                    ConsumptionChart.this.listener.onPointSelected(series.get(0).points.get(selectedIndex).getTimestamp(),
                                            ConsumptionChart.this.dataRange);
                                }
                            });
                        }
                    }
                    infoPressed = false;

                    invalidate();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ConsumptionChart.this.listener.onPressChanged(false);
                            }
                        });
                    }
                }
                infoPressed = false;
                invalidate();
                break;
        }

        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Bar chart
     **/
    private void drawBars(Canvas canvas, DataSeries s, float baseline) {
        int colorSize;
        DataPoint point;
        float startY;
        for (int i = 0; i < s.points.size(); i++) {
            point = s.points.get(i);
            startY = point.yPos + (1 - phase) * point.yPos > baseline ? baseline : point.yPos + (1 - phase) * point.yPos;
            barRect.set(
                    point.xPos - barWidth2,
                    startY,
                    point.xPos + barWidth2,
                    baseline
            );
            double[] usageDegreeSet = point.primaryValues;
            int[] colorSet = point.colors;
            colorSize = point.colors.length;
            // Mismatched color and value counts throw during drawing, not when the data is added.
            if (usageDegreeSet.length != colorSize) {
                throw new RuntimeException("can't draw bar due to color set (" + colorSet.length + ") not matching value set(" + usageDegreeSet.length + ")");
            }

            float barHeightRatio = baseline - startY;

            // segment boundaries of the stacked bar, from its top down to the baseline
            float[] viewRatios = new float[usageDegreeSet.length + 1];
            viewRatios[0] = startY; // origin point here
            for (int j = 0; j < colorSize; j++) {
                barPaint.setColor(colorSet[j]);

                // The last segment always reaches the baseline, so it takes whatever height the
                // earlier segments leave.
                if (j == colorSize - 1) {
                    viewRatios[j + 1] = baseline;
                } else {
                    // Negative values give their segment zero height.
                    double truncatedValue = (usageDegreeSet[j] < 0 ? 0 : usageDegreeSet[j]);
                    float origin = viewRatios[j];
                    viewRatios[j + 1] = (float) (origin + barHeightRatio * truncatedValue / point.primarySum);
                }
                barRect.set(
                        point.xPos - barWidth2,
                        viewRatios[j],
                        point.xPos + barWidth2,
                        viewRatios[j + 1]
                );
                canvas.drawRect(barRect, barPaint);
            }
        }
    }

    /**
     * Common Line chart
     **/
    private void drawLines(Canvas canvas, List<DataPoint> points) {

        linePath.reset();
        secondaryLinePath.reset();

        for (int i = 0; i < points.size() - 1; i++) {
            DataPoint point0 = points.get(i);
            DataPoint point1 = points.get(i + 1);

            float nodeStartY = point0.yPos + (1 - phase) * point0.yPos > baseline ? baseline : point0.yPos + (1 - phase) * point0.yPos;
            float nodeStopY = point1.yPos + (1 - phase) * point1.yPos > baseline ? baseline : point1.yPos + (1 - phase) * point1.yPos;
            canvas.drawLine(point0.xPos, nodeStartY, point1.xPos, nodeStopY, linePaint);
        }
    }

    private String formatDate(long date) {
        if (customDatePattern != null) {
            return String.format(customDatePattern, monthFormat.format(date));
        }

        return monthFormat.format(date);
    }

    /**
     * Negative sums are placed on the zero line. Other sums are placed on the straight line
     * through the zero and half-maximum grid lines, which also covers values above half, because
     * the three lines are evenly spaced. Example: yValues 0, 3.7 and 7.4 at pixels 352.75, 243.25
     * and 133.75 put a sum of 5.55 at 243.25 - 0.5 * 109.5 = 188.5, midway between the upper two
     * lines.
     */
    private void assignXPositions(List<DataPoint> points) {
        for (int i = 0; i < points.size(); i++) {
            DataPoint point = points.get(i);
            double k = point.getPrimarySum();
            if (k < 0) {
                point.yPos = yPixels.get(0);
            } else {
                for (int j = 0; j < yValues.size(); j++) {
                    if (k == yValues.get(j)) {
                        point.yPos = yPixels.get(j);
                    }
                }

                if (k == yValues.get(0)) {
                    point.yPos = yPixels.get(0);
                } else if (k == yValues.get(1)) {
                    point.yPos = yPixels.get(1);
                } else if (k > yValues.get(0)) {
                    point.yPos = (float) (yPixels.get(1) + (yValues.get(1) - k) / (yValues.get(1) - yValues.get(0)) * (yPixels.get(0) - yPixels.get(1)));
                }
            }
        }
    }

    /**
     * BigDecimal(double) uses the exact binary value before rounding half-up: 1.25 at precision 1
     * gives 1.3. A negative precision throws IllegalArgumentException, and a NaN or infinite value
     * makes the BigDecimal constructor throw NumberFormatException.
     */
    public double roundTo(double value, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        return new BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

}
