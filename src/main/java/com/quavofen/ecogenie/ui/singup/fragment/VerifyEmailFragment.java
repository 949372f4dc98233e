/*
 * Takes the verification code sent during sign-up, shows where it was delivered and drives a
 * VerifyPresenter through verification, code resend, automatic sign-in and user creation. User
 * actions call the presenter, and the presenter answers through the VerifyView callbacks.
 * showDetails and onSignedIn each start the next presenter step, autoSignIn and createUser. In
 * goToVerify, both confirming and cancelling the alert open the next flow step with action 1 and
 * the email.
 */
package com.quavofen.ecogenie.ui.singup.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.log.AppLog;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.singup.presenter.VerifyPresenter;
import com.quavofen.ecogenie.ui.singup.presenter.VerifyView;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

public class VerifyEmailFragment extends BaseFlowFragment
        implements VerifyView, RegexEditText.OnRegexEditorActionListener {
    private RegexEditText codeEt;
    private TextView sendAgainTv;
    private TextView subtitleTv;
    private VerifyPresenter presenter;
    private BaseFlowActivity activity;
    private StateDialogBuilder loadingDialog;

    /**
     * Reads delivery_details from the arguments, defaulting to empty, and stores the subtitle view
     * in the field that showMessage later writes to.
     */
    private void showDeliveryDetails(View root) {
        String deliveryDetails = getArguments().getString("delivery_details", "");

        // Runs after onCreateView has set the subtitle resource, so this text replaces it; if that
        // view was hidden, it stays hidden.
        subtitleTv = root.findViewById(R.id.fragment_flow_signup_verify_email_subtitle_tv);
        subtitleTv.setText(deliveryDetails);
    }

    /**
     * Checks connectivity first, then refuses an empty code, then a code that fails the field's
     * rules, focusing the field in either case; only a non-empty valid code goes to the presenter.
     */
    private void verifyCode() {
        String vcode = codeEt.getInputString();

        AppLog.debugTagged("SignUp", "verify(): " + vcode);

        if (ConnectivityUtil.isConnected(getActivity())) {
            if (TextUtils.isEmpty(vcode)) {
                codeEt.requestInputFocus(activity, true);
                return;
            }

            if (!codeEt.isValid()) {
                codeEt.requestInputFocus(activity, false);
                return;
            }

            presenter.verifyCode(vcode);
        } else {
            showNoNetworkAlert(null);
        }
    }

    @Override
    public void onSignedIn() {
        AppLog.debugTagged("SignUp", "onSignInSuccess()");

        presenter.createUser();
    }

    /**
     * Tapping OK finishes the whole host activity, which ends the flow.
     */
    @Override
    public void showAliasExists() {
        DialogUtil.showMessageDialog(activity,
                "",
                getString(R.string.str_signup_alias_exist),
                new DialogUtil.OkListener() {
                    @Override
                    public void onOk() {
                        activity.finish();
                    }
                });
    }

    /**
     * A second show while a dialog exists does nothing, and hide clears the field so the next show
     * builds a new dialog. The dialog is shown only while the fragment is attached.
     */
    @Override
    public void setLoading(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                try {
                    loadingDialog = DialogHelper.createOptionDialog(activity, new StateDialogBuilder.StateListener() {
                        @Override
                        public void onDialogTimeout(StateDialogBuilder dialog) {

                        }

                        @Override
                        public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType type, int which) {

                        }
                    }, R.string.str_general_processing);
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
                if (isAdded() && loadingDialog != null) {
                    loadingDialog.show();
                }
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissNow();
                loadingDialog = null;
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        DialogUtil.showMessageDialog(activity, "", errorMessage, null);
    }

    /**
     * Puts the presenter's message in the subtitle, clears the code field and confirms with the
     * resend-success alert. subtitleTv is set only in showDeliveryDetails, so this needs
     * onCreateView to have run.
     */
    @Override
    public void showMessage(String message) {
        subtitleTv.setText(message);
        codeEt.setInputString("");

        showAlert(R.string.account_resend_confirm_code_success, null);
    }

    @Override
    public void onClick(View view) {
        // The send button verifies the typed code; send again asks the presenter to resend and
        // leaves the field untouched.
        switch (view.getId()) {
            case R.id.fragment_flow_signup_verify_email_send_tv:
                verifyCode();
                break;
            case R.id.fragment_flow_signup_verify_email_send_again_tv:
                presenter.resendCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host once so that openNext, the dialogs and finish can use it; any other host
        // fails with a clearer message.
        try {
            activity = (BaseFlowActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must extends BaseFlowActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flow_signup_verify_email, container, false);

        setupHeader(root);

        TextView titleTv = root.findViewById(R.id.fragment_flow_signup_verify_email_title_tv);
        // This local variable shadows the field of the same name, which is assigned in
        // showDeliveryDetails.
        TextView subtitleTv = root.findViewById(R.id.fragment_flow_signup_verify_email_subtitle_tv);
        codeEt = root.findViewById(R.id.fragment_flow_signup_verify_email_vcode_et);
        codeEt.setOnRegexEditorActionListener(this);

        sendAgainTv = root.findViewById(R.id.fragment_flow_signup_verify_email_send_again_tv);
        sendAgainTv.setOnClickListener(this);

        nextText = root.findViewById(R.id.fragment_flow_signup_verify_email_send_tv);
        nextText.setOnClickListener(this);

        // The title, subtitle and next button each hide when their inherited resource id is not
        // positive.
        if (titleResId > 0) {
            titleTv.setText(titleResId);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        if (subtitleResId > 0) {
            subtitleTv.setText(subtitleResId);
        } else {
            subtitleTv.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        showDeliveryDetails(root);

        return root;
    }

    @Override
    public void goToVerify(String email) {
        // Ignored unless the fragment is attached. It dismisses the loading dialog first, then
        // shows a success alert whose OK and cancel paths both open the next step with action 1
        // and the email.
        if (isAdded() && getActivity() != null) {
            final String title = getString(R.string.str_signup_acc_confirm_success);
            final String button = getString(android.R.string.ok);

            setLoading(false);

            showAlertWithCancel(title, button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle b = new Bundle();
                    b.putInt("action", 1);
                    b.putString("email", email);

                    activity.openNext(VerifyEmailFragment.this, b);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Bundle b = new Bundle();
                    b.putInt("action", 1);
                    b.putString("email", email);

                    activity.openNext(VerifyEmailFragment.this, b);
                }
            });
        }
    }

    // Mvp Stuff
    @Override
    public void onValue(VerifyPresenter presenter) {
        // Every button path dereferences this presenter, so it must be set before any button is
        // used.
        this.presenter = presenter;
    }

    /**
     * Ignores its arguments and starts automatic sign-in; onSignedIn then continues with
     * createUser.
     */
    @Override
    public void showDetails(String userId, String email, String password) {
        presenter.autoSignIn();
    }

    /**
     * Only the Done action on the code field submits; every path returns false.
     */
    @Override
    public boolean onEditorAction2(RegexEditText editText, int actionId, KeyEvent event) {
        switch (editText.getId()) {
            case R.id.fragment_flow_signup_verify_email_vcode_et:
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    verifyCode();
                }
                break;
            default:
                return false;
        }
        return false;
    }
}
