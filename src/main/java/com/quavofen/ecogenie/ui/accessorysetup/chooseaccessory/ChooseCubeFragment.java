/*
 * Lists the gateways ("cubes") on which the user may add or remove devices, so one can be picked
 * as the target of the next flow step, and shows the current Wi-Fi SSID beside the list. onResume
 * registers a default-network callback on API 24+. Once location permission and the location
 * service are available, it also connects a background-thread LiveData and registers a
 * connectivity broadcast receiver. The LiveData observer rebuilds the list and subscribes to every
 * gateway's status changes, and availability changes add gateways through addGateway. onPause
 * reverses these registrations and detaches every item, and a click passes the gateway ID and
 * current BSSID to the next step.
 */
package com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.gateway.manager.PermissionChecker;
import app.gateway.manager.GatewayManager;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.log.AppLog;
import app.log.ConnectivityUtil;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser.CubeChooserAdapter;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChooseCubeFragment extends BaseFlowFragment implements CubeChooserAdapter.ItemClickListener, NDGateway.INDGatewayStatusChangeListener {
    private static final String TAG = "ChooseCubeFrg";

    /**
     * Backing list shared with the adapter. The observer rebuilds it and addGateway extends it.
     * When no permitted gateway exists, it holds a single placeholder item whose gateway is null.
     */
    private ArrayList<CubeChooserAdapter.GatewayItem> gatewayItems;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView wifiTipView;

    private CubeChooserAdapter gatewayAdapter;

    /**
     * Observed in onResume; its observers are removed again in onPause.
     */
    LiveData<BackgroundThread> cubeLiveData;

    private ConnectivityManager connectivityManager;

    /**
     * Whether a connected network has been seen; the receiver uses networkType, a
     * ConnectivityManager type, to decide whether that network is Wi-Fi.
     */
    private boolean networkKnown;
    private int networkType;
    /**
     * Empty while not on Wi-Fi; bssid is forwarded to the next step on item click.
     */
    private String ssid = "";
    private String bssid = "";

    /**
     * Parsed from the "target_fw" argument and handed to every gateway item; stays null when that
     * argument is absent.
     */
    private NDGatewayFWVersion targetFirmware = null;

    Observer<BackgroundThread> cubeObserver = new Observer<BackgroundThread>() {
        @Override
        public void onChanged(BackgroundThread t) {

            if(t == null) {
                return;
            }

            // The thread's handler is stored on the adapter, and addGateway later reads it back
            // for the items it creates.
            gatewayAdapter.setHandler(t.getHandler());

            gatewayItems.clear();


            // Copies the manager's collection so that iterator.remove below filters only the copy.
            List<NDGateway> gatewayList = new ArrayList<>(GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList());

            Iterator<NDGateway> iterator = gatewayList.iterator();
            while (iterator.hasNext()) {
                NDGateway gateway = iterator.next();
                // Drops every gateway for which the user lacks the ADD_REMOVE_DEVICE permission.
                if(!PermissionChecker.checkPermission(getContext(), gateway.getID(), PermissionChecker.Feature.ADD_REMOVE_DEVICE)) {
                    iterator.remove();
                }
            }

            if(gatewayList.size() > 0) {
                for (NDGateway gateway : gatewayList) {
                    gatewayItems.add(new CubeChooserAdapter.GatewayItem(gateway, targetFirmware, t.getHandler()));
                }
            } else {
                // Placeholder with no gateway, which hasNoGateway and showWifiTip detect.
                gatewayItems.add(new CubeChooserAdapter.GatewayItem(null, null, t.getHandler()));
            }

            gatewayAdapter.notifyDataSetChanged();

            // Subscribes to all associated gateways, including the filtered-out ones; a later
            // availability change goes through addGateway, which checks the permission again.
            Collection<NDGateway> gateways = GatewayManager.getInstance(getActivity()).getAssociatedNDGatewayList();

            for (NDGateway gateway : gateways) {
                gateway.addStatusChangeListener(ChooseCubeFragment.this);
            }
        }
    };

    final private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            // The callback is only registered on API 24+. Work is posted to the view's thread
            // because network callbacks arrive on another thread, and isAdded skips the update
            // once the fragment is detached.
            if(android.os.Build.VERSION.SDK_INT >= 24) {
                wifiTipView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isAdded()) {
                            setWifiConnected(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                        }
                    }
                });
            }
        }
    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                return;
            }

            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            if ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED ) ) {

                // Both branches leave networkType equal to the active network's type; the first
                // connected event also marks the network as known.
                if (!networkKnown) {
                    networkKnown = true;
                    networkType = ni.getType();
                } else if (networkType != ni.getType()) { // Connection changed
                    networkType = ni.getType();
                }

                if(isAdded()) {
                    setWifiConnected(networkType == ConnectivityManager.TYPE_WIFI);
                }
            } else if (intent.getBooleanExtra("noConnectivity", Boolean.FALSE) && networkKnown) {
                networkKnown = false;
                clearWifiState();
            }
        }
    };

    private void setWifiConnected(boolean connected) {

        if(connected) {
            networkKnown = true;
            // Strips the quotes Android puts around SSIDs; for example "\"Home\"" becomes Home.
            ssid = ConnectivityUtil.getWifiSsid(getContext()).replace("\"", "");
            bssid = ConnectivityUtil.getWifiInfo(getContext()).getBSSID();
            // The Wi-Fi icon is shown only when a non-empty SSID was read.
            showWifiTip(ssid.equals("") ? "" : ssid, !ssid.equals(""));
        } else {
            networkKnown = false;
            clearWifiState();
        }

        // Posted so the adapter update runs on the UI thread; items receive the new SSID and
        // BSSID, which are empty after a disconnect.
        wifiTipView.post(new Runnable() {
            @Override
            public void run() {
                gatewayAdapter.updateConnection(ssid, bssid);
            }
        });
    }

    // A single item without a gateway is the placeholder for "no manageable cube"
    private boolean hasNoGateway() {
        if(gatewayItems.size() == 1) {
            if(gatewayItems.get(0).getGateway() == null) {
                return true;
            }
        }
        return false;
    }

    private void clearWifiState() {
        ssid = "";
        bssid = "";
        // Empty text with connected true; showWifiTip still replaces the text with the no-cube
        // message when only the placeholder is listed.
        showWifiTip("", true);
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability available) {
        // Every availability change tries to add the gateway; addGateway ignores duplicates and
        // gateways without permission.
        addGateway(gateway);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gatewayItems = new ArrayList<>();

        gatewayAdapter = new CubeChooserAdapter(gatewayItems);
        NDContext.getNDContext(getContext());
        gatewayAdapter.setClickListener(this);

        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getArguments() must be non-null here, otherwise this throws.
        String firmwareString = getArguments().getString("target_fw", null);
        if(firmwareString != null) {
            targetFirmware = NDGatewayFWVersion.stringToFirmwareVersion(firmwareString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_flow_set_smartmeter_choose_cube, container, false);

        TextView titleTextView = view.findViewById(R.id.fragment_flow_set_choose_cube_title_tv);

        recyclerView = view.findViewById(R.id.fragment_flow_set_choose_cube_list_rv);
        refreshLayout = view.findViewById(R.id.fragment_flow_set_choose_cube_swip);
        wifiTipView = view.findViewById(R.id.fragment_flow_set_choose_cube_wifi_tip_tv);

        // Pull-to-refresh is disabled, although addGateway still calls setRefreshing(false).
        refreshLayout.setEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        setupHeader(view);

        // titleResId comes from the base class and is applied only when positive.
        if(this.titleResId > 0) {
            titleTextView.setText(this.titleResId);
        }

        recyclerView.setAdapter(gatewayAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the API 24+ registration in onResume.
        if(Build.VERSION.SDK_INT >= 24) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        if (cubeLiveData != null) {
            cubeLiveData.removeObservers(this);
        }

        List<CubeChooserAdapter.GatewayItem> gatewayItems = this.gatewayItems;

        for (CubeChooserAdapter.GatewayItem gatewayItem : gatewayItems ) {
            gatewayItem.detach();
        }

        Collection<NDGateway> gateways = GatewayManager.getInstance(getActivity()).getAssociatedNDGatewayList();

        for (NDGateway gateway : gateways) {
            gateway.removeStatusChangeListener(this);
        }

        // The receiver is registered only when onResume passed the permission and location checks,
        // so unregistering can throw; that exception is swallowed.
        try {
            getContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            // not registered
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant on request code 2 is only logged. Any other code, an empty result or a denial
        // shows an error dialog.
        if (requestCode == 2 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppLog.debugTagged(TAG, "ACCESS_COARSE_LOCATION permission granted");
        } else {
            AppLog.debugTagged(TAG, "ACCESS_COARSE_LOCATION permission denied");
            showErrorDialog(R.string.str_add_device_permission_denied_alert_body, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(android.os.Build.VERSION.SDK_INT >= 24) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        // Without location permission only the network callback is registered, so the list stays
        // empty. With the location service off, an alert is shown and the method returns before
        // connecting.
        if(checkLocationPermission()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!isLocationEnabled()) {
                    showLocationAlert(R.string.str_choose_cube_ask_location_service);
                    return;
                }
            }

            cubeLiveData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("choose_cube_checker", false);
            cubeLiveData.observe(this, cubeObserver);

            getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    private void addGateway(NDGateway gateway) {

        if(!PermissionChecker.checkPermission(getContext(), gateway.getID(), PermissionChecker.Feature.ADD_REMOVE_DEVICE)) {
            return;
        }

        // Ignores a gateway whose ID is already listed.
        for(int i=0; i<gatewayItems.size(); i++) {
            CubeChooserAdapter.GatewayItem gatewayItem = gatewayItems.get(i);
            if((gatewayItem.getGateway() != null ) && gatewayItem.getGateway().getID().equals(gateway.getID())) {
                return;
            }
        }

        // The observer always leaves at least one item, so index 0 exists once it has run; the
        // placeholder is removed before the first real gateway is added.
        if(gatewayItems.get(0).getGateway() == null) {
            gatewayItems.remove(0);
        }

        // Uses the handler the observer stored on the adapter.
        gatewayItems.add(new CubeChooserAdapter.GatewayItem(gateway, targetFirmware, gatewayAdapter.getHandler()));
        refreshLayout.setRefreshing(false);
        gatewayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(CubeChooserAdapter.GatewayItem item, int position) {
        NDGateway gateway = item.getGateway();

        Bundle bundle = new Bundle();
        bundle.putString("target_gateway", gateway.getID());
        // Current BSSID, which is empty when not on Wi-Fi.
        bundle.putString("target_gateway_bssid", bssid);

        ((BaseFlowActivity) getActivity()).openNext(this, bundle);
    }

    private void showWifiTip(String text, boolean connected) {

        // When only the placeholder is listed, the no-cube message replaces the SSID and the icon
        // is hidden; otherwise the text is set only if it differs from what is shown.
        boolean hasNoGateway = hasNoGateway();

        if(hasNoGateway) {
            wifiTipView.setText(R.string.str_no_owner_cube_detail);
            connected = false;
        } else if(!text.equals(wifiTipView.getText().toString())) {
            wifiTipView.setText(text);
        }

        if(connected) {
            wifiTipView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi, 0, 0, 0);
        } else {
            wifiTipView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
