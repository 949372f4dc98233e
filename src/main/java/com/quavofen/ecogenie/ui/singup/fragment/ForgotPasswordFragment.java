/*
 * Starts a password reset for an email address. The email field can be prefilled from the "email"
 * argument. Tapping next checks connectivity and the input, shows a loading dialog, and asks the
 * Cognito user pool to send a reset code for that user. ForgotPasswordCallback wraps the SDK
 * handler: the code-delivery callback becomes a success and a failure becomes an error on the
 * private ForgotPasswordListener. On success the hosting BaseFlowActivity opens the next step with
 * the same email. On failure, the message shown depends on the service error code.
 */
package com.quavofen.ecogenie.ui.singup.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import app.account.session.UserAccountManager;
import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;

public class ForgotPasswordFragment extends BaseFlowFragment implements View.OnClickListener {

    /**
     * Shared account manager, fetched in onCreate so it exists before any click reaches
     * startForgotPassword.
     */
    private UserAccountManager accountClient;
    private RegexEditText emailInput;
    /**
     * Built once per view. It ignores outside touches and back presses, and closes itself after a
     * timeout.
     */
    private StateDialogBuilder loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountClient = UserAccountManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_forget_pw, container, false);

        TextView titleText = view.findViewById(R.id.fragment_flow_forget_pw_title_tv);
        TextView subtitleText = view.findViewById(R.id.fragment_flow_forget_pw_sub_title_tv);

        setupHeader(view);

        emailInput = view.findViewById(R.id.fragment_flow_forget_pw_rex_et);

        // The email is optional. Without arguments, or without an "email" key, the field keeps its
        // layout default.
        if (getArguments() != null) {
            String email = getArguments().getString("email");
            if (email != null) {
                emailInput.setInputString(email);
            }
        }

        // nextText and the titleResId, subtitleResId and nextResId fields come from
        // BaseFlowFragment. A resource id of zero or less hides the matching view instead of
        // setting its text.
        nextText = view.findViewById(R.id.fragment_flow_forget_pw_next_tv);

        if (titleResId > 0) {
            titleText.setText(titleResId);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (subtitleResId > 0) {
            subtitleText.setText(subtitleResId);
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        nextText.setOnClickListener(this);

        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(), null, -1);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);
            // 15 * 1000 gives a 15000 ms auto-dismiss delay.
            loadingDialog.setAutoDismiss(15 * 1000, true);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fragment_flow_forget_pw_next_tv) {

            // An offline tap stops here with an alert, so no request is made and the loading
            // dialog is never shown.
            if (!ConnectivityUtil.isConnected(getActivity())) {
                showAlert(R.string.str_general_no_network_check_connection, null);
                return;
            }

            // An email that fails the field's rules ends the click at this point with no request.
            if (emailInput.isValid()) {
                loadingDialog.show();
                // Captured as final so the success callback can pass the same email to the next
                // step.
                final String email = emailInput.getInputString();
                startForgotPassword(email, new ForgotPasswordListener() {
                    @Override
                    public void onSuccess() {
                        loadingDialog.dismissNow();

                        // Navigation happens only inside a BaseFlowActivity. The email travels
                        // under "email", the same key this fragment reads from its own arguments.
                        if (getActivity() instanceof BaseFlowActivity) {
                            Bundle bundle = new Bundle();
                            bundle.putString("email", email);
                            ((BaseFlowActivity) getActivity()).openNext(ForgotPasswordFragment.this, bundle);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loadingDialog.dismissNow();

                        // Service errors are split by error code. The two known codes show an
                        // alert whose button closes the activity, and any other code shows the
                        // service's own message. A throwable that is not a service exception gets
                        // the generic server-connection alert.
                        if (throwable instanceof AmazonServiceException) {
                            AmazonServiceException ase = (AmazonServiceException) throwable;
                            String error = ase.getErrorCode();
                            AppLog.error("ForgetPasswordFragment::sendVerifyCode(): error= " + error);
                            if (error.equals("LimitExceededException")) {
                                showAlert(R.string.str_signin_forgot_pw_limit_exceed,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        });
                            } else if (error.equals("UserNotFoundException")) {
                                showAlert(R.string.str_signin_email_not_found,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        });
                            } else {
                                DialogUtil.showMessageDialog(getContext(), "", ase.getErrorMessage(), null);
                            }
                        } else {
                            showAlert(R.string.str_general_server_connection_fail, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up the Cognito user by email in the pool and starts the asynchronous forgot-password
     * request. The result reaches the listener through ForgotPasswordCallback.
     */
    private void startForgotPassword(final String email, ForgotPasswordListener listener) {
        CognitoUser user = accountClient.getUserPool().getUser(email);
        user.forgotPasswordInBackground(new ForgotPasswordCallback(listener));
    }

    /**
     * Reduces the SDK's three callbacks to the two outcomes onClick handles.
     */
    private interface ForgotPasswordListener {
        void onSuccess();

        void onError(Throwable throwable);
    }

    /**
     * Adapts ForgotPasswordHandler to ForgotPasswordListener. getResetCode, which the SDK calls
     * once the reset code has been sent, counts as success, and onFailure forwards the exception
     * unchanged.
     */
    class ForgotPasswordCallback implements ForgotPasswordHandler {
        private ForgotPasswordListener listener;

        public ForgotPasswordCallback(ForgotPasswordListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(Exception e) {
            listener.onError(e);
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation continuation) {
            listener.onSuccess();
        }
    }

}
