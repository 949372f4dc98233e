/*
 * Base for the gateway settings screens. It reads the gateway and device uuid from a host
 * NDGatewaySettingsActivity and listens to gateway status between onResume and onPause. Each
 * availability change maps to one of three hooks, onGatewayNotAvailable, onGatewayReady or
 * onGatewayNotConnected, which do nothing here until subclasses override them. Helpers report
 * readiness, check permissions per device and show a no-network dialog.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.devicesettings.callback.SetupActionListener;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public abstract class SettingsBaseFragment extends BaseFragment
        implements NDGateway.INDGatewayStatusChangeListener, SetupActionListener {
    private String logTag = "SettingsBaseFrag";

    /**
     * Asks PermissionChecker whether the feature is allowed for this device. The host must be an
     * NDGatewaySettingsActivity, because the activity is cast without a check.
     */
    protected boolean validateWifi(PermissionChecker.Feature feature) {
        return PermissionChecker.checkPermission(getContext(),
                ((NDGatewaySettingsActivity)getActivity()).getDeviceUuid(),
                feature);
    }
    @Override
    public void onAvailabilityChanged(NDGateway gateway,
                                      NDGateway.Availability availability) {
        AppLog.debugTagged(logTag,
                "onAvailabilityChanged(): " + availability);
        // Availability values other than these three call no hook.
        if (NDGateway.Availability.NOT_AVAILABLE == availability) {
            onGatewayNotAvailable();
        } else if (NDGateway.Availability.READY_TO_USE == availability) {
            onGatewayReady();
        } else if (NDGateway.Availability.NOT_CONNECTED == availability) {
            onGatewayNotConnected();
        }
    }


    @Override public void onPause() {
        super.onPause();
        // Uses the same lookup as onResume, so the gateway registered there is the one
        // unregistered here while the host stays the same.
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.removeStatusChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.addStatusChangeListener(this);
        } else {
            AppLog.debugTagged(logTag,
                    this + " can't find gateway.");
        }
    }

    public String getDeviceUuid() {
        if (getActivity() != null && getActivity() instanceof NDGatewaySettingsActivity) {
            return ((NDGatewaySettingsActivity) getActivity()).getDeviceUuid();
        }
        return null;
    }

    public NDGateway getGateway() {
        if (getActivity() != null && getActivity() instanceof NDGatewaySettingsActivity) {
            return ((NDGatewaySettingsActivity) getActivity()).getGateway();
        }
        return null;
    }

    /**
     * True only when a gateway exists and its availability is READY_TO_USE. The gateway is read
     * through a cast to GenericNDGateway.
     */
    protected boolean isGatewayReady() {
        final NDGateway gateway = getGateway();

        return gateway != null && ((GenericNDGateway) gateway).getAvailability() == NDGateway.Availability.READY_TO_USE;
    }

    /**
     * Returns GatewayManager.needsReconnect for the current gateway. It is false when the fragment
     * is detached or hosted by another activity.
     */
    protected boolean isGatewayConnected() {
        if (getActivity() instanceof NDGatewaySettingsActivity && isAdded()) {
            return GatewayManager.needsReconnect(getContext(), getGateway());
        }
        return false;
    }

    /**
     * Shows a dialog built from the no-network string. If the dialog cannot be created, the error
     * is printed and no dialog appears.
     */
    protected void showNoNetworkToast() {
        try {
            DialogHelper
                    .createDialogFromResIds(getContext(), R.string.str_general_no_network_check_connection,
                            -1, null)
                    .show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses override these empty hooks to react to availability changes.
     */
    @Override public void onGatewayNotConnected() {

    }

    @Override public void onGatewayNotAvailable() {

    }

    @Override public void onGatewayReady() {

    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }
}
