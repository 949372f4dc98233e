/*
 * Completes a password reset. The user enters a six-character verification code and a new
 * password, which go to confirmPasswordInBackground for the Cognito user named by the "email"
 * argument. The three RegexEditText fields carry format rules that refer to each other. A checkbox
 * switches between a plain-text password with the confirm field hidden and a masked password with
 * the confirm field shown. Editor actions move focus from code to password to confirm. A resend
 * link repeats the forgot-password request for the same email and clears the form. Both requests
 * share one loading dialog and the showError path, and success ends in an alert whose button opens
 * the next flow step.
 */
package com.quavofen.ecogenie.ui.singup.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

import app.account.session.UserAccountManager;
import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;
import app.util.KeyboardUtils;

public class ResetPasswordFragment extends BaseFlowFragment implements View.OnClickListener,
        RegexEditText.OnRegexEditorActionListener {

    private TextView resendCodeText;
    private ScrollView scrollView;
    private RegexEditText verifyCodeInput;
    private RegexEditText passwordInput;
    private RegexEditText confirmInput;
    private UserAccountManager accountClient;
    /**
     * Set only in onCreateView, when subtitleResId is positive and arguments exist. Otherwise it
     * stays null, and resend returns early.
     */
    private String email;
    private CheckBox showPasswordCheckBox;
    /**
     * Shared by resend and submit. Each sets its own message before calling show().
     */
    private StateDialogBuilder loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountClient = UserAccountManager.getInstance(getActivity());
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_reset_user_pw, container, false);

        TextView titleTV = view.findViewById(R.id.fragment_flow_reset_user_pw_title_tv);
        TextView subtitleTV = view.findViewById(R.id.fragment_flow_reset_user_pw_sub_title_tv);

        setupHeader(view);

        scrollView = view.findViewById(R.id.fragment_flow_reset_user_pw_scroll_view);

        verifyCodeInput = view.findViewById(R.id.fragment_flow_reset_user_pw_verify_code_rex_et);
        passwordInput = view.findViewById(R.id.fragment_flow_reset_user_pw_rex_et);
        confirmInput = view.findViewById(R.id.fragment_flow_reset_user_pw_confirm_rex_et);

        // Requires exactly six characters (RuleFlag.EQ with 6), and any other length shows the
        // verify-code error. The double brace runs setLength in the anonymous subclass's
        // initializer.
        verifyCodeInput.setFormatRules(new FormatRule() {
            {
                setLength(FormatRule.RuleFlag.EQ, 6, getString(R.string.str_general_verify_code_error));
            }
        });

        // Validating the password also revalidates the confirm field while it is visible, so the
        // confirm field's mismatch state follows password edits.
        passwordInput.setFormatRules(new FormatRule() {
            @Override
            public boolean validate(CharSequence inputString) {
                if (confirmInput.getVisibility() == View.VISIBLE) {
                    confirmInput.isValid();
                }
                return super.validate(inputString);
            }

            {
                // Needs at least one letter and one digit (the two lookaheads) and 8 to 99
                // characters, each a letter, digit or listed symbol. For example, abcd1234 passes,
                // abcdefgh fails for lacking a digit, a1 fails on length, and any space fails.
                setPattern(
                        "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\^\\$\\*\\.\\[\\]\\{\\}\\(\\)\\?\\-\\\"\\!\\@\\#\\%\\&\\/\\\\\\,\\>\\<\\'\\:\\;\\|\\_\\~\\`]{8,99}$",
                        getString(R.string.str_settings_password_rule));

            }
        });

        // Replaces the pattern check with plain equality against the password field's text, and
        // reports the mismatch string as its error.
        confirmInput.setFormatRules(new FormatRule() {
            @Override
            public boolean validate(CharSequence inputString) {

                String password = confirmInput.getInputString();
                return password.equals(passwordInput.getInputString());
            }

            @Override
            public String getErrorMessage() {
                return getString(R.string.str_general_password_mismatch);
            }
        });

        // All three fields route editor actions to onEditorAction2.
        verifyCodeInput.setOnRegexEditorActionListener(ResetPasswordFragment.this);
        passwordInput.setOnRegexEditorActionListener(ResetPasswordFragment.this);
        confirmInput.setOnRegexEditorActionListener(ResetPasswordFragment.this);
        nextText = view.findViewById(R.id.fragment_flow_reset_user_pw_next_tv);
        resendCodeText = view.findViewById(R.id.fragment_flow_reset_user_missing_resend_code_tv);
        resendCodeText.setOnClickListener(this);

        if (titleResId > 0) {
            titleTV.setText(titleResId);
        } else {
            titleTV.setVisibility(View.GONE);
        }

        // The subtitle resource is used as a format string with the email as its argument. If
        // formatting throws, the unformatted resource text is shown instead.
        if (subtitleResId > 0) {
            if (getArguments() != null) {
                try {
                    email = getArguments().getString("email");

                    subtitleTV.setText(String.format(getString(subtitleResId), email));
                } catch (Exception e) {
                    Log.w("ResetPassword", e.getMessage());
                    e.printStackTrace();
                    subtitleTV.setText(subtitleResId);
                }
            } else {
                subtitleTV.setText(subtitleResId);
            }
        } else {
            subtitleTV.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        nextText.setOnClickListener(this);

        showPasswordCheckBox = view.findViewById(R.id.fragment_flow_reset_user_pw_show_cb);
        // Checked means a plain-text password, Done as the keyboard action and no confirm field.
        // Unchecked restores masking, Next and the confirm field. post defers the scroll to the
        // bottom so it runs after the visibility change, bringing the confirm field into view.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setPasswordMode(false);
                    passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    confirmInput.setVisibility(View.GONE);
                } else {
                    passwordInput.setPasswordMode(true);
                    passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    confirmInput.setVisibility(View.VISIBLE);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });

        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, R.string.str_general_loading_dialog_msg);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);
            // 15 * 1000 gives a 15000 ms auto-dismiss delay; this dialog starts with the loading
            // message.
            loadingDialog.setAutoDismiss(15 * 1000, true);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Resend needs the email from the arguments, and without it the tap does nothing.
        if (id == R.id.fragment_flow_reset_user_missing_resend_code_tv) {
            if (TextUtils.isEmpty(email)) {
                return;
            }
            requestResetCode();
        } else if (id == R.id.fragment_flow_reset_user_pw_next_tv) {
            // Because || short-circuits, the code is validated only when the password passes.
            // Validating the password also revalidates a visible confirm field.
            if (!passwordInput.isValid() || !verifyCodeInput.isValid()) {
                return;
            }
            // With the password shown, the confirm field is hidden and no match is required.
            // Otherwise both entries must be equal: for example, "abcd1234" and "abcd1235" show
            // the mismatch alert and send nothing.
            if (showPasswordCheckBox.isChecked()) {
                submitNewPassword();
            } else {
                String password = passwordInput.getInputString();
                String confirm = confirmInput.getInputString();

                if (password.equals(confirm)) {
                    submitNewPassword();
                } else {
                    showAlert(R.string.str_general_password_mismatch_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                }
            }
        }
    }

    /**
     * Repeats the forgot-password request for the stored email, only while the fragment is
     * attached. The message is cleared first because submitNewPassword sets the loading text on
     * the shared dialog.
     */
    private void requestResetCode() {
        if (isAdded()) {
            CognitoUser currentUser = accountClient.getUserPool().getUser(email);
            loadingDialog.setMessage("");
            loadingDialog.show();
            currentUser.forgotPasswordInBackground(new ForgotPasswordHandler() {
                @Override
                public void onSuccess() {
                    AppLog.debug("ResetPasswordCallback(): onSuccess");
                    loadingDialog.dismissNow();
                }

                @Override
                public void getResetCode(ForgotPasswordContinuation continuation) {
                    loadingDialog.dismissNow();
                    AppLog.debug("ResetPasswordCallback(): onReset");
                    verifyCodeInput.reset();
                    passwordInput.reset();
                    confirmInput.reset();
                    scrollView.smoothScrollTo(0, 0);
                }

                // A failed resend closes the dialog and shows the error.
                @Override
                public void onFailure(Exception e) {
                    AppLog.debug("ResetPasswordCallback(): onError");
                    loadingDialog.dismissNow();
                    showError(e);
                }
            });
        }
    }

    private void submitNewPassword() {
        if (isAdded()) {
            // Connectivity is checked before the dialog appears, so an offline tap only shows the
            // alert.
            if (!ConnectivityUtil.isConnected(getActivity())) {
                showAlert(R.string.str_general_no_network_check_connection, null);
                return;
            }

            CognitoUser currentUser = accountClient.getUserPool().getUser(email);
            String verifyCode = verifyCodeInput.getInputString();
            String password = passwordInput.getInputString();
            loadingDialog.setMessage(R.string.str_general_loading_dialog_msg);
            loadingDialog.show();
            // The SDK reports a completed reset through onSuccess; getResetCode has no work for
            // this request.
            currentUser.confirmPasswordInBackground(verifyCode, password, new ForgotPasswordHandler() {
                @Override
                public void onSuccess() {
                    loadingDialog.dismissNow();

                    // The next step opens only after the user acknowledges the success alert, with
                    // the email passed under "email".
                    showAlert(R.string.str_signin_forgot_pw_reset_success, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (getActivity() instanceof BaseFlowActivity) {
                                Bundle bundle = new Bundle();
                                bundle.putString("email", email);
                                ((BaseFlowActivity) getActivity()).openNext(ResetPasswordFragment.this, bundle);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    loadingDialog.dismissNow();
                    showError(e);
                }

                @Override
                public void getResetCode(ForgotPasswordContinuation continuation) {

                }
            });
        }
    }

    /**
     * The error code of any service exception is logged first. Code mismatch and expired code get
     * specific verification alerts. Every other exception, service or not, shows a titled dialog
     * whose text comes from the account manager's getErrorMessage.
     */
    private void showError(final Exception e) {
        if (e instanceof AmazonServiceException) {
            AmazonServiceException ase = (AmazonServiceException) e;
            AppLog.error("ResetPasswordFragment::showError():" + ase.getErrorCode());
        }
        if (e instanceof CodeMismatchException) {
            showAlert(R.string.str_signup_verify_error_mismatch, null);
        } else if (e instanceof ExpiredCodeException) {
            showAlert(R.string.str_signup_verify_error_expired, null);
        } else {
            DialogUtil.showMessageDialog(getActivity(), getString(R.string.str_general_error),
                    accountClient.getErrorMessage(e), null);
        }
    }

    /**
     * Next moves focus forward, from code to password and from password to confirm. The code field
     * returns true for every action, including Done, while the password field returns true only
     * for Next. Done on the confirm field clears focus and hides the keyboard, then falls out of
     * the switch and returns false.
     */
    @Override
    public boolean onEditorAction2(RegexEditText regexEditText, int id, KeyEvent event) {
        switch (regexEditText.getId()) {
            case R.id.fragment_flow_reset_user_pw_verify_code_rex_et: {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    passwordInput.requestInputFocus(getActivity(), false);
                }
                return true;
            }

            case R.id.fragment_flow_reset_user_pw_rex_et: {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    confirmInput.requestInputFocus(getActivity(), false);
                    return true;
                }
                return false;
            }

            case R.id.fragment_flow_reset_user_pw_confirm_rex_et: {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    confirmInput.clearFocus();
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }
        }
        return false;
    }

}
