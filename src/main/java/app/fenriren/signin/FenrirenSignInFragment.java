/*
 * Signs a user into a Cognito user pool, either with the typed email and password or through a
 * third-party auth screen whose result supplies the username and a challenge token. Both paths
 * call getSessionInBackground with this fragment as the AuthenticationHandler;
 * getAuthenticationDetails picks the credentials by loginType, so loginType must be set before the
 * request starts. On success the login is saved, the session is stored, the user record is fetched
 * on a new thread, service areas are synced, and loadGatewaysAndProceed opens the setup wizard. A
 * cached session skips the form and continues through the account listener callbacks instead.
 */
package app.fenriren.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.log.AppLog;
import app.log.AppPrefs;
import app.log.DialogUtil;
import app.core.client.account.sync.ServiceAreaManager;
import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.util.DialogHelper;
import app.gateway.manager.GatewayManager;
import app.fenriren.FenrirenApi;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.google.gson.Gson;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ui.user.thirdpartyauth.ThirdPartyAuthActivity;
import com.quavofen.ecogenie.ui.user.thirdpartyauth.data.ThirdPartyAuthResult;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.setup.data.CustomerServiceStore;
import com.fenriren.ui.setup.data.SetupManager;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance acts as the click handler, editor-action handler, dialog-state listener, account
 * listener and Cognito authentication handler, so every callback below works on the same fields
 * set in onViewInflated.
 */
public class FenrirenSignInFragment
        extends FenrirenSetupBaseFragment
        implements
        UserAccountManager.AccountListener,
        StateDialogBuilder.StateListener,
        View.OnClickListener,
        RegexEditText.OnRegexEditorActionListener,
        AuthenticationHandler {

    /**
     * Tag shared by every debug and error log written here.
     */
    private String logTag = "FenrirenSetup";

    private View container;
    private TextView signUpButton;
    private TextView signInButton;
    private TextView signInFenrirenButton;
    private RegexEditText emailInput;
    private RegexEditText passwordInput;
    private TextView forgotPasswordButton;
    /**
     * Created in onViewInflated; it shows the signing-in message and can switch in place to the
     * registered states 2 and 3. If DialogHelper throws, it is never assigned.
     */
    private StateDialogBuilder progressDialog;

    /**
     * The first two states carry ids 2 and 3, which onButtonClick and both failure paths use; the
     * signing-in state has no id set.
     */
    private StateDialogBuilder.DialogState[] errorDialogOptions;

    /**
     * Assigned only when FenrirenApi.syncGateways succeeds, and read later inside the delayed
     * dismiss runnable.
     */
    private List<NDGateway> gateways;

    /**
     * Set in onClick before any session request starts; getAuthenticationDetails and
     * saveLoginState branch on it, and a value other than these two takes neither branch.
     */
    private String loginType;  // "email" or "third_party_auth"

    /**
     * Parsed in onActivityResult; its account becomes the Cognito username and the saved email,
     * and its token answers the authentication challenge.
     */
    private ThirdPartyAuthResult thirdPartyAuthResult = null;

    @Override
    public String getServiceName() {
        return "fenriren signin";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_ecogenie2_launcher;
    }

    /**
     * Listeners are attached only while the form is visible and detached with null otherwise, so
     * hidden controls cannot start a second sign-in while a restored session is in progress.
     */
    private void setControlsVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            signUpButton.setOnClickListener(this);
            signInButton.setOnClickListener(this);
            forgotPasswordButton.setOnClickListener(this);
            emailInput.setOnRegexEditorActionListener(this);
            passwordInput.setOnRegexEditorActionListener(this);
            signInFenrirenButton.setOnClickListener(this);
        } else {
            signUpButton.setOnClickListener(null);
            signInButton.setOnClickListener(null);
            forgotPasswordButton.setOnClickListener(null);
            emailInput.setOnRegexEditorActionListener(null);
            passwordInput.setOnRegexEditorActionListener(null);
            signInFenrirenButton.setOnClickListener(null);
        }

        container.setVisibility(visibility);
    }

    /**
     * The leading space is a placeholder: the ImageSpan covers character range [0,1), so the logo
     * replaces that space and sits before the label text.
     */
    private SpannableString buildFenrirenButtonText() {
        SpannableString fenrirenButtonText = new SpannableString(" " + getString(R.string.str_signin_with_fenriren));
        ImageSpan span = new ImageSpan(getContext(), R.drawable.ic_fenriren_logo);
        fenrirenButtonText.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return fenrirenButtonText;
    }

    /**
     * Called from both serviceAreaListener callbacks, so setup goes on whether the service-area
     * sync succeeded or failed.
     */
    private void loadGatewaysAndProceed() {

        final List<NDGateway> ndGateways = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList();

        final Context context = getContext();
        // Syncs the gateways already associated on this device; on success the list is stored and
        // navigation waits for a 100 ms dialog dismiss, while on error the plain wizard opens at
        // once.
        FenrirenApi.syncGateways(context, ndGateways, new FenrirenApi.GatewayCallback<List<NDGateway>>() {
            @Override
            public void onSuccess(List<NDGateway> result) {
                gateways = result;

                progressDialog.dismissAfter(100, new Runnable() {
                    @Override
                    public void run() {
                        // The runnable runs after a delay, by which time the fragment may be
                        // detached; a null activity ends it with no navigation.
                        final FenrirenLineSetupActivity setupActivity = (FenrirenLineSetupActivity) getActivity();
                        if (setupActivity == null) {
                            return;
                        }
                        AppLog.debugTagged(logTag, setupActivity.getSetupType().toString());

                        // Only the Fenriren setup type uses the synced gateways. It starts the
                        // wizard with them when the list is non-empty. The accessory and
                        // smart-meter types always open the plain wizard.
                        switch (setupActivity.getSetupType()) {
                            case Fenriren:
                                if (gateways.size() > 0) {
                                    setupActivity.startWizardWithGateways(result);
                                } else {
                                    setupActivity.openSetupWizard();
                                }
                                break;

                            case AddAccessory:
                            case AddSmartMeter:
                                setupActivity.openSetupWizard();
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable error, int statusCode) {
                // A detached fragment has no activity to open the wizard from, so the error is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                ((FenrirenLineSetupActivity) getActivity()).openSetupWizard();
            }
        });
    }

    // save most recent login data
    private void saveLoginState() {
        // The email defaults to the typed text and is replaced by the third-party account when
        // that login type is active.
        String email = emailInput.getInputString();

        if (loginType.equals("email")) {
            email = emailInput.getInputString();
        } else if (loginType.equals("third_party_auth")) {
            email = thirdPartyAuthResult.account;
        }

        // When the sign-in email differs from the stored one, the earlier auth state is cleared
        // before the new email overwrites it, so a different account does not inherit it.
        if (!AppPrefs.isCognitoUserEmail(getContext(), email)) {
            UserAccountManager.getInstance(getContext()).clearAuthState();
        }

        AppPrefs.setCognitoUserEmail(getContext(), email);
        // The login type string is stored as the auth method, so later code can tell which path
        // signed in.
        AppPrefs.setAuthMethod(getContext(), loginType);
    }

    private void launchThirdPartyAuth() {
        // Request code 1 is the value onActivityResult matches to read this screen's result.
        Intent intent = new Intent(getActivity(), ThirdPartyAuthActivity.class);
        intent.putExtra("extra_provider", "fenriren");
        startActivityForResult(intent, 1);
    }

    private void syncCloudAccount() {
        // Results come back through serviceAreaListener, whose success and error callbacks both
        // lead to loadGatewaysAndProceed.
        ServiceAreaManager.getInstance(getContext()).syncServiceAreasWithListener(false, serviceAreaListener);
    }

    @Override
    public void onLoginFailed() {
        // Reached when a restored session fails: the form comes back with its listeners, and the
        // progress dialog closes.
        setControlsVisibility(View.VISIBLE);
        progressDialog.dismissNow();
    }

    @Override
    public void onAuthCleared() {

    }

    @Override
    public void onLoginSucceeded(String userId) {
        // The network check runs only while the fragment is attached; a detached fragment skips it
        // and still syncs.
        if (isAdded() && !checkNetwork(true)) {
            return;      // exit if no network
        }

        AppLog.debugTagged(logTag, "FenrirenSetupSigning Fragment login success.");

        this.syncCloudAccount();
    }

    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 1 is the third-party auth screen
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The auth result arrives as a JSON string that Gson turns into
                // ThirdPartyAuthResult.
                String json = data.getStringExtra("extra_auth_result");
                thirdPartyAuthResult = new Gson()
                        .fromJson(json, ThirdPartyAuthResult.class);
                // Only an empty errorCode starts sign-in: the user is looked up by the returned
                // account and the session request follows; any other code shows the server-error
                // alert instead.
                if (thirdPartyAuthResult.errorCode.equals("")) {
                    progressDialog.show();
                    CognitoUser user = UserAccountManager.getInstance(getContext()).getUserPool()
                            .getUser(thirdPartyAuthResult.account);
                    if (user != null) {
                        user.getSessionInBackground(this);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.str_signin_server_error);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_signup:
                if (checkNetwork(false)) {
                    ((FenrirenLineSetupActivity) getActivity()).openSetupWizard();
                }
                break;

            case R.id.textview_signin:
                if (checkNetwork(false)) {
                    // Both fields must pass their regex checks; otherwise the click does nothing
                    // and no dialog appears.
                    if (emailInput.isValid() && passwordInput.isValid()) {
                        // Must be set before getSessionInBackground, because
                        // getAuthenticationDetails reads it on the callback.
                        loginType = "email";
                        progressDialog.show();
                        // The typed email is the Cognito username; the request continues in
                        // getAuthenticationDetails and ends in onSuccess or onFailure.
                        CognitoUser user = UserAccountManager.getInstance(getContext()).getUserPool().getUser(emailInput.getInputString());
                        if (user != null && user.getUserId() != null) {
                            user.getSessionInBackground(this);
                        }
                    }
                }
                break;

            case R.id.textview_signin_fenriren:
                // Set before the auth screen opens, so the session request made later in
                // onActivityResult takes the third-party branch.
                loginType = "third_party_auth";
                launchThirdPartyAuth();
                break;

            case R.id.textview_forgot_pw:
                if (checkNetwork(false)) {
                    ((FenrirenLineSetupActivity) getActivity()).openForgotPassword(emailInput.getInputString());
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the addListener in onViewInflated, so account events stop reaching this
        // fragment while it is paused.
        UserAccountManager.getInstance(getContext()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both outcomes call loadGatewaysAndProceed, so a service-area error does not block setup.
     */
    ServiceAreaManager.ServiceAreaListener serviceAreaListener = new ServiceAreaManager.ServiceAreaListener() {
        @Override
        public void onServiceAreaReady(ServiceAreaManager manager) {
            loadGatewaysAndProceed();
        }

        @Override
        public void onServiceAreaError(ServiceAreaManager manager, Throwable error) {
            loadGatewaysAndProceed();
        }

    };

    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {

    }


    @Override
    protected void onViewInflated(View fragmentView) {
        container = fragmentView.findViewById(R.id.viewgroup_signin);
        signInButton = fragmentView.findViewById(R.id.textview_signin);
        signUpButton = fragmentView.findViewById(R.id.textview_signup);
        emailInput = fragmentView.findViewById(R.id.edittext_email);
        passwordInput = fragmentView.findViewById(R.id.edittext_password);

        signInFenrirenButton = fragmentView.findViewById(R.id.textview_signin_fenriren);
        signInFenrirenButton.setText(buildFenrirenButtonText());
        forgotPasswordButton = fragmentView.findViewById(R.id.textview_forgot_pw);

        try {
            // Dialog setup is wrapped so that a DialogException only prints its stack trace and
            // the view still finishes inflating.
            progressDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_signin_signing_in);
            StateDialogBuilder.DialogState incorrectPwDialogOption = new StateDialogBuilder.DialogState();
            // Id 2 marks the wrong-password state; its negative button leads to forgot-password in
            // onButtonClick.
            incorrectPwDialogOption.setId(2);
            incorrectPwDialogOption.setCancelable(false);
            incorrectPwDialogOption.setMessageRes(R.string.str_general_password_incorrect);
            incorrectPwDialogOption.setPositiveRes(R.string.str_general_ok);
            incorrectPwDialogOption.setNegativeRes(R.string.str_general_reset);

            StateDialogBuilder.DialogState emailNotFoundDialogOption = new StateDialogBuilder.DialogState();
            // Id 3 marks the email-not-found state; its negative button opens the setup wizard,
            // and a failed user lookup after sign-in also shows it.
            emailNotFoundDialogOption.setId(3);
            emailNotFoundDialogOption.setCancelable(false);
            emailNotFoundDialogOption.setMessageRes(R.string.str_signin_email_not_found);
            emailNotFoundDialogOption.setPositiveRes(R.string.str_general_ok);
            emailNotFoundDialogOption.setNegativeRes(R.string.str_signup_acc_sign_up);

            StateDialogBuilder.DialogState signingInDialogOption = new StateDialogBuilder.DialogState();
            signingInDialogOption.setCancelable(true);
            signingInDialogOption.setMessageRes(R.string.str_signin_signing_in);

            errorDialogOptions = new StateDialogBuilder.DialogState[]{incorrectPwDialogOption, emailNotFoundDialogOption, signingInDialogOption};
            progressDialog.registerStates(errorDialogOptions);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        // A restored cached session skips the form: controls are hidden, the progress dialog is
        // shown once, and this fragment waits for account events, which lead to onLoginSucceeded
        // or onLoginFailed. The listener is removed again in onPause.
        if (UserAccountManager.getInstance(getContext()).restoreCachedSession()) {
            setControlsVisibility(View.INVISIBLE);
            if (!getActivity().isFinishing()) {
                if (!progressDialog.isDialogShowing()) {
                    progressDialog.show();
                }
                UserAccountManager.getInstance(getContext()).addListener(this);
                // Any pending setup upload is started while the restored session is being checked.
                SetupManager.getInstance(getContext()).uploadIfPending();
            }
        } else {
            // With no cached session, the schema upload flag is cleared and the form is shown for
            // a fresh sign-in.
            CustomerServiceStore.setNeedToUploadSchema(getContext(), false);
            setControlsVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onButtonClick(DialogInterface dialog,
                              StateDialogBuilder.ButtonType buttonType,
                              int stateId) {
        // Only negative buttons act; positive buttons in either state take no action here.
        if (stateId == 2) {
            if (buttonType.equals(StateDialogBuilder.ButtonType.NEGATIVE)) {
                // Opening forgot-password needs the network check first and passes the typed email
                // along.
                if (checkNetwork(true)) {
                    ((FenrirenLineSetupActivity) getActivity()).openForgotPassword(emailInput.getInputString());
                }
            }

        } else if (stateId == 3) {
            if (buttonType.equals(StateDialogBuilder.ButtonType.NEGATIVE)) {
                ((FenrirenLineSetupActivity) getActivity()).openSetupWizard();
            }
        }
    }

    @Override
    public boolean onEditorAction2(RegexEditText editText, int actionId, KeyEvent event) {
        // On the email field, NEXT moves focus to the password field only when the email is valid,
        // yet returns true either way; every other case returns false.
        if (editText == emailInput) {
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                if (editText.isValid()) {
                    passwordInput.requestInputFocus(getActivity(), false);
                }

                return true;
            }
        } else if (editText == passwordInput) {
            if (EditorInfo.IME_ACTION_DONE == actionId || EditorInfo.IME_ACTION_GO == actionId) {
                // DONE or GO on the password field calls requestInputFocus with true, but the
                // method still returns false.
                passwordInput.requestInputFocus(getActivity(), true);
            }
        }
        return false;
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
        // The email branch sends the username with the typed password; the third-party branch
        // sends only a USERNAME auth parameter and no password, and any challenge that follows is
        // answered in authenticationChallenge.
        if (loginType.equals("email")) {
            String password = passwordInput.getInputString();
            authenticationContinuation.setAuthenticationDetails(new AuthenticationDetails(userId, password, null));
            authenticationContinuation.continueTask();
        } else if (loginType.equals("third_party_auth")) {
            String username = userId;
            Map<String, String> authParameters = new HashMap<>();
            authParameters.put("USERNAME", username);
            authenticationContinuation.setAuthenticationDetails(new AuthenticationDetails(username, authParameters, null));
            authenticationContinuation.continueTask();
        }
    }

    @Override
    public void authenticationChallenge(ChallengeContinuation continuation) {
        // The token from the third-party result is sent as the ANSWER response, and continueTask
        // resumes the sign-in flow.
        continuation.setChallengeResponse("ANSWER", thirdPartyAuthResult.token);
        continuation.continueTask();
    }

    @Override
    public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {
        // When attached but offline, the session is discarded: the dialog closes and nothing is
        // saved or stored.
        if (isAdded() && !checkNetwork(false)) {
            if (progressDialog.isDialogShowing()) {
                progressDialog.dismissNow();
            }
            return;
        }
        // The login is saved (which clears another account's auth state) before the session is set,
        // so the user lookup runs with the new session.
        saveLoginState();
        UserAccountManager.getInstance(getContext()).setSession(cognitoUserSession);
        // HemsApi.getUser is started on a new thread; on success the user data is stored, service
        // areas are synced (which leads on to the wizard), and the schema loads with no completion
        // runnable; on failure the dialog switches to state 3.
        Thread getUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HemsApi.getUser(getContext(), new HemsApi.ApiCallback<DeviceRegistration>() {

                    @Override
                    public void onSuccess(DeviceRegistration deviceRegistration) {
                        UserAccountManager.getInstance(getContext()).setUserData(deviceRegistration);
                        syncCloudAccount();
                        SetupManager.getInstance(getContext()).loadSchema((Runnable) null);

                    }

                    @Override
                    public void onFailure(Throwable throwable, int errorCode) {
                        LogUtil.LOGE(logTag, "getUserData error: " + throwable.getMessage());
                        progressDialog.showStateImmediately(3);
                    }
                });
            }
        });

        getUserThread.start();
    }

    @Override
    public void onFailure(Exception e) {
        // The readable message comes from UserAccountManager and is logged before the error type
        // is checked.
        String errorMessage = UserAccountManager.getInstance(getContext()).getErrorMessage(e);
        LogUtil.LOGE(logTag, "signin failure:" + errorMessage);
        // Only NotAuthorizedException and UserNotFoundException map to dialog states 2 and 3.
        // Other service error codes close the progress dialog and show the message text.
        if (e instanceof AmazonServiceException) {
            AmazonServiceException cause = (AmazonServiceException) e;
            String errorCode = cause.getErrorCode();
            if ("NotAuthorizedException".equals(errorCode)) {
                progressDialog.showStateImmediately(2);
            } else if ("UserNotFoundException".equals(errorCode)) {
                progressDialog.showStateImmediately(3);
            } else {
                if (progressDialog.isDialogShowing()) {
                    progressDialog.dismissNow();
                }
                // Unmapped service errors close the progress dialog first, so the message dialog
                // is not stacked on top of it.
                DialogUtil.showMessageDialog(getContext(), "", errorMessage, null);
            }
        } else {
            if (progressDialog.isDialogShowing()) {
                progressDialog.dismissNow();
            }
            DialogUtil.showMessageDialog(getContext(), "", errorMessage, null);
        }
    }
}
