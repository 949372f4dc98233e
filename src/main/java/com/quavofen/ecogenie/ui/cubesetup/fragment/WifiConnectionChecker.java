/*
 * Polls a gateway once a second, for up to 30 seconds, until it reports a completed Wi-Fi link to
 * a chosen SSID, then reports the outcome to a subclass. startChecking records the start time and
 * target, clears queued polls and posts checkRunnable. The runnable asks a connected gateway for
 * its Wi-Fi info, and connectedWifiCallback maps the reported wpa_state to another poll, success
 * or failure. Success and failure both clear the handler queue before calling onWifiReady or
 * onCheckFailed. The fragment listens to gateway status only between onResume and onPause.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.os.Handler;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.parser.Result;

import app.log.AppLog;
import app.ui.base.BaseFlowFragment;

public abstract class WifiConnectionChecker extends BaseFlowFragment
        implements NDGateway.INDGatewayStatusChangeListener {

    /**
     * Not assigned here; when it is null the first poll fails at once instead of waiting out the
     * timeout.
     */
    protected NDGateway gateway;

    private String targetSsid;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so every poll runs there.
     */
    private Handler handler = new Handler();
    private long startTimeMillis;
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.info("WiFiSetting", "check wifi info");
            if (gateway != null) {
                if (gateway.isConnected()) {
                    gateway.getConnectedWiFiInfo(connectedWifiCallback);
                } else {
                    scheduleNextCheck();
                }
            } else {
                failChecking(new NullPointerException("Gateway is null"));
            }
        }
    };

    private NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo> connectedWifiCallback = new NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo>() {
        @Override
        public void onSuccess(NDGateway gateway, Result.ConnectedWiFiInfo info) {
            // COMPLETED alone is not success: the SSID must also equal targetSsid, so a gateway
            // still joined to another network keeps being polled until the timeout.
            if (info.wpa_state.equals("COMPLETED")) {
                AppLog.info("WiFiSetting", "connected: " + info.ssid + ", ip: " + info.ip_address);
                if (info.ssid.equals(targetSsid)) {
                    onTargetConnected();
                } else {
                    scheduleNextCheck();
                }
            } else if (info.wpa_state.equals("SCANNING")) {
                AppLog.info("WiFiSetting", "scanning");
                scheduleNextCheck();
            } else if (info.wpa_state.equals("AUTHENTICATING")
                    || info.wpa_state.equals("ASSOCIATING")
                    || info.wpa_state.equals("ASSOCIATED")
                    || info.wpa_state.equals("4WAY_HANDSHAKE")
                    || info.wpa_state.equals("GROUP_HANDSHAKE")) {
                AppLog.info("WiFiSetting", "connecting");
                scheduleNextCheck();
            } else if (info.wpa_state.equals("DISCONNECTED")
                    || info.wpa_state.equals("INTERFACE_DISABLED")
                    || info.wpa_state.equals("INACTIVE")) {
                AppLog.info("WiFiSetting", "disconnected");
                scheduleNextCheck();
            } else {
                // Any state not listed above ends the check at once instead of waiting for the
                // timeout.
                AppLog.info("WiFiSetting", "error");
                failChecking(new Exception("Unknown error"));
            }
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable e) {
            // A failed request counts like a not-ready answer and is retried a second later.
            AppLog.info("WiFiSetting", "check wifi info error: " + e.getMessage());
            scheduleNextCheck();
        }
    };

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
    }

    @Override
    public void onPause() {
        super.onPause();

        if (gateway != null) {
            gateway.removeStatusChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (gateway != null) {
            gateway.addStatusChangeListener(this);
        }
    }

    protected void cancelChecks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Matching is a case-insensitive substring test and WPA is checked before WEP, so
     * "[WPA2-PSK][WEP]" gives "wpapsk"; null or neither match gives "none".
     */
    protected String getSecurityType(String scanResultCapabilities) {
        if (scanResultCapabilities == null) return "none";
        scanResultCapabilities = scanResultCapabilities.toLowerCase();
        if (scanResultCapabilities.indexOf("wpa") != -1) {
            return "wpapsk";
        } else if (scanResultCapabilities.indexOf("wep") != -1) {
            return "wep";
        } else {
            return "none";
        }
    }


    protected void startChecking(String ssid) {
        AppLog.debugTagged("WiFiSetting", "startChecking(): " + ssid);

        startTimeMillis = System.currentTimeMillis();

        // Clearing first keeps a repeated call from leaving two poll chains running against the
        // new target.
        cancelChecks();
        targetSsid = ssid;
        handler.post(checkRunnable);
    }

    private void scheduleNextCheck() {
        // If less than 30 seconds passed, reschedule the next check.
        // If timeout, fails the flow.
        if (System.currentTimeMillis() - startTimeMillis < 30000) {
            // With a start at time t, a poll at t+29500 ms reschedules, while one at t+30000 ms
            // fails with "checking timeout".
            handler.postDelayed(checkRunnable, 1000);
        } else {
            failChecking(new java.lang.Exception("checking timeout"));
        }
    }

    private void onTargetConnected() {
        cancelChecks();
        onWifiReady();
    }

    private void failChecking(Throwable e) {
        cancelChecks();
        onCheckFailed(e);
    }

    protected abstract void onCheckFailed(Throwable e);

    protected abstract void onWifiReady();

}
