/*
 * Shows the gateway settings menu with rows for Wi-Fi, system settings, members and device
 * removal. Clicks are forwarded to the hosting activity, which must implement
 * DeviceSettingsListener, as a string key plus an optional Bundle. The gateway lifecycle callbacks
 * enable or disable the Wi-Fi and system rows, and record in `connected` whether the gateway is
 * ready. Each click re-checks readiness and the per-feature check before forwarding.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.os.Bundle;
import android.view.View;

import app.devicesettings.DeviceSettingsListener;
import app.gateway.manager.PermissionChecker;

import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.devicesetting.layout.SettingsItemConstraintLayout;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.parser.Result;

/**
 * <p>
 * WiFi Menu: to select connected WiFi
 * </p>
 */
public class GatewaySettingsFragment extends SettingsBaseFragment implements View.OnClickListener {
    private SettingsItemConstraintLayout wifiItem;
    private SettingsItemConstraintLayout systemItem;
    private SettingsItemConstraintLayout removeDeviceItem;
    private DeviceSettingsListener listener;
    private boolean connected = false;

    @Override
    public void onResume() {
        super.onResume();

        // Both rows depend on the RESET_DEFAULT check, re-evaluated on each resume. The
        // remove-device row is never disabled by the gateway callbacks below.
        systemItem.setVisibility(validateWifi(PermissionChecker.Feature2.RESET_DEFAULT) ? View.VISIBLE : View.GONE);
        removeDeviceItem.setVisibility(validateWifi(PermissionChecker.Feature2.RESET_DEFAULT) ? View.VISIBLE : View.GONE);

        // With no gateway at all, the rows are disabled, because no lifecycle callback may report
        // it.
        if (getGateway() == null) {
            onGatewayNotAvailable();
        }
    }

    private void loadConnectedWifi() {
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.getConnectedWiFiInfo(new NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo>() {
                                             @Override
                                             public void onSuccess(NDGateway sender, Result.ConnectedWiFiInfo result) {
                                                 // Puts the connected network's SSID under the Wi-Fi
                                                 // row. A failure leaves the subtitle unchanged.
                                                 wifiItem.setSubtitleTextView(result.ssid);
                                             }

                                             @Override
                                             public void onFailure(NDGateway sender, Throwable error) {
                                             }
                                         }
            );
        }
    }

    @Override
    public void onGatewayNotConnected() {
        onGatewayNotAvailable();
    }

    @Override
    public void onGatewayNotAvailable() {
        connected = false;
        wifiItem.setEnable(false);
        systemItem.setEnable(false);
    }

    @Override
    public void onGatewayReady() {
        // A remote connection still loads the SSID, but it keeps the Wi-Fi and system rows
        // disabled.
        connected = true;
        loadConnectedWifi();

        if (isGatewayConnected()) {
            wifiItem.setEnable(false);
            systemItem.setEnable(false);
        } else {
            wifiItem.setEnable(true);
            systemItem.setEnable(true);
        }
    }

    @Override
    protected void onViewInflated(View view) {
        // The cast fails unless the hosting activity implements DeviceSettingsListener. Every
        // click is forwarded through it.
        listener = (DeviceSettingsListener) getActivity();

        wifiItem = view.findViewById(R.id.dashboard_wifi_item);
        wifiItem.setTitleTextView(R.string.str_general_wifi);
        systemItem = view.findViewById(R.id.dashboard_system_item);
        systemItem.setTitleTextView(R.string.str_settings_system_setting);
        removeDeviceItem = view.findViewById(R.id.dashboard_remove_device_item);
        removeDeviceItem.setTitleTextView(R.string.str_cube_reset);

        wifiItem.setOnClickListener(this);
        systemItem.setOnClickListener(this);
        removeDeviceItem.setOnClickListener(this);
        // Members of the gateway's service area are managed at the cloud, so this row needs no
        // gateway connection.
        view.findViewById(R.id.dashboard_member_item).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.dashboard_wifi_item) {//wifi setting
            // The click repeats the readiness and non-remote conditions that set the row's enabled
            // state, before the feature check.
            if (isGatewayReady() && !isGatewayConnected()) {
                if (validateWifi(PermissionChecker.Feature2.WIFI_SETTING)) {
                    listener.onDataReceived("SelectWifi", null);
                }
            }
        } else if (id == R.id.dashboard_system_item) {//system setting
            if (isGatewayReady() && !isGatewayConnected()) {
                if (validateWifi(PermissionChecker.Feature2.RESET_DEFAULT)) {
                    listener.onDataReceived("SystemSettings", null);
                }
            }
        } else if (id == R.id.dashboard_member_item) {
            if (validateWifi(PermissionChecker.Feature2.MEMBER)) {
                listener.onDataReceived("MemberManagement", null);
            }
        } else if (id == R.id.dashboard_remove_device_item) {
            if (validateWifi(PermissionChecker.Feature2.RESET_DEFAULT)) {
                Bundle bundle = new Bundle();
                // The reset screen receives whether the gateway was ready when the row was tapped,
                // under the "connect_status" key.
                bundle.putBoolean("connect_status", connected);
                listener.onDataReceived("SystemReset",bundle);
                // Assumes the host is an NDGatewaySettingsActivity, and marks its banner as
                // connected only when the gateway was ready.
                if (connected)
                    ((NDGatewaySettingsActivity) getActivity()).getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
            }
        }
    }

    @Override
    public String getServiceName() {
        return "NDGatewaySettings";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_ndgateway_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings;
    }
}
