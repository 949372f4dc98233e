/*
 * Collects the email, password, optional password confirmation and policy consent for sign-up,
 * validates them as the user types and hands them to a SignUpPresenter. Field validity reaches the
 * fragment through onFormatRuleChecked, which sets three flags, and updateSendButton enables the
 * send button only while all three are true. The presenter must be supplied through onValue before
 * the send button is pressed. It calls back into setLoading, showError and showConfirmation, and
 * showConfirmation moves the flow on with the entered values. Field contents are saved into the
 * fragment's arguments bundle when the view is destroyed and restored on every onResume.
 */
package com.quavofen.ecogenie.ui.singup.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.log.DialogUtil;
import app.log.AppLog;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.ui.singup.presenter.SignUpPresenter;
import com.quavofen.ecogenie.ui.singup.presenter.SignUpView;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

/**
 * Acts as its own listener for both checkboxes, for the editor actions of all three text fields
 * and for their rule-check results, so each callback below switches on the view it came from.
 */
public class SignupBasicInfoFragment extends BaseFlowFragment implements SignUpView, CompoundButton.OnCheckedChangeListener
        , RegexEditText.OnRegexEditorActionListener, RegexEditText.OnFormatRuleCheckListener {

    private RegexEditText emailEt;
    private RegexEditText passwordEt;
    private RegexEditText passwordConfirmEt;
    private CheckBox displayPasswordCb;
    private CheckBox agreePrivacyCb;
    private TextView agreePrivacyTv;
    /**
     * Set from the email field's rule check.
     */
    private boolean emailValid = false;
    /**
     * Tracks whichever field is the final password check: the password field itself while the
     * password is shown, otherwise the confirmation field.
     */
    private boolean passwordValid = false;
    /**
     * Mirrors the policy checkbox; all three flags start false, so the send button stays disabled
     * until each has been reported valid.
     */
    private boolean policyChecked = false;
    /**
     * Last bundle saved to or read from the arguments; null when nothing has been saved yet.
     */
    private Bundle savedState;
    private SignUpPresenter presenter;
    private BaseFlowActivity activity;
    private StateDialogBuilder loadingDialog;

    private void updateSendButton() {
        nextText.setEnabled(emailValid && passwordValid && policyChecked);
    }

    /**
     * Puts saved values back into the widgets. The display-password box is set before the
     * confirmation text because changing it fires onCheckedChanged, which clears the confirmation
     * field; writing pwd2 afterwards keeps it. When the password is shown, the confirmation is
     * left empty because that field is hidden.
     */
    private void restoreState() {
        if (savedState != null) {
            String email = savedState.getString("email");
            String pwd1 = savedState.getString("pwd1");
            String pwd2 = savedState.getString("pwd2");
            boolean displayPwdChecked = savedState.getBoolean("displayPwdChecked");
            boolean approvePolicyChecked = savedState.getBoolean("approvePolicyChecked");

            AppLog.debug("restoreState(): email=" + email);
            AppLog.debug("restoreState(): pwd1=******");
            AppLog.debug("restoreState(): pwd2=******");
            AppLog.debug("restoreState(): displayPwdChecked=" + displayPwdChecked);
            AppLog.debug("restoreState(): approvePolicyChecked=" + approvePolicyChecked);

            emailEt.setInputString(email);
            passwordEt.setInputString(pwd1);
            displayPasswordCb.setChecked(displayPwdChecked);
            agreePrivacyCb.setChecked(approvePolicyChecked);

            passwordConfirmEt.setInputString(displayPwdChecked ? "" : pwd2);
        }
    }

    private void restoreStateFromArguments() {
        AppLog.debug("restoreStateFromArguments");

        // Reads the bundle under the same key that saveStateToArguments writes; getArguments() is
        // dereferenced directly, so the fragment must have been given an arguments bundle.
        savedState = getArguments().getBundle("internalSavedViewStateUserSignup");

        if (savedState != null) {
            restoreState();
        }
    }

    /**
     * Snapshots the current field text and checkbox states under the keys that restoreState reads;
     * passwords are stored, but masked in the log.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();

        String email = emailEt.getInputString();
        String pwd1 = passwordEt.getInputString();
        String pwd2 = passwordConfirmEt.getInputString();
        boolean displayPwdChecked = displayPasswordCb.isChecked();
        boolean approvePolicyChecked = agreePrivacyCb.isChecked();

        AppLog.debug("saveState(): email=" + email);
        AppLog.debug("saveState(): pwd1=******");
        AppLog.debug("saveState(): pwd2=******");
        AppLog.debug("saveState(): displayPwdChecked=" + displayPwdChecked);
        AppLog.debug("saveState(): approvePolicyChecked=" + approvePolicyChecked);

        state.putString("email", email);
        state.putString("pwd1", pwd1);
        state.putString("pwd2", pwd2);
        state.putBoolean("displayPwdChecked", displayPwdChecked);
        state.putBoolean("approvePolicyChecked", approvePolicyChecked);

        return state;
    }

    /**
     * Keeps the snapshot inside the fragment's own arguments, which outlive its view, so values
     * typed before the view is destroyed reappear on the next onResume.
     */
    private void saveStateToArguments() {
        AppLog.debug("saveStateToArguments");

        savedState = saveState();

        if (savedState != null) {
            getArguments().putBundle("internalSavedViewStateUserSignup", savedState);
        }
    }

    /**
     * Validates in screen order and stops at the first failing field, moving focus there; the
     * presenter is asked to sign up only when every required field passes.
     */
    private void submitSignup() {
            String email = emailEt.getInputString();
            String pwd1 = passwordEt.getInputString();

            if (!emailEt.isValid()) {
                emailEt.requestInputFocus(activity, false);
                return;
            }

            if (!passwordEt.isValid()) {
                passwordEt.requestInputFocus(activity, false);
                return;
            }

            // The confirmation field is hidden while the password is shown, so it is checked only
            // in masked mode; an empty or mismatched confirmation sends focus back to it.
            if (!displayPasswordCb.isChecked()) {
                String pwd2 = passwordConfirmEt.getInputString();

                if (TextUtils.isEmpty(pwd2) || !passwordConfirmEt.isValid()) {
                    passwordConfirmEt.requestInputFocus(activity, true);
                    return;
                }

                if (!passwordConfirmEt.isValid()) {
                    passwordConfirmEt.requestInputFocus(activity, true);
                    return;
                }
            }

            // Only the email and the first password are sent; the confirmation serves just the
            // local match check.
            presenter.signUp(email, pwd1);
    }

    /**
     * On show, builds a fresh processing dialog with no-op callbacks and shows it only while the
     * fragment is attached; on hide, dismisses the most recently built dialog.
     */
    @Override
    public void setLoading(boolean show) {
        if (show) {
            try {
                loadingDialog = DialogHelper.createOptionDialog(activity, new StateDialogBuilder.StateListener() {
                    @Override
                    public void onDialogTimeout(StateDialogBuilder dialog) {

                    }

                    @Override
                    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType type, int which) {

                    }
                } , R.string.str_general_processing);
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
            if (isAdded() && loadingDialog != null) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissNow();
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        // Shows the presenter's message in a dialog with an empty title and no listener.
        DialogUtil.showMessageDialog(activity, "", errorMessage, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.debug("SignupBasicInformationFragment::onActivityCreated()");
    }

    /**
     * Showing the password hides, clears and unmasks: the confirmation field is hidden and
     * emptied, the password is unmasked, and the keyboard action becomes Done because no field
     * follows. Hiding it reverses this and uses Next. isValid() then re-runs the password rules
     * for the new mode.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == displayPasswordCb) {
            passwordConfirmEt.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            passwordConfirmEt.setInputString("");
            passwordEt.setPasswordMode(!isChecked);

            if (isChecked)  passwordEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
            else passwordEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordEt.isValid();
            passwordEt.clearFocus();
        } else if (buttonView == agreePrivacyCb) {
            policyChecked = isChecked;
        }

        // Runs for either checkbox, so both the display toggle and consent changes re-evaluate the
        // send button.
        updateSendButton();

    }

    @Override
    public void onClick(View view) {
        // The send button submits; clicks on any other view go to the base class handler.
        switch (view.getId()) {
            case R.id.fragment_flow_signup_basic_infomation_send_tv:
                submitSignup();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Fails with a clearer message if the host activity is not a BaseFlowActivity, which openNext
     * and the dialogs depend on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            activity = (BaseFlowActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must extends BaseFlowActivity");
        }

        AppLog.debug("SignupBasicInformationFragment::onCreate()");
    }

    /**
     * Reuses the existing view when the fragment still has one, otherwise inflates the layout;
     * either way every widget and listener is bound again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View root = null;

        if (getView() != null) {
            root = getView();
        } else {
            root = inflater.inflate(R.layout.fragment_flow_signup_basic_infomation, container, false);}

        setupHeader(root);

        TextView titleTv = root.findViewById(R.id.fragment_flow_signup_basic_infomation_title_tv);
        nextText = root.findViewById(R.id.fragment_flow_signup_basic_infomation_send_tv);
        nextText.setOnClickListener(this);

        // titleResId and nextResId are inherited; a non-positive next id hides the send button
        // entirely.
        if (titleResId > 0) {
            titleTv.setText(titleResId);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        emailEt = root.findViewById(R.id.fragment_flow_signup_basic_infomation_email_et);
        passwordEt = root.findViewById(R.id.fragment_flow_signup_basic_infomation_password_et);
        passwordConfirmEt = root.findViewById(R.id.fragment_flow_signup_basic_infomation_password_confirm_et);
        displayPasswordCb = root.findViewById(R.id.fragment_flow_signup_basic_infomation_display_passwd_cb);
        agreePrivacyCb = root.findViewById(R.id.fragment_flow_signup_basic_infomation_display_agree_privacy_cb);
        agreePrivacyTv = root.findViewById(R.id.fragment_flow_signup_basic_infomation_display_agree_privacy_tv);

        displayPasswordCb.setOnCheckedChangeListener(this);
        agreePrivacyCb.setOnCheckedChangeListener(this);

        // Builds two anchor tags from the link and label strings and inserts them into the
        // agreement text; Html.fromHtml turns them into link spans and LinkMovementMethod makes
        // them tappable.
        String privacyATag = String.format(
                "<a href='%s'> %s</a>"
                , getString(R.string.hyperlink_app_privacy_policy)
                , getString(R.string.str_privacy_policy)
        );

        String tosATag = String.format(
                "<a href='%s'> %s</a>"
                , getString(R.string.hyperlink_app_terms_of_service)
                , getString(R.string.str_terms_of_service));

        String agreeString = String.format(getString(R.string.str_signup_agreement), privacyATag, tosATag);

        agreePrivacyTv.setText(Html.fromHtml(agreeString));
        agreePrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());

        emailEt.setOnRegexEditorActionListener(this);
        passwordEt.setOnRegexEditorActionListener(this);
        passwordConfirmEt.setOnRegexEditorActionListener(this);

        // At least one letter and one digit, 8 to 99 characters
        FormatRule passwordRule = new FormatRule();
        // For example, abc12345 passes with eight characters, a letter and a digit. abcdefgh fails
        // the digit lookahead, and a space anywhere fails because it is not in the allowed set.
        // The second argument is the error message tied to this rule.
        passwordRule.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\^\\$\\*\\.\\[\\]\\{\\}\\(\\)\\?\\-\\\"\\!\\@\\#\\%\\&\\/\\\\\\,\\>\\<\\'\\:\\;\\|\\_\\~\\`]{8,99}$",
                getContext().getResources().getString(R.string.str_settings_password_rule));

        // This first rule only re-checks the confirmation field, so editing the password
        // re-evaluates a mismatch; it then returns whatever the base FormatRule.validate gives.
        passwordEt.setFormatRules(new FormatRule() {
            @Override
            public boolean validate(CharSequence text) {
                passwordConfirmEt.isValid();
                return super.validate(text);
            }
        }, passwordRule);

        // Passes only when both fields hold identical strings, for example abc12345 against
        // abc12345. Empty against empty also matches, and submitSignup rejects an empty
        // confirmation in its own check.
        passwordConfirmEt.setFormatRules(new FormatRule() {
            @Override
            public String getErrorMessage() {
                return getString(R.string.str_general_password_mismatch);
            }

            @Override
            public boolean validate(CharSequence text) {
                return passwordConfirmEt.getInputString().equals(passwordEt.getInputString());
            }
        });

        // All three fields report their rule results to onFormatRuleChecked.
        emailEt.setOnFormatRuleCheckListener(this);
        passwordEt.setOnFormatRuleCheckListener(this);
        passwordConfirmEt.setOnFormatRuleCheckListener(this);

        AppLog.debug("SignupBasicInformationFragment::onCreateView()" + emailEt.getInputString());

        return root;
    }

    /**
     * Saves field values before the view goes away, for example when the fragment moves to the
     * back stack, so onResume can restore them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        saveStateToArguments();

    }

    /**
     * Restores on every resume, so any saved snapshot overwrites whatever the widgets hold at that
     * moment.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug("SignupBasicInformationFragment::onResume()");
        // should be called after activity's#onCreate() or fragment's#onCreateView()
        restoreStateFromArguments();
    }

    /**
     * Saves into the arguments bundle rather than into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveStateToArguments();
    }

    // Mvp Stuff
    @Override
    public void onValue(SignUpPresenter presenter) {
        // submitSignup dereferences this presenter, so it must be set before the send button is
        // used.
        this.presenter = presenter;
    }

    /**
     * Only logs, with the password masked.
     */
    @Override
    public void goToSignIn(String userId, String password) {
        AppLog.debugTagged("SignUp", "doAlreadyConfirmed(): id:" + userId + ", pwd:******");

    }

    /**
     * Moves focus along the form on a keyboard action: from email to password, then from password
     * to confirmation while the confirmation is visible, returning true for these moves. When the
     * password is the last field, or the confirmation finishes, focus is cleared, the keyboard is
     * hidden and false is returned.
     */
    @Override
    public boolean onEditorAction2(RegexEditText editText, int actionId, KeyEvent event) {
        switch (editText.getId()) {
            case R.id.fragment_flow_signup_basic_infomation_email_et:
                passwordEt.requestInputFocus(getActivity(), false);
                return true;
            case R.id.fragment_flow_signup_basic_infomation_password_et:
                if (displayPasswordCb.isChecked()) {
                    passwordEt.clearFocus();
                    KeyboardUtils.hideKeyboard(getActivity());

                    return false;
                } else {
                    passwordConfirmEt.requestInputFocus(getActivity(), false);
                    return true;
                }
            // Falls through to default so that the shared keyboard hide below runs.
            case R.id.fragment_flow_signup_basic_infomation_password_confirm_et:
                passwordConfirmEt.clearFocus();
            default:
                break;
        }
        KeyboardUtils.hideKeyboard(getActivity());
        return false;
    }

    /**
     * Forwards the sign-up result to the next step; delivery_details is the same key that
     * VerifyEmailFragment reads from its arguments.
     */
    @Override
    public void showConfirmation(String userId, String email, String password, String deliveryDetails) {
        Bundle b = new Bundle();
        b.putString("user_id", userId);
        b.putString("email", email);
        b.putString("password", password);
        b.putString("delivery_details", deliveryDetails);

        activity.openNext(this, b);
    }

    /**
     * Maps each field's rule result onto its flag. A password-field result counts only while the
     * confirmation is hidden; otherwise the confirmation's result, which is a match against the
     * password, decides passwordValid.
     */
    @Override
    public void onFormatRuleChecked(RegexEditText editText, boolean valid) {
        switch (editText.getId()) {
            case R.id.fragment_flow_signup_basic_infomation_email_et:
                emailValid = valid;
                break;
            case R.id.fragment_flow_signup_basic_infomation_password_et:
                if (displayPasswordCb.isChecked()) {
                    passwordValid = valid;
                }

                break;

            case R.id.fragment_flow_signup_basic_infomation_password_confirm_et:
                passwordValid = valid;
                break;
        }

        updateSendButton();
    }
}
