/*
 * The graphics are kept in a set guarded by one lock, so add, remove and clear can run on a
 * detector thread while onDraw iterates the set on the UI thread. Each change calls
 * postInvalidate, which may be called off the UI thread, to schedule a redraw. Each Graphic holds
 * its overlay so it can request a redraw of its own.
 */
package com.quavofen.nextenergy.barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview that renders a set of graphics, one per detected item.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * Because this is a HashSet, adding the same graphic twice keeps one copy, and draw order does
     * not follow insertion order.
     */
    private final Set<T> graphics = new HashSet<>();

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // The redraw is requested after the lock is released, so the lock covers only the change
        // to the set.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
