/*
 * Resets a gateway to defaults and removes it from the account, either with the admin password in
 * normal mode or without it in force mode. Normal mode checks the typed password's role on the
 * gateway, asks HemsApi to clean the device on the server, then tells the gateway itself to reset.
 * Force mode skips the password and the gateway call. Every outcome switches one shared
 * StateDialogBuilder to one of five states built in onCreate, and onButtonClick clears local
 * gateway data and finishes the activity for the success and manual-reset states. setArguments and
 * the connection banner listener choose whether the normal or the force layout is shown.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DeviceInfo;
import app.log.DiagnosticsReport;
import app.devicesettings.DeviceSettingsActivity;
import app.api.HemsApi;
import app.core.client.account.sync.ServiceAreaManager;
import app.gateway.manager.GatewayManager;
import app.util.DialogHelper;
import app.util.DimensionUtils;

import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.data.SetupManager;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class CubeResetFragment extends SettingsBaseFragment implements View.OnClickListener,
        StateDialogBuilder.StateListener {

    private RegexEditText passwordInput;
    private TextView okButton;
    private TextView forceButton;
    private StateDialogBuilder loadingDialog;
    private String gatewayId;
    private StateDialogBuilder.DialogState[] loadingStates;

    /**
     * Set by setArguments, applied once the view is inflated, then changed by the banner listener
     * and by onPause.
     */
    private ConnectMode connectMode;
    private ConnectionStatusBanner.StatusListener connectionListener;

    private enum ConnectMode {
        Normal,
        Force,
    }

    private final static String TAG_NAME = "ResetDefault";

    /**
     * Runs the server cleanup first. With withAdminPasswd true, it then resets the gateway itself
     * if the gateway is READY_TO_USE, and otherwise ends in state 4, manual reset needed. Force
     * removal passes false and ends in state 0 once the server succeeds. showLoading runs before
     * the network check so that checkNetworkAvailable finds the dialog showing and can switch it
     * to state 1.
     */
    private void resetToDefault(final boolean withAdminPasswd) {
        showLoading();
        if (checkNetworkAvailable()) {
            HemsApi.cleanDevice(getContext(), gatewayId, new HemsApi.ApiCallback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    NDGateway gateway = getGateway();
                    // With no local gateway object but a known id, the setup manager is still told
                    // that the gateway was removed.
                    if (gateway == null && !TextUtils.isEmpty(gatewayId)) {
                        SetupManager.getInstance(getActivity()).notifyGatewayRemoved(gatewayId, "");
                    }
                    if (withAdminPasswd) {
                        if (gateway != null && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                            resetGateway(gateway, passwordInput.getInputString());
                        } else {
                            loadingDialog.showStateImmediately(4);
                        }
                    } else {
                        loadingDialog.showStateImmediately(0);
                    }
                }
                @Override
                public void onFailure(Throwable throwable, int code) {
                    AppLog.warn(TAG_NAME, throwable.getMessage());
                    DiagnosticsReport.logDebug(TAG_NAME, throwable.getMessage());
                    // A server failure ends in the general failure state, and the gateway itself
                    // is never contacted.
                    loadingDialog.showStateImmediately(2);
                }
            });
        }
    }

    /**
     * Removes the gateway from the gateway manager and drops its stored preferences; it is reached
     * only from onButtonClick for states 0 and 4.
     */
    private void clearLocalData(String gatewayId) {
        GatewayManager.getInstance(getContext()).removeGatewayById(gatewayId);
        ServiceAreaManager.getInstance(getContext()).removeGatewayPrefs(gatewayId);
    }

    private void onOkClicked() {
        // The cast throws ClassCastException if getGateway() returns another NDGateway type.
        final GenericNDGateway gateway = (GenericNDGateway) getGateway();
        if (gateway != null) {
            // Does nothing, with no message, unless a gateway exists, the password passes its rule
            // and the gateway is READY_TO_USE.
            if (passwordInput.isValid() && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                showLoading();

                if (checkNetworkAvailable()) {
                    checkAuthAndReset(gateway, passwordInput.getInputString());
                }
            }
        }
    }

    private boolean checkNetworkAvailable() {
        // Moves the dialog to state 1 only if it is already showing, which is why both callers
        // show it first; either way false stops the caller.
        if (!ConnectivityUtil.isConnected(getContext())) {
            // no network
            if (loadingDialog != null && loadingDialog.isDialogShowing()) {
                loadingDialog.showStateImmediately(1);
            }
            return false;
        }
        return true;
    }

    private void checkAuthAndReset(final GenericNDGateway gateway, final String password) {
        gateway.checkAuthenticateRole(password, new NDGateway.INDGatewayResultCallback<String>() {
            @Override
            public void onSuccess(NDGateway gateway, String role) {
                // Only the role string "admin" proceeds to the reset; any other role shows state 3
                // (incorrect password), and an error shows state 2.
                if(role.equals("admin")) {
                    resetToDefault(true);
                } else {
                    loadingDialog.showStateImmediately(3);
                }
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable t) {
                AppLog.warn(TAG_NAME, t.getMessage());
                DiagnosticsReport.logDebug(TAG_NAME, t.getMessage());
                loadingDialog.showStateImmediately(2);
            }
        }, null);
    }

    private void resetGateway(NDGateway gateway, final String password) {
        // Called only after the server cleanup succeeded, so a failure here shows state 4, asking
        // for a manual hardware reset instead of a general failure.
        gateway.resetToDefault(password, new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gateway, Void resultReturnedThroughCallback) {
                AppLog.debugTagged(TAG_NAME, "resetGateway(): onSuccess");
                loadingDialog.showStateImmediately(0);
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable t) {
                AppLog.warn(TAG_NAME, "resetGateway(): onFail: " + gateway.getID() + "\n" + t.getMessage());
                loadingDialog.showStateImmediately(4);
            }
        });
    }

    /**
     * Confirmation for force removal; OK runs resetToDefault(false), which needs no password and
     * never calls the gateway.
     */
    private void showForceRemoveDialog() {
        try {
            AlertDialog forceRemoveDialog = DialogHelper.createDialogWithButtonIds(
                    getContext(),
                    R.string.str_force_remove_cube_need_reset_hardware,
                    R.string.str_general_ok,
                    R.string.str_general_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            resetToDefault(false);
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }
            );
            forceRemoveDialog.setTitle(R.string.str_confirm_force_remove_cube_title);
            forceRemoveDialog.show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        // The dialog is created once and reused by later attempts; if creation throws,
        // loadingDialog stays null.
        if (loadingDialog == null) {
            try {
                loadingDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_saving);
                loadingDialog.registerStates(loadingStates);
                // 30000L is 30 seconds; cancel and touch-outside are disabled so the user cannot
                // close the dialog during a request.
                loadingDialog.setAutoDismiss(30000L, true);
                loadingDialog.setCancelable(false);
                loadingDialog.setTouchOutsideCancelable(false);
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
        // The check avoids showing the dialog twice, since resetToDefault calls this again after
        // onOkClicked already did.
        if (!loadingDialog.isDialogShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.str_cube_reset;
    }

    @Override
    public String getServiceName() {
        return "ResetFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_reset;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cube_reset_ok_textView:
                onOkClicked();
                break;

            case R.id.cube_reset_force_textView:
                showForceRemoveDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each state's id differs from its array slot; the literals used with showStateImmediately
        // and in onButtonClick match these ids: 0 success, 1 no network, 2 failure, 3 wrong
        // password, 4 manual reset needed.
        loadingStates = new StateDialogBuilder.DialogState[5];
        StateDialogBuilder.DialogState loadingSuccess = new StateDialogBuilder.DialogState();
        loadingSuccess.setId(0);
        loadingSuccess.setCancelable(false);
        loadingSuccess.setMessage(getString(R.string.str_settings_remove_cube_success));
        loadingSuccess.setPositiveRes(R.string.str_general_ok);
        loadingStates[0] = loadingSuccess;

        StateDialogBuilder.DialogState loadingFailure = new StateDialogBuilder.DialogState();
        loadingFailure.setId(2);
        loadingFailure.setCancelable(false);
        loadingFailure.setMessage(getString(R.string.str_settings_remove_cube_fail));
        loadingFailure.setPositiveRes(R.string.str_general_ok);
        loadingStates[1] = loadingFailure;

        StateDialogBuilder.DialogState cleared = new StateDialogBuilder.DialogState();
        cleared.setId(4);
        cleared.setCancelable(false);
        cleared.setMessage(getString(R.string.str_settings_remove_cube_fail_manual_reset));
        cleared.setPositiveRes(R.string.str_general_ok);
        loadingStates[2] = cleared;

        StateDialogBuilder.DialogState loadingPasswordFailure = new StateDialogBuilder.DialogState();
        loadingPasswordFailure.setId(3);
        loadingPasswordFailure.setCancelable(false);
        loadingPasswordFailure.setMessage(getString(R.string.str_general_password_incorrect));
        loadingPasswordFailure.setPositiveRes(R.string.str_general_ok);
        loadingStates[3] = loadingPasswordFailure;

        StateDialogBuilder.DialogState noNetwork = new StateDialogBuilder.DialogState();
        noNetwork.setId(1);
        noNetwork.setCancelable(false);
        noNetwork.setMessage(getString(R.string.str_general_no_network_check_connection));
        noNetwork.setPositiveRes(R.string.str_general_ok);
        loadingStates[4] = noNetwork;

        // Only onStatusChanged has a body: CONNECTED selects the normal layout, and any other
        // status selects the force-only layout.
        connectionListener = new ConnectionStatusBanner.StatusListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }
            @Override
            public void onTransitionEnd(Transition transition) {

            }
            @Override
            public void onTransitionCancel(Transition transition) {

            }
            @Override
            public void onTransitionPause(Transition transition) {

            }
            @Override
            public void onTransitionResume(Transition transition) {

            }
            @Override
            public void onStatusChanged(ConnectionStatusBanner.ConnectionStatus currStatus) {
                if (currStatus == ConnectionStatusBanner.ConnectionStatus.CONNECTED) {
                    applyLayoutSet(ConnectMode.Normal);
                } else {
                    applyLayoutSet(ConnectMode.Force);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing falls back to force mode and unregisters the listener, so the normal layout
        // returns only when the re-registered listener reports CONNECTED again.
        applyLayoutSet(ConnectMode.Force);
        ((DeviceSettingsActivity) getActivity()).getConnectionBanner().removeStatusListener(connectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DeviceSettingsActivity) getActivity()).getConnectionBanner().addStatusListener(connectionListener);
        // Rules and the check listener are attached again on every resume. The OK button starts
        // enabled only for non-empty valid input and then follows each rule check.
        FormatRule passwordRule = new FormatRule();
        passwordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$",
                getTextOrEmpty(R.string.str_settings_password_rule_none_mix).toString());
        passwordInput.setFormatRules(new FormatRule[]{passwordRule});
        okButton.setEnabled(passwordInput.getInputString().length() > 0 && passwordInput.isValid());
        passwordInput.setOnFormatRuleCheckListener(new RegexEditText.OnFormatRuleCheckListener() {
            @Override
            public void onFormatRuleChecked(RegexEditText view, boolean pass) {
                okButton.setEnabled(pass);
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // A missing "connect_status" reads as false and gives force mode; null arguments leave
            // the current mode unchanged.
            boolean connected = args.getBoolean("connect_status");
            connectMode = ConnectMode.Force;
            if (connected) {
                connectMode = ConnectMode.Normal;
            }
        }
    }

    @Override
    protected void onViewInflated(View rootView) {
        gatewayId = getDeviceUuid();
        passwordInput = rootView.findViewById(R.id.cube_reset_password_input);
        TextView resetDescribe_textView = rootView.findViewById(R.id.cube_reset_describe_textView);
        okButton = rootView.findViewById(R.id.cube_reset_ok_textView);
        forceButton = rootView.findViewById(R.id.cube_reset_force_textView);

        passwordInput.setHint("12345678");
        okButton.setOnClickListener(this);
        forceButton.setOnClickListener(this);

        // Applies the mode chosen in setArguments; the banner listener can switch it later.
        applyLayoutSet(connectMode);
    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType button, int id) {
        // States 0 and 4 both clear local data and close the activity, since state 4 is reached
        // only after the server cleanup succeeded; the other ids do nothing here.
        switch (id) {
            case 0:
            case 4:
                clearLocalData(gatewayId);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder stateBuilder) {
        // A timeout is shown as the general failure state.
        loadingDialog.showStateImmediately(2);
    }

    /**
     * Normal shows the password field and OK and styles force as a white secondary button. Force
     * hides both and styles force as the main button with a bottom margin of 51 dp converted to
     * pixels.
     */
    private void applyLayoutSet(ConnectMode mode) {
        AppLog.debugTagged(TAG_NAME, "applyLayoutSet: " + mode.toString());
        switch (mode) {
            case Normal:
                passwordInput.setVisibility(View.VISIBLE);
                forceButton.setBackground(new ColorDrawable(Color.WHITE));
                forceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // getColorStateList with a theme argument exists from API 23 (Marshmallow); older
                // devices use the one-argument form.
                if (DeviceInfo.isMarshmallowOrLater()) {
                    forceButton.setTextColor(getContext().getResources().getColorStateList(R.color.bg_base_flow_sub_next_btn, getContext().getTheme()));
                } else {
                    forceButton.setTextColor(getContext().getResources().getColorStateList(R.color.bg_base_flow_sub_next_btn));
                }
                okButton.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams forceParams = (ConstraintLayout.LayoutParams) forceButton.getLayoutParams();
                forceParams.bottomMargin = 0;
                break;

            case Force:
                passwordInput.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                forceButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                forceButton.setBackgroundResource(R.drawable.bg_base_flow_next_btn);
                forceButton.setTextColor(Color.WHITE);
                ConstraintLayout.LayoutParams forceParams2 = (ConstraintLayout.LayoutParams) forceButton.getLayoutParams();
                forceParams2.bottomMargin = DimensionUtils.dpToPx(51);
                break;
        }
    }
}
