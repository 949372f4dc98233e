/*
 * Password step for a network chosen from the scan list. It builds on WifiPasswordFragment, hides
 * the inherited header and supplies the connect callback. After the gateway accepts the connect
 * request, it calls connectToTargetNetwork, sets connectPending and starts checking the SSID 5
 * seconds later. onWifiReady clears the flag, closes the loading dialog and shows a success alert
 * that pops back to "NDGatewaySettings". The status listener is registered in onResume and removed
 * in onPause. Its availability changes toggle the next button, and a ready gateway restarts a
 * pending check.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.devicesettings.callback.SetupActionListener;
import app.ui.activity.BaseFragmentActivity;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.cubesetup.fragment.WifiPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

public class SetWifiPasswordFragment extends WifiPasswordFragment implements SetupActionListener {
    /**
     * True from a successful connect request until the check fails or the network is ready. While
     * true, onGatewayReady restarts the check.
     */
    private boolean connectPending = false;

    @Override
    public void onGatewayNotConnected() {
        onGatewayNotAvailable();
    }

    /**
     * The flag is cleared before the superclass handles the failure, so a later ready event does
     * not restart a failed check.
     */
    @Override protected void onCheckFailed(Throwable error) {
        connectPending = false;
        super.onCheckFailed(error);
    }

    @Override
    public void onGatewayNotAvailable() {
        // Both enabled and clickable are turned off so the next action cannot be started while the
        // gateway is unreachable.
        nextText.setEnabled(false);
        nextText.setClickable(false);
    }

    @Override
    public void onGatewayReady() {
        // The gateway can drop and come back while it changes network. If a connect is still
        // pending, the SSID check starts again on return.
        if (connectPending) {
            startChecking(scanResult.ssid);
        }
        nextText.setEnabled(true);
        nextText.setClickable(true);
    }

    @Override
    public void onAvailabilityChanged(NDGateway g,
                                      NDGateway.Availability availability) {
        // Only the three listed states are handled; any other value is ignored.
        switch (availability) {
            case NOT_AVAILABLE:
                onGatewayNotAvailable();
                break;
            case NOT_CONNECTED:
                onGatewayNotConnected();
                break;
            case READY_TO_USE:
                onGatewayReady();
                break;
            default:

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle args) {
        View v = super.onCreateView(inflater, container, args);
        if (v != null) {
            // Hides the base header only when the inflated layout contains it.
            View headerView = v.findViewById(R.id.fragment_flow_base_header);
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }

        // Assigned after the superclass builds the view, so each new view gets a fresh callback.
        connectCallback = new NDGateway.INDGatewayResultCallback<Void>() {
            @Override public void onSuccess(NDGateway gateway, Void result) {
                AppLog.info("WiFiSetting",
                        "send connect success!");
                connectToTargetNetwork();
                connectPending = true;
                // The check waits 5000 ms (5 seconds) on the current thread's looper before it
                // starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startChecking(scanResult.ssid);
                    }
                }, 5000);
            }

            @Override public void onFailure(NDGateway gateway, Throwable t) {
                // Send errors go through onCheckFailed, so connectPending is reset here as well.
                onCheckFailed(t);
                AppLog.errorTagged("WiFiSetting",
                        "send connect error: "
                                + t.getMessage());
                t.printStackTrace();
            }
        };

        return v;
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
        // The gateway is looked up again on each resume and is null when the host is not an
        // NDGatewaySettingsActivity, in which case no listener is added.
        gateway = getGateway();
        if (gateway != null) {
            gateway.addStatusChangeListener(this);
        }
    }

    @Override protected void onWifiReady() {
        AppLog.debugTagged("WiFiSetting",
                "onSuccess(): " + getSsid());
        connectPending = false;
        loadingDialog.dismissNow();
        showAlert(R.string.str_set_cube_wifi_success,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di,
                                                  int which) {
                        di.dismiss();
                        // Pops back to the gateway settings screen only while the fragment is
                        // still attached to a BaseFragmentActivity.
                        if (isAdded() && getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity)getActivity()).popFragmentTo("NDGatewaySettings");
                        }
                    }
                });
    }

    /**
     * Returns the host activity's gateway, or null for any other host.
     */
    public NDGateway getGateway() {
        if (getActivity() != null && getActivity() instanceof NDGatewaySettingsActivity) {
            return ((NDGatewaySettingsActivity) getActivity()).getGateway();
        }
        return null;
    }

    @Override
    public String getServiceName() {
        return "SetWifiPasswordFragment";
    }

    @Override
    public int getTitleResId() {
        return R.string.str_settings_wifi_password;
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }
}
