/*
 * Builder sets the facing, preview size, frame rate, focus mode and flash mode on a CameraSource
 * it creates up front. start opens the first camera with that facing, picks the supported preview
 * size and fps range nearest to the request, binds the preview to the surface and starts a
 * HandlerThread. Each preview frame is wrapped as an NV21 Frame, posted to that thread and handed
 * to the detector there. start, stop and doZoom synchronize on the instance. stop tears down the
 * camera and the thread, and release additionally releases the detector.
 */
package com.quavofen.nextenergy.barcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a camera through android.hardware.Camera, shows its preview on a surface and hands each
 * preview frame (NV21) to the detector on a background thread.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    /**
     * Requested preview size in pixels. The size actually used is the supported size with the
     * smallest summed width and height difference, so it may differ from this.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private Camera.Size previewSize;
    private HandlerThread frameThread;
    private Handler frameHandler;
    /**
     * Incremented once per frame, only inside tasks run on the frame thread, so each Frame gets a
     * new id.
     */
    private int frameId = 0;

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            if (context == null || detector == null) {
                throw new IllegalArgumentException("No context or detector supplied.");
            }
            // The source is created here, and build returns that same instance, so setters called
            // after build still change it. They take effect at the next camera open.
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** The chosen preview size, or null before start. */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * While the camera is open, a second call returns without reopening and ignores the holder
     * argument.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = openCamera();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // The camera is released if the surface cannot be bound, so that a later start can
            // open it again.
            camera.release();
            camera = null;
            throw e;
        }
        frameThread = new HandlerThread("CameraSource frames");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera cam) {
                // Copied into a final local so the posted task can read it.
                final Camera.Size size = previewSize;
                // Frames are dropped once stop has cleared the handler, or if no preview size was
                // chosen.
                if (data == null || size == null || frameHandler == null) {
                    return;
                }
                // Detection runs on the frame thread, not on the thread that delivers preview
                // callbacks.
                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                                .setId(frameId++)
                                .setTimestampMillis(System.currentTimeMillis())
                                .build();
                        detector.receiveFrame(frame);
                    }
                });
            }
        });
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            // The preview is stopped and the callback detached before the camera is released.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (frameThread != null) {
            // quit discards frames still queued, and join waits for the running task to end, so no
            // frame reaches the detector after this block returns.
            frameThread.quit();
            try {
                frameThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of losing it.
                Thread.currentThread().interrupt();
            }
            frameThread = null;
            frameHandler = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    /** Multiplies the current zoom by scale (pinch gesture); returns the new zoom index. */
    public synchronized int doZoom(float scale) {
        // Returns 0 without changing anything when the camera is closed or cannot zoom.
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return 0;
        }
        int maxZoom = parameters.getMaxZoom();
        // The index is shifted up by one so that multiplying by a scale below 1 also works from
        // index 0. Example: maxZoom 30, current index 10, scale 1.2 gives 11 + 1.2 * 3 = 14.6,
        // rounded to 15, minus 1 = 14. With scale 0.5 it gives 11 * 0.5 = 5.5, rounded to 6, minus
        // 1 = 5.
        int zoom = parameters.getZoom() + 1;
        zoom = Math.round(scale > 1 ? zoom + scale * (maxZoom / 10f) : zoom * scale) - 1;
        // Clamped to the valid range 0..maxZoom.
        zoom = Math.max(0, Math.min(maxZoom, zoom));
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
        return zoom;
    }

    private Camera openCamera() throws IOException {
        // -1 means no camera matched. The first camera with the wanted facing wins.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera cam = Camera.open(cameraId);
        Camera.Parameters parameters = cam.getParameters();
        // Stored on the instance so the frame callback knows the dimensions of each buffer.
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // Matches the format given to each Frame in the preview callback.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Focus and flash modes are applied only when the device lists them; otherwise the
        // camera's default stays.
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        cam.setParameters(parameters);
        return cam;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // Example: for a request of 1024x768, 1280x720 scores 256 + 48 = 304 and 800x600
            // scores 224 + 168 = 392, so 1280x720 is chosen. Only a strictly smaller difference
            // replaces the best, so ties keep the earlier size.
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera fps ranges are in thousandths of a frame per second, so 30.0 becomes 30000.
        // Example: [15000, 30000] scores 15000 and [30000, 30000] scores 0, so the second range is
        // chosen.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges == null) {
            return null;
        }
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }
}
