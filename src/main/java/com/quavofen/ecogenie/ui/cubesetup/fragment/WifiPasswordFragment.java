/*
 * Collects the password for a Wi-Fi network chosen in an earlier step, passed in as the
 * "scanResult" argument, and sends it to the cube gateway held by CubeSetupFlowActivity. Tapping
 * next validates the field, shows a non-cancelable loading dialog and calls gateway.connectWiFi.
 * Its callback starts the inherited check for the chosen SSID, which ends in onWifiReady or
 * onCheckFailed. onWifiReady renames the gateway and turns off its AP mode, and either outcome of
 * that leads to showConnectSuccess. showConnectSuccess joins the phone to the same network,
 * dismisses the dialog and opens the next step from the success alert. Gateway availability
 * changes toggle the error view and the next button.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.util.DialogHelper;
import app.util.WifiConnector;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;
import app.analytics.AnalyticsTracker;
import app.ui.activity.BaseFlowActivity;

/**
 * The connect result arrives through the hooks of WifiConnectionChecker: startChecking leads to
 * onWifiReady on success and onCheckFailed on failure.
 */
public class WifiPasswordFragment extends WifiConnectionChecker {
    private static final String TAG = "WiFiSetting";

    protected RegexEditText passwordInput;
    protected TextView errorView;
    /**
     * Shown while the cube connects, and dismissed in onCheckFailed and showConnectSuccess.
     */
    protected StateDialogBuilder loadingDialog;
    /**
     * The network picked earlier. Its ssid is used for the gateway check and for the phone's own
     * connection.
     */
    protected Result.ScanResult scanResult;

    /**
     * Callback for connectWiFi. Success only means the request was sent; the actual outcome comes
     * from startChecking with the chosen SSID. Failure goes through onCheckFailed, the same path
     * as a failed check.
     */
    protected NDGateway.INDGatewayResultCallback<Void> connectCallback = new NDGateway.INDGatewayResultCallback<Void>() {
        @Override
        public void onSuccess(NDGateway gateway, Void response) {
            AppLog.info(TAG, "send connect success!");
            startChecking(scanResult.ssid);
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable throwable) {
            onCheckFailed(throwable);
            AppLog.errorTagged(TAG, "send connect error: " + throwable.getMessage());
            throwable.printStackTrace();
        }
    };

    /**
     * Saved configurations store the SSID wrapped in double quotes, so the plain SSID is quoted
     * before comparing. Returns the first match, or null.
     */
    private WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : wifiList) {
            if(config.SSID.equals("\"" + ssid + "\"")){
                return config;
            }
        }
        return null;
    }

    /**
     * The alert's listener has an empty body, so the user stays on this step to retry. The failure
     * event is logged only under the cube setup flow.
     */
    @Override
    protected void onCheckFailed(Throwable throwable) {
        // dismiss dialog and show error
        loadingDialog.dismissNow();
        showAlert(R.string.str_cube_get_wifi_error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // analytics - fail
        if (getActivity() instanceof CubeSetupFlowActivity) {
            AnalyticsTracker.getInstance(getContext()).logEvent("st_setup_wifi_by_selection_fail").send();
        }
    }

    /**
     * While the loading dialog is up, a lost gateway does not show the error or disable next, so a
     * connect in progress is not interrupted. READY_TO_USE always clears the error, and other
     * states leave it as is.
     */
    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        switch (availability) {
            case READY_TO_USE:
                setErrorVisible(false);
                break;
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                if (!loadingDialog.isDialogShowing()) {
                    setErrorVisible(true);
                }
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_flow_input_wifi_next_tv:
                // The dialog is shown only when the fragment is attached, but the request is sent
                // either way. Invalid input only logs, since the field shows its own rule message.
                if (passwordInput.isValid()) {
                    AppLog.info(TAG, "isValid");
                    // show loading progress
                    if (isAdded()) {
                        loadingDialog.show();
                    }
                    gateway.connectWiFi(scanResult, passwordInput.getInputString(), connectCallback);
                } else {
                    AppLog.info(TAG, "inValid");
                }
                break;

            // Error-view clicks also land here, because onCreateView gives the error view this
            // listener.
            default:
                super.onClick(view);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_input_wifi_password, container, false);

        TextView titleTextView = rootView.findViewById(R.id.fragment_flow_input_wifi_title_tv);
        passwordInput = rootView.findViewById(R.id.fragment_flow_input_wifi_rex_et);
        errorView = rootView.findViewById(R.id.fragment_flow_err_tv);

        nextText = (TextView) rootView.findViewById(R.id.fragment_flow_input_wifi_next_tv);

        setupHeader(rootView);

        if (titleResId > 0) {
            titleTextView.setText(titleResId);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        nextText.setOnClickListener(this);
        errorView.setOnClickListener(this);

        // The gateway is read only when arguments exist and the host is CubeSetupFlowActivity;
        // otherwise it keeps its inherited value.
        if (getArguments()!=null) {
            scanResult = getArguments().getParcelable("scanResult");
            if (scanResult!=null) {
                passwordInput.setTitle(scanResult.ssid);
                // For open networks the field is disabled and gets no length rule.
                if (getSecurityType(scanResult.flag).equals("none")) {
                    passwordInput.setEnabled(false);
                    passwordInput.setHint(R.string.str_wifi_security_none);
                } else {
                    passwordInput.setEnabled(true);
                    passwordInput.setHint(R.string.str_general_password);

                    FormatRule rule = new FormatRule();
                    // Accepts 8 to 63 characters, the WPA passphrase range. A 7-character or
                    // 64-character entry fails, and a 63-character one passes.
                    rule.setPattern("^.{8,63}$", getString(R.string.str_general_password_input_error_msg));
                    passwordInput.setFormatRules(new FormatRule[] { rule });
                }
            }
              
            if (getActivity() instanceof CubeSetupFlowActivity) {
                gateway = ((CubeSetupFlowActivity) getActivity()).getGateway();
            }
        }

        // If the helper throws, the exception is only printed and the dialog field is not assigned
        // here.
        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.str_general_loading_dialog_msg);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    protected void onWifiReady() {
        // Appends the chosen device name to the gateway's current name, or keeps the current name
        // when none was chosen. A gateway named "G" with device name "Kitchen" becomes "GKitchen".
        if (gateway!=null && getActivity() instanceof CubeSetupFlowActivity) {

            String gatewayName = ((CubeSetupFlowActivity) getActivity()).getDeviceName();

            String newGatewayName = (TextUtils.isEmpty(gatewayName))?gateway.getName():(gateway.getName()+gatewayName);

            ((GenericNDGateway)gateway).disableWifiAPMode(newGatewayName, new NDGateway.INDGatewayResultCallback<Void>() {
                @Override
                public void onSuccess(NDGateway gateway, Void response) {
                    AppLog.info(TAG, "onCheckSuccess");
                    // The failure branch also calls showConnectSuccess, so the flow continues even
                    // if turning off AP mode fails.
                    showConnectSuccess();
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable throwable) {
                    AppLog.info(TAG, "error: " + throwable.getMessage());
                    throwable.printStackTrace();
                    showConnectSuccess();
                }
            });
            // The success event is logged once the rename request is sent, not when its callback
            // returns.
            AnalyticsTracker.getInstance(getContext()).logEvent("st_setup_wifi_by_selection_ok").send();
        }
    }

    /**
     * Reuses the saved configuration for the target SSID, replacing its key, or else adds a new
     * one. The key is the text from getPassword, the password field's input. It is quoted
     * because Android reads a quoted preSharedKey as an ASCII passphrase. Returns false only when
     * addNetwork gives -1.
     */
    protected boolean connectToTargetNetwork() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiConfiguration conf = findConfiguredNetwork(wifiManager, getSsid());
        if (conf!=null) {
            conf.preSharedKey = "\"" + getPassword() + "\"";
            wifiManager.updateNetwork(conf);
            AppLog.info(TAG, "connect to: " + conf.networkId + ": " + getSsid());
            WifiConnector.connectWifiNetwork(conf.networkId, getActivity());
            return true;
        } else {
            // create wifi configuration
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + getSsid() + "\"";
            // An empty password makes an open network entry with key management NONE instead of a
            // pre-shared key.
            if (TextUtils.isEmpty(getPassword())) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                wifiConfig.preSharedKey = "\"" + getPassword() + "\"";
            }

            // connect
            int netId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 when the configuration is rejected, and then no connect is
            // attempted.
            if (netId != -1) {
                WifiConnector.connectWifiNetwork(netId, getActivity());
                return true;
            }
        }

        return false;
    }

    /**
     * The key used by connectToTargetNetwork comes from here and the SSID from getSsid, so an
     * override of either changes the network the phone joins.
     */
    protected String getPassword() {
        return passwordInput.getInputString();
    }

    protected String getSsid() {
        return this.scanResult.ssid;
    }

    /**
     * The phone's network switch is requested before the dialog closes. The next step opens only
     * when the user presses the success alert's button.
     */
    protected void showConnectSuccess() {
        connectToTargetNetwork();
        loadingDialog.dismissNow();

        // raise alert - success
        showAlert(R.string.str_set_cube_wifi_success, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).openNext(WifiPasswordFragment.this, null);
                }
            }
        });
    }

    /**
     * The next button is disabled whenever the error view shows, so no connect can be sent while
     * the gateway is unreachable.
     */
    protected void setErrorVisible(boolean show) {
        if (show) {
            nextText.setEnabled(false);
            errorView.setVisibility(View.VISIBLE);
        } else {
            nextText.setEnabled(true);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the password field as a side effect each time the base class is asked, then returns
     * its answer unchanged.
     */
    @Override
    public boolean isLocationRequired() {
        if (passwordInput!=null) {
            passwordInput.reset();
        }
        return super.isLocationRequired();
    }
}
