/*
 * Lets the user change the gateway's admin password using three RegexEditText fields: the current
 * password, the new one and its confirmation. onViewInflated attaches format rules and
 * editor-action listeners. The OK button goes through onClick to onSubmitClicked, which checks the
 * network, the fields and isGatewayConnected() before changeAdminPassword sends the request
 * through NDGateway.setAdminPassword. The result arrives asynchronously and is shown as a success
 * or wrong-password dialog. The gateway state callbacks at the end enable or disable the OK
 * button, so submitting is possible only after the base class reports the gateway ready while
 * isGatewayConnected() is false.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.log.ConnectivityUtil;
import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

public class ChangeAdminPasswordFragment extends SettingsBaseFragment implements View.OnClickListener, RegexEditText.OnRegexEditorActionListener {
    private RegexEditText originalPassword;
    private RegexEditText newPassword;
    private RegexEditText confirmPassword;
    private TextView okButton;

    @Override
    public String getServiceName() {
        return "SecurityFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_security_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_settings_admin_password;
    }

    @Override
    protected void onViewInflated(View rootView) {
        originalPassword = rootView.findViewById(R.id.dashboard_security_settings_original_pw);
        newPassword = rootView.findViewById(R.id.dashboard_security_settings_new_pw);
        confirmPassword = rootView.findViewById(R.id.dashboard_security_settings_new_pw_again);

        FormatRule originalPasswordRule = new FormatRule();
        // The pattern accepts 8 to 128 printable ASCII characters: one non-space character first,
        // then 6 to 126 characters that may include spaces, then one non-space character last. So
        // leading or trailing spaces fail, and a 7-character input fails because the middle part
        // needs at least 6.
        originalPasswordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$",
                getTextOrEmpty(R.string.str_settings_password_rule_none_mix).toString());
        originalPassword.setFormatRules(new FormatRule[]{originalPasswordRule});
        originalPassword.setHint(R.string.password);

        FormatRule newPasswordRule = new FormatRule();
        newPasswordRule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$",
                getTextOrEmpty(R.string.str_settings_password_rule_none_mix).toString());
        // The second rule makes every revalidation of the new password also revalidate the
        // confirmation field, so a mismatch there is rechecked when the new password changes; its
        // own result is whatever the base FormatRule returns.
        newPassword.setFormatRules(new FormatRule[]{
                newPasswordRule,
                new FormatRule(){
                    @Override
                    public boolean isValid(CharSequence charSequence) {
                        confirmPassword.isValid();
                        return super.isValid(charSequence);
                    }
                }
        });
        newPassword.setHint(R.string.password);

        // Passes only when both fields hold identical strings; an empty pair also matches here, so
        // length is enforced only by the new password's pattern.
        confirmPassword.setFormatRules(new FormatRule(){
            @Override
            public boolean isValid(CharSequence CharSequence) {
                return confirmPassword.getInputString().equals(newPassword.getInputString());
            }

            @Override
            public String getMessage() {
                return getString(R.string.str_general_password_mismatch);
            }
        });
        confirmPassword.setHint(R.string.str_settings_new_admin_password_again);

        originalPassword.setOnRegexEditorActionListener(this);
        newPassword.setOnRegexEditorActionListener(this);
        confirmPassword.setOnRegexEditorActionListener(this);

        okButton = rootView.findViewById(R.id.dashboard_security_ok_textView);
        okButton.setOnClickListener(this);
    }

    private void onSubmitClicked() {
        // The network is checked first; without it the fields are not validated at all.
        if (!ConnectivityUtil.isConnected(getContext())) {
            showNoNetworkToast();
            return;
        }

        // The && short-circuits, so if the original password fails, the other two fields are not
        // validated on this click.
        boolean valid = originalPassword.isValid() && newPassword.isValid() && confirmPassword.isValid();
        if (valid) {
            // When isGatewayConnected() is true the change is refused with an informational dialog
            // instead of being sent.
            if (isGatewayConnected()) {
                try {
                    DialogHelper.createDialogFromResIds(getContext(),
                            R.string.str_general_remote_connection_through_wifi,
                            -1,
                            null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
                return;
            }
            changeAdminPassword(originalPassword.getInputString());
        }
    }

    @Override
    public boolean onEditorAction2(RegexEditText view, int actionId, KeyEvent event) {
        // The IME action on each field moves focus forward from original to new to confirm; on the
        // last field focus goes to the root view and the keyboard is hidden, and false is returned
        // so the event is not reported as consumed.
        switch (view.getId()) {
            case R.id.dashboard_security_settings_original_pw:
                newPassword.requestInputFocus(getActivity(), false);
                return true;

            case R.id.dashboard_security_settings_new_pw:
                confirmPassword.requestInputFocus(getActivity(), false);
                return true;

            case R.id.dashboard_security_settings_new_pw_again:
                getView().requestFocus();
                KeyboardUtils.hideKeyboard(getActivity());
                return false;
        }

        return false;
    }

    private void changeAdminPassword(String oldPassword) {
        // Equality is checked again here as well as by the confirm rule; if the strings differ or
        // getGateway() returns null, nothing is sent and no message is shown.
        if (newPassword.getInputString().equals(confirmPassword.getInputString())) {
            NDGateway gateway = getGateway();
            if (gateway != null) {
                // The old password comes from the caller and the new one is read from the field at
                // call time; the callback runs later and only shows a dialog.
                gateway.setAdminPassword(oldPassword, newPassword.getInputString(), new NDGateway.INDGatewayResultCallback<Void>() {

                    @Override
                    public void onSuccess(NDGateway sender, Void resultReturnedThroughCallback) {
                        try {
                            DialogHelper.createDialogFromResIds(getContext(),
                                    R.string.str_general_success,
                                    -1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } catch (DialogHelper.DialogException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(NDGateway sender, Throwable failure) {
                        // Any failure, whatever its Throwable, is reported with the wrong-password
                        // message.
                        try {
                            DialogHelper.createDialogFromResIds(getContext(),
                                    R.string.str_settings_wrong_password,
                                    -1,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } catch (DialogHelper.DialogException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_security_ok_textView:
                onSubmitClicked();
                break;
        }
    }

    @Override
    public void onGatewayNotConnected() {
        // A disconnected gateway is handled the same as an unavailable one: the OK button is
        // disabled.
        onGatewayNotAvailable();
    }

    @Override
    public void onGatewayNotAvailable() {
        okButton.setEnabled(false);
    }

    @Override
    public void onGatewayReady() {
        // The button is re-enabled only when isGatewayConnected() is false, the same condition
        // onSubmitClicked requires before sending.
        if (!isGatewayConnected()) {
            okButton.setEnabled(true);
        }
    }
}
