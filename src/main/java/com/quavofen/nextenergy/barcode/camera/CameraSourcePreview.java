/*
 * start stores the source and the two views and marks a start as pending. The camera is actually
 * started by startIfReady, which runs from start, from surfaceCreated and from onLayout, and acts
 * only when a start is pending and the surface exists. Once started, it clears the overlay,
 * redraws the viewfinder and clears the pending flag so later layouts do not start it again.
 * surfaceDestroyed only marks the surface as gone; the camera is stopped through stop.
 */
package com.quavofen.nextenergy.barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the camera's surface and starts the camera source once the surface exists; the overlay
 * and viewfinder are laid over it by the layout.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private ViewfinderView viewfinder;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay, ViewfinderView viewfinder) throws IOException {
        // A null source stops the previous source before the reference is replaced.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        this.viewfinder = viewfinder;
        if (this.cameraSource != null) {
            // The request waits until the surface exists. If the surface is already there, the
            // camera starts at once.
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * release also drops the reference, so stop does nothing until start supplies a new source.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both conditions are needed: start may be called before the surface exists, and the
        // surface may appear before start.
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                overlay.clear();
            }
            if (viewfinder != null) {
                viewfinder.invalidate();
            }
            // The flag is cleared only after start returns. If start throws, the request stays
            // pending and a later layout or surface creation tries again.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The error is logged here because surfaceCreated cannot throw IOException.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            // Every child, including the surface, is sized to fill the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try {
            // Each layout pass retries a pending start.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
