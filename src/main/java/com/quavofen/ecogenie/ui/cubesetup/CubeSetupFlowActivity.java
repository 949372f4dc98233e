/*
 * Runs the cube setup wizard as one activity that hosts a chain of flow fragments, each identified
 * by a flow tag string. Forward movement goes through createFragment, which takes the tag of the
 * fragment being left and the extras it passes, and builds or reuses the next fragment. Back
 * presses, scanner results, help taps and web-link taps are routed by the same tags. A Parcelable
 * Cache holds the step index, device name, gateway id and retry count through instance-state
 * saves, and getGateway looks up the cached id before falling back to the gateway field. On resume
 * the activity requests the Wi-Fi network with a bind callback, asking first for write-settings
 * permission while mobile data is connected, and onPause unbinds it. Several final steps set
 * RESULT_OK and finish.
 */
package com.quavofen.ecogenie.ui.cubesetup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DeviceInfo;
import app.analytics.AnalyticsTracker;
import app.gateway.manager.GatewayManager;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.ui.base.WebViewFragment;
import app.util.DialogHelper;
import app.util.WifiDirectHelper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.quavofen.ecogenie.ui.cubesetup.fragment.AddOtherNetworkFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.BarcodeInputFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubeNameFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubePasswordFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubeWifiFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.DirectLinkGuideFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.SearchCubeFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.WifiPasswordFragment;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.BarcodeCaptureActivity;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDBaseGateway;

public class CubeSetupFlowActivity extends BaseFlowActivity
{
    /**
     * Request codes that tell onActivityResult apart from the scanner and the write-settings
     * screen; any other code, such as the 0 used by openWifiSettings, is passed to super.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_WRITE_SETTINGS = 888;

    /**
     * Step fragments are created lazily in createFragment and reused on later visits, getting a
     * new tag and new arguments each time. inputBarcodeFragment and passwordFragment are replaced
     * with a new instance on every visit instead.
     */
    private BaseFlowFragment setup01Fragment;
    private BaseFlowFragment setup02Fragment;
    private BaseFlowFragment setup03Fragment;
    private BaseFlowFragment setup04Fragment;
    private BaseFlowFragment setup05Fragment;

    private BaseFlowFragment setup06Fragment;
    private BaseFlowFragment inputBarcodeFragment;
    private BaseFlowFragment loadingFragment;
    private BaseFlowFragment passwordFragment;
    private BaseFlowFragment setup07Fragment;
    private BaseFlowFragment wifiPasswordFragment;
    private BaseFlowFragment addNetworkFragment;

    private BaseFlowFragment directLinkGuideFragment;
    /**
     * One WebViewFragment instance serves every help page; createFragment retags it and swaps its
     * url argument for each page.
     */
    private BaseFlowFragment webFragment;

    /**
     * Fallback for getGateway when GatewayManager has no gateway under the cached id; only
     * setGateway assigns it.
     */
    private NDGateway gateway;
    /**
     * Replaced as a whole by the parcel in onRestoreInstanceState, so other code should go through
     * the cache field each time rather than keep a reference to an earlier Cache.
     */
    private Cache cache = new Cache();
    /**
     * Created anew in each onResume that binds and released in onPause; it stays null if network
     * binding is not supported.
     */
    private ConnectivityUtil.BindNetworkCallback connectionListener;
    /**
     * Set when the write-settings result has already requested Wi-Fi, so the onResume that follows
     * (Android delivers onActivityResult before onResume) does not build and bind a second
     * callback. onResume always resets it.
     */
    private boolean networkRequestedOnResult = false;

    /**
     * Per-run wizard state that outlives activity recreation because it is written to the
     * saved-instance bundle. stepIndex starts at -1 and retryCount at 0 until a step sets them.
     */
    public static class Cache implements Parcelable
    {
        private int stepIndex = -1;
        private String deviceName = null;
        private String gatewayId = null;
        private int retryCount = 0;

        public Cache(){}

        public void setGatewayId(String gatewayId)
        {
            this.gatewayId = gatewayId;
        }

        public String getGatewayId()
        {
            return this.gatewayId;
        }

        public void setDeviceName(String deviceName)
        {
            this.deviceName = deviceName;
        }

        public String getDeviceName()
        {
            return this.deviceName;
        }

        public void setRetryCount(int retryCount)
        {
            this.retryCount = retryCount;
        }

        public int getRetryCount()
        {
            return this.retryCount;
        }

        public void setStepIndex(int stepIndex)
        {
            this.stepIndex = stepIndex;
        }

        public int getStepIndex()
        {
            return this.stepIndex;
        }

        @Override
        public int describeContents()
        {
            // No file descriptors are written, so no special content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(this.stepIndex);
            dest.writeString(this.deviceName);
            dest.writeInt(this.retryCount);
            dest.writeString(this.gatewayId);
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them (int, string, int,
         * string).
         * Adding a field means adding it at the same position in both methods.
         */
        private void readFromParcel(Parcel src)
        {
            this.stepIndex = src.readInt();
            this.deviceName = src.readString();
            this.retryCount = src.readInt();
            this.gatewayId = src.readString();
        }

        /**
         * Required for getParcelable in onRestoreInstanceState to rebuild a Cache from the saved
         * bundle.
         */
        public static final Parcelable.Creator<Cache> CREATOR = new Parcelable.Creator<Cache>()
        {
            public Cache createFromParcel(Parcel in)
            {
                return new Cache(in);
            }

            public Cache[] newArray(int size)
            {
                return new Cache[size];
            }
        };

        /**
         * Used only through CREATOR; the field order is fixed by readFromParcel.
         */
        public Cache(Parcel in)
        {
            readFromParcel(in);
        }
    }

    /**
     * The context must be an Activity because of the cast; the caller gets the outcome in its
     * onActivityResult under requestCode, with RESULT_OK when one of the final steps finishes the
     * flow.
     */
    public static void start(Context context, int requestCode)
    {
        Intent intent = new Intent(context, CubeSetupFlowActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * These accessors only forward to the cache, so the values survive recreation along with it.
     */
    public void setStepIndex(int stepIndex)
    {
        this.cache.setStepIndex(stepIndex);
    }

    public int getStepIndex()
    {
        return this.cache.getStepIndex();
    }

    public void setRetryCount(int retryCount)
    {
        this.cache.setRetryCount(retryCount);
    }

    public int getRetryCount()
    {
        return this.cache.getRetryCount();
    }

    public void setDeviceName(String deviceName)
    {
        this.cache.setDeviceName(deviceName);
    }

    public String getDeviceName()
    {
        return this.cache.getDeviceName();
    }

    /**
     * Prefers the live gateway that GatewayManager holds under the cached id. For example, with
     * cached id "A" known to the manager, that instance is returned. With no cached id, or an id
     * the manager does not know, the gateway field is returned, which is null if setGateway was
     * never called.
     */
    public NDGateway getGateway()
    {
        NDGateway gateway = null;
        String gatewayId = this.cache.getGatewayId();
        if (gatewayId != null)
        {
            gateway = GatewayManager.getInstance(this).getNDGateway(gatewayId);
        }
        if (gateway != null)
        {
            return gateway;
        }
        else
        {
            return this.gateway;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The step 01 fragment is built and committed on every creation, including recreation.
        // Only the Cache is brought back, in onRestoreInstanceState.
        super.onCreate(savedInstanceState);

        if (setup01Fragment == null)
        {
            setup01Fragment = new BaseFlowFragment();
        }

        setup01Fragment.setFlowTag("set cube 01");
        setup01Fragment.setHeaderIconRes(getHeaderIconRes());

        // Layout text and image are passed as resource ids in the arguments bundle, under the same
        // keys that createFragment uses for later steps.
        Bundle extras = new Bundle();
        extras.putInt("title_res_id", R.string.str_cube_setup_01_title);
        extras.putInt("subtitle_res_id", R.string.str_cube_setup_01_subtitle);
        extras.putInt("next_res_id", R.string.str_general_begin_label);
        extras.putInt("sub_next_res_id", R.string.str_cube_setup_btn_start_used);
        extras.putInt("image_res_id", R.drawable.ic_set_cube_page1);

        setup01Fragment.setArguments(extras);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_fragment_container, setup01Fragment);
        // The flow tag is used as the back-stack entry name, which is the name that
        // popFragmentTo("set cube 05") and similar calls refer to.
        ft.addToBackStack(setup01Fragment.getFlowTag());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.setPrimaryNavigationFragment(setup01Fragment);
        ft.commit();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the cache goes into the bundle. super is not called, so the framework's own view
        // and fragment state is not added.
        outState.putParcelable("cache", this.cache);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so the restored cache is in place before
        // onResume and before any step reads it.
        this.cache = savedInstanceState.getParcelable("cache");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new callback is created and bound on every resume, because onPause unbinds it, unless
        // the write-settings result has just bound the current one. While
        // mobile data is connected, binding waits until the app may write system settings. The
        // warning logged on refusal ties mobile data to socket timeouts.
        if (DeviceInfo.supportsNetworkBinding() && !networkRequestedOnResult)
        {
            this.connectionListener = new ConnectivityUtil.BindNetworkCallback(this);

            // Example: mobile data connected without write permission shows the permission dialog
            // and requests no network yet. Mobile data off, or permission already granted,
            // requests Wi-Fi straight away.
            boolean isMobileNetworkAvailable = ConnectivityUtil.isNetworkTypeConnected(this, ConnectivityUtil.NetworkType.MOBILE);
            if (isMobileNetworkAvailable && !ConnectivityUtil.canWriteSettings(this))
            {
                requestWriteSettingsPermission();
            }
            else
            {
                ConnectivityUtil.requestWifiNetwork(this, connectionListener);
            }
        }
        // Cleared on every resume so the next resume binds again unless another write-settings
        // result sets it first.
        networkRequestedOnResult = false;

    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a SUCCESS result with data changes anything. A cancelled or failed scan leaves the
        // wizard on "set cube 06".
        if (requestCode == RC_BARCODE_CAPTURE)
        {
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (data != null)
                {
                    final Barcode barcode = data.getParcelableExtra("Barcode");
                    // The device name is checked before the flags, so a result that carries a name
                    // moves forward even if a flag is also set.
                    final String deviceName = data.getStringExtra("DeviceName");

                    if (deviceName != null)
                    {
                        // Navigation is posted through handler instead of running inline, so the
                        // fragment change happens after onActivityResult has returned. Example:
                        // DeviceName "Cube1" reaches createFragment("set cube 06") with only
                        // cubeName set and becomes the loading fragment with cubeName "Cube1".
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle extras = new Bundle();
                                extras.putString("cubeName", deviceName);
                                openNext(currentFragment, extras);
                            }
                        });

                        AnalyticsTracker.getInstance(this).logEvent("st_scan_qr_code_ok").send();
                    }
                    else if (data.getBooleanExtra("CancelScan", false))
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cancelling the scan pops back to the step 05 back-stack entry.
                                popFragmentTo("set cube 05");
                            }
                        });
                    }
                    else if (data.getBooleanExtra("SearchCubeAround", false))
                    {
                        // Leads to createFragment's "set cube 06" branch, which opens the direct
                        // link guide.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle extras = new Bundle();
                                extras.putBoolean("SearchCubeAround", true);
                                openNext(currentFragment, extras);
                            }
                        });
                    }
                    else if (data.getBooleanExtra("InputBarcode", false))
                    {
                        // Leads to the manual barcode input step, tagged "set cube 06-1".
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bundle extras = new Bundle();
                                extras.putBoolean("InputBarcode", true);
                                openNext(currentFragment, extras);
                            }
                        });

                        AnalyticsTracker.getInstance(this).logEvent("st_scan_qr_code_input_manually_ok").send();
                    }
                }
            }
        }
        else if (RC_WRITE_SETTINGS == requestCode)
        {
            // The permission is checked directly and resultCode is not used. If it is still
            // refused, Wi-Fi is not requested, and the next onResume starts the check again.
            if (!Settings.System.canWrite(this))
            {
                AppLog.warn("CubeSetupFlow", "User should turn off LTE to avoid socket timeout error");
            }
            else
            {
                ConnectivityUtil.requestWifiNetwork(this, connectionListener);
                // Tells the onResume that follows that the callback created before the permission
                // dialog is already bound.
                networkRequestedOnResult = true;
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // The tag is read after super has handled the back press. Tags not listed need nothing
        // more.
        switch(currentFragment.getFlowTag())
        {
            case "set cube pw": // Password and loading steps return to step 05
            case "set cube 06-loading":
            {
                popFragmentTo("set cube 05");
                break;
            }

            case "set cube 06-1": // Manual barcode input returns to the scan step
            {
                popFragmentTo("set cube 06");
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // The toolbar home button is treated as a back press, so the same extra pops apply.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Releases the binding made in onResume or in the write-settings result.
        ConnectivityUtil.unbindNetwork(this, connectionListener);
    }

    @Override
    protected void onDestroy()
    {
        // Direct Wi-Fi is unregistered before super.onDestroy runs.
        WifiDirectHelper.getInstance(this).unregisterDirectWifi();
        super.onDestroy();
    }

    private void requestWriteSettingsPermission()
    {
        try
        {
            // Yes opens the system write-settings screen. No has no listener, so no Wi-Fi request
            // is made during this resume.
            DialogHelper.createDialogWithButtonIds(this,
                    R.string.str_cube_setup_ask_write_permission,
                    R.string.str_general_yes, R.string.str_general_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWriteSettings();
                        }
                    }, null).show();
        }
        catch (DialogHelper.DialogException e)
        {
            // If the dialog cannot be built, the error is only printed, and neither the settings
            // screen nor a Wi-Fi request follows.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackStackChanged()
    {
        super.onBackStackChanged();

        // Only the direct link guide gets its own title. Every other tag, including the Wi-Fi
        // error guide that shares its fragment class, uses the base title.
        switch (currentFragment.getFlowTag())
        {
            case "direct link guide":
            {
                setTitle(R.string.str_activity_cube_setup_dl_guide_title);
                break;
            }

            default:
            {
                setTitle(R.string.str_activity_cube_setup_base_title);
                break;
            }
        }

        switch (currentFragment.getFlowTag())
        {
            // The scanner launches every time "set cube 06" becomes current, including when it is
            // popped back to. For example, pressing back on manual input returns to "set cube 06"
            // and opens the camera again.
            case "set cube 06":
            {
                startBarcodeScan();
                break;
            }
        }
    }

    private void openWifiSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        // Request code 0 is not one of this activity's codes, so its result goes to
        // super.onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    private void startBarcodeScan()
    {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        // Scanner options are passed to BarcodeCaptureActivity as extras. The ScanType value is
        // passed as is.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("ScanType", "J*");
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    private void openWriteSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI points the settings screen at this app's own write-settings switch; its
        // result comes back under RC_WRITE_SETTINGS.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, RC_WRITE_SETTINGS);
    }

    //==============================================================================================
    // Fragments
    //==============================================================================================

    @Override
    protected BaseFlowFragment createFragment(String flowTag, Bundle extras) {
        // Takes the tag of the fragment being left and returns the fragment to show next. It
        // returns null where it has itself finished the activity, opened Wi-Fi settings or popped
        // the stack. Steps shown against the dot count use numbers 0 to 3; side steps use -1.
        BaseFlowFragment fragment = null;
        switch(flowTag) {
            case "set cube 01": {
                // The searchCube extra comes from openWebView on step 01 and skips straight to the
                // cube search, marked as coming from the direct link guide.
                if (extras != null && extras.getBoolean("searchCube", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromDLGuide", true);
                    return createLoadingFragment(bundle);
                }

                if (setup02Fragment == null) {
                    setup02Fragment = new BaseFlowFragment();
                }

                setup02Fragment.setFlowTag("set cube 02");
                setup02Fragment.setCurrentStep(0);
                setup02Fragment.setHeaderIconRes(getHeaderIconRes());
                setup02Fragment.setDotCount(getDotCount());

                Bundle bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_cube_setup_02_title);
                bundle.putInt("subtitle_res_id", R.string.str_cube_setup_02_subtitle);
                bundle.putInt("next_res_id", R.string.str_general_next_step);
                bundle.putInt("image_res_id", R.drawable.ic_set_cube_page2);

                setup02Fragment.setArguments(bundle);

                fragment = setup02Fragment;
                break;
            }
            // Step 03 is the name entry; help is visible, and onHelpClicked shows its popup.
            case "set cube 02": {
                if (setup03Fragment == null) {
                    setup03Fragment = new CubeNameFragment();
                }

                setup03Fragment.setFlowTag("set cube 03");
                setup03Fragment.setCurrentStep(0);
                setup03Fragment.setHelpVisible(true);

                Bundle bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_cube_setup_03_title);
                bundle.putInt("next_res_id", R.string.str_general_next_step);

                setup03Fragment.setArguments(bundle);

                fragment = setup03Fragment;
                break;
            }
            case "set cube 03": {
                if (setup04Fragment == null) {
                    setup04Fragment = new BaseFlowFragment();
                }

                setup04Fragment.setFlowTag("set cube 04");
                setup04Fragment.setCurrentStep(1);

                Bundle bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_general_check_cube_light);
                bundle.putInt("subtitle_res_id", R.string.str_cube_setup_04_subtitle);
                bundle.putInt("next_res_id", R.string.str_general_next_step);
                bundle.putInt("image_res_id", R.drawable.ic_set_cube_page4);
                bundle.putInt("sub_next_res_id", R.string.str_cube_setup_btn_no_blue_light);

                setup04Fragment.setArguments(bundle);

                fragment = setup04Fragment;
                break;
            }
            case "set cube 04": {
                // The web extra comes from openWebView on step 04 and opens that step's help page
                // instead of advancing.
                if (extras != null && extras.getBoolean("web", false)) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }

                    webFragment.setFlowTag("set cube 04 web");

                    Bundle arguments = new Bundle();
                    arguments.putString("url", getString(R.string.hyperlink_set_cube04_help));

                    webFragment.setArguments(arguments);

                    fragment = webFragment;
                } else {
                    if (setup05Fragment == null) {
                        setup05Fragment = new BaseFlowFragment();
                    }

                    setup05Fragment.setFlowTag("set cube 05");
                    setup05Fragment.setCurrentStep(2);
                    setup05Fragment.setHelpVisible(true);

                    Bundle bundle = new Bundle();
                    bundle.putInt("title_res_id", R.string.str_cube_setup_05_title);
                    bundle.putInt("next_res_id", R.string.str_cube_setup_05_next);
                    bundle.putInt("image_res_id", R.drawable.ic_set_cube_page5);
                    bundle.putInt("sub_next_res_id", R.string.str_cube_setup_search_near_by);

                    setup05Fragment.setArguments(bundle);

                    fragment = setup05Fragment;
                }
                break;
            }
            // On step 05 the two links swap roles. onHelpClicked sends web, which opens the help
            // page, while openWebView sends SearchCubeAround, which opens the direct link guide.
            // Plain extras lead to the scan step.
            case "set cube 05": {
                if (extras != null && extras.getBoolean("web", false)) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }

                    webFragment.setFlowTag("set cube 05 web");

                    Bundle arguments = new Bundle();
                    arguments.putString("url", getString(R.string.hyperlink_set_cube05_help));

                    webFragment.setArguments(arguments);

                    fragment = webFragment;
                } else if (extras != null && extras.getBoolean("SearchCubeAround")) {
                    if (directLinkGuideFragment == null) {
                        directLinkGuideFragment = new DirectLinkGuideFragment();
                    }
                    directLinkGuideFragment.setFlowTag("direct link guide");
                    directLinkGuideFragment.setCurrentStep(-1);

                    Bundle arguments = new Bundle();
                    arguments.putInt("next_res_id", R.string.str_general_next_step);

                    directLinkGuideFragment.setArguments(arguments);

                    fragment = directLinkGuideFragment;
                } else {
                    if (setup06Fragment == null) {
                        setup06Fragment = new BaseFlowFragment();
                    }

                    // Step 06 gets no arguments. Showing it triggers startBarcodeScan through
                    // onBackStackChanged.
                    setup06Fragment.setFlowTag("set cube 06");
                    setup06Fragment.setCurrentStep(-1);
                    setup06Fragment.setHeaderIconRes(-1);

                    fragment = setup06Fragment;
                }
                break;
            }
            case "set cube 06": {
                // The InputBarcode and SearchCubeAround extras are sent from onActivityResult
                // after a scan. Any other extras, such as cubeName, go to the cube search.
                if (extras != null && extras.getBoolean("InputBarcode")) {
                    inputBarcodeFragment = new BarcodeInputFragment();

                    inputBarcodeFragment.setFlowTag("set cube 06-1");
                    inputBarcodeFragment.setCurrentStep(-1);

                    Bundle bundle = new Bundle();
                    bundle.putInt("title_res_id", R.string.str_input_barcode_manually);
                    bundle.putInt("next_res_id", R.string.str_general_next_step);

                    inputBarcodeFragment.setArguments(bundle);

                    fragment = inputBarcodeFragment;
                } else if (extras != null && extras.getBoolean("SearchCubeAround")) {
                    if (directLinkGuideFragment == null) {
                        directLinkGuideFragment = new DirectLinkGuideFragment();
                    }
                    directLinkGuideFragment.setFlowTag("direct link guide");
                    directLinkGuideFragment.setCurrentStep(-1);

                    Bundle arguments = new Bundle();
                    arguments.putInt("next_res_id", R.string.str_general_next_step);

                    directLinkGuideFragment.setArguments(arguments);

                    fragment = directLinkGuideFragment;
                } else {
                    fragment = createLoadingFragment(extras);
                }
                break;
            }
            // Manual input moves on to the cube search with the extras it supplies.
            case "set cube 06-1": {
                fragment = createLoadingFragment(extras);
                break;
            }
            case "set cube 06-loading": {
                // Default titles belong to a first-time setup. They are replaced when the gateway
                // reports it is already configured.
                passwordFragment = new CubePasswordFragment();
                passwordFragment.setFlowTag("set cube pw");
                passwordFragment.setCurrentStep(-1);
                passwordFragment.setHelpVisible(true);

                Bundle bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_cube_setup_pw_title);
                bundle.putInt("subtitle_res_id", R.string.str_cube_setup_pw_subtitle);
                bundle.putInt("next_res_id", R.string.str_general_next_step);

                if(extras != null) {
                    // The gateway is cast to GenericNDGateway, so the cast must hold for whatever
                    // getGateway returns. Gateway details are added only when the extras are not
                    // null.
                    GenericNDGateway gateway = (GenericNDGateway) this.getGateway();
                    if (gateway != null) {
                        bundle.putString("gatewayId", gateway.getID());
                        bundle.putString("gatewayName", gateway.getName());
                        if (!gateway.isNotYetConfigured()) {
                            bundle.putInt("title_res_id", R.string.str_cube_setup_dl_pw_title);
                            bundle.putInt("subtitle_res_id", R.string.str_cube_setup_dl_pw_subtitle);
                            passwordFragment.setHelpVisible(true);
                        }

                        //from guide fragment
                        if(extras.getBoolean("fromDLGuide", false) && !gateway.isNotYetConfigured()) {
                            passwordFragment.setFlowTag("direct link 02");
                        }
                    }
                }

                passwordFragment.setArguments(bundle);

                fragment = passwordFragment;
                break;
            }

            case "set cube pw": {
                // Extras without moreFlow, or with moreFlow false, end the wizard with RESULT_OK.
                // Null extras or moreFlow true continue to the Wi-Fi step. For example, an empty
                // bundle finishes, while null goes on to step 07.
                if (extras != null && !extras.getBoolean("moreFlow", false)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

                    fragment = null;
                } else {
                    if (setup07Fragment == null) {
                        setup07Fragment = new CubeWifiFragment();
                    }

                    setup07Fragment.setFlowTag("set cube 07");
                    setup07Fragment.setCurrentStep(3);
                    setup07Fragment.setHelpVisible(true);

                    Bundle bundle = new Bundle();
                    bundle.putInt("title_res_id", R.string.str_cube_setup_07_title);

                    setup07Fragment.setArguments(bundle);

                    fragment = setup07Fragment;
                }
                break;
            }

            case "set cube 07": {
                // A scanResult in the extras opens password entry for that network and passes the
                // parcel on. Without it, the add-other-network step opens.
                if (extras != null && extras.getParcelable("scanResult") != null) {
                    if (wifiPasswordFragment == null) {
                        wifiPasswordFragment = new WifiPasswordFragment();
                    }

                    wifiPasswordFragment.setFlowTag("set cube 07a");
                    wifiPasswordFragment.setCurrentStep(3);

                    Bundle arguments = new Bundle();
                    arguments.putInt("title_res_id", R.string.enter_wifi_password);
                    arguments.putInt("next_res_id", R.string.str_general_next_step);
                    arguments.putParcelable("scanResult", extras.getParcelable("scanResult"));

                    wifiPasswordFragment.setArguments(arguments);

                    fragment = wifiPasswordFragment;
                } else {
                    if (addNetworkFragment == null) {
                        addNetworkFragment = new AddOtherNetworkFragment();
                    }

                    addNetworkFragment.setFlowTag("set cube 07-1");
                    addNetworkFragment.setCurrentStep(-1);

                    Bundle arguments = new Bundle();
                    arguments.putInt("title_res_id", R.string.str_cube_setup_071_title);
                    arguments.putInt("next_res_id", R.string.str_set_cube_wifi_add_other_network);

                    addNetworkFragment.setArguments(arguments);

                    fragment = addNetworkFragment;
                }
                break;
            }

            case "set cube 07a":
            case "set cube 07-1":
            {
                // Both Wi-Fi completion paths end the wizard with RESULT_OK and no fragment is
                // pushed.
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                break;
            }

            case "direct link guide":
            case "set cube wifi err":
            {
                // Shared by the direct link guide and the Wi-Fi error guide. web opens the manual
                // page, settings opens system Wi-Fi settings, a parentTag pops back to that entry,
                // and anything else starts the cube search.
                if (extras != null && extras.getBoolean("web")) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }

                    webFragment.setFlowTag("direct guide 02 web");

                    Bundle arguments = new Bundle();
                    arguments.putString("url", getString(R.string.hyperlink_dl_manual));

                    webFragment.setArguments(arguments);

                    fragment = webFragment;
                }
                else if (extras != null && extras.getBoolean("settings"))
                {
                    openWifiSettings();
                    fragment = null;
                }
                else
                {
                    if ((extras != null) &&
                            extras.getString("parentTag") != null) {
                        // parentTag holds the tag of the fragment that raised the error, which
                        // onFragmentReady records, so this pop leaves the error guide for that
                        // fragment.
                        popFragmentTo(extras.getString("parentTag"));
                        fragment = null;
                    }
                    else
                    {
                        fragment = createLoadingFragment(extras);
                    }
                }
                break;
            }

            case "direct link 02":
            {
                // The direct link password step is the last step when the gateway is already
                // configured.
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                break;
            }
        }
        return fragment;
    }

    @Override
    public void openWebView(BaseFlowFragment fragment, Bundle extras)
    {
        // Turns a link tap into an openNext call with fresh extras; the extras passed in are
        // discarded. Tags not listed do nothing.
        switch(fragment.getFlowTag())
        {
            case "set cube 05":

                extras = new Bundle();
                extras.putBoolean("SearchCubeAround", true);
                openNext(fragment, extras);
                break;

            case "set cube 04":
            case "direct link guide":
            case "set cube wifi err":
            case "set cube 01":
                // Step 01 sends searchCube, which goes straight to the cube search. Steps 04, the
                // direct link guide and the Wi-Fi error guide send web to open their help pages.
                if(fragment.getFlowTag().equals("set cube 01")) {
                    extras = new Bundle();
                    extras.putBoolean("searchCube", true);
                    openNext(fragment, extras);
                } else {
                    extras = new Bundle();
                    extras.putBoolean("web", true);
                    openNext(fragment, extras);
                }
                break;
        }
    }

    @Override
    public void onFragmentReady(BaseFlowFragment fragment, Bundle extras)
    {
        // Shows a new Wi-Fi error guide whatever fragment reports, without going through
        // createFragment. The reporting fragment's tag is stored as parentTag so the guide can pop
        // back to it. The extras are not used.
        DirectLinkGuideFragment directLinkGuideFragment = new DirectLinkGuideFragment();
        directLinkGuideFragment.setFlowTag("set cube wifi err");
        directLinkGuideFragment.setCurrentStep(-1);
        Bundle bundle = new Bundle();
        bundle.putInt("next_res_id", R.string.str_general_next_step);
        bundle.putString("parentTag", fragment.getFlowTag());
        directLinkGuideFragment.setArguments(bundle);
        showFragment(directLinkGuideFragment);
    }

    @Override
    public void onHelpClicked(BaseFlowFragment fragment, InfoDialog.ConfirmListener listener)
    {
        // Steps 03, 07 and the password steps show a popup that cannot be dismissed by an outside
        // touch and reports to the given listener. Step 05 opens its web help instead. Other tags
        // do nothing.
        switch(fragment.getFlowTag())
        {
            case "set cube 03":
            {
                InfoDialog infoDialog = DialogHelper.createMessageDialog(this,
                        getString(R.string.str_set_cube_03_popup_headline),
                        getString(R.string.str_set_cube_03_popup_sub_headline));
                infoDialog.setCanceledOnTouchOutside(false);
                infoDialog.setListener(listener);
                infoDialog.show();
                break;
            }

            case "set cube pw":
            case "direct link 02":
            {
                InfoDialog infoDialog = DialogHelper.createMessageDialog(this,
                        getString(R.string.str_set_cube_pw_popup_headline),
                        getString(R.string.str_set_cube_pw_popup_sub_headline));

                // A gateway that is already configured gets the enter-existing-password text
                // instead of the first-time text. With no gateway, the first-time text stays.
                NDBaseGateway gateway = (GenericNDGateway) this.getGateway();
                if (gateway != null && !gateway.isNotYetConfigured())
                {
                    infoDialog = DialogHelper.createMessageDialog(this,
                            getString(R.string.str_enter_cube_pw_popup_headline),
                            getString(R.string.str_enter_cube_pw_popup_discription));
                }

                infoDialog.setCanceledOnTouchOutside(false);
                infoDialog.setListener(listener);
                infoDialog.show();
                break;
            }

            case "set cube 05":
            {
                Bundle extras = new Bundle();
                extras.putBoolean("web", true);
                openNext(fragment, extras);
                break;
            }

            case "set cube 07":
            {
                InfoDialog infoDialog = DialogHelper.createMessageDialog(this,
                        getString(R.string.str_set_cube_07_popup_headline),
                        getString(R.string.str_set_cube_07_popup_sub_headline));
                infoDialog.setCanceledOnTouchOutside(false);
                infoDialog.setListener(listener);
                infoDialog.show();
                break;
            }
        }
    }

    @Override
    public int getHeaderIconRes()
    {
        // Header icon used for step 01 and step 02.
        return R.drawable.setup_cube_icon;
    }

    @Override
    public int getDotCount()
    {
        // Matches the highest step number, 3, used by the Wi-Fi steps, counting from step 0.
        return 4;
    }

    /**
     * Reuses a single search fragment and rebuilds its arguments on every call. Example: extras
     * {cubeName "A"} give cubeName "A" and fromDLGuide false. Null extras give a null cubeName and
     * leave fromDLGuide unset.
     */
    private BaseFlowFragment createLoadingFragment(Bundle extras)
    {
        if (loadingFragment == null)
        {
            loadingFragment = new SearchCubeFragment();
        }

        loadingFragment.setFlowTag("set cube 06-loading");
        loadingFragment.setCurrentStep(-1);

        Bundle bundle = new Bundle();
        bundle.putInt("next_res_id", R.string.str_search_cube_refresh);

        if (extras != null)
        {
            bundle.putString("cubeName", extras.getString("cubeName"));
            bundle.putBoolean("fromDLGuide", extras.getBoolean("fromDLGuide",false));
        }
        else
        {
            bundle.putString("cubeName", null);
        }

        loadingFragment.setArguments(bundle);

        return loadingFragment;
    }

    /**
     * The gateway must not be null because getID is called on it. Caching its id lets getGateway
     * find the gateway through GatewayManager after the activity is recreated, when this field
     * starts out null again.
     */
    public void setGateway(NDGateway gateway)
    {
        this.gateway = gateway;
        this.cache.setGatewayId(gateway.getID());
    }
}
