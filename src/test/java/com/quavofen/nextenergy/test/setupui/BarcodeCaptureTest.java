/*
 * Runs BarcodeCaptureActivity on its own, launched with the extras the cube setup's scan step
 * sends: autofocus on, flash off, and a scan type. A QR code handed to onBarcodeDetected finishes
 * the activity with SUCCESS. The device name in the result is AppConfig.brandNames for that scan
 * type, a dash, and the code's first six characters. A code that doesn't match leaves the scanner
 * open, and the input button and back press put flags in the result intent. Camera choice is
 * checked with ShadowCamera.
 */
package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The scanner returns a scanned, typed or cancelled result to the cube setup. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {

    /** The intent the cube setup's scan step sends. */
    private static ActivityController<BarcodeCaptureActivity> scanner() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission is granted before the activity is built, so it is already held
        // when the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The ScanType value also keys AppConfig.brandNames in the assertions, so changing one
        // means changing the other.
        Intent intent = new Intent(app, BarcodeCaptureActivity.class)
                .putExtra("AutoFocus", true).putExtra("UseFlash", false).putExtra("ScanType", "J*");
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup();
    }

    private static Barcode qr(String value) {
        // Only format and rawValue are set, and every other field keeps its default.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = value;
        return barcode;
    }

    @Test
    public void scannedCubeCodeComesBackAsTheDeviceName() {
        // The phone's front and back cameras; the preview starts on the back one once its surface exists.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera sits at id 1, so 1 is the id expected to be opened.
        ShadowCamera.addCameraInfo(1, back);
        BarcodeCaptureActivity activity = scanner().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // The fake holder never creates a surface by itself, so each registered callback is called
        // by hand to start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zxing_viewfinder_view).getVisibility());

        // The code is handed straight to the detection callback, with no camera frame involved.
        activity.onBarcodeDetected(qr("a1b2c32111500001"));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(activity).getResultCode());
        String name = shadowOf(activity).getResultIntent().getStringExtra(BarcodeCaptureActivity.DeviceName);
        // For "a1b2c32111500001" the name is the brand name, a dash, then "a1b2c3".
        assertEquals(AppConfig.brandNames.get("J*") + "-a1b2c3", name);
    }

    @Test
    public void cubeCodeMadeOnThe20thIsAccepted() {
        BarcodeCaptureActivity activity = scanner().get();
        // This code differs from the first only in its middle digits, is still accepted, and
        // yields the same name.
        activity.onBarcodeDetected(qr("a1b2c32112000001"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        String name = shadowOf(activity).getResultIntent().getStringExtra(BarcodeCaptureActivity.DeviceName);
        assertEquals(AppConfig.brandNames.get("J*") + "-a1b2c3", name);
    }

    @Test
    public void foreignCodeKeepsTheScannerOpen() {
        BarcodeCaptureActivity activity = scanner().get();
        activity.onBarcodeDetected(qr("hello world"));
        ShadowLooper.idleMainLooper();
        // A value that does not match the cube code format neither finishes the activity nor sets
        // a result.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void typingAndCancellingAreReported() {
        BarcodeCaptureActivity typed = scanner().get();
        typed.findViewById(R.id.barcode_input_button).performClick();
        // Clicking the input button sets InputBarcode to true in the result intent.
        assertTrue(shadowOf(typed).getResultIntent().getBooleanExtra(BarcodeCaptureActivity.InputBarcode, false));

        BarcodeCaptureActivity cancelled = scanner().get();
        cancelled.onBackPressed();
        Intent result = shadowOf(cancelled).getResultIntent();
        // Back press must leave a result intent, and that intent must carry CancelScan set to
        // true.
        assertNotNull(result);
        assertTrue(result.getBooleanExtra(BarcodeCaptureActivity.CancelScan, false));
    }
}
