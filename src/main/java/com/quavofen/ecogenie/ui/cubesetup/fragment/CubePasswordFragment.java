/*
 * Collects the cube's admin password and associates the app with one discovered gateway using it,
 * then opens the next flow step on success. onDiscovered keeps only the gateway whose ID came in
 * the arguments and starts a ping loop on a HandlerThread that onResume creates and onPause quits.
 * Ping results come back through the UI handler to enable the next button or show the unreachable
 * message. Next validates the input and, when a second field is in use, checks that both match
 * before submitPassword shows the loading dialog and calls associate. Whether that dialog is still
 * showing decides if a late association result is acted on.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.log.AppLog;
import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseGatewayFragment;
import app.util.ApplicationHelper;
import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.net.InetAddress;

/**
 * Fragment that sets up the cube's admin password. For a new setup the password has to be
 * entered twice; otherwise the current password of the discovered cube is asked for.
 */
public class CubePasswordFragment extends BaseGatewayFragment implements View.OnClickListener,
        RegexEditText.OnRegexEditorActionListener, StateDialogBuilder.StateListener {

    private static final String SET_CUBE_PW_TAG = "SetCubePassword";
    /**
     * Ping results are posted through this handler so view changes happen on the thread that
     * created the fragment, not on the ping thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Read and written under synchronized(this) in onDiscovered and onPause. It is null until a
     * matching gateway is discovered and is cleared again on every pause.
     */
    private NDGateway gateway;
    /**
     * onDiscovered compares discovered IDs against this value. If the argument is absent it stays
     * null and no gateway is ever accepted.
     */
    private String gatewayId;

    private RegexEditText passwordInput;
    private RegexEditText confirmInput;
    private TextView errorView;
    private ScrollView scrollView;
    private TextView subtitleView;
    private CheckBox showPasswordCheckBox;

    /**
     * Its showing state is the shared flag that the association callbacks and the 30 second
     * auto-dismiss both check.
     */
    private StateDialogBuilder loadingDialog;
    /**
     * Created in onResume and quit in onPause. The ping runnable checks pingHandler for null
     * before rescheduling, so nulling it in onPause ends the loop.
     */
    private HandlerThread pingThread;
    private Handler pingHandler;
    private String gatewayName;
    private UserAccountManager cubeSessionManager;

    /**
     * Stays true unless configureShowPasswordToggle detects the existing-cube subtitle. When true
     * and the password is hidden, the confirm field must match before submitting.
     */
    private boolean isNewSetup = true;

    /**
     * Show or hide the unreachable message and disable or enable the next button.
     */
    private void showUnreachable(boolean unreachable) {
        // The next button is usable only while the gateway answers pings.
        nextText.setEnabled(!unreachable);
        if (unreachable) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing once the fragment is detached. It reconnects the gateway manager for the
     * signed-in user, then associates using the app name and the typed password. Success opens the
     * next step after a 1.5 second pause. A failure shows an incorrect-password alert for
     * UnauthorizedException and a generic admin failure alert otherwise.
     */
    private void submitPassword() {
        if (isAdded()) {
            loadingDialog.show();
            GatewayManager.getInstance(getActivity()).reconnectGateway(cubeSessionManager.getUserId());
            GatewayManager.getInstance(getActivity()).associate(gateway, ApplicationHelper.getAppName(getActivity()), passwordInput.getInputString(),
                    new NDGateway.INDGatewayResultCallback<Void>() {
                        @Override
                        public void onSuccess(final NDGateway gateway, Void result) {
                            // A success that arrives after the 30 second auto-dismiss is not
                            // followed up. The gateway is removed from the manager instead of
                            // advancing.
                            if (loadingDialog.isDialogShowing()) {
                                loadingDialog.dismissAfter(1500, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Host and input are checked again because the fragment
                                        // can be detached or edited during the 1.5 second delay.
                                        // "moreFlow" is set only for a direct-linked gateway.
                                        if (getActivity() instanceof BaseFlowActivity && passwordInput.isValid()) {
                                            Bundle b = new Bundle();
                                            if (gateway.isDirectLinked()) {
                                                b.putBoolean("moreFlow", true);
                                            }
                                            ((BaseFlowActivity) getActivity()).openNext(CubePasswordFragment.this, b);
                                        }
                                    }
                                });
                            } else {
                                if (getActivity() != null) {
                                    GatewayManager.getInstance(getActivity()).removeGatewayById(gateway.getID());
                                }
                            }
                        }

                        @Override
                        public void onFailure(NDGateway gateway, Throwable e) {
                            // If the dialog already timed out, onDialogTimeout has shown its own
                            // alert, so this failure is dropped without a second message.
                            if (loadingDialog.isDialogShowing()) {
                                loadingDialog.dismissNow();
                                AppLog.info(SET_CUBE_PW_TAG, "error: " + e.getMessage());
                                e.printStackTrace();
                                String message = getString(R.string.str_cube_setup_pw_admin_failed);
                                if (e instanceof NDGateway.UnauthorizedException) {
                                    message = getString(R.string.str_general_password_incorrect);
                                }
                                showAlert(message, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Start pinging gateway's new address.
     *
     * @param address referring gateway's new address
     */
    private void startPingLoop(final String address) {
        AppLog.debugTagged(SET_CUBE_PW_TAG, "ping: " + address);
        // Any earlier loop is cancelled so only one address is pinged at a time, for example when
        // discovery reports a changed IPv4 address.
        pingHandler.removeCallbacksAndMessages(null);
        pingHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This blocks for up to 8 seconds, which is why it runs on the ping thread.
                    // The next round is queued 8 seconds after this one finishes, so one cycle can
                    // take about 16 seconds.
                    final boolean reachable = InetAddress.getByName(address).isReachable(8000);
                    AppLog.debugTagged(SET_CUBE_PW_TAG, "ping: " + address + ", reachable: " + reachable);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The views change only when the reachable state differs from what the
                            // next button already shows.
                            if (nextText.isEnabled() != reachable) {
                                showUnreachable(!reachable);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The field is copied because onPause may null it meanwhile. A null handler
                    // means no further round is scheduled.
                    Handler handler = pingHandler;
                    if (handler != null) {
                        handler.postDelayed(this, 8000);
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        // An invalid password does nothing. With the password shown, or for an existing cube,
        // there is no confirmation to compare. Otherwise both fields must match exactly, or a
        // mismatch alert is shown. Other views, such as the error text and help icon, go to the
        // base class.
        switch (view.getId()) {
            case R.id.fragment_flow_set_cube_password_next_tv:
                if (passwordInput.isValid()) {
                    if (showPasswordCheckBox.isChecked() || !isNewSetup) {
                        submitPassword();
                    } else {
                        if (passwordInput.getInputString().equals(
                                confirmInput.getInputString())) {
                            submitPassword();
                        } else {
                            showAlert(R.string.str_general_password_mismatch_try_again,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                        }
                    }
                }
                break;
            default:
                super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cubeSessionManager = UserAccountManager.getInstance(getActivity());
        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(), null,
                    R.string.str_general_loading_dialog_msg);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setStateListener(this);
            // After 30 seconds the dialog dismisses itself. Because this fragment is its state
            // listener, the timeout arrives in onDialogTimeout.
            loadingDialog.setAutoDismiss(30 * 1000, true);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
        // gatewayId filters discoveries, and gatewayName fills the existing-cube subtitle before
        // the gateway is discovered.
        Bundle args = getArguments();
        if (args != null) {
            gatewayId = args.getString("gatewayId");
            gatewayName = args.getString("gatewayName");
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_set_cube_password, container, false);
        TextView titleView = rootView.findViewById(R.id.fragment_flow_set_cube_password_title_tv);
        subtitleView = rootView.findViewById(R.id.fragment_flow_set_cube_password_sub_title_tv);
        errorView = rootView.findViewById(R.id.fragment_flow_err_tv);
        setupHeader(rootView);
        passwordInput = rootView.findViewById(R.id.fragment_flow_set_cube_password_rex_et);
        passwordInput.setOnRegexEditorActionListener(this);
        // Validating the password also revalidates a visible confirm field, so its mismatch
        // message follows edits to the first field.
        FormatRule passwordRule = new FormatRule() {
            @Override
            public boolean isValid(CharSequence s) {
                if (confirmInput.getVisibility() == View.VISIBLE) {
                    confirmInput.isValid();
                }
                return super.isValid(s);
            }
        };
        // 8 to 128 printable ASCII characters, no leading or trailing space
        passwordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$",
                getTextOrEmpty(R.string.str_settings_password_rule_none_mix).toString());
        passwordInput.setFormatRules(passwordRule);
        confirmInput = rootView.findViewById(R.id.fragment_flow_set_cube_password_confirm_rex_et);
        confirmInput.setOnRegexEditorActionListener(this);
        // The confirm field is valid only when its text equals the password text exactly.
        confirmInput.setFormatRules(new FormatRule() {
            @Override
            public boolean isValid(CharSequence s) {
                return confirmInput.getInputString().equals(
                        passwordInput.getInputString());
            }

            @Override
            public String getMessage() {
                return getString(R.string.str_general_password_mismatch);
            }
        });
        nextText = (TextView) rootView.findViewById(R.id.fragment_flow_set_cube_password_next_tv);
        // A resource ID of zero or less hides the title, subtitle or next button instead of
        // leaving it empty.
        if (titleResId > 0) {
            titleView.setText(titleResId);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (subtitleResId > 0) {
            subtitleView.setText(subtitleResId);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }
        nextText.setOnClickListener(this);
        errorView.setOnClickListener(this);
        showPasswordCheckBox = rootView.findViewById(R.id.fragment_flow_set_cube_password_show_cb);
        // Outside CubeSetupFlowActivity the checkbox has no listener and isNewSetup stays true.
        if (getActivity() instanceof CubeSetupFlowActivity) {
            configureShowPasswordToggle(subtitleView);
        }
        scrollView = rootView.findViewById(R.id.fragment_flow_set_cube_password_scroll_view);
        // After layout, if the form is taller than the scroll view, it scrolls to the bottom half
        // a second later.
        final View parentView = (View) passwordInput.getParent();
        parentView.post(new Runnable() {
            @Override
            public void run() {
                if (parentView.getHeight() > scrollView.getHeight()) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 500);
                }
            }
        });
        helpIcon = (TintableImageView) rootView.findViewById(R.id.fragment_flow_base_help_iv);
        if (helpVisible) {
            helpIcon.setVisibility(View.VISIBLE);
        }
        helpIcon.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDiscovered(NDGateway gateway) {
        // Discoveries of other gateways are ignored.
        if (!gateway.getID().equals(gatewayId)) return;
        synchronized (this) {
            // A first discovery or a changed IPv4 service address stores the new gateway, updates
            // the existing-cube subtitle with its name and pings the new address. A repeat at the
            // same address keeps the stored gateway, restarts the ping and enables next
            // immediately.
            if (this.gateway == null || !((GenericNDGateway) this.gateway).service_address_v4.equals(((GenericNDGateway) gateway).service_address_v4)) {
                if (!isNewSetup && getActivity() != null) {
                    subtitleView.setText(String.format("%s%s", getActivity().getText(R.string.str_cube_setup_dl_pw_subtitle), gateway.getName()));
                }

                this.gateway = gateway;
                startPingLoop(((GenericNDGateway) this.gateway).service_address_v4);
            } else {
                startPingLoop(((GenericNDGateway) this.gateway).service_address_v4);
                showUnreachable(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the gateway makes the next discovery after resume count as new, so the subtitle
        // and address are refreshed.
        synchronized (this) {
            this.gateway = null;
        }
        // The handler is cleared and nulled before the thread quits, so a running ping sees null
        // in its finally block and does not reschedule.
        pingHandler.removeCallbacksAndMessages(null);
        pingHandler = null;
        pingThread.quit();
        showUnreachable(true);
    }

    @Override
    public void onResume() {
        // The ping thread starts first so pingHandler is ready whenever startPingLoop is reached.
        pingThread = new HandlerThread("ping_gateway");
        pingThread.start();
        pingHandler = new Handler(pingThread.getLooper());
        super.onResume();
        // The gateway is null on the first resume and after every pause, so next stays disabled
        // until discovery and a reachable ping.
        if (gateway == null) {
            showUnreachable(true);
        }
    }

    @Override
    public boolean onEditorAction2(RegexEditText e, int actionId, KeyEvent event) {
        // On the password field with one field in use, the keyboard closes and the action is not
        // consumed. With two fields, focus moves to the confirm field and the action is consumed.
        // On the confirm field, focus clears and the keyboard closes.
        switch (e.getId()) {
            case R.id.fragment_flow_set_cube_password_rex_et:
                if (showPasswordCheckBox.isChecked() || !isNewSetup) {
                    passwordInput.clearFocus();
                    KeyboardUtils.hideKeyboard(getActivity());
                    return false;
                } else {
                    confirmInput.requestInputFocus(getActivity(), false);
                    return true;
                }
            case R.id.fragment_flow_set_cube_password_confirm_rex_et:
                confirmInput.clearFocus();
                break;
        }
        KeyboardUtils.hideKeyboard(getActivity());
        return false;
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder state) {
        AppLog.errorTagged(SET_CUBE_PW_TAG, "associate timeout");
        showAlert(getString(R.string.str_cube_setup_pw_admin_timeout), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType button, int which) {

    }

    /**
     * A subtitle equal to the existing-cube text selects existing-cube mode. In new-setup mode,
     * checking the box shows the password as plain text and hides the confirm field. Unchecking
     * masks it again, restores the confirm field and revalidates it. In existing-cube mode the
     * confirm field is only INVISIBLE, so it keeps its space, and the checkbox toggles masking
     * alone.
     */
    private void configureShowPasswordToggle(TextView subtitleView) {
        isNewSetup = subtitleResId != R.string.str_cube_setup_dl_pw_subtitle;
        confirmInput.setVisibility(isNewSetup ? View.VISIBLE : View.INVISIBLE);
        if (isNewSetup) {
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        passwordInput.setPasswordMode(false);
                        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        confirmInput.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            passwordInput.requestInputFocus(getActivity(), false);
                        }
                    } else {
                        passwordInput.setPasswordMode(true);
                        passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        confirmInput.setVisibility(View.VISIBLE);
                        confirmInput.isValid();
                        if (getActivity() != null) {
                            confirmInput.requestInputFocus(getActivity(), false);
                        }
                    }
                }
            });
        } else {
            // This uses the name from the arguments. onDiscovered later replaces it with the
            // discovered gateway's name.
            subtitleView.setText(String.format("%s%s", getActivity().getText(R.string.str_cube_setup_dl_pw_subtitle), gatewayName));
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        passwordInput.setPasswordMode(false);
                    } else {
                        passwordInput.setPasswordMode(true);
                    }
                }
            });
        }
    }
}
