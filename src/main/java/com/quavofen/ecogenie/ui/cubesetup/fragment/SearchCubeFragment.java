/*
 * Finds a cube gateway during setup in one of two modes. With a cube name in the arguments, it
 * switches the phone's Wi-Fi to the cube's network. Where DeviceInfo allows it, this goes through
 * WifiDirectHelper's network request. Otherwise a scan broadcast receiver joins a saved or newly
 * added configuration. The fragment then waits for a direct-linked gateway with that name. Without
 * a name, it lists discovered gateways with device_id 11 that the gateway provider does not
 * already hold, and a tap picks one. Either way the gateway is set on CubeSetupFlowActivity and
 * the next step opens. Searching starts in onStart and stops in onStop.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.log.ConnectivityUtil;
import app.log.DeviceInfo;
import app.log.AppLog;
import app.ui.base.BaseGatewayFragment;
import app.util.WifiConnector;
import app.util.WifiDirectHelper;

import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDBaseGateway;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchCubeFragment extends BaseGatewayFragment implements View.OnClickListener {
    private ListView deviceList;
    private ArrayAdapter<NDGateway> deviceAdapter;
    private boolean receiverRegistered = false;
    /**
     * Backing list of the adapter, synchronized on itself where the sweep and handleGateway change
     * it. Items must be GenericNDGateway instances, as the casts require.
     */
    private final ArrayList<NDGateway> gateways = new ArrayList<>();
    private WifiManager wifiManager;
    private String cubeName;
    private Animation rotateAnimation;
    private ImageView loadingIcon;
    private List<ScanResult> scanResults;
    /**
     * Created on the thread that builds the fragment, so posted tasks run on that thread's looper,
     * where the views are touched.
     */
    private Handler handler = new Handler();
    /**
     * Counts scan-result broadcasts that found no cube network; reset when a scan starts or stops.
     */
    private int scanCount = 0;
    private boolean fromDLGuide = false;
    /**
     * Once posted by startScanning, runs every 2000 ms. Each run drops gateways whose isTimeout is
     * true and refreshes the list after each removal. It keeps reposting itself until
     * cancelScanCallbacks removes it.
     */
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            synchronized (gateways) {
                Iterator<NDGateway> iter = gateways.iterator();
                while (iter.hasNext()) {
                    GenericNDGateway gateway = (GenericNDGateway) iter.next();
                    if (gateway.isTimeout()) {
                        iter.remove();
                        updateDeviceList();
                    }
                }
                handler.postDelayed(this, 2000l);
            }
        }
    };

    /**
     * Posted with a 20 s delay. It is cancelled when the cube is found or the list gains an entry;
     * otherwise it shows the failure alert.
     */
    private Runnable scanFailureTask = new Runnable() {
        @Override
        public void run() {
            showScanFailure();
        }
    };

    private final BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                AppLog.debugTagged("FindBarcodeCube", "receive scan result");

                if (wifiManager == null) {
                    wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                }

                // A null list is taken to mean Wi-Fi is off, and the broadcast is ignored.
                final List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

                if (list == null) {
                    AppLog
                            .warn("FindBarcodeCube", "wifi seem to be disabled, not able to get list");
                    return;
                }

                for (final WifiConfiguration wifiConfig : list) {
                    // Saved configurations hold the SSID in double quotes, so a cube named Cube1
                    // matches the stored "Cube1". A saved configuration is tried before a new one
                    // is added.
                    if (wifiConfig.SSID != null
                            && wifiConfig.SSID.equals("\"" + cubeName + "\"")) {
                        AppLog.info("FindBarcodeCube", "switch to : " + cubeName);
                        WifiConnector.connectWifiNetwork(wifiConfig.networkId, context);

                        // Unregistered so later scan broadcasts are not handled after switching;
                        // the catch ignores a failed unregister.
                        try {
                            context.unregisterReceiver(this);
                        } catch (Exception e) {
                        }
                        receiverRegistered = false;
                        return;
                    }
                }

                scanResults = wifiManager.getScanResults();

                for (ScanResult scanResult : scanResults) {
                    // Scan results carry the bare SSID, compared ignoring case. A match adds a
                    // configuration with the cube's fixed key and joins it.
                    if (scanResult.SSID.equalsIgnoreCase(cubeName)) {
                        final int netId = addNetworkConfig(cubeName);

                        // addNetwork returns -1 when the configuration cannot be added, which ends
                        // in the failure alert.
                        if (netId != -1) {
                            AppLog.info("FindBarcodeCube", "connect to: " + scanResult.SSID);

                            try {
                                WifiConnector.connectWifiNetwork(netId, context);
                                context.unregisterReceiver(this);
                            } catch (Exception e) {
                            }
                            receiverRegistered = false;
                        } else {
                            showScanFailure();
                            AppLog.errorTagged("FindBarcodeCube", "fail to connect to: " + scanResult.SSID);
                        }
                        return;
                    }
                }
                // Three broadcasts without the cube lead to the alert. The check is for exactly 3,
                // so later rounds do not repeat it.
                scanCount++;
                if (scanCount == 3) {
                    showScanFailure();
                }
            }
        }

    };

    /**
     * Used on the direct request path. Only an unavailable network shows the failure alert; on
     * success it just logs, and the gateway then arrives through onDiscovered.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            AppLog.debugTagged("FindBarcodeCube", "DL network onAvailable");
            super.onAvailable(network);
        }

        @Override
        public void onUnavailable() {
            AppLog.debugTagged("FindBarcodeCube", "DL network onUnavailable");
            super.onUnavailable();
            showScanFailure();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A null cubeName selects the listing mode in handleGateway.
            this.cubeName = args.getString("cubeName");
            this.fromDLGuide = args.getBoolean("fromDLGuide", false);
        }

        this.wifiManager =
                (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_search_cube_laoding, container, false);
        this.nextText = view.findViewById(R.id.fragment_flow_search_cube_refresh_tv);

        if (this.nextResId > 0)
            this.nextText.setText(this.nextResId);
        else
            this.nextText.setVisibility(View.GONE);

        this.loadingIcon = view.findViewById(R.id.fragment_flow_search_cube_loading_iv);
        this.rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);

        this.nextText.setOnClickListener(this);

        deviceList = view.findViewById(R.id.fragment_flow_search_cube_device_lv);
        // The adapter shares the gateways list, so changes to it show after notifyDataSetChanged.
        deviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, gateways);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped gateway becomes the activity's gateway, and the next step opens with
                // fromDLGuide passed along.
                NDGateway gateway = (NDGateway) parent.getItemAtPosition(position);

                if (getActivity() instanceof CubeSetupFlowActivity) {
                    ((CubeSetupFlowActivity) getActivity()).setGateway(gateway);
                    Bundle args = new Bundle();
                    args.putBoolean("fromDLGuide", fromDLGuide);
                    ((CubeSetupFlowActivity) getActivity()).openNext(SearchCubeFragment.this, args);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start begins a fresh search, and onStop undoes it.
        connectToCube();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopScanning();
    }

    private void refreshItemText(int index) {
        // only the visible rows of the list have a child view
        int visibleHeaderFirstIndex = this.deviceList.getFirstVisiblePosition();
        int visibleHeaderLastIndex = this.deviceList.getLastVisiblePosition();


        // Example: with rows 5 to 9 visible, index 7 is child 2 of the ListView. Indexes outside
        // that range are skipped, since only visible rows have a child view.
        if (index >= visibleHeaderFirstIndex && index <= visibleHeaderLastIndex) {
            View view = this.deviceList.getChildAt(index - visibleHeaderFirstIndex);
            TextView itemText = view.findViewById(android.R.id.text1);
            itemText.setText(gateways.get(index).getName());
        }
    }

    private void handleGateway(NDGateway discovered) {
        String model = discovered.getName();

        String id = discovered.getID();

        // The cast requires discovered gateways to be GenericNDGateway; device_id is read through
        // the NDBaseGateway type.
        NDBaseGateway gateway = (GenericNDGateway) discovered;
        AppLog.debugTagged("FindBarcodeCube", "Device:" + model + "/ id:" + id + "/ device id: " + gateway.device_id);

        if (this.cubeName != null) {
            // The gateway must be direct-linked and its name must match exactly, including case.
            // Any other discovery is ignored while a cube name is set.
            if (discovered.isDirectLinked() && discovered.getName().equals(this.cubeName)) {
                if (getActivity() instanceof CubeSetupFlowActivity) {
                    Bundle args = new Bundle();
                    args.putBoolean("fromDLGuide", fromDLGuide);
                    ((CubeSetupFlowActivity) getActivity()).setGateway(discovered);
                    ((CubeSetupFlowActivity) getActivity()).openNext(this, args);
                    // Stops the pending failure alert now that the cube is found.
                    handler.removeCallbacks(scanFailureTask);
                }

                // analytics: phone wifi switched to the cube
                AnalyticsTracker.getInstance(getContext()).event("st_switch_phone_wifi_to_cube_ok").send();
            }

            // With a cube name set, nothing is ever added to the list.
            return;
        }

        // Gateways already known to this.gatewayProvider are not listed again.
        if (this.gatewayProvider.getNDGateway(discovered.getID()) != null) {
            return;
        }

        // Only gateways whose device_id is 11 are listed.
        if (gateway.device_id != 11)
            return;


        this.deviceList.setVisibility(View.VISIBLE);

        synchronized (gateways) {
            // Matching is by ID, so a rediscovered gateway replaces its entry instead of adding a
            // duplicate.
            for (int i = 0; i < gateways.size(); i++) {
                if (discovered.getID().equals(gateways.get(i).getID())) {
                    // already listed: replace it and refresh its row
                    gateways.set(i, discovered);
                    refreshItemText(i);
                    return;
                }
            }

            this.gateways.add(discovered);
            updateDeviceList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Empties the shared list, so a new view starts with no entries.
        gateways.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 2 && grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant for request code 2 retries connectToCube. A denial, a cancellation or any
            // other request code shows the permission error dialog.
            AppLog.info("FindBarcodeCube", "permission granted");
            connectToCube();
        } else {
            AppLog.debugTagged("FindBarcodeCube", "ACCESS_COARSE_LOCATION permission denied");
            showErrorDialog(R.string.str_add_device_permission_denied_alert_body, true);
        }
    }

    private void startWifiScan() {
        loadingIcon.startAnimation(rotateAnimation);
        // Needs a cube name. Without one, only the animation starts and no receiver is registered.
        if (this.cubeName != null && wifiManager != null) {
            boolean startScan = false;

            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                startScan = true;
            } else {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String connectedSSID = wifiInfo.getSSID();
                startScan = connectedSSID == null || !connectedSSID.equals("\"" + cubeName + "\"");
                AppLog.info("FindBarcodeCube", "connectedSSID: " + connectedSSID);
            }

            AppLog.info("FindBarcodeCube", "scan: " + startScan);

            // Flagged so stopScanning knows to unregister. Results arrive in scanResultReceiver,
            // and the miss count restarts from 0.
            receiverRegistered = true;
            getActivity().registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            AppLog.info("FindBarcodeCube", "Wifi scan");
            this.scanCount = 0;
            this.wifiManager.startScan();
        }
    }

    private void showScanFailure() {
        loadingIcon.setAnimation(null);
        // Cancelling the pending task keeps the timer from raising a second alert. The alert's
        // button restarts the whole search.
        this.handler.removeCallbacks(scanFailureTask);

        showAlert(R.string.str_cube_scan_wifi_no_ssid_error, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopScanning();
                connectToCube();
                dialog.dismiss();
            }
        });

        // analytics: phone wifi failed to switch to the cube
        AnalyticsTracker.getInstance(getContext()).event("st_switch_phone_wifi_to_cube_fail").send();
    }

    private void startScanning() {
        cancelScanCallbacks();

        // Earlier callbacks are removed first, so repeated starts do not stack timers. Example:
        // started at t = 0, the alert shows at t = 20 s unless cancelled, while the timeout sweep
        // starts at once.
        this.handler.postDelayed(scanFailureTask, 20 * 1000l);

        this.handler.post(timeoutChecker);
    }

    private void connectToCube() {
        // On devices that support a direct Wi-Fi request, that request replaces scanning. No
        // permission or location check is made and no failure timer is posted; the outcome comes
        // through networkCallback.
        if (DeviceInfo.supportsDirectWifiRequest()) {
            loadingIcon.startAnimation(rotateAnimation);
            if (this.cubeName != null) {
                WifiDirectHelper.getInstance(getContext()).connectDirectWifi(this.cubeName, "12345678", networkCallback);
            }
            return;
        }

        // Stops here without the permission. A grant reported to onRequestPermissionsResult with
        // request code 2 calls this again.
        if (!checkLocationPermission())
            return;


        // Already on the cube's network: quotes are stripped, case is ignored, and location
        // services are not required. A null cubeName never matches.
        if (ConnectivityUtil.getWifiSsid(this.getContext()).replace("\"", "").equalsIgnoreCase(cubeName)) {
            startWifiScan();
            startScanning();
            return;
        }

        // From Android M on, the scan path needs location services. If they are off, an alert asks
        // for them and nothing starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationEnabled()) {
                showLocationAlert(R.string.str_cube_setup_ask_location_service);
                return;
            }
        }
        startWifiScan();
        startScanning();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_search_cube_refresh_tv:
                stopScanning();
                connectToCube();
                break;
            default:
                super.onClick(v);
                break;

        }
    }

    /**
     * SSID and key are both wrapped in double quotes, as WifiConfiguration expects for text
     * values. Returns the new network id, or -1.
     */
    private int addNetworkConfig(String ssid) {
        final WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        wifiConfiguration.preSharedKey = "\"" + "12345678" + "\"";

        return wifiManager.addNetwork(wifiConfiguration);
    }

    private void cancelScanCallbacks() {
        this.handler.removeCallbacks(scanFailureTask);
        this.handler.removeCallbacks(timeoutChecker);
    }

    private void stopScanning() {
        // The direct request path registers no scan receiver here, so this returns at once.
        if (DeviceInfo.supportsDirectWifiRequest()) {
            return;
        }

        this.scanCount = 0;
        loadingIcon.clearAnimation();
        // Unregisters only after startWifiScan registered the receiver; the catch ignores an
        // unregister that fails.
        if (this.cubeName != null && this.receiverRegistered) {
            try {
                getActivity().unregisterReceiver(scanResultReceiver);
            } catch (Exception ex) {
            }
        }
        cancelScanCallbacks();
    }

    private void updateDeviceList() {
        // An empty list hides the view and restarts the 20 s failure timer; any entry cancels it.
        if (this.gateways.size() == 0) {
            this.deviceList.setVisibility(View.GONE);
            this.handler.removeCallbacks(scanFailureTask);
            this.handler.postDelayed(scanFailureTask, 20 * 1000l);
        } else {
            this.deviceList.setVisibility(View.VISIBLE);
            this.handler.removeCallbacks(scanFailureTask);
        }
        this.deviceList.setFastScrollEnabled(false);
        this.deviceAdapter.notifyDataSetChanged();
        this.deviceList.setFastScrollEnabled(true);
    }

    @Override
    public void onDiscovered(final NDGateway discovered) {
        // Every discovery reported by the base class goes through handleGateway.
        handleGateway(discovered);
    }
}
