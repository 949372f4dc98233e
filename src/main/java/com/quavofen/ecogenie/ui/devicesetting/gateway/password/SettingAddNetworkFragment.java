/*
 * Joining step for a network not picked from the scan list, built on AddOtherNetworkFragment with
 * the inherited header hidden. When the gateway accepts the connect request,
 * connectToTargetNetwork decides between starting an SSID check at once and treating the network
 * as ready. Success shows an alert that pops back to "NDGatewaySettings", and failure goes through
 * onCheckFailed. While resumed, the fragment listens to gateway status: availability toggles the
 * next button, and a ready gateway restarts a pending check.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.devicesettings.callback.SetupActionListener;
import app.ui.activity.BaseFragmentActivity;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.cubesetup.fragment.AddOtherNetworkFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

public class SettingAddNetworkFragment extends AddOtherNetworkFragment implements SetupActionListener {
    /**
     * Set when a check starts after a connect request. It is cleared on failure or success, so
     * onGatewayReady only restarts a check still in progress.
     */
    private boolean connectPending = false;

    @Override
    public void onGatewayNotConnected() {
        onGatewayNotAvailable();
    }

    @Override
    protected void onCheckFailed(Throwable error) {
        connectPending = false;
        super.onCheckFailed(error);
    }

    @Override
    public void onGatewayNotAvailable() {
        // The next action is blocked for both not-available and not-connected states.
        nextText.setEnabled(false);
        nextText.setClickable(false);
    }

    @Override
    public void onGatewayReady() {
        // Restarts the check only if a connect was started and has neither failed nor finished.
        if (connectPending) {
            startChecking(scanResult.ssid);
        }
        nextText.setEnabled(true);
        nextText.setClickable(true);
    }

    @Override
    public void onAvailabilityChanged(NDGateway g,
                                      NDGateway.Availability availability) {
        // States other than the three listed leave the screen unchanged.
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
        // The header is hidden only if the layout includes it.
        if (v != null) {
            View headerView = v.findViewById(R.id.fragment_flow_base_header);
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }

        // Built after super.onCreateView, which replaces any callback set for an earlier view.
        connectCallback = new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gateway, Void result) {
                AppLog.info("SettingAddNetworkFragment",
                        "send connect success!");
                // When connectToTargetNetwork returns true, the check starts at once with no delay.
                // Otherwise the network is treated as ready straight away.
                if (connectToTargetNetwork()) {
                    // The flag is set before the check starts, so a drop and return of the gateway
                    // during the check restarts it.
                    connectPending = true;
                    startChecking(scanResult.ssid);
                } else {
                    onWifiReady();
                }
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable t) {
                // A failed send takes the same path as a failed check, which clears
                // connectPending.
                onCheckFailed(t);
                AppLog.errorTagged("SettingAddNetworkFragment",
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
        // Removes the listener from the gateway found at resume; if that lookup gave null, there
        // is nothing to remove.
        if (gateway != null) {
            gateway.removeStatusChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetched on each resume, so the listener is attached to whatever gateway the host
        // activity holds now.
        gateway = getGateway();
        if (gateway != null) {
            gateway.addStatusChangeListener(this);
        }
    }

    @Override
    protected void onWifiReady() {
        // Clearing the flag first stops onGatewayReady from restarting the check after success.
        connectPending = false;
        loadingDialog.dismissNow();
        showAlert(R.string.str_set_cube_wifi_success,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di,
                                        int which) {
                        di.dismiss();
                        // The pop back runs only if the fragment is still attached and the host is
                        // a BaseFragmentActivity.
                        if (isAdded() && getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity)getActivity()).popFragmentTo("NDGatewaySettings");
                        }
                    }
                });
    }

    /**
     * Yields null unless the host is an NDGatewaySettingsActivity.
     */
    public NDGateway getGateway() {
        if (getActivity() != null && getActivity() instanceof NDGatewaySettingsActivity) {
            return ((NDGatewaySettingsActivity) getActivity()).getGateway();
        }
        return null;
    }

    @Override
    public String getServiceName() {
        return "SettingAddNetworkFragment";
    }

    @Override
    public int getTitleResId() {
        return R.string.title_add_wifi_network;
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

}
