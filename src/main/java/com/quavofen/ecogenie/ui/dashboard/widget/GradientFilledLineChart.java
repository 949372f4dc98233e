package com.quavofen.ecogenie.ui.dashboard.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Keep;

import app.util.DecimalMath;
import app.util.DimensionUtils;

import com.quavofen.nextenergy.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class GradientFilledLineChart extends View {
    /**
     * The offset (in pixels) of the x-axis date labels below the lowest grid line
     */
    float dateLabelOffset;
    /**
     * The offset (in pixels) of the date text in the highlight label
     */
    float dateBottomOffset;
    /**
     * The top inset (in pixels)
     */
    float topInset;
    /**
     * The bottom inset (in pixels)
     */
    int bottomInset;
    /**
     * The right inset (in pixels)
     */
    int rightInset;
    /**
     * The height (in pixels) reserved above the chart for the highlight label
     */
    int leftInset = 100;
    /**
     * The offset of Y-axis ticks
     */
    float gridOffset;
    /**
     * The offset of unit label of Y axis
     */
    float unitTextY;
    /**
     * The padding between Y-axis label
     */
    float labelPadding;
    /**
     * The padding with y axis label
     */
    float labelGap;
    /**
     * The padding of tooltip
     */
    float tooltipPadding;
    float tooltipOffset;
    float tooltipGap;
    /**
     * The size of text
     */
    private int textSize;
    /**
     * The text size of the highlighted value
     *
     */
    int valueTextSize = 28;
    /**
     * The textsize of Y-Axis Unit
     */
    int unitTextSize = 18;
    /**
     * The textsize of extra date information
     */
    int dateTextSize = 12;
    // The actual data points.
    private List<DataPoint> dataPoints = new ArrayList<>();
    // The maximum value of data points
    double maxValue;
    // The minimum value of data points
    double minValue;
    /**
     * Unlimited by default, so only explicit limits can make the tick computation throw.
     */
    float minYAxisValue = -Float.MAX_VALUE;
    float maxYAxisValue = Float.MAX_VALUE;
    /**
     * The number of decimal digit of data points
     */
    int dataDigits = 1;
    // The y positions for the y axis ticks.
    private ArrayList<Float> yPositions;
    // The y position of the lowest grid line.
    float baseY;
    /**
     * The name of unit of Y axis
     */
    String yAxisUnit;
    /**
     * Type of aggregation attribute
     */
    int aggregationType;
    /**
     * -1 until data is set.
     */
    private int selectedIndex = -1;
    private String emptyMessage = "no data to show";
    private float phase;
    long animDuration = 1500L;
    /**
     * Whether shows Y axis unit or not
     */
    boolean showYAxisUnit = false;
    // Y axis ticks values
    private ArrayList<Double> yValues;
    Paint axisPaint = new Paint();
    // paint for the line
    Paint linePaint = new Paint();
    // paint for the fill area
    Paint fillPaint = new Paint();
    // Gradient of the fill paint.
    LinearGradient gradient;
    // Paths for the line and the filled area.
    Path fillPath = new Path();
    Path areaPath = new Path();
    // The colors for filling the area.
    int[] gradientColors = {Color.parseColor("#e696d5db"), Color.parseColor("#80ffffff")};
    Paint labelPaint = new Paint();
    // For the grid lines
    Paint gridPaint = new Paint();
    // The paint which will be used to draw the selected item
    Paint selectionPaint = new Paint();
    Path selectionPath = new Path();
    RectF tooltipRect = new RectF(30, 30, 80, 50);
    // The paint style for data point label text
    Paint valuePaint = new Paint();
    // The paint style for data point unit text
    Paint unitPaint = new Paint();
    // The paint style for date label text
    Paint datePaint = new Paint();
    // The paint style for the highlighted data point field.
    Paint highlightPaint = new Paint();
    private int viewWidth;
    private int viewHeight;
    private Handler mainHandler;
    private ChartListener callback;
    /**
     * Pattern to format date of data point label
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd, EEE");
    /**
     * Pattern of x-axis data label
     */
    private SimpleDateFormat xAxisFormat;
    /**
     * NumberFormat to format value of chart
     */
    NumberFormat valueFormat = new DecimalFormat("0.##");
    boolean showLabels = true;
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private boolean selecting = false;

    /**
     * Constructs an Instance
     * @param context
     */
    public GradientFilledLineChart(Context context) {
        super(context);
        new GregorianCalendar();
        initDimensions();
        initPaints();
    }

    /**
     * Constructs an Instance
     * @param context
     * @param attrs
     */
    public GradientFilledLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        new GregorianCalendar();
        initDimensions();
        initPaints();
    }

    /**
     * Constructs an Instance
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public GradientFilledLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new GregorianCalendar();
        initDimensions();
        initPaints();
    }

    /**
     * Constructs an Instance
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    @TargetApi(21)
    public GradientFilledLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        new GregorianCalendar();
        initDimensions();
        initPaints();
    }

    /**
     * Initializes the paints used by the chart.
     *
     */
    private void initPaints() {
        // set up the paint for the grid lines
        gridPaint.setStrokeWidth(DimensionUtils.dpToPx(1));
        gridPaint.setColor(Color.rgb(231, 231, 231));
        gridPaint.setAntiAlias(true);

        labelPaint.setTextSize(textSize);
        labelPaint.setStrokeWidth(DimensionUtils.dpToPx(2.0f));
        labelPaint.setColor(Color.rgb(143, 143, 143));
        labelPaint.setAntiAlias(true);

        axisPaint.setColor(Color.rgb(18, 134, 130));
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setAntiAlias(true);

        fillPaint.setColor(Color.parseColor("#008f92"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(Color.parseColor("#54BECA"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DimensionUtils.dpToPx(3.0f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);

        selectionPaint.setColor(Color.rgb(231, 231, 231));
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStrokeWidth(DimensionUtils.dpToPx(3.0f));
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPath.rewind();

        valuePaint.setColor(Color.parseColor("#141414"));
        valuePaint.setStrokeWidth(DimensionUtils.dpToPx(2.0f));
        valuePaint.setTextSize(DimensionUtils.spToPx(valueTextSize));
        valuePaint.setAntiAlias(true);

        unitPaint.setColor(Color.parseColor("#141414"));
        unitPaint.setStrokeWidth(DimensionUtils.dpToPx(2.0f));
        unitPaint.setTextSize(DimensionUtils.spToPx(unitTextSize));
        unitPaint.setAntiAlias(true);

        datePaint.setColor(Color.parseColor("#6f6f6f"));
        datePaint.setStrokeWidth(DimensionUtils.dpToPx(0.5f));
        datePaint.setTextSize(DimensionUtils.spToPx(dateTextSize));
        datePaint.setAntiAlias(true);

        highlightPaint.setColor(Color.rgb(132, 198, 212));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);

        mainHandler = new Handler(Looper.getMainLooper());

        emptyMessage = getContext().getString(R.string.no_data);
    }

    /**
     * Compute and determine the label values for Y-Axis.
     * @throws DataRangeException
     * throws this exception when can not show y values in this range.
     */
    private void computeYAxisTicks() throws DataRangeException {
        yValues = new ArrayList<>();
        // Reset every time, since the flat-data branch shortens it.
        animDuration = 1500;
        // Ticks are built only when all data lies inside the allowed axis range; otherwise the
        // data is cleared, so onDraw shows the empty message, and the exception is thrown.
        if( minValue >= minYAxisValue && maxValue <= maxYAxisValue){
            // check data range
            double range = maxValue - minValue;
            // Flat data (all points equal) takes the shorter 1000 ms animation and builds ticks
            // around the single value instead of around a range.
            if (range == 0) {
                animDuration = 1000;
                if (minValue > 0) {
                    // Ticks 0, v, 2v, 3v when 3v fits under the axis maximum. Example: v=5 gives
                    // 0, 5, 10, 15.
                    if (minValue * 3 <= maxYAxisValue) {
                        //  draw tick from 0 to min point value
                        yValues.add(0d); //1st tick value
                        yValues.add(roundUp(minValue, dataDigits)); //2nd tick value
                        yValues.add(roundUp(minValue * 2, dataDigits)); //3rd tick value
                        yValues.add(roundUp(minValue * 3, dataDigits));
                    }
                    else {
                        //draw tick from 0 to max fixed y axis value
                        double d = maxYAxisValue/3F;
                        yValues.add(0d); //1st tick value
                        yValues.add(roundUp( d, dataDigits)); //2nd tick value
                        yValues.add(roundUp( 2*d, dataDigits)); //3rd tick value
                        yValues.add(roundUp( 3*d, dataDigits));
                    }
                }
                else if (minValue < 0) {
                    // Negative flat value v gives 2v, v, 0, -v. Example: v=-4 gives -8, -4, 0, 4.
                    if (minValue * 2 >= minYAxisValue) {
                        // draw tick from negative min range point to max point value
                        yValues.add(roundDown( minValue * 2, dataDigits)); //1st tick value
                        yValues.add(roundUp(minValue, dataDigits)); //2nd tick value
                        yValues.add(0d); //3rd tick value
                        yValues.add(roundUp(minValue * -1, dataDigits));
                    }
                    else {
                        // d is the gap from the axis minimum up to the value; ticks step by d from
                        // the axis minimum.
                        double d = minValue - minYAxisValue;
                        if (minValue + 2 * d <= maxYAxisValue) {
                            // draw tick from min fixed Y axis value to max range point value
                            yValues.add(roundDown( minYAxisValue, dataDigits)); //1st tick value
                            yValues.add(roundUp(minValue, dataDigits)); //2nd tick value
                            yValues.add(roundUp(minValue + d, dataDigits)); //3rd tick value
                            yValues.add(roundUp(minValue + 2*d, dataDigits));
                        }
                        else {
                            // draw tick through negative value
                            d = minYAxisValue/3F;
                            yValues.add(roundDown( minYAxisValue, dataDigits)); //1st tick value
                            yValues.add(roundUp(minYAxisValue - d, dataDigits)); //2nd tick value
                            yValues.add(roundUp(minYAxisValue - 2*d, dataDigits)); //3rd tick value
                            yValues.add(roundUp(minYAxisValue - 3*d, dataDigits));
                        }
                    }
                }
                else {
                    // A flat value of zero gives the fixed ticks -5, 0, 10, 15 when the axis range
                    // allows them.
                    if (15 <= maxYAxisValue) {
                        if (-5 >= minYAxisValue) {
                            // draw tick through negative value
                            yValues.add(roundDown( -5d, dataDigits)); //1st tick value
                            yValues.add(roundUp(0d, dataDigits)); //2nd tick value
                            yValues.add(roundUp(10d, dataDigits)); //3rd tick value
                            yValues.add(roundUp(15d, dataDigits));
                        }
                        else{
                            //draw tick from min fixed y axis value up to 15
                            double d = (15 - minYAxisValue) / 3;
                            yValues.add(roundDown( minYAxisValue, dataDigits)); //1st tick value
                            yValues.add(roundUp( minYAxisValue + d, dataDigits)); //2nd tick value
                            yValues.add(roundUp( minYAxisValue + 2 * d, dataDigits)); //3rd tick value
                            yValues.add(roundUp( minYAxisValue + 3 * d, dataDigits));
                        }
                    }
                    else {
                        //draw tick from 0 to max fixed y axis value
                        double d = maxYAxisValue/3F;
                        yValues.add(0d); //1st tick value
                        yValues.add(roundUp( d, dataDigits)); //2nd tick value
                        yValues.add(roundUp( 2 * d, dataDigits)); //3rd tick value
                        yValues.add(roundUp( 3 * d, dataDigits));
                    }
                }
            }
            else {
                // Pads the data by its own range on both sides, so the data fills the middle
                // third. Example: min 10, max 20 gives 0, 10, 20, 30.
                if (minValue - range >= minYAxisValue && maxValue + range <= maxYAxisValue) {
                    // center of the chart
                    yValues.add(roundDown( minValue - range, dataDigits)); //1st tick value
                    yValues.add(roundUp(minValue, dataDigits)); //2nd tick value
                    yValues.add(roundUp(maxValue, dataDigits)); //3rd tick value
                    yValues.add(roundUp(maxValue + range, dataDigits));
                }
                else {
                    // d is the headroom between the highest point and the axis maximum.
                    double d = maxYAxisValue - maxValue;
                    if (maxValue - d < minValue && maxValue - d >= minYAxisValue) {
                        // draw tick through negative range and maximum point value at top.
                        yValues.add(roundDown( maxValue - 2*d, dataDigits)); //1st tick value
                        yValues.add(roundUp(maxValue - d, dataDigits)); //2nd tick value
                        yValues.add(roundUp(maxValue, dataDigits)); //3rd tick value
                        yValues.add(roundUp(maxYAxisValue, dataDigits));
                    }
                    else if (maxValue - 2*d < minValue && maxValue - 2*d >= minYAxisValue) {
                        // draw tick through the center point but maximum point value at top
                        yValues.add(roundDown( maxValue - 2*d, dataDigits)); //1st tick value
                        yValues.add(roundUp(maxValue - d, dataDigits)); //2nd tick value
                        yValues.add(roundUp(maxValue, dataDigits)); //3rd tick value
                        yValues.add(roundUp(maxYAxisValue, dataDigits));
                    }
                    else {
                        // Steps of half the range starting at the minimum. Example: min 10, max 20
                        // gives 10, 15, 20, 25.
                        d = (maxValue - minValue)/2;
                        if (maxValue + d <= maxYAxisValue) {
                            // draw tick through the center from minimum point value
                            yValues.add(roundDown( minValue, dataDigits)); //1st tick value
                            yValues.add(roundUp(minValue + d, dataDigits)); //2nd tick value
                            yValues.add(roundUp(maxValue, dataDigits)); //3rd tick value
                            yValues.add(roundUp(maxValue + d, dataDigits));
                        }
                        else {
                            // draw tick through the center from minimum fixed y axis value
                            d = (maxYAxisValue - minYAxisValue)/3f;
                            yValues.add(roundDown(minYAxisValue, dataDigits)); //1st tick value
                            yValues.add(roundUp(minYAxisValue + d, dataDigits)); //2nd tick value
                            yValues.add(roundUp(minYAxisValue + 2 * d, dataDigits)); //3rd tick value
                            yValues.add(roundUp(maxYAxisValue, dataDigits));
                        }
                    }
                }
            }
            return;
        }
        else {
            if (dataPoints != null) {
                dataPoints.clear();
            }
            throw new DataRangeException(String.format(
                    "not able to draw YAxis, min point value (%f), min YAxis value (%f), max point " +
                            "value (%f), max YAxis value (%f)" ,
                    minValue, minYAxisValue, maxValue, maxYAxisValue
            ));
        }
    }

    /**
     * Use for drawing filling line animation.
     */
    private void startPhaseAnimation() {
        // Drives setPhase from 0 to 1 by reflection on the name "phase"; renaming setPhase stops
        // the animation.
        ObjectAnimator phaseAnimator = ObjectAnimator.ofFloat(this, "phase",
                0f, 1f);
        phaseAnimator.setDuration(animDuration);
        phaseAnimator.setInterpolator(interpolator);
        phaseAnimator.start();
    }

    /**
     * This method is for drawing chart views.
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = viewWidth - rightInset;
        // At least two points are needed; the x spacing divides by size - 1.
        if (this.dataPoints != null && this.dataPoints.size() > 1) {
            labelPaint.setTextSize(textSize);
            int h = viewHeight - bottomInset;

            if( showYAxisUnit && !TextUtils.isEmpty(yAxisUnit) ) {
                canvas.drawText("(" + yAxisUnit + ")", 0, unitTextY + leftInset, labelPaint);
            }

            // Usable height is split into (ticks - 1) equal gaps; leftInset is subtracted here as
            // the band above the chart kept for the tooltip. Example: h=600, textSize 30, topInset
            // 75, leftInset 195 with four ticks gives 300 / 3 = 100.
            float interval = (h - textSize - topInset - leftInset) // the chart height without the insets
                    / (yValues.size() - 1);
            // Float.MIN_VALUE is the smallest positive float, so any measured label width replaces
            // it.
            float maxLabelSize = Float.MIN_VALUE;
            for (int i = 0; i < yValues.size(); i++) {
                //calculate the max label size
                float labelSize = labelPaint.measureText(valueFormat.format(yValues.get(i))) + labelPadding;
                if (labelSize > maxLabelSize)
                    maxLabelSize = labelSize;
            }
            //drawing Y axis labels from h to 0
            yPositions.clear();
            for (int i = 0; i < yValues.size(); i++) {
                // Tick 0 is the lowest grid line and later ticks go up; assignYPositions, the date
                // labels, the gradient and drawChartArea all read positions by tick index.
                float y = textSize * labelGap + h - gridOffset - i * interval;
                yPositions.add(y); // save Y positions for drawing filling area and handling highlight area
                // Right-aligns each label so it ends labelPadding before the grid lines start at
                // maxLabelSize.
                canvas.drawText(valueFormat.format(yValues.get(i)), maxLabelSize - (labelPaint.measureText(valueFormat.format(yValues.get(i))) + labelPadding), textSize * labelGap + y, labelPaint);
                canvas.drawLine(maxLabelSize, y, w, y, gridPaint); // drawing grid lines

            }
            // Points are spread from maxLabelSize to w. Example: w=1000, maxLabelSize 100, 10
            // points gives 100 px between points.
            interval = (w - maxLabelSize) / (this.dataPoints.size() - 1); //real interval

            // compute the x positions of the data points
            for (int i = 0; i < this.dataPoints.size(); i++) {
                float x = (i * interval) + maxLabelSize; // X coordinate
                if (i < this.dataPoints.size()) {
                    dataPoints.get(i).x = x;
                }
            }

            //draw date label for the first and last paging if data points have more than one point
            float x = dataPoints.get(0).x;
            float y = yPositions.get(0) + dateLabelOffset; //put label in the bottom
            canvas.drawText(xAxisFormat.format(dataPoints.get(0).timestamp), x, y, labelPaint);
            if ( dataPoints.size() > 1) {
                x = labelPaint.measureText(xAxisFormat.format(
                        dataPoints.get(dataPoints.size() - 1).timestamp));
                // The last date label is shifted left by its own width so it ends at the last
                // point.
                x = dataPoints.get(dataPoints.size() - 1).x - x;
                canvas.drawText(xAxisFormat.format(
                        dataPoints.get(dataPoints.size() - 1).timestamp),
                        x, y, labelPaint);
            }

            //added gradient background for paging charts
            if (gradient == null) {
                gradient = new LinearGradient(0, yPositions.get(yPositions.size() - 1), 0, yPositions.get(0),
                        gradientColors, new float[]{0, 1}, Shader.TileMode.CLAMP);
                fillPaint.setDither(true);
                fillPaint.setShader(gradient);
            }

            assignYPositions(dataPoints);


            //drawing the highlight field when user touch and go
            if (showLabels) {
                selectionPath.rewind();
                // drawing the highlight vertical line
                selectionPath.moveTo(dataPoints.get(selectedIndex).x, yPositions.get(0));
                // h - viewHeight equals -bottomInset, so the line ends tooltipOffset below the
                // bottom of the tooltip band.
                selectionPath.lineTo(dataPoints.get(selectedIndex).x, h - viewHeight + leftInset + tooltipOffset);
                canvas.drawPath(selectionPath, selectionPaint); //Draw selection path on the Data point

                String sValue = valueFormat.format(dataPoints.get(selectedIndex).value);
                // A point with a null label shows the not-found text and, at the unit draw below,
                // no unit.
                if (dataPoints.get(selectedIndex).label == null)
                    sValue = getContext().getString(R.string.str_used_data_not_found);
                // Half the value width plus half the unit width plus the gap, so the tooltip is
                // centred on the point.
                float sValueWidth = valuePaint.measureText(sValue) / 2 + unitPaint.measureText(yAxisUnit == null ? "" : yAxisUnit) / 2 + tooltipGap;
                float startRect = dataPoints.get(selectedIndex).x - sValueWidth - tooltipPadding;
                float topRect = h - viewHeight + tooltipPadding;
                float endRect = dataPoints.get(selectedIndex).x + sValueWidth + tooltipPadding;
                float bottomRect = h - viewHeight + leftInset;
                //check label in screen size
                if (startRect < 0 ) {
                    endRect = (tooltipPadding + sValueWidth) * 2;
                    startRect = 0;
                }
                if (endRect > viewWidth) {
                    startRect = viewWidth - (sValueWidth + tooltipPadding) * 2;
                    endRect = viewWidth;
                }
                tooltipRect.set(startRect, topRect, endRect, bottomRect);
                canvas.drawText(sValue, startRect + tooltipPadding, bottomRect - (valueTextSize/2), valuePaint);
                if (dataPoints.get(selectedIndex).label != null && yAxisUnit != null)
                    canvas.drawText(yAxisUnit, startRect + tooltipPadding + valuePaint.measureText(sValue) + tooltipGap, bottomRect - (valueTextSize), unitPaint);

                sValue = dateFormat.format(dataPoints.get(selectedIndex).timestamp);
                sValueWidth = datePaint.measureText(sValue) / 2;
                startRect = dataPoints.get(selectedIndex).x - sValueWidth - tooltipPadding;
                topRect = h - viewHeight + tooltipPadding;
                endRect = dataPoints.get(selectedIndex).x + sValueWidth + tooltipPadding;
                bottomRect = h - viewHeight + leftInset;
                //check label in screen size
                if (startRect < 0 ) {
                    endRect = (tooltipPadding + sValueWidth) * 2;
                    startRect = 0;
                }
                if (endRect > viewWidth) {
                    startRect = viewWidth - (sValueWidth + tooltipPadding) * 2;
                    endRect = viewWidth;
                }
                tooltipRect.set(startRect, topRect, endRect, bottomRect);
                canvas.drawText(sValue, startRect + tooltipPadding,  bottomRect + dateBottomOffset, datePaint);
            }
            //end drawing highlight area
            baseY = yPositions.get(0);
            drawChartArea(canvas, dataPoints); // draw charts and filling areas
        }
        else {
            // Changes the shared label paint size; the data branch sets it back to textSize on
            // each draw.
            labelPaint.setTextSize(DimensionUtils.spToPx(16.0f));
            int mWidth = (int) labelPaint.measureText(emptyMessage);
            canvas.drawText(emptyMessage, w / 2 - mWidth / 2, viewHeight / 2, labelPaint);
        }
    }

    /**
     * Drawing charts and filling area with gradient colours.
     * @param canvas
     * @param dataPoints
     */
    private void drawChartArea(Canvas canvas, List<DataPoint> dataPoints) {
        float startX = 0;
        float endX = 0;
        float startY = 0;
        float endY = 0;

        fillPath.reset();
        areaPath.reset();

        for(int i = 0; i < dataPoints.size() - 1; i++) {
            //calculate starting and ending points
            DataPoint dp1 = dataPoints.get(i);
            DataPoint dp2 = dataPoints.get(i + 1);
            // At phase 0 each y is doubled and then clamped to baseY, so the line starts flat on
            // the lowest grid line; at phase 1 it is the real y. Example: y=200, baseY=400, phase
            // 0.5 gives 300.
            float pointY = dp1.y + ((1 - phase) * dp1.y);
            // Larger y is lower on screen, so clamping to baseY keeps animated points from
            // dropping below the lowest grid line.
            if (pointY > baseY) {
                pointY = baseY;
            }
            // Same animation and clamp as the start point, applied to the segment end.
            endY = dp2.y + ((1 - phase) * dp2.y);
            if (endY > baseY) {
                endY = baseY;
            }
            //draw line
            if (i == 0) {
                startX = dp1.x;
                startY = pointY;
                fillPath.moveTo(startX, startY);
                areaPath.moveTo(startX, startY);
            }
            endX = dp2.x;
            fillPath.lineTo(endX, endY);
            areaPath.lineTo(endX, endY);
        }

        // The fill closes one pixel above the lowest grid line, back along the bottom to the first
        // point.
        areaPath.lineTo(endX, yPositions.get(0) - 1); // add from last point to bottom
        areaPath.lineTo(startX, yPositions.get(0) - 1); // add from bottom to first point
        areaPath.lineTo(startX, startY); // back to the first point
        areaPath.close();

        // draw the areas
        canvas.drawPath(areaPath, fillPaint);
        // draw the line
        canvas.drawPath(fillPath, linePaint);

    }


    /**
     * Set up Y values for DataPoint objects.
     * @param dataPoints The data you need to set up Y values.
     */
    private void assignYPositions(List<DataPoint> dataPoints) {
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dataPoint = dataPoints.get(i);
            double value = dataPoint.value;
            // consider the easiest case first
            for (int j = 0; j < yValues.size(); j++) {
                if (value == yValues.get(j)) {
                    dataPoint.y = yPositions.get(j);
                }
            }
            // Placement uses only the first two ticks and extends that line past them, so it
            // matches the other grid lines only when the ticks are evenly spaced in value.
            // Example: ticks 0 and 10 at y 400 and 300 put value 5 at 300 + (10-5)/10 * 100 = 350,
            // and value 20 at 200.
            if (value == yValues.get(0)) {
                // on the first point
                dataPoint.y = yPositions.get(0);
            } else if (value == yValues.get(1)) {
                // on the second point
                dataPoint.y = yPositions.get(1);
            }
            else if (value > yValues.get(0)) {
                // interpolate from the first two ticks
                dataPoint.y = (float) (yPositions.get(1) + ((yValues.get(1) - value) /
                        (yValues.get(1) - yValues.get(0))) * (yPositions.get(0) - yPositions.get(1)));
            }
        }
    }

    /**
     * Set width and height on measured device to be used in other methods
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Overrides action Touch method for handling each user touch event.
     * @param event The touch event
     * @return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if(!selecting) {
                    selecting = true;
                    if(callback != null) {
                        // Listeners are posted to the main looper and told only when the selecting
                        // state flips, not on every move.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onSelectionChanged(true);
                            }
                        });
                    }
                }

                int index = findNearestIndex((int) x);
                // Redraws only when the nearest point changes; -1 means no points.
                if ( index != -1 && index != selectedIndex ) {
                    selectedIndex = index;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only ACTION_UP or ACTION_CANCEL ends the selecting state.
                if(selecting) {
                    selecting = false;
                    if(callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onSelectionChanged(false);
                            }
                        });
                    }
                }
                break;
        }
        // Always consumes the event so that later MOVE and UP events are delivered to this view.
        return true;
    }

    /**
     * Set callback for handling data interaction.
     * @param cb callback to be set
     */
    public void setCallback(ChartListener cb) {
        callback = cb;
        if (callback != null) {
            // A newly set listener is told the current selecting state at once.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onSelectionChanged(selecting);
                }
            });
        }
    }

    /**
     * Sets colours style for the whole chart.
     * @param colorStyle The color style to be set for chart
     */
    public void setChartColorStyle( ColorStyle colorStyle) {
        // Only gradientColors and the paint colours change here; the gradient is rebuilt only
        // after setDataWithFormats, so call this before setting data.
        switch ( colorStyle ) {
            case BLUE:
                fillPaint.setColor(Color.parseColor("#008f92"));
                linePaint.setColor(Color.parseColor("#54BECA"));
                gradientColors = new int[]{Color.parseColor("#e696d5db"), Color.parseColor("#80ffffff")};
                break;
            case YELLOW:
                fillPaint.setColor(Color.parseColor("#fbd853"));
                linePaint.setColor(Color.parseColor("#f5ce39"));
                gradientColors = new int[]{Color.parseColor("#e7fbd853"), Color.parseColor("#80ffffff")};
                break;
        }
    }

    /**
     * Sets number of digit for floating point data and reformat the floating point number on label.
     * @param digitCount number of digit.
     */
    public void setDataDigits(int digitCount) {
        // Data values are rounded with this digit count in setDataWithFormats, so call this first.
        // Labels then show exactly this many decimals, for example 2 gives "3.50". A negative
        // count makes the rounding throw IllegalArgumentException.
        this.dataDigits = digitCount;
        valueFormat.setMinimumFractionDigits(digitCount);
        valueFormat.setMaximumFractionDigits(digitCount);
    }

    /**
     * Setups maximum value for Y axis.
     * @param yAxis maximum value
     */
    public void setMaxYAxis(float yAxis) {
        // Ticks are computed in setDataWithFormats, so the limit applies to data set afterwards.
        maxYAxisValue = yAxis;
    }

    /**
     * Setups minimum value for Y axis.
     * @param yAxis minimum value
     */
    public void setMinYAxis(float yAxis) {
        // Ticks are computed in setDataWithFormats, so the limit applies to data set afterwards.
        minYAxisValue = yAxis;
    }

    /**
     * Callback operates on runtime to set filling area size. This function will be invoked automatically.
     * @param phase The filling area fraction.
     */
    @Keep
    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
    }

    /**
     * Sets visibility of Y axis unit
     * @param vis visibility
     */
    public void setYAxisUnitVisible(boolean vis) {
        showYAxisUnit = vis;
    }

    /**
     * This function is used for initialize the parameters of dimension of the chart views.
     */
    private void initDimensions() {
        // showLabels is already true when the constructors call this, so the 65 dp tooltip band is
        // reserved.
        if ( showLabels ) {
            leftInset = DimensionUtils.dpToPx(65);
        } else {
            leftInset = 0;
        }
        textSize = DimensionUtils.spToPx(11.0f);
        rightInset = DimensionUtils.dpToPx(8);
        bottomInset = DimensionUtils.dpToPx(10);
        unitTextY = DimensionUtils.dpToPx(10.0f);
        labelGap = DimensionUtils.dpToPx(0.25f);
        topInset = DimensionUtils.dpToPx(25.0f);
        gridOffset = DimensionUtils.dpToPx(20.0f);
        tooltipOffset = DimensionUtils.dpToPx(20.0f);
        tooltipPadding = DimensionUtils.dpToPx(15.0f);
        dateBottomOffset = DimensionUtils.dpToPx(10);
        labelPadding = DimensionUtils.dpToPx(8);
        dateLabelOffset = DimensionUtils.dpToPx(15);
        tooltipGap = DimensionUtils.dpToPx(2);
    }

    /**
     * Setup the Y axis range to unlimited values.
     */
    public void resetYRange() {
        // Back to the unlimited defaults; applies to the next data set.
        minYAxisValue = -Float.MAX_VALUE;
        maxYAxisValue = Float.MAX_VALUE;
    }

    /**
     * Returns index of searching list by given X point.
     * @param x X point value
     * @return return the array index meets the x
     */
    public int findNearestIndex(int x) {
        int distance = Integer.MAX_VALUE;
        int idx = -1;
        for ( int i = 0 ; i < dataPoints.size(); i++) {
            DataPoint dp = dataPoints.get(i);
            // Distance is truncated to whole pixels; on a tie the earlier index wins.
            int newDist = (int)Math.abs(dp.x - x);
            if ( newDist < distance ) {
                idx = i;
                distance = newDist;
            }
        }
        return idx;
    }

    /**
     * Set data points for chart on default aggregation type.
     * @param dataPoints data point source
     * @param yAxisUnit Y axis unit string
     * @param aggregation aggregation type
     * @throws DataRangeException throws if can not draw Y Axis caused by input data.
     */
    public void setData(List<DataPoint> dataPoints, String yAxisUnit, int aggregation) throws DataRangeException {
        setDataWithFormats(dataPoints, yAxisUnit, aggregation, null, null);
    }

    /**
     * Set data points for chart with self defined format patterns.
     * @param dataSource data point source
     * @param yAxisUnit Y axis unit string
     * @param aggregation aggregation type
     * @param dateFormat Pattern to format date of data point label
     * @param xAxisDateFormat Pattern of x-axis data label
     * @throws DataRangeException
     */
    @SuppressLint("SimpleDateFormat")
    public void setDataWithFormats(List<DataPoint> dataSource, String yAxisUnit, int aggregation, SimpleDateFormat dateFormat, SimpleDateFormat xAxisDateFormat) throws DataRangeException {
        this.yAxisUnit = yAxisUnit;
        this.aggregationType = aggregation;
        this.gradient = null;  // reset old gradient for new chart instance
        this.dateFormat = dateFormat;
        this.xAxisFormat = xAxisDateFormat;
        switch (aggregationType) {
            // Aggregation 0 to 3 pick day, week, month or year patterns when no date format was
            // passed; other values keep the formats as passed.
            case 0:
                if (this.dateFormat == null)
                    this.dateFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_range_day));
                break;
            case 1:
                if (this.dateFormat == null)
                    this.dateFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_range_week));
                break;
            case 2:
                if (this.dateFormat == null)
                    this.dateFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_range_month));
                break;
            case 3:
                if (this.dateFormat == null)
                    this.dateFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_range_year));
                // Yearly aggregation always replaces the x-axis format, even one passed by the
                // caller.
                this.xAxisFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_xaxis_year));
                break;
        }
        if (this.xAxisFormat == null)
            this.xAxisFormat = new SimpleDateFormat(getContext().getString(R.string.str_pattern_aggregation_xaxis_day));

        // Only this view's own list is cleared; a new list is always assigned next, so the
        // caller's list is untouched.
        if (this.dataPoints != null) {
            dataPoints.clear();
        }
        this.dataPoints = new ArrayList<>();

        for ( int i = 0; i < dataSource.size(); i++) {
            DataPoint dataPoint = dataSource.get(i);
            // Rounds the caller's DataPoint objects in place; x and y of the same objects are
            // written during drawing.
            dataPoint.value = roundUp(dataSource.get(i).value, dataDigits);
            this.dataPoints.add(dataPoint);

        }
        // Processing continues after this notification; onDraw shows the empty message for such
        // data.
        if ( this.dataPoints.size() <= 1) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onEmptyData();
                    }
                });
            }
        }

        // Middle point is selected first. Example: 7 points gives index 3.
        selectedIndex = (int) (dataPoints.size() / 2f);

        // maxValue starts at 0, so data that is all negative gets maxValue 0 and the tick range
        // reaches up to zero.
        maxValue = 0;
        minValue = Float.MAX_VALUE;
        for ( int i = 0; i < dataPoints.size(); i++) {
            double value = dataPoints.get(i).value;
            if (value >= maxValue)
                maxValue = value;
            if ( value < minValue )
                minValue = value;
        }

        this.yPositions = new ArrayList<>();
        computeYAxisTicks();
        startPhaseAnimation();
    }

    /**
     * Round down a double value to predefined decimal places.
     * @param number
     * @param decimalPlace
     * @return Double
     */
    public double roundDown (double number, int decimalPlace){
        if (decimalPlace < 0) throw new IllegalArgumentException();
        return DecimalMath.roundDown(number, decimalPlace);
    }

    /**
     * Round a double value to predefined decimal places.
     * @param number
     * @param decimalPlace
     * @return Double
     */
    public double roundUp(double number, int decimalPlace){
        if (decimalPlace < 0) throw new IllegalArgumentException();
        return DecimalMath.roundHalfUp(number, decimalPlace);
    }

    /**
     * Callback for handling data interaction
     */
    public interface ChartListener {
        /**
         * Invokes when the data has at most one point.
         */
        void onEmptyData();

        /**
         * Invokes whenever the user starts or stops touching the chart.
         * @param selecting
         */
        void onSelectionChanged(boolean selecting);
    }

    /**
     * Objects represent data points for the chart.
     */
    public static class DataPoint {
        // The value of the datapoint
        public double value;
        // The date in milliseconds for this data point
        public long timestamp;
        // The x position of the point on the chart
        public float x;
        // The y position of the point on the chart
        public float y;
        // Extra information for the data point
        public String label;
    }

    /**
     * The exception for invalid range of data
     */
    public class DataRangeException extends Exception {

        /**
         * Non-static inner class, so each instance belongs to a chart instance.
         */
        public DataRangeException(String message) {
            super(message);
        }

    }

    /**
     * Chart colour style type.
     */
    public enum ColorStyle {
        BLUE, // Default colour
        YELLOW // Yellow colour background
    }

}
