package com.quavofen.nextenergy.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.barcode.Barcode;
import com.quavofen.nextenergy.barcode.camera.GraphicOverlay;

/**
 * Overlay graphic for a detected barcode. Its paints are prepared, but nothing is drawn.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all graphics, so each new one takes the next color: the first gets CYAN, then
     * GREEN, then BLUE, and so on.
     */
    private static int colorIndex = 0;

    private Paint strokePaint;
    private Paint textPaint;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        int color = COLORS[colorIndex];

        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(36.0f);


    }

    public void setBarcodeId(int barcodeId) {
    }

    /**
     * Called with the barcode of the most recent frame; triggers a redraw of the overlay.
     */
    void updateBarcode(Barcode barcode) {
        // Only asks the overlay to redraw; the barcode itself is not stored.
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
