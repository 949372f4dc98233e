/*
 * Shows a camera preview with a barcode detector and ends with one result for the caller, always
 * with CommonStatusCodes.SUCCESS; the extras tell which outcome occurred. Each newly tracked
 * barcode reaches onBarcodeDetected, which derives a device name for the requested scan type.
 * Barcodes that give no name, or devices already associated, are refused with a dialog that stops
 * the preview; otherwise the barcode and name are returned. The camera source is built in onCreate
 * or after the permission grant, started in onResume, stopped in onPause and released in
 * onDestroy. Manual entry, nearby search, back and home each finish with their own flag extra.
 */
package com.quavofen.nextenergy.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.config.AppConfig;
import app.log.AppLog;
import app.analytics.AnalyticsTracker;
import app.gateway.manager.GatewayManager;
import app.ui.activity.base.AppCompatBaseActivity;
import app.util.DialogHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.camera.CameraSource;
import com.quavofen.nextenergy.barcode.camera.CameraSourcePreview;
import com.quavofen.nextenergy.barcode.camera.GraphicOverlay;
import com.quavofen.nextenergy.barcode.camera.ViewfinderView;
import com.mirilin.lib.gateway.NDGateway;

import java.io.IOException;
import java.util.List;

/**
 * Scans a device barcode with the camera and returns the result to the calling activity.
 */
public final class BarcodeCaptureActivity extends AppCompatBaseActivity implements BarcodeTracker.BarcodeUpdateListener {
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private static final String TAG = "Barcode-reader";

    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    /**
     * Barcode carries the detected Barcode object itself, and DeviceName carries the derived name,
     * set only when one was found. CancelScan, InputBarcode and SearchCubeAround are boolean true
     * markers for the other exits.
     */
    public static final String Barcode = "Barcode";
    public static final String CancelScan = "CancelScan";
    public static final String InputBarcode = "InputBarcode";
    public static final String SearchCubeAround = "SearchCubeAround";
    /**
     * ScanType is read as a string. Null means any barcode is returned without a name, while "J*"
     * and other values choose which codes resolveDeviceName accepts.
     */
    public static final String ScanType = "ScanType";

    public static final String DeviceName = "DeviceName";

    private CameraSourcePreview preview;

    private CameraSource cameraSource;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private com.quavofen.nextenergy.barcode.camera.ViewfinderView viewfinderView;
    /**
     * Set once in onCreate from the intent and read by onBarcodeDetected for every detection.
     */
    private String scanType = null;

    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * activity, and showErrorDialog posts its UI work here.
     */
    private Handler handler = new Handler();

    // detects pinch gestures used for zooming.
    private ScaleGestureDetector scaleDetector;


    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode_capture);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0.0F);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        viewfinderView = findViewById(R.id.zxing_viewfinder_view);

        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

        scanType = getIntent().getStringExtra(ScanType);
        // Only the "J*" scan type changes the screen title. The viewfinder receives the scan type
        // in every case, null included.
        if (scanType != null && scanType.equals("J*")) {
            this.setTitle(R.string.str_activity_cube_setup_base_title);
        }

        viewfinderView.setScanType(scanType);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission, cameraSource stays null until onRequestPermissionsResult builds
        // it, and startCameraSource skips the preview while it is null.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        TextView cube_search_near_text = findViewById(R.id.barcode_search_near_cube);
        // This button and the manual-entry button also finish with SUCCESS, so the caller must
        // tell the outcomes apart by the boolean extra, not by the result code.
        cube_search_near_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra(SearchCubeAround, true);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        Button barcode_input_button = findViewById(R.id.barcode_input_button);
        barcode_input_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra(InputBarcode, true);
                setResult(CommonStatusCodes.SUCCESS, data);
                finish();
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });
    }


    /**
     * Override onTouchEvent to control zoom
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The scale detector sees every touch first. The base handler runs only when the detector
        // did not consume the event.
        boolean b = scaleDetector.onTouchEvent(e);
        return b || super.onTouchEvent(e);
    }

    /**
     * Creates the barcode detector and the rear facing camera source with optional
     * auto-focus and flash.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();
        BarcodeDetector detector = new BarcodeDetector.Builder(context).build();

        // The factory creates one tracker per barcode and hands it this activity. BarcodeTracker
        // throws unless its context implements BarcodeUpdateListener, so the application context
        // cannot be passed here.
        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(graphicOverlay,
                BarcodeCaptureActivity.this);
        detector.setProcessor(new MultiProcessor.Builder<Barcode>(factory).build());

        // A detector that is not yet operational is still used; only a warning follows, plus a
        // toast when storage is low.
        if (!detector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver only returns the current sticky intent for
            // the filter, if any. A non-null value therefore means the low-storage broadcast is in
            // effect.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.str_barcode_scan_low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.str_barcode_scan_low_storage_error));
            }
        }

        // Creates the camera source with a 1600x1024 preview at 15 fps.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // continuous-picture focus mode needs API level 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Building the source does not start it. startCameraSource does that, from onResume and
        // from the error dialog's OK button.
        cameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return to the foreground, restarting the preview that
        // onPause stopped.
        startCameraSource();
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        String deviceName = null;
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // A null barcode skips naming and the scan-type check, so deviceName stays null and no
        // DeviceName extra is added.
        if (barcode != null) {
            AppLog.debugTagged(TAG, "Barcode read: " + barcode.rawValue);
            deviceName = resolveDeviceName(scanType, barcode);
            // When a scan type is set, any barcode that yields no name is refused. With scanType
            // null, resolveDeviceName returns null and the barcode passes through.
            if (scanType != null && deviceName == null) {
                AnalyticsTracker.getInstance(this).event("st_scan_qr_code_471").send();
                showErrorDialog(getString(R.string.str_input_invalid_barcode));
                return;
            }
        }

        // isAssociated is called here for the log line and again in the condition below, so the
        // gateway list is walked twice.
        AppLog.info(TAG, "isAssociated: " + deviceName + " is: " + isAssociated(deviceName));
        // Only the "J*" scan type refuses a device that is already associated, and the message is
        // formatted with the device name.
        if (scanType != null && scanType.equals("J*") && isAssociated(deviceName)) {
            showErrorDialog(String.format(getString(R.string.str_barcode_scan_device_associated), deviceName));
            return;
        }
        // A 200 ms vibration marks an accepted scan. The refusal path vibrates for the same time
        // inside showErrorDialog.
        v.vibrate(200);
        Intent data = new Intent();
        data.putExtra(Barcode, barcode);
        if (deviceName != null) {
            data.putExtra(DeviceName, deviceName);
        }

        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Turns a barcode into "<brand name>-<six lowercase hex digits>" for the given scan type, or
     * returns null when the scan type is null or nothing fits. For example, with scan type "AB"
     * and QR content "ABC120123456789AB" (17 characters), the short pattern matches and brandCode
     * is "AB". The result is the name mapped to "AB" plus "-6789ab".
     */
    public static String resolveDeviceName(String scanType, Barcode barcode) {
        if (scanType == null) {
            return null;
        }

        // 256: QR code format
        if (barcode.format == 256) {
            if (matchesShortCode(barcode.rawValue)) {
                // For "J*" the brand code is the first character plus "*", so any short code
                // starting with "J" qualifies. Other scan types compare the first two characters.
                String brandCode = scanType.equals("J*") ? (barcode.rawValue.substring(0, 1) + "*") : barcode.rawValue.substring(0, 2);
                if (scanType.equals(brandCode)) {
                    String typeName = AppConfig.brandNames.get(brandCode);
                    return typeName + "-" + barcode.rawValue.substring(barcode.rawValue.length() - 6, barcode.rawValue.length()).toLowerCase();
                }
            }

            // Reached when the short code gave no name. The two patterns need 17 and 16
            // characters, and String.matches requires the whole string to fit, so at most one of
            // them can match.
            if (scanType.equals("J*") && matchesLongCode(barcode.rawValue)) {
                AppLog.info(TAG, "QR code with 16 digits");
                return formatDeviceName(barcode.rawValue);
            }
        } else if (barcode.format == 1) {
            // 1: Code 128 format
            if (scanType.equals("J*") && matchesLongCode(barcode.rawValue)) {
                return formatDeviceName(barcode.rawValue);
            }
        }

        return null;
    }

    private static boolean matchesLongCode(String content) {
        return content.matches(BarcodeCaptureActivity.getLongCodePattern());
    }

    private static boolean matchesShortCode(String content) {
        return content.matches(BarcodeCaptureActivity.getShortCodePattern());
    }

    /**
     * Long codes keep their first six hex digits. "A1B2C32151412345" becomes the name mapped to
     * "J*" plus "-a1b2c3".
     */
    private static String formatDeviceName(String barcode) {
        String typeName = AppConfig.brandNames.get("J*");
        return typeName + "-" + barcode.substring(0, 6).toLowerCase();
    }



    /**
     * Pattern of the 16-character code: six hex digits, two digits, a month digit (1-9, A-C),
     * a day (01-31) and five digits.
     */
    public static String getLongCodePattern() {
        return "[A-Fa-f0-9]{6}\\d{2}[1-9a-cA-C](0[1-9]|[12][0-9]|3[01])\\d{5}$";
    }

    /**
     * Pattern of the 17-character code: two alphanumerics, a letter, two digits and
     * twelve hex digits.
     */
    static public String getShortCodePattern() {
        return "[A-Za-z0-9]{2}[A-Za-z][0-9]{2}[A-Fa-f0-9]{12}$";
    }


    /**
     * Handles the requesting of the camera permission.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // Both branches issue the same request, and the user's answer arrives in
        // onRequestPermissionsResult under RC_HANDLE_CAMERA_PERM.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);

        } else {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        }


    }

    /**
     * Callback for the result from requesting permissions. Starts the camera when the camera
     * permission was granted, otherwise shows a dialog that leaves the scanner.
     *
     * @param requestCode  The request code passed in the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked because exactly one permission was requested. An empty
        // array counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            startCamera(autoFocus, useFlash);


            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Leaving through onBackPressed gives the caller the CancelScan result.
                onBackPressed();
            }
        };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("").setMessage(R.string.str_camera_permission_denied_alert_body).setPositiveButton(R.string.str_general_ok, listener);
        AlertDialog dialog = alertDialog.create();
        DialogHelper.tintButtons(this, dialog);
        dialog.show();
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector measuring from the start of the gesture, so the
            // factor read in onScaleEnd covers the whole pinch.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts the gesture, so the detector keeps recognizing it through to
            // onScaleEnd.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                // Zoom is applied once per pinch, when the fingers lift. The factor is above 1 for
                // spreading and below 1 for pinching.
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            // Pairs with the startCameraSource call in onResume.
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // When Play services are unavailable, the error dialog is shown, but the camera start
        // below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay, viewfinderView);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back, the home button and a denied permission all land here and report CancelScan. The
        // slide animations run in the opposite direction to the other exits.
        Intent data = new Intent();
        data.putExtra(CancelScan, true);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //respond to menu item selection
        switch (id) {
            // The home-as-up button enabled in onCreate is handled like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showErrorDialog(final String message) {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The dialog is built on the handler's thread. The preview is stopped right after the
        // dialog appears and is started again only by its OK button.
        handler.post(new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(200);

                AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeCaptureActivity.this);
                builder.setTitle("");
                builder.setMessage(message);
                builder.setNegativeButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Restarting through startCameraSource repeats the Play services check.
                        startCameraSource();
                    }
                });
                builder.show();

                if (preview != null) {
                    preview.stop();
                }
            }
        });

    }

    boolean isAssociated(String name) {
        GatewayManager manager = GatewayManager.getInstance(this);
        List<NDGateway> ndGatewayList = manager.getAssociatedNDGatewayList();
        // Matches by exact, case-sensitive name against every associated gateway. The name
        // compared comes from resolveDeviceName, which lowercases its hex suffix.
        for (NDGateway ndGateway : ndGatewayList) {
            if (ndGateway.getName().equals(name)) return true;
        }
        return false;
    }
}
