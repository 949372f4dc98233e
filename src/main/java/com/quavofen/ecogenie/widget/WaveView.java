/*
 * Draws a fill gauge: two filled wave shapes scroll across a background circle, the box corners
 * outside quarter arcs are erased to transparent, a fish bitmap rides the back wave's surface, and
 * an optional amount is drawn as text. updateLevel turns a value and a budget into a percentage, a
 * water level and a chosen bitmap. onMeasure builds the wave point lists once. start schedules a
 * Timer task that posts a message to animHandler every 10 ms; the handler moves the points, sets
 * their heights from the level and calls invalidate. onDraw then turns the points into quadratic
 * curve paths and copies the back wave into nodes, so findCurveControls and bezierPoint can find
 * the surface height at the centre. The point lists are empty until the first onMeasure, and the
 * tick handler and onDraw read their first element, so measurement must come before the first tick
 * or draw.
 */
package com.quavofen.ecogenie.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.log.AppLog;
import com.quavofen.nextenergy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View that draws two animated waves inside a rounded shape, with a fish bitmap
 * that follows the water level.
 */
public class WaveView extends View {

    /**
     * Reference density and size that readAttributes scales into textOffset; the fields are static
     * and not final, so a change affects every instance.
     */
    static public final class DesignSize {
        static public int baseDpi = 480;
        static public int baseSize = 468;
    }

    /**
     * primaryColor fills the back wave and the text, and secondaryColor fills the front wave.
     */
    public final static int primaryColor = Color.rgb(94, 190, 197);
    public final static int secondaryColor = Color.rgb(161, 212, 208);

    /**
     * Fill of the circle drawn under the waves.
     */
    public final static int backgroundColor = Color.rgb(234, 233, 229);


    /**
     * budget is the last budget given to updateLevel and is drawn as text; percent stays -1 until
     * updateLevel runs, and onDraw uses -1 to draw the delta text instead of the budget.
     */
    private int budget = -1;
    private float percent = -1f;
    /**
     * Appended after the number in both text forms; setUnit replaces it and the change shows from
     * the next redraw.
     */
    private String unit = "$";

    private Paint backgroundPaint;
    /**
     * Fill with the CLEAR transfer mode, so filling a path with it erases those pixels of the
     * view's software layer.
     */
    private Paint clearPaint;
    private Path clipPath;
    /**
     * bounds is the whole view box; each corner rect is a square of side 2*cornerRadius in its
     * corner, and its arc trims the box.
     */
    private Rect bounds;
    private RectF cornerTopRight;
    private RectF cornerBottomRight;
    private RectF cornerBottomLeft;
    private RectF cornerTopLeft;

    /**
     * Half of the shorter side, for example 100 for a 300x200 view.
     */
    private float cornerRadius;

    /**
     * Even indexes are curve end points on the level, and odd indexes are control points placed
     * alternately below and above it. The tick handler walks both lists with one index, so the
     * lists must stay the same length.
     */
    private List<WavePoint> frontWavePoints;
    private List<WavePoint> backWavePoints;
    private Paint frontWavePaint;
    private Paint backWavePaint;
    private Path frontWavePath;
    private Path backWavePath;

    /**
     * animTimer runs animTask every 10 ms. stop cancels and nulls all four, and start creates a
     * new Timer when needed because a cancelled Timer cannot schedule again.
     */
    private Timer animTimer;
    private Timer autoStopTimer;

    private WaveTimerTask animTask;
    private WaveTimerTask autoStopTask;

    /**
     * currentBitmap points at one of the three cached bitmaps, each decoded and scaled on first
     * use in updateLevel and reused afterwards; surfacePoint is the back-wave point at the
     * horizontal centre, found each frame.
     */
    private Bitmap currentBitmap;
    private Bitmap normalBitmap;
    private Bitmap halfBitmap;
    private Bitmap deadBitmap;
    private  WavePoint surfacePoint;

    /**
     * Sizes in pixels: waterHeight equals viewHeight and is the y of the bottom edge, and
     * quarterWidth is a quarter of the width that sets amplitude and wave length.
     */
    private int viewWidth;
    private int viewHeight;
    private int quarterWidth;
    private int waterHeight;
    /**
     * Still-water surface y measured down from the top, from 0 when full to waterHeight when
     * empty; each shown assignment sets backWaterLevel together with it.
     */
    private float waterLevel;
    private float backWaterLevel;

    private Paint textPaint;

    /**
     * textSize is 25 dp in pixels; textOffset is set in readAttributes.
     */
    private int textSize ;
    private int textOffset;

    /**
     * Offset of the control points from the level. A quadratic curve reaches only half of that, so
     * an amplitude of 50 gives crests and troughs 25 px from the level.
     */
    private float waveAmplitude;
    //length of front/back wave
    private float waveLength = 150f;
    /**
     * Both defaults are replaced: readAttributes sets waveLength to seven quarter widths, and
     * onMeasure copies it into backWaveLength, so both waves share one length.
     */
    private float backWaveLength = 160f;

    /**
     * x of the bottom-left corner of each wave path. It starts at point 0's x and moves by the
     * same speed, so the closing edge of the shape lines up with point 0.
     */
    private float frontScrollX;
    private float backScrollX;

    /**
     * Distance moved since the last reset. Once it reaches the wave length the points jump back
     * one wave length, which gives the same shape because the height pattern repeats every four
     * points.
     */
    private float frontPhase;
    private float backPhase;

    //speed of front/back wave
    private float frontSpeed = 1.6f;
    /**
     * Pixels moved per tick; at one tick per 10 ms the front wave moves about 160 px per second
     * and the back wave about 170.
     */
    private float backSpeed = 1.7f;

    /**
     * Drawn with a leading + when positive, but only while percent is still -1.
     */
    private float deltaValue = 0;

    boolean showBudget = false;

    /**
     * onMeasure builds the point lists on its first call only, so later measures at a new size
     * keep the first geometry.
     */
    private boolean measured = false;

    /**
     * Set by onDetachedFromWindow when the animation was running, so onAttachedToWindow starts it
     * again.
     */
    private boolean restartOnAttach = false;

    /**
     * Created in each constructor with Handler(), so it is bound to the looper of the constructing
     * thread, normally the UI thread; the per-tick work runs there rather than on the Timer
     * thread.
     */
    Handler animHandler;

    /**
     * Any message sent here stops the animation through stop(); being a field initialiser, it is
     * created on the constructing thread's looper.
     */
    Handler autoStopHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            stop();
            AppLog.debugTagged("WaveView", "wave auto stop");
        }

        ;
    };


    // for Bitmap
    private Paint bitmapPaint = new Paint();


    /**
     * Box the fish bitmaps are fitted into; at density 3.0 it is 249x153 px.
     */
    private int bitmapWidthDp = 83;
    private int bitmapHeightDp = 51;


    /**
     * Per-frame copy of the back wave points made in onDraw. Odd indexes are flagged skipped, so
     * findCurveControls considers only curve end points; onMeasure adds one node per back point.
     */
    private List<WaveNode> nodes = new ArrayList<WaveNode>();


    /**
     * Builds the tick handler and calls init directly, without reading layout attributes.
     */
    public WaveView(Context context) {
        super(context);

        // Per tick: advances the phases and scroll offsets, pins the level at the extremes, and
        // moves every point right. It then re-sets each point's height from the current level, so
        // a level from updateLevel shows on the next frame. Finally it wraps each wave after a
        // full wave length and requests a redraw.
        animHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // show wave
                frontPhase += frontSpeed;
                backPhase += backSpeed;

                // percent 100 and 0 pin the surface to the top and bottom, and a level above the
                // top (percent over 100) is clamped to 0. percent -10, set by updateLevel for a
                // non-positive value, matches neither case and leaves the surface at 1.1 times the
                // height, below the bottom edge.
                if (percent == 100) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                } else if (percent == 0) {
                    waterLevel = waterHeight;
                    backWaterLevel = waterHeight;
                }
                if (waterLevel < 0) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                }

                frontScrollX += frontSpeed;
                backScrollX += backSpeed;
                //横坐标的移动 （遍历wavePoints 所有点坐标X值加frontSpeed)
                for (int i = 0; i < frontWavePoints.size(); i++) {

                    frontWavePoints.get(i).setX(frontWavePoints.get(i).getX() + frontSpeed);
                    backWavePoints.get(i).setX(backWavePoints.get(i).getX() + backSpeed);

                    // Example: with waterLevel 200 and amplitude 50, points 0 to 3 get y 200, 250,
                    // 200, 150, and the pattern repeats.
                    switch (i % 4) {
                        case 0:
                        case 2:
                            //Y of every four points cycles: level, +amplitude, level, -amplitude
                            frontWavePoints.get(i).setY(waterLevel);
                            backWavePoints.get(i).setY(backWaterLevel);
                            break;
                        case 1:
                            frontWavePoints.get(i).setY(waterLevel + waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel + waveAmplitude);
                            break;
                        case 3:
                            frontWavePoints.get(i).setY(waterLevel - waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel - waveAmplitude);
                            break;
                        default:
                            break;
                    }
                }

                // The reset moves every point back to its onMeasure x. For example, with
                // waveLength 700 and speed 1.6 it comes at about the 438th tick, when the phase
                // first reaches 700 or more.
                if (frontPhase >= waveLength) {
                    frontPhase = 0;
                    resetFrontWave();
                }
                if (backPhase >= backWaveLength) {
                    backPhase = 0;
                    resetBackWave();
                }

                // Schedules onDraw, which builds the paths from the points just moved.
                invalidate();
            }

            ;
        };


        init();
    }

    /**
     * Callers get the animation handler in place of the one View provides.
     */
    public Handler getHandler() {
        return animHandler;
    }

    /**
     * Paint order is background circle, front wave, back wave, corner erase, fish, then text; the
     * back wave is drawn second, so it covers the front wave where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //draw every frame

        frontWavePath.reset();
        // Each quadTo takes an odd point as control and the next even point as end, so the points
        // pair up into half-wave curves. With an odd count such as 9, the loop ends with i at the
        // last index, 8.
        frontWavePath.moveTo(frontWavePoints.get(0).getX(), frontWavePoints.get(0).getY());
        int i;
        for (i = 0; i < frontWavePoints.size() - 2; i = i + 2) {
            frontWavePath.quadTo(frontWavePoints.get(i + 1).getX(), frontWavePoints.get(i + 1).getY(),
                    frontWavePoints.get(i + 2).getX(), frontWavePoints.get(i + 2).getY());
        }
        //draw side
        frontWavePath.lineTo(frontWavePoints.get(i).getX(), waterHeight);

        // Runs back along the bottom to frontScrollX, which tracks point 0's x, and close returns
        // to point 0, giving a filled shape.
        frontWavePath.lineTo(frontScrollX, waterHeight);
        //draw bottom and side
        frontWavePath.close();


        backWavePath.reset();
        backWavePath.moveTo(backWavePoints.get(0).getX(), backWavePoints.get(0).getY());
        // Node 0 is an end point. The loop below copies each control point as skipped and each end
        // point as not skipped, so the nodes match this frame's curve.
        nodes.get(0).setX(backWavePoints.get(0).getX());
        nodes.get(0).setY(backWavePoints.get(0).getY());
        nodes.get(0).setSkipped(false);
        for (i = 0; i < backWavePoints.size() - 2; i = i + 2) {
            backWavePath.quadTo(
                    backWavePoints.get(i + 1).getX(), backWavePoints.get(i + 1).getY(),
                    backWavePoints.get(i + 2).getX(), backWavePoints.get(i + 2).getY());

            nodes.get(i+1).setX(backWavePoints.get(i+1).getX());
            nodes.get(i+1).setY(backWavePoints.get(i+1).getY());
            nodes.get(i+1).setSkipped(true);

            nodes.get(i+2).setX(backWavePoints.get(i+2).getX());
            nodes.get(i+2).setY(backWavePoints.get(i+2).getY());
            nodes.get(i+2).setSkipped(false);

        }
        //draw side
        backWavePath.lineTo(backWavePoints.get(i).getX(), waterHeight);
        // draw bottom
        backWavePath.lineTo(backScrollX, waterHeight);
        backWavePath.close();

        // The waves may extend past this circle; the corner erase below trims them.
        canvas.drawCircle(viewWidth * 0.5f, viewHeight * 0.5f, cornerRadius, backgroundPaint);
        canvas.drawPath(frontWavePath, frontWavePaint);
        canvas.drawPath(backWavePath, backWavePaint);

        // Each of the four paths encloses one box corner outside a quarter arc of radius
        // cornerRadius, and filling it with clearPaint erases the waves there. Example: a 200x200
        // view has cornerRadius 100, so the arcs meet and only a disc of radius 100 keeps its
        // pixels.
        clipPath.reset();
        clipPath.moveTo(bounds.left + cornerRadius, bounds.top);
        clipPath.lineTo(bounds.right, bounds.top);
        clipPath.lineTo(bounds.right, bounds.bottom - cornerRadius);
        // Android measures angles clockwise from the positive x axis, so this arc starts at the
        // rect's right end and sweeps back to its top.
        clipPath.arcTo(cornerTopRight, 0, -90);
        clipPath.close();
        canvas.drawPath(clipPath, clearPaint);

        clipPath.reset();
        clipPath.moveTo(bounds.right, bounds.bottom - cornerRadius);
        clipPath.lineTo(bounds.right, bounds.bottom);
        clipPath.lineTo(bounds.right - cornerRadius, bounds.bottom);
        clipPath.arcTo(cornerBottomRight, 90, -90);
        clipPath.close();
        canvas.drawPath(clipPath, clearPaint);

        clipPath.reset();
        clipPath.moveTo(bounds.left, bounds.bottom - cornerRadius);
        clipPath.lineTo(bounds.left, bounds.top);
        clipPath.lineTo(bounds.left + cornerRadius, bounds.top);
        clipPath.arcTo(cornerTopLeft, 270, -90);
        clipPath.close();
        canvas.drawPath(clipPath, clearPaint);

        clipPath.reset();
        clipPath.moveTo(bounds.left, bounds.bottom - cornerRadius);
        clipPath.lineTo(bounds.left, bounds.bottom);
        clipPath.lineTo(bounds.left + cornerRadius, bounds.bottom);
        // Starts at the bottom of the rect (90 degrees) and sweeps clockwise to its left end (180
        // degrees), closing the bottom-left corner.
        clipPath.arcTo(cornerBottomLeft, 90, 90);
        clipPath.close();
        canvas.drawPath(clipPath, clearPaint);


        // currentBitmap stays null until updateLevel runs, so nothing is drawn before then.
        if(null!=currentBitmap){

            int currentBitmapWidth = currentBitmap.getWidth();
            int currentBitmapHeight = currentBitmap.getHeight();

            // Finds the back-wave half-wave segment around the horizontal centre. Its control
            // point sits midway in x, so x along the curve is linear in t, and t = (centre - p0.x)
            // / (half wave length) lands exactly on the centre.
            WavePoint[] pp = findCurveControls(viewWidth/2f);

            if(pp != null) {
                surfacePoint = bezierPoint((viewWidth/2f - pp[0].getX()) / (backWaveLength/2f), pp[0], pp[1], pp[2]);

                // left centres the bitmap horizontally.
                float left = (viewWidth - currentBitmapWidth)/2f;
                // Starts centred, then moves by the wave's displacement at the centre (surface y
                // minus the still level), so the fish bobs with the wave.
                float top = (viewHeight - currentBitmapHeight)/2f
                        + surfacePoint.getY() - backWaterLevel;

                // At or below 0 percent the bitmap sits on the bottom edge.
                if(this.percent <= 0){
                    top = viewHeight - currentBitmapHeight;
                }
                else if(this.percent <= 20){
                    // Up to 20 percent the bitmap rests on the surface with only its bottom tenth
                    // below it.
                    top = surfacePoint.getY() - 0.9f*currentBitmapHeight;
                }
                else if(this.percent <= 40){
                    // From 20 to 65 percent the centred position is pushed down by a share of the
                    // bitmap height: 0.5 up to 40, 0.3 up to 50, 0.4 up to 65; above 65 it stays
                    // centred.
                    top = top + currentBitmapHeight*0.5f;
                }
                else if(this.percent <= 50){
                    top = top + currentBitmapHeight*0.3f;
                }
                else if(this.percent <= 65){
                    top = top + currentBitmapHeight*0.4f;
                }

                // Keeps the bitmap's lower edge inside the view. Example: viewHeight 400 and
                // bitmap height 150 cap top at 250.
                float bottomMargin = viewHeight - currentBitmapHeight;
                if(top > bottomMargin){
                    top = bottomMargin;
                }

                canvas.drawBitmap(currentBitmap, left, top,  bitmapPaint);
            }

        }

        if(showBudget)
        {
            textPaint.setTextSize(textSize);
            // percent keeps its initial -1 only until updateLevel runs, because updateLevel turns
            // any value at or below 0 into -10 or 0.
            if(percent != -1){
                canvas.drawText(String.valueOf(budget) + unit,
                        viewWidth * 0.5f, dpToPx(50), textPaint);
            }
            else
            {
                String text = "";
                if(deltaValue > 0)
                {
                    text = text + "+";
                }
                // Drops the decimal when the first decimal digit is zero: 2.0 gives 20 % 10 == 0
                // and prints "2", while 2.5 gives 25 % 10 = 5 and prints "2.5".
                if((deltaValue * 10) % 10 == 0)
                {
                    text = text + String.valueOf((int)deltaValue);
                }
                else
                {
                    text = text + String.valueOf(deltaValue);
                }

                text = text + unit;

                // This local Rect hides the field. The height is measured at full textSize before
                // the size drops to a third, and the y position adds a sixth of it in integer
                // arithmetic.
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0,text.length(), bounds);
                int height = bounds.bottom - bounds.top;
                textPaint.setTextSize(textSize / 3);
                text = "" + text;
                // textPaint aligns to the centre, so x = quarterWidth * 2 is about the horizontal
                // middle.
                canvas.drawText(text,
                        quarterWidth * 2, waterHeight - waterHeight / 2 + (height/6), textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!measured) {

            measured = true;
            float y;

            // A layout size that is not a fixed dimension is known only now: the geometry that
            // readAttributes and init build is set from the measured size, and a level set by an
            // earlier updateLevel is measured again from the new height.
            if (viewWidth < 0 || viewHeight < 0) {
                viewWidth = getMeasuredWidth();
                viewHeight = getMeasuredHeight();
                quarterWidth = viewWidth / 4;
                waterHeight = viewHeight;
                waveAmplitude = quarterWidth / 2.0f;
                waveLength = quarterWidth * 7.0f;
                // Before any updateLevel, percent is -1, which puts the level at 1.01 times the
                // height, just below the bottom edge.
                waterLevel = waterHeight * ((100 - percent) / 100);
                backWaterLevel = waterLevel;
                cornerRadius = Math.min(viewHeight * 0.5f, viewWidth * 0.5f);
                bounds.set(0, 0, viewWidth, viewHeight);
                cornerTopRight.set(bounds.right - 2 * cornerRadius, bounds.top, bounds.right, bounds.top + 2 * cornerRadius);
                cornerBottomRight.set(bounds.right - 2 * cornerRadius, bounds.bottom - 2 * cornerRadius, bounds.right, bounds.bottom);
                cornerBottomLeft.set(bounds.left, bounds.bottom - 2 * cornerRadius, bounds.left + 2 * cornerRadius, bounds.bottom);
                cornerTopLeft.set(bounds.left, bounds.top, bounds.left + 2 * cornerRadius, bounds.top + 2 * cornerRadius);
            }

            // Keeps the bottom-left corner at point 0's starting x.
            frontScrollX = -waveLength;
            // Example: viewWidth 400 gives quarterWidth 100 and waveLength 700; 100/700 + 0.5 is
            // about 0.643, which rounds to 1.
            int waveCount = (int) Math.round(quarterWidth / waveLength + 0.5);

            // Example: waveCount 1 gives 9 points at x = -700, -525, ..., 700. The span stays
            // wider than the view while the points move by up to one wave length before a reset.
            for (int i = 0; i < 4 * waveCount + 5; i++) {
                float x = i * waveLength / 4 - waveLength;

                switch (i % 4) {
                    case 0:
                    case 2:
                        y = waterLevel;
                        break;
                    case 1:
                        y = waterLevel + waveAmplitude;
                        break;
                    case 3:
                        y = waterLevel - waveAmplitude;
                        break;
                    default:
                        y = 0;
                        break;
                }
                frontWavePoints.add(new WavePoint(x, y));
            }

            // Ties the back wave to the front wave length, so both lists get the same number of
            // points.
            backWaveLength = waveLength;
            backScrollX = -backWaveLength;
            waveCount = (int) Math.round(quarterWidth / backWaveLength + 0.5);

            for (int i = 0; i < 4 * waveCount + 5; i++) {
                float x = i * backWaveLength / 4 - backWaveLength;

                switch (i % 4) {
                    case 0:
                    case 2:
                        y = backWaterLevel;
                        break;
                    case 1:
                        y = backWaterLevel + waveAmplitude;
                        break;
                    case 3:
                        y = backWaterLevel - waveAmplitude;
                        break;
                    default:
                        y = 0;
                        break;
                }
                backWavePoints.add(new WavePoint(x, y));
                // Nodes start as copies of the back points; onDraw sets their skipped flags every
                // frame.
                nodes.add(new WaveNode(x, y, false));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set only by onDetachedFromWindow and cleared before start, so each reattach restarts at
        // most once.
        if (restartOnAttach) {
            restartOnAttach = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Checked before stop, which clears restartOnAttach, so the flag must be assigned after
        // that call.
        boolean running = animTask != null;
        stop();
        restartOnAttach = running;
        super.onDetachedFromWindow();
    }


    /**
     * Hiding redraws at once; showing waits for the next redraw, such as the next animation tick.
     */
    public void setShowBudget(boolean value)
    {
        showBudget = value;
        if(!showBudget)
        {
            invalidate();
        }
    }

    public void setUnit(String value)
    {
        unit = value;
    }

    /**
     * Reads the size only from the layout attributes in the XML, then builds paints and geometry
     * through init.
     */
    private void readAttributes(Context context, AttributeSet attrs) {


        int[] systemAttrs = {
                android.R.attr.layout_height
        };

        TypedArray a = context.obtainStyledAttributes(attrs, systemAttrs);

        // getLayoutDimension returns pixels for a dimension, -1 for match_parent and -2 for
        // wrap_content; -2 is also the result when the attribute is absent.
        int layout_height = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        a.recycle();

        systemAttrs = new int[]{
                android.R.attr.layout_width
        };

        a = context.obtainStyledAttributes(attrs, systemAttrs);

        int layout_width = a.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        a.recycle();

        // All geometry comes from layout_width and layout_height as written in the layout, read
        // once here; later size changes do not update it. match_parent, wrap_content or a missing
        // attribute give a negative value, and onMeasure then takes the first measured size.
        viewWidth = layout_width;
        viewHeight = layout_height;
        quarterWidth = layout_width / 4;
        waterHeight = layout_height;

        waveAmplitude = quarterWidth / 2.0f;
        waveLength = quarterWidth * 7.0f;

        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        textSize = dpToPx(25);
        // Integer scaling: 240 dpi gives 468 * 240 / 480 = 234.
        textOffset = DesignSize.baseSize * densityDpi / DesignSize.baseDpi;


        AppLog.debugTagged("WaveView", "width = " + layout_width );

        AppLog.debugTagged("WaveView", "height = " + layout_height );

        AppLog.debugTagged("WaveView", "mViewWidth = " + quarterWidth );
        AppLog.debugTagged("WaveView", "mViewHeight = " + waterHeight );
        AppLog.debugTagged("WaveView", "mWaveHeight = " + waveAmplitude );

        AppLog.debugTagged("WaveView", "densityDpi = " + densityDpi);
        AppLog.debugTagged("WaveView", "mTextSize = " + textSize );
        AppLog.debugTagged("WaveView", "mTextOffset = " + textOffset);



        init();
    }


    /**
     * Creates the paints, paths, corner rects and the first Timer from whatever sizes are set at
     * this point; onMeasure refreshes the geometry when those sizes were negative.
     */
    @SuppressLint("ResourceType")
    private void init() {

        AppLog.debugTagged("WaveView", "init");
        // A software layer gives the view its own offscreen bitmap, so the CLEAR fills in onDraw
        // leave transparent pixels that show whatever lies behind the view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        cornerRadius = Math.min(viewHeight * 0.5f, viewWidth * 0.5f);

        frontWavePoints = new ArrayList<WavePoint>();
        backWavePoints = new ArrayList<WavePoint>();

        // Created here so the first start can schedule on it without making another.
        animTimer = new Timer();

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);


        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        clipPath = new Path();
        bounds = new Rect(0, 0, viewWidth, viewHeight);

        cornerTopRight = new RectF(
                bounds.right - 2 * cornerRadius, bounds.top,
                bounds.right      , bounds.top + 2 * cornerRadius);

        cornerBottomRight = new RectF(
                bounds.right - 2 * cornerRadius, bounds.bottom - 2 * cornerRadius,
                bounds.right      , bounds.bottom);

        cornerBottomLeft = new RectF(
                bounds.left, bounds.bottom - 2 * cornerRadius,
                bounds.left + 2 * cornerRadius, bounds.bottom      );

        cornerTopLeft = new RectF(
                bounds.left, bounds.top,
                bounds.left + 2 * cornerRadius, bounds.top + 2 * cornerRadius);

        frontWavePaint = new Paint();
        frontWavePaint.setAntiAlias(true);
        frontWavePaint.setStyle(Paint.Style.FILL);
        frontWavePaint.setStrokeWidth(3);
        frontWavePaint.setColor(secondaryColor);

        backWavePaint = new Paint();
        backWavePaint.setAntiAlias(true);
        backWavePaint.setStyle(Paint.Style.FILL);
        backWavePaint.setStrokeWidth(3);
        backWavePaint.setColor(primaryColor);

        textPaint = new Paint();
        textPaint.setColor(primaryColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        frontWavePath = new Path();
        backWavePath = new Path();

    }

    /**
     * Puts each point back at its onMeasure x, i * waveLength / 4 - waveLength, and the bottom
     * edge start back at -waveLength; heights are left for the next tick.
     */
    private void resetFrontWave() {
        frontScrollX = -waveLength;
        for (int i = 0; i < frontWavePoints.size(); i++) {
            frontWavePoints.get(i).setX(i * waveLength / 4 - waveLength);
        }
    }

    private void resetBackWave() {
        backScrollX = -backWaveLength;
        for (int i = 0; i < backWavePoints.size(); i++) {
            backWavePoints.get(i).setX(i * backWaveLength / 4 - backWaveLength);
        }
    }

    /**
     * Cancels both tasks and both timers and nulls them; repeated calls are harmless because each
     * step checks for null.
     */
    public void stop() {
        AppLog.debugTagged("WaveView", "stop");
        // Cleared so a stop called by a user is not undone on the next attach;
        // onDetachedFromWindow sets the flag again afterwards.
        restartOnAttach = false;
        if (animTask != null) {
            animTask.cancel();
            animTask = null;
        }

        if (animTimer != null) {
            animTimer.cancel();
        }
        animTimer = null;

        if (autoStopTask != null) {
            autoStopTask.cancel();
            autoStopTask = null;
        }

        if (autoStopTimer != null) {
            autoStopTimer.cancel();
        }

        autoStopTimer = null;
    }

    /**
     * Used when inflating from XML: builds the same tick handler, then readAttributes takes the
     * size from the layout attributes and calls init.
     */
    public WaveView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Same per-tick step as the Context-only constructor: points move, heights follow the
        // level, and the waves wrap after one wave length.
        animHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // show wave
                frontPhase += frontSpeed;
                backPhase += backSpeed;

                if (percent == 100) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                } else if (percent == 0) {
                    waterLevel = waterHeight;
                    backWaterLevel = waterHeight;
                }
                if (waterLevel < 0) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                }

                frontScrollX += frontSpeed;
                backScrollX += backSpeed;
                //横坐标的移动 （遍历wavePoints 所有点坐标X值加frontSpeed)
                for (int i = 0; i < frontWavePoints.size(); i++) {

                    frontWavePoints.get(i).setX(frontWavePoints.get(i).getX() + frontSpeed);
                    backWavePoints.get(i).setX(backWavePoints.get(i).getX() + backSpeed);

                    switch (i % 4) {
                        case 0:
                        case 2:
                            //Y of every four points cycles: level, +amplitude, level, -amplitude
                            frontWavePoints.get(i).setY(waterLevel);
                            backWavePoints.get(i).setY(backWaterLevel);
                            break;
                        case 1:
                            frontWavePoints.get(i).setY(waterLevel + waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel + waveAmplitude);
                            break;
                        case 3:
                            frontWavePoints.get(i).setY(waterLevel - waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel - waveAmplitude);
                            break;
                        default:
                            break;
                    }
                }

                if (frontPhase >= waveLength) {
                    frontPhase = 0;
                    resetFrontWave();
                }
                if (backPhase >= backWaveLength) {
                    backPhase = 0;
                    resetBackWave();
                }

                invalidate();
            }

            ;
        };

        readAttributes(context, attrs);
    }

    /**
     * A TimerTask cannot be scheduled twice, so any running task is cancelled and a fresh one
     * made; a Timer cancelled by stop is replaced.
     */
    public void start() {
        AppLog.debugTagged("WaveView", "start");
        if (animTask != null) {
            animTask.cancel();
            animTask = null;
        }
        animTask = new WaveTimerTask(animHandler);

        if(animTimer == null)
        {
            animTimer = new Timer();
        }

        // No initial delay, then one message every 10 ms; if the handler's thread falls behind,
        // the messages queue up.
        animTimer.schedule(animTask, 0, 10);
    }


    /**
     * Fits origin inside a newWidth x newHeight box while keeping its aspect ratio. Example: a
     * 300x200 source in a 249x153 box scales by min(0.83, 0.765) = 0.765, giving about 230x153.
     */
    static public Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, width, height);
        RectF dst = new RectF(0, 0, newWidth, newHeight);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Bitmap scaledBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);

        return scaledBitmap;
    }

    /**
     * Same setup as the two-argument constructor, with a default style attribute passed to View.
     */
    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Same per-tick step as in the other constructors.
        animHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // show wave
                frontPhase += frontSpeed;
                backPhase += backSpeed;

                if (percent == 100) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                } else if (percent == 0) {
                    waterLevel = waterHeight;
                    backWaterLevel = waterHeight;
                }
                if (waterLevel < 0) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                }

                frontScrollX += frontSpeed;
                backScrollX += backSpeed;
                //横坐标的移动 （遍历wavePoints 所有点坐标X值加frontSpeed)
                for (int i = 0; i < frontWavePoints.size(); i++) {

                    frontWavePoints.get(i).setX(frontWavePoints.get(i).getX() + frontSpeed);
                    backWavePoints.get(i).setX(backWavePoints.get(i).getX() + backSpeed);

                    switch (i % 4) {
                        case 0:
                        case 2:
                            //Y of every four points cycles: level, +amplitude, level, -amplitude
                            frontWavePoints.get(i).setY(waterLevel);
                            backWavePoints.get(i).setY(backWaterLevel);
                            break;
                        case 1:
                            frontWavePoints.get(i).setY(waterLevel + waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel + waveAmplitude);
                            break;
                        case 3:
                            frontWavePoints.get(i).setY(waterLevel - waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel - waveAmplitude);
                            break;
                        default:
                            break;
                    }
                }

                if (frontPhase >= waveLength) {
                    frontPhase = 0;
                    resetFrontWave();
                }
                if (backPhase >= backWaveLength) {
                    backPhase = 0;
                    resetBackWave();
                }

                invalidate();
            }

            ;
        };

        readAttributes(context, attrs);
    }

    /**
     * Sets budget, percent, water level and fish bitmap; the waves follow on the next tick, and
     * budget text appears once percent is no longer -1.
     */
    @SuppressLint("ResourceType")
    public void updateLevel(int budget, float value) {

        this.budget = budget;
        // Float division, so budget 200 and value 50 give 25. A budget of 0 gives an infinite or
        // NaN result, which the else branch replaces with 0.
        percent = value * 100 / budget;

        // A positive budget with no value left becomes -10, and a non-positive budget becomes 0;
        // both pick the dead bitmap.
        if(budget > 0) {
            if (percent <= 0) percent = -10;
        }
        else
        {
            percent = 0;
        }

        // Example: percent 25 with waterHeight 400 gives a level of 300, a quarter of the way up
        // from the bottom.
        waterLevel = waterHeight * ((100 - percent) / 100);
        backWaterLevel = waterLevel;

        // choose the fish bitmap for the level
        if(percent > 50) {
            try {
                if (normalBitmap == null) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inPurgeable = true;
                    o.inInputShareable = true;

                    // The stream is closed in finally, so it is released even when decoding
                    // throws.
                    InputStream in = getResources().openRawResource(R.drawable.fish_normal);
                    try {
                        normalBitmap = BitmapFactory.decodeStream(in, null, o);
                    } finally {
                        in.close();
                    }
                    // The decoded bitmap is replaced by its scaled copy, so only the scaled copy
                    // stays in the cache field.
                    normalBitmap = scaleBitmap(normalBitmap, dpToPx(bitmapHeightDp), dpToPx(bitmapWidthDp));
                }
                currentBitmap = normalBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(percent <= 0)
        {
            try
            {
                if(deadBitmap == null)
                {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inPurgeable = true;
                    o.inInputShareable = true;

                    InputStream in = getResources().openRawResource(R.drawable.fish_dead);
                    try {
                        deadBitmap = BitmapFactory.decodeStream(in, null, o);
                    } finally {
                        in.close();
                    }
                    deadBitmap = scaleBitmap(deadBitmap, dpToPx(bitmapHeightDp), dpToPx(bitmapWidthDp));
                }
                currentBitmap = deadBitmap;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                if(halfBitmap == null)
                {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inPurgeable = true;
                    o.inInputShareable = true;

                    InputStream in = getResources().openRawResource(R.drawable.fish_half);
                    try {
                        halfBitmap = BitmapFactory.decodeStream(in, null, o);
                    } finally {
                        in.close();
                    }
                    halfBitmap = scaleBitmap(halfBitmap, dpToPx(bitmapHeightDp), dpToPx(bitmapWidthDp));
                }
                currentBitmap = halfBitmap;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same setup as the three-argument constructor, also passing a default style resource to View.
     */
    public WaveView(Context context, AttributeSet attrs, int defStyle,int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);

        // Same per-tick step as in the other constructors.
        animHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // show wave
                frontPhase += frontSpeed;
                backPhase += backSpeed;

                if (percent == 100) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                } else if (percent == 0) {
                    waterLevel = waterHeight;
                    backWaterLevel = waterHeight;
                }
                if (waterLevel < 0) {
                    waterLevel = 0;
                    backWaterLevel = 0;
                }

                frontScrollX += frontSpeed;
                backScrollX += backSpeed;
                //横坐标的移动 （遍历wavePoints 所有点坐标X值加frontSpeed)
                for (int i = 0; i < frontWavePoints.size(); i++) {

                    frontWavePoints.get(i).setX(frontWavePoints.get(i).getX() + frontSpeed);
                    backWavePoints.get(i).setX(backWavePoints.get(i).getX() + backSpeed);

                    switch (i % 4) {
                        case 0:
                        case 2:
                            //Y of every four points cycles: level, +amplitude, level, -amplitude
                            frontWavePoints.get(i).setY(waterLevel);
                            backWavePoints.get(i).setY(backWaterLevel);
                            break;
                        case 1:
                            frontWavePoints.get(i).setY(waterLevel + waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel + waveAmplitude);
                            break;
                        case 3:
                            frontWavePoints.get(i).setY(waterLevel - waveAmplitude);
                            backWavePoints.get(i).setY(backWaterLevel - waveAmplitude);
                            break;
                        default:
                            break;
                    }
                }

                if (frontPhase >= waveLength) {
                    frontPhase = 0;
                    resetFrontWave();
                }
                if (backPhase >= backWaveLength) {
                    backPhase = 0;
                    resetBackWave();
                }

                invalidate();
            }

            ;
        };

        readAttributes(context, attrs);
    }


    /**
     * Runs on the Timer's thread and only posts a message, so the point updates run on the
     * handler's thread.
     */
    class WaveTimerTask extends TimerTask {

        Handler handler;

        public WaveTimerTask(Handler handler) {

            this.handler = handler;
        }

        @Override
        public void run() {

            // An empty message; the handler ignores its contents and treats each one as a tick.
            handler.sendMessage(handler.obtainMessage());
        }

    }

    /**
     * Mutable x and y, changed in place each tick and each frame.
     */
    class WavePoint {
        private float posX;
        private float posY;

        public WavePoint(float x, float y) {
            posX = x;
            posY = y;
        }

        public float getX() {
            return posX;
        }

        public float getY() {
            return posY;
        }

        public void setX(float posX){
            this.posX = posX;
        };

        public void setY(float posY){
            this.posY = posY;
        };
    }

    /**
     * A point with a skipped flag, which is true for control points so findCurveControls passes
     * over them.
     */
    private class WaveNode extends WavePoint {
        private boolean skipped = false ;

        public void setSkipped(boolean flag) {
            skipped = flag;
        }

        public boolean isSkipped() {
            return skipped;
        }

        private WaveNode(float x, float y, boolean hasSubControl) {
            super(x, y);
            setSkipped(hasSubControl);
        }
    }

    /**
     * Uses the system display density and truncates: at density 2.625, 83 dp gives 217 px.
     */
    public int dpToPx(int dp) {
        int px = (int)(dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }

    /**
     * Quadratic Bezier at t: t = 0 gives p0, t = 1 gives p2, and t = 0.5 gives (p0 + 2*p1 + p2) /
     * 4.
     */
    public WavePoint bezierPoint(float t, WavePoint p0, WavePoint p1, WavePoint p2){
        PointF pp = new PointF();
        pp.x = (1-t)*(1-t)*p0.posX + 2*t*(1-t)*p1.posX + t*t*p2.posX;
        pp.y = (1-t)*(1-t)*p0.posY + 2*t*(1-t)*p1.posY + t*t*p2.posY;
        return new WavePoint(pp.x, pp.y);
    }

    /**
     * Example: with points every 175 px from -700, the end points sit at -700, -350, 0, 350 and
     * 700. For x = 200 the nearest is 350 at index 6, which lies right of x, so points 4, 5 and 6
     * (x 0, 175, 350) are returned.
     */
    public WavePoint[] findCurveControls(float xInMiddle){
        int minIndex = -1;
        float min = Float.MAX_VALUE;
        for(int i  = 0; i < nodes.size(); i++){
            float val = Math.abs(nodes.get(i).getX() - xInMiddle);
            // The strict comparison keeps the first of two equally near end points.
            if(val < min && nodes.get(i).isSkipped() == false){
                min = val;
                minIndex = i;
            }
        }

        // Node positions come from the current frame, set in onDraw just before this is called. An
        // end point right of x closes the segment that contains x, and one at or left of x opens
        // it.
        if(nodes.get(minIndex).getX() - xInMiddle > 0){
            return new WavePoint[]{
                    backWavePoints.get(minIndex -2), backWavePoints.get(minIndex -1),
                    backWavePoints.get(minIndex)
            };
        } else {
            return new WavePoint[]{
                    backWavePoints.get(minIndex), backWavePoints.get(minIndex + 1),
                    backWavePoints.get(minIndex + 2)
            };
        }
    }
}
