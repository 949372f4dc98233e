/*
 * Runs the launch and sign-in screen. On create it tries to restore a cached Cognito session; if
 * there is none, a first-intro screen opens, and a successful return from it reveals the email and
 * password form. Email sign-in, sign-up and the third-party web sign-in all end in
 * CognitoUser.getSessionInBackground with the shared authHandler. That handler reads the fields
 * signInType, signInPassword and thirdPartyResult to answer Cognito's callbacks, so each path sets
 * them before it starts the session request. After a session is obtained, FetchUserTask loads the
 * backend user record and routes to the dashboard, to UserActivity, or to a failed state.
 * setSignInStatus maps each status to which inputs are enabled and whether the loading dialog is
 * shown.
 */
package com.quavofen.ecogenie.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.account.session.UserAccountManager;
import app.analytics.AnalyticsTracker;
import app.api.HemsApi;
import app.ui.activity.base.BaseActivity;
import app.util.ApplicationHelper;
import app.util.DialogHelper;
import app.config.AppConfig;
import app.database.AssociateDbHelper;
import app.log.AppPrefs;
import app.log.AppUtil;
import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.log.AppLog;
import app.log.ToastUtil;
import api.gateway.ApiGatewayClient;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.HttpClient;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.UrlHttpClient;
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
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.intro.FirstIntroActivity;
import com.quavofen.ecogenie.ui.singup.ForgetPasswordFlowActivity;
import com.quavofen.ecogenie.ui.user.thirdpartyauth.ThirdPartyAuthActivity;
import com.quavofen.ecogenie.ui.user.thirdpartyauth.data.ThirdPartyAuthResult;
import com.quavofen.ecogenie.ui.wizard.activity.FirstSetupWizardActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;
import com.fenriren.ui.setup.data.SetupManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that also receives button clicks, keyboard editor actions from the two RegexEditText
 * fields, and session events from UserAccountManager while it is registered as a listener.
 */
public class IntroActivity extends BaseActivity implements View.OnClickListener,
        RegexEditText.OnRegexEditorActionListener, UserAccountManager.AccountListener {
    private static final String TAG = "IntroActivity";

    private static final int REQUEST_CODE_SIGN_UP = 1;
    private static final int REQUEST_CODE_EMAIL_SENT = 2;
    private static final int REQUEST_CODE_USER_RESET_PW = 3;
    private static final int REQUEST_SUB_ACTIVITY_RESET_PASSWORD = 4;
    private static final int REQUEST_SUB_ACTIVITY_AUTH = 5;
    private static final int REQUEST_SUB_ACTIVITY_FIRST_INTRO = 20;
    /**
     * Current SIGNIN_STATUS_* value. It is written only by setSignInStatus and read by onResume to
     * skip listener registration while a Cognito sign-in is in flight.
     */
    private int signInStatus;
    private static final int SIGNIN_STATUS_INIT = 0x00;
    private static final int SIGNIN_STATUS_SUCCESS = 0x01;
    private static final int SIGNIN_STATUS_FAILED = 0x02;
    private static final int SIGNIN_STATUS_SIGNING = 0x03;
    private static final int SIGNIN_STATUS_PROCESSING = 0x04;
    private static final int SIGNIN_STATUS_SIGNING_OUT = 0x05;
    private static final String EXTRA_AUTH_RESULT = "extra_auth_result";

    /**
     * Wait before opening the dashboard when authHandler succeeds offline but a cached user exists
     * for the current pool user.
     */
    private static int delayMillis = 2000; // 2.0 sec

    private Context context;
    private Handler handler = new Handler();
    private ViewGroup signInGroup;
    private TextView signInButton;
    private TextView signUpButton;
    private RegexEditText emailField;
    private RegexEditText passwordField;
    private TextView forgotPasswordButton;
    private TextView fenrirenSignInButton;
    /**
     * Lower-cased email of the last email sign-in, or the email returned by sign-up;
     * saveSignInState stores it as the last login email.
     */
    private String signInEmail;
    /**
     * Password handed to Cognito in getAuthenticationDetails; when it is null or empty, the email
     * path shows the form instead of continuing.
     */
    private String signInPassword;
    private TextView versionText;
    /**
     * Either "email" or "third_party_auth". Each sign-in path sets it before requesting a session,
     * because authHandler and saveSignInState branch on it with equals.
     */
    private String signInType;
    private UserAccountManager accountManager = null;
    private FetchUserTask userFetchTask = null;
    private ApiGatewayClient apiClient;
    private StateDialogBuilder loadingDialog;
    /**
     * Parsed third-party result. Its account names the Cognito user, and its token answers the
     * custom auth challenge.
     */
    private ThirdPartyAuthResult thirdPartyResult = null;

    @Override
    public void onAuthCleared() {
        openUserActivity();
    }

    /**
     * Marks sign-in as failed. When user data exists and the stored auth method is "email", the
     * user data's token is written into the email field, and then the form is shown.
     */
    @Override
    public void onLoginFailed() {
        AppLog.errorTagged(TAG, "login fail");
        setSignInStatus(SIGNIN_STATUS_FAILED);
        if (accountManager.getUserData() != null && AppPrefs.getAuthMethod(this).equals("email")) {
            emailField.setInputString(accountManager.getUserData().getToken());
        }
        showSignInViews();

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SUB_ACTIVITY_AUTH:
                if(Activity.RESULT_OK==resultCode){
                    // The extra carries JSON that Gson turns into ThirdPartyAuthResult; an empty
                    // errorCode is treated as success, and any other value shows the server-error
                    // dialog.
                    String tp_data = intent.getStringExtra(EXTRA_AUTH_RESULT);
                    Gson gson = new Gson();
                    thirdPartyResult = gson.fromJson(tp_data, ThirdPartyAuthResult.class);
                    if(thirdPartyResult.errorCode.equals("")) {
                        setSignInStatus(SIGNIN_STATUS_SIGNING);

                        //pass the web result to the authentication handler to get ID token from cognito
                        //the token is received in the handler callback
                        CognitoUser user = accountManager.getUserPool().getUser(thirdPartyResult.account);
                        // When the pool returns no user, no session request is made.
                        if (user != null)
                            user.getSessionInBackground(authHandler);
                    } else {
                        // show error dialog and return
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.str_signin_server_error);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }

                }
                break;
            case REQUEST_SUB_ACTIVITY_FIRST_INTRO:
                // RESULT_OK from the intro reveals the sign-in form; any other result, such as
                // backing out of the intro, closes this activity.
                if (resultCode == Activity.RESULT_OK) {
                    showSignInViews();
                }else{
                    finish();
                }
                break;
            case REQUEST_CODE_SIGN_UP:
                // Sign-up must return both user_id and password extras; the user name given to
                // Cognito is taken from the email extra.
                if (Activity.RESULT_OK == resultCode && intent != null
                        && intent.hasExtra("user_id")
                        && intent.hasExtra("password")) {

                    initCredentials(); // initialize Cognito credentials

                    // Filling the fields and signInPassword lets getAuthenticationDetails continue
                    // automatically with the new account's password.
                    signInType = "email";
                    signInEmail = intent.getStringExtra("email");
                    signInPassword = intent.getStringExtra("password");
                    emailField.setInputString(signInEmail);
                    passwordField.setInputString(signInPassword);

                    CognitoUser user = accountManager.getUserPool().getUser(signInEmail);
                    if (user != null) {
                        user.getSessionInBackground(authHandler);
                    }
                }
                break;
            case REQUEST_CODE_EMAIL_SENT:
                // When the returned email differs from the stored last-login email (stored a@x,
                // returned b@x gives isAnotherEmail true), cached Cognito credentials are cleared
                // before the user record is fetched. A missing email extra skips the clearing.
                if (Activity.RESULT_OK == resultCode) {
                    String email = intent.getStringExtra("email");
                    boolean isAnotherEmail;
                    if (email != null) {
                        isAnotherEmail = !AppPrefs.isCognitoUserEmail(this, email); // not equals to the last login email
                        AppPrefs.setCognitoUserEmail(this, email); // save the last login email
                    } else {
                        isAnotherEmail = false;
                    }
                    if (isAnotherEmail) {
                        initCredentials(); // re-init Cognito credentials
                    }
                    userFetchTask = new FetchUserTask();
                    userFetchTask.execute();
                }
                break;
            case REQUEST_SUB_ACTIVITY_RESET_PASSWORD:
                // Only prefills the email field with the address used in the reset-password flow.
                if (Activity.RESULT_OK == resultCode && intent.hasExtra("email")) {
                    emailField.setInputString(intent.getStringExtra("email"));
                }
                break;
            case REQUEST_CODE_USER_RESET_PW:
                // UserActivity result: RESULT_OK goes to the dashboard; anything else signs the
                // current Cognito user out and resets the form to its initial state.
                if (Activity.RESULT_OK == resultCode) {
                    navigateToDashboard();
                } else {
                    signOutCurrentUser();
                    setSignInStatus(SIGNIN_STATUS_INIT);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Any exception thrown by the default back handling is printed and swallowed, so pressing
        // back cannot crash this screen.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Each sign-in button sets signInType first, because authHandler reads it in its
        // callbacks.
        switch (v.getId()) {
            case R.id.textview_signin:
                // when sign in on login page, [Button] signIn_Button
                signInType = "email";
                signInWithEmail();
                break;
            case R.id.textview_signup:
                openSignUp();
                break;
            case R.id.textview_forgot_pw:
                openForgotPassword();
                break;
            case R.id.textview_signin_fenriren:
                signInType = "third_party_auth";
                signInWithFenriren();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account manager is created before the views, and restoreCachedSession is called
        // after initViews, so status changes it causes can already reach the view fields.
        setContentView(R.layout.activity_ecogenie2_launcher);

        context = this;
        // 1. create account manager
        accountManager = UserAccountManager.getInstance(this);
        AssociateDbHelper.getInstance(context);

        // 2 ui
        initViews();

        // 3 restore session if cached
        if (!accountManager.restoreCachedSession()) {
            // With no cached session, the first-intro screen is opened after a 100 ms post; when a
            // session is restored, nothing further is started here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openFirstIntro();
                }
            }, 100);
        }
        // A caller can pass dialog_flag = 1 to show the account-deleted notice; a missing extra
        // defaults to 0, which shows nothing.
        int dialog_flag = getIntent().getIntExtra("dialog_flag", 0);
        showAccountDeletedDialog(dialog_flag);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background fetch, and under the AsyncTask contract a
        // cancelled task does not run onPostExecute, so it will not navigate from a destroyed
        // activity.
        if (userFetchTask != null)
            userFetchTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loading dialog is dismissed and dropped on pause, so the next
        // setSignInProgress(true) builds a fresh one.
        if (loadingDialog != null) {
            if (loadingDialog.isDialogShowing()) {
                loadingDialog.dismissNow();
                loadingDialog = null;
            }
        }
        // Paired with onResume: account callbacks are received only while this activity is in the
        // foreground.
        UserAccountManager.getInstance(this).removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While SIGNING, the listener is not re-added, so account manager events do not race with
        // the authHandler result of the running sign-in.
        if (signInStatus != SIGNIN_STATUS_SIGNING) {
            UserAccountManager.getInstance(this).addListener(this);
        }
    }

    // Initialize AWS Cognito
    private void initCredentials() {
        // The provider is built only to call clear(), which drops the identity ID and credentials
        // that the caching provider keeps in the app's stored preferences; the object itself is
        // discarded.
        CognitoCachingCredentialsProvider tempCredentialsProvider =
                new CognitoCachingCredentialsProvider(this, AppConfig.identityPoolId, AppConfig.awsRegion);

        tempCredentialsProvider.clear();
    }

    private void openForgotPassword() {
        // The current email text, possibly empty, is passed so the reset flow can start prefilled;
        // the result returns under REQUEST_SUB_ACTIVITY_RESET_PASSWORD.
        String email = emailField.getInputString();
        Intent intent = new Intent(this, ForgetPasswordFlowActivity.class);
        intent.putExtra("email", email);
        startActivityForResult(intent, REQUEST_SUB_ACTIVITY_RESET_PASSWORD);
    }

    private SpannableString buildFenrirenLabel() {
        // The leading space is a placeholder that the ImageSpan over index 0 to 1 replaces with
        // the logo, so the label text starts after the icon.
        String fenrirenLabel = " " + getString(R.string.str_signin_with_fenriren);
        SpannableString ss = new SpannableString(fenrirenLabel);
        ss.setSpan(new ImageSpan(this, R.drawable.ic_fenriren_logo), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // Forwards launchDirectingInfo unchanged, so a deep-link target given to this screen
        // reaches the dashboard.
        if (getIntent() != null && getIntent().hasExtra("launchDirectingInfo")) {
            intent.putExtra("launchDirectingInfo", getIntent().getStringExtra("launchDirectingInfo"));
        }
        // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the dashboard
        // does not return to this sign-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openFirstIntro() {
        FirstIntroActivity.startForResult(context, 0, REQUEST_SUB_ACTIVITY_FIRST_INTRO);
        overridePendingTransition(0, 0);
    }

    private void openUserActivity() {
        // Opens UserActivity with action 1 and the stored last-login email; its result comes back
        // under REQUEST_CODE_USER_RESET_PW.
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("action", 1);
        intent.putExtra("email", AppPrefs.getCognitoUserEmail(context));
        startActivityForResult(intent, REQUEST_CODE_USER_RESET_PW);
    }

    private void showVersionLabel() {
        // Initial layout state: only the version text is visible until showSignInViews reveals the
        // form.
        signInGroup.setVisibility(View.INVISIBLE);
        signUpButton.setVisibility(View.INVISIBLE);
        versionText.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // Every clickable view is bound to this activity's onClick, and both input fields route
        // keyboard actions to onEditorAction2.
        signInGroup = findViewById(R.id.viewgroup_signin);

        // sign in / register
        signInButton = findViewById(R.id.textview_signin);
        signUpButton = findViewById(R.id.textview_signup);
        forgotPasswordButton = findViewById(R.id.textview_forgot_pw);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        emailField = findViewById(R.id.edittext_email);
        passwordField = findViewById(R.id.edittext_password);
        emailField.setOnRegexEditorActionListener(this);
        passwordField.setOnRegexEditorActionListener(this);

        fenrirenSignInButton = findViewById(R.id.textview_signin_fenriren);
        fenrirenSignInButton.setOnClickListener(this);
        fenrirenSignInButton.setText(buildFenrirenLabel());

        versionText = findViewById(R.id.textview_version);
        versionText.setText(AppUtil.getVersionName(context));

        showVersionLabel();
    }

    private void showPasswordIncorrectDialog() {
        try {
            // The first listener clears the password and refocuses it for another try; the second
            // listener opens the forgot-password flow with the typed email. A DialogException is
            // only printed.
            DialogHelper.createDialogWithButtonIds(this,
                    R.string.str_general_password_incorrect, android.R.string.ok,
                    R.string.str_signin_forgot_password, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            passwordField.setInputString("");
                            passwordField.requestInputFocus(IntroActivity.this, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            openForgotPassword();
                        }
                    }).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    private void showEmailNotFoundDialog() {
        try {
            // The first listener clears the email field and refocuses it; the second opens
            // sign-up.
            DialogHelper.createDialogWithButtonIds(this,
                    R.string.str_signin_email_not_found, android.R.string.ok,
                    R.string.str_signup_acc_sign_up, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            emailField.setInputString("");
                            emailField.requestInputFocus(IntroActivity.this, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            openSignUp();
                        }
                    }).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared Cognito callback object for every sign-in path. It relies on signInType,
     * signInPassword and thirdPartyResult being set before getSessionInBackground is called.
     */
    AuthenticationHandler authHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
            AppLog.debugTagged(TAG, "onSuccess()");
            // The session and sign-in state are saved before the isFinishing check, so credentials
            // persist even when the activity is already closing.
            accountManager.setSession(userSession);
            saveSignInState();
            if (((Activity) context).isFinishing()) {
                return;
            }
            // Online, the backend user is fetched. Offline, the dashboard opens after delayMillis
            // (2000 ms) only when the current pool user has cached data; otherwise the state
            // becomes FAILED. The success event is sent in all three cases.
            if (ConnectivityUtil.isConnected(context)) {
                userFetchTask = new FetchUserTask();
                userFetchTask.execute();
            } else if (accountManager.hasCachedUser(accountManager.getUserPool().getCurrentUser().getUserId())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToDashboard();
                    }
                }, delayMillis);
            } else {
                setSignInStatus(SIGNIN_STATUS_FAILED);
            }
            AnalyticsTracker.getInstance(context).startEvent("st_sign_in_ok").send();
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            AppLog.debugTagged(TAG, "getAuthenticationDetails()");
            // Email path: a non-empty signInPassword continues the sign-in at once. Without one,
            // for example when no password has been entered yet, the form is shown and the state
            // is reset to INIT so the user can type it.
            if (signInType.equals("email")) {
                if (signInPassword != null && !signInPassword.isEmpty()) {
                    // Pass the user sign-in credentials to the continuation
                    AuthenticationDetails authenticationDetails = new AuthenticationDetails(userId, signInPassword, null);
                    // Allow the sign-in to continue
                    authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                    authenticationContinuation.continueTask();
                } else {
                    //show email signin views
                    showSignInViews();
                    setSignInStatus(SIGNIN_STATUS_INIT);
                }
            } else if (signInType.equals("third_party_auth")) {
                // Third-party path: only the user name goes into validation data with no password;
                // Cognito then issues a custom challenge that authenticationChallenge answers.
                Map<String, String> validationData = new HashMap<>();
                validationData.put("USERNAME", userId);

                // Pass the user sign-in credentials to the continuation
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(userId, validationData, null);

                // Allow the sign-in to continue
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                authenticationContinuation.continueTask();
            } else {
                //show email signin views
                showSignInViews();
                setSignInStatus(SIGNIN_STATUS_INIT);
            }
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            AppLog.debugTagged(TAG, "AuthenticationHandler::getMFACode()");
            //not support need implement
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            Log.v(TAG, "AuthenticationHandler::authenticationChallenge()");
            // answer the challenge with the third-party auth token
            continuation.setChallengeResponse("ANSWER", thirdPartyResult.token);
            continuation.continueTask();
        }

        @Override
        public void onFailure(Exception e) {
            AppLog.debugTagged(TAG, "onFailure():" + e.getMessage());
            e.printStackTrace();
            // Status is set to FAILED before any dialog, which dismisses the loading dialog.
            // NotAuthorizedException and UserNotFoundException get their own dialogs; any other
            // service error code shows no dialog but is still reported.
            String message = accountManager.getErrorMessage(e);
            setSignInStatus(SIGNIN_STATUS_FAILED);
            if (e instanceof AmazonServiceException) {
                String errorCode = ((AmazonServiceException) e).getErrorCode();
                if ("NotAuthorizedException".equals(errorCode)) {
                    showPasswordIncorrectDialog();
                } else if ("UserNotFoundException".equals(errorCode)) {
                    showEmailNotFoundDialog();
                }
                AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance(context)
                        .startEvent("st_sign_in_fail");
                builder.put("errorCode", -1);
                builder.put("errorDesc", errorCode);
                builder.send();
            } else {
                AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance(context)
                        .startEvent("st_sign_in_fail");
                builder.put("errorCode", -1);
                builder.put("errorDesc", message);
                builder.send();
                // Exceptions that are not service errors show the message from getErrorMessage in
                // a plain dialog.
                DialogUtil.showMessageDialog(context, "", message, null);
            }
        }
    };

    private void saveSignInState() {
        // For email sign-in, switching to a different email than the stored one clears cached
        // Cognito credentials first, so the next identity lookup belongs to the new account.
        if (signInType.equals("email") &&
                signInEmail != null) {
            if (!AppPrefs.isCognitoUserEmail(IntroActivity.this, signInEmail))
                initCredentials();
            AppPrefs.setCognitoUserEmail(IntroActivity.this, signInEmail); // save the last login email
            AppPrefs.setAuthMethod(IntroActivity.this, signInType);
        } else if (signInType.equals("third_party_auth")) {
            // For third-party sign-in, the provider's account value is stored as the last login
            // email without any credential clearing.
            AppPrefs.setCognitoUserEmail(IntroActivity.this, thirdPartyResult.account);
            AppPrefs.setAuthMethod(IntroActivity.this, signInType);
        }
    }

    /**
     * Looks up the signed-in user's backend record off the main thread. The result is a parsed
     * response whose status drives navigation, or null when no response was parsed.
     */
    private class FetchUserTask extends AsyncTask<Void, Void, UserJsonParser.MiriLinUserOutput> {

        private Exception exception = null;

        @Override
        protected UserJsonParser.MiriLinUserOutput doInBackground(Void... params) {
            AppLog.debugTagged(TAG, "GetMiriLinUser::doInBackground()");
            try {
                CognitoCredentialsProvider credentialsProvider = accountManager.getCredentialsProvider();
                if (credentialsProvider != null) {
                    // getIdentityId runs on this background thread, and its value becomes both the
                    // user ID kept by the account manager and the key of the request.
                    String identityID = credentialsProvider.getIdentityId();
                    accountManager.setUserId(identityID);
                    AppLog.debugTagged(TAG, "identityID= " + identityID);

                    apiClient = UserAccountManager.getInstance(IntroActivity.this).createIdentityClient(credentialsProvider);
                    if (apiClient != null) {
                        HttpClient httpClient = new UrlHttpClient(new ClientConfiguration());
                        try {
                            // For identity ID X the request goes to AppConfig.apiGatewayUrl with
                            // path service/hems/getUser/X and a user_id header set to X, signed by
                            // the identity client.
                            String resourcePath = "service/hems/getUser/" + identityID;
                            Map<String, String> headers = new HashMap<>();
                            headers.put("user_id", identityID);
                            HttpResponse httpResponse = httpClient.execute(
                                    apiClient.createRequest(AppConfig.apiGatewayUrl, resourcePath, null, headers));
                            return (UserJsonParser.MiriLinUserOutput) new UserJsonParser().parse(httpResponse.getContent());
                        } catch (IOException e) {
                            AppLog.debugTagged(TAG, "GetMiriLinUser::Exception" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch: it disables every input and shows the
            // loading dialog.
            setSignInStatus(SIGNIN_STATUS_PROCESSING);
        }

        @Override
        protected void onPostExecute(UserJsonParser.MiriLinUserOutput output) {
            if (output != null) {
                AppLog.debugTagged(TAG, "GetMiriLinUser::onPostExecute(), " + output
                        .status() + "/" + output.message());
                int status = output.status();
                // Status 200 stores the user data. When the record already lists this app's name,
                // the dashboard opens; otherwise the app is added through updateUser first.
                if (200 == status) {
                    DeviceRegistration userData = output.getData();
                    // update account manager
                    accountManager.setUserData(userData);
                    if (userData.hasAppId(ApplicationHelper.getAppName(IntroActivity.this))) {
                        navigateToDashboard();
                    } else {
                        Map<String, String> map = new HashMap<>();
                        map.put("app_uuid", ApplicationHelper.getAppName(IntroActivity.this));
                        HemsApi.updateUser(context, userData.getUuid(), map,
                                new HemsApi.ApiCallback<DeviceRegistration>() {
                                    @Override
                                    public void onSuccess(DeviceRegistration resultObject) {
                                        AppLog.debugTagged(TAG, "updateUserAppID(): success");
                                        // The app ID is added to the local copy only after the
                                        // server accepts it; on failure the dashboard still opens,
                                        // so the update is tried again at the next sign-in.
                                        accountManager.getUserData().addAppId(ApplicationHelper.getAppName(IntroActivity.this));
                                        navigateToDashboard();
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable, int errorCode) {
                                        AppLog.debugTagged(TAG, "updateUserAppID(): failed");
                                        navigateToDashboard();
                                    }
                                });
                    }
                } else if (404 == status) {
                    // update account manager
                    accountManager.clearUserData();
                    openUserActivity();
                } else {
                    setSignInStatus(SIGNIN_STATUS_FAILED);
                }
            } else {
                AppLog.debugTagged(TAG, "GetMiriLinUser::onPostExecute(), NULL");
                if (exception != null)
                    AppLog.debugTagged(TAG, "GetMiriLinUser::onPostExecute(), Exception, " +
                            exception.getMessage());
                // has a cached user data
                if (accountManager.hasCachedUser(accountManager.getUserPool().getCurrentUser().getUserId())) {
                    navigateToDashboard();
                } else {
                    setSignInStatus(SIGNIN_STATUS_FAILED);
                }
            }
        }
    }

    @Override
    public void onLoginSucceeded(String userId) {
        AppLog.debugTagged(TAG, "onLoginSuccess()");
        setSignInStatus(SIGNIN_STATUS_SUCCESS);
        new android.os.Handler().postDelayed(new Runnable() {
                                                 public void run() {
                                                     openDashboard();
                                                 }
                                             }, 1000);

    }

    private void setSignInStatus(final int status) {
        // The status is stored first, so onResume sees the new value even when the UI update below
        // fails.
        AppLog.debugTagged(TAG, "onSignInStatusChange(): " + status);
        signInStatus = status;
        switch (status) {
            // INIT and any unknown value re-enable all inputs and hide the loading dialog.
            case SIGNIN_STATUS_INIT:
            default:
                // reset ui status
                signInButton.setEnabled(true);
                signUpButton.setEnabled(true);
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                forgotPasswordButton.setEnabled(true);
                fenrirenSignInButton.setEnabled(true);
                setSignInProgress(false);
                break;
            case SIGNIN_STATUS_FAILED:
                // reset ui status
                signInButton.setEnabled(true);
                signUpButton.setEnabled(true);
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                forgotPasswordButton.setEnabled(true);
                fenrirenSignInButton.setEnabled(true);
                // updateProgressDialog with false only dismisses the loading dialog; the fail
                // message ID is not displayed by it.
                updateProgressDialog(R.string.str_signin_signing_fail, false);
                break;
            case SIGNIN_STATUS_SIGNING:
                // Unlike PROCESSING, signing leaves the forgot-password button enabled.
                signInButton.setEnabled(false);
                signUpButton.setEnabled(false);
                emailField.setEnabled(false);
                passwordField.setEnabled(false);
                fenrirenSignInButton.setEnabled(false);
                setSignInProgress(true);
                break;
            case SIGNIN_STATUS_PROCESSING:
            case SIGNIN_STATUS_SIGNING_OUT:
                signInButton.setEnabled(false);
                signUpButton.setEnabled(false);
                emailField.setEnabled(false);
                passwordField.setEnabled(false);
                forgotPasswordButton.setEnabled(false);
                fenrirenSignInButton.setEnabled(false);
                setSignInProgress(true);
                break;
            case SIGNIN_STATUS_SUCCESS:
                signInButton.setEnabled(false);
                signUpButton.setEnabled(false);
                emailField.setEnabled(false);
                passwordField.setEnabled(false);
                forgotPasswordButton.setEnabled(false);
                fenrirenSignInButton.setEnabled(false);
                // Success hides the loading dialog and starts schema loading through SetupManager
                // with no callback.
                setSignInProgress(false);
                // load schema
                SetupManager.getInstance(this).loadSchema(null);
                break;
        }

    }

    private void showAccountDeletedDialog(int dialog_flag) {
        // Only flag value 1 triggers the notice; it is posted 100 ms later so the dialog is
        // created after onCreate returns.
        if (dialog_flag == 1) {
            handler.postDelayed(()->{
                try {
                    DialogHelper.createDialogFromResIds(this,
                            R.string.account_deleted,
                            R.string.str_general_ok, null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            }, 100);
        }
    }

    private void navigateToDashboard() {
        // Going through SUCCESS first disables input and starts schema loading before the
        // dashboard replaces this task.
        setSignInStatus(SIGNIN_STATUS_SUCCESS);
        openDashboard();
    }

    private void signInWithEmail() {

        // The email is checked before the password; the first invalid field gets focus and nothing
        // is sent.
        if (!emailField.isValid()) {
            emailField.requestInputFocus(IntroActivity.this, false);
            return;
        }
        if (!passwordField.isValid()) {
            passwordField.requestInputFocus(IntroActivity.this, false);
            return;
        }

        String email = emailField.getInputString();
        signInPassword = passwordField.getInputString();

        signInEmail = email.toLowerCase();
        CognitoUser user = accountManager.getUserPool().getUser(signInEmail);
        // Sign-in starts only when the pool returns a user and that user's getUserId() is non-null.
        // Otherwise a not-found toast is shown.
        if (user != null && user.getUserId() != null) {
            setSignInStatus(SIGNIN_STATUS_SIGNING);
            user.getSessionInBackground(authHandler);
        } else {
            ToastUtil.showToast(this, getString(R.string.str_signin_user_not_found));
        }
    }

    private void signInWithFenriren() {
        Intent intent = new Intent(this, ThirdPartyAuthActivity.class);
        // The provider extra is fixed to "fenriren". The result comes back under
        // REQUEST_SUB_ACTIVITY_AUTH as JSON in EXTRA_AUTH_RESULT.
        intent.putExtra("extra_provider", "fenriren");
        startActivityForResult(intent, REQUEST_SUB_ACTIVITY_AUTH);
    }

    private void signOutCurrentUser() {
        // Signs out only when the account manager has a current user; with none, nothing happens.
        CognitoUser user = accountManager.getCurrentUser();
        if (user != null) {
            user.signOut();
        }
    }

    private void openSignUp() {
        // Sign-up opens only while connected; its result returns under REQUEST_CODE_SIGN_UP.
        // Offline, a connection-error dialog is shown.
        if (ConnectivityUtil.isConnected(context)) {
            FirstSetupWizardActivity.start(this,REQUEST_CODE_SIGN_UP);
            overridePendingTransition(0, 0);

        } else {
            DialogUtil.showMessageDialog(context, getString(R.string.str_general_error),
                    getString(R.string.str_general_server_connection_fail), null);
        }
    }

    private void showSignInViews() {
        // Reverses showVersionLabel: the form and sign-up button become visible and the version
        // text is hidden.
        signInGroup.setVisibility(View.VISIBLE);
        signUpButton.setVisibility(View.VISIBLE);
        versionText.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onEditorAction2(RegexEditText v, int actionId, KeyEvent event) {
        if (v == emailField) {
            // NEXT on the email field moves focus to the password only when the email is valid,
            // and it is consumed either way, so an invalid email keeps focus.
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                if (v.isValid())
                    passwordField.requestInputFocus(IntroActivity.this, false);
                return true;
            }
        } else if (v == passwordField) {
            if (EditorInfo.IME_ACTION_DONE == actionId ||
                    EditorInfo.IME_ACTION_GO == actionId) {
                passwordField.requestInputFocus(IntroActivity.this, true);
            }
        }
        // Returning false leaves the event unhandled, so the default editor action still runs for
        // the password field and for other actions.
        return false;
    }

    private void setSignInProgress(boolean progress) {
        // Both showing and hiding use the signing-in text; the text only matters when a new dialog
        // is created.
        updateProgressDialog(R.string.str_signin_signing_in, progress);
    }

    private void updateProgressDialog(int message, boolean showProgress) {
        AppLog.debugTagged(TAG, "updateSignInStatus(): " + "showProgress=" + showProgress);
        if (showProgress) {
            // A dialog is created only when none exists. An already visible dialog is kept as it
            // is and its message is not changed.
            if (loadingDialog == null) {
                try {
                    loadingDialog = DialogHelper.createOptionDialog(this, new StateDialogBuilder
                            .StateListener() {
                        @Override
                        public void onDialogTimeout(StateDialogBuilder dialog) {
                            // When the dialog reports its timeout, it dismisses
                            // itself.
                            dialog.dismissNow();
                        }

                        @Override
                        public void onButtonClick(DialogInterface dialog, StateDialogBuilder
                                .ButtonType type, int which) {
                        }
                    }, message);
                    // The dialog cannot be cancelled by back or by an outside touch, and it is set
                    // to close itself after 30000 ms (30 s), when its timeout callback dismisses
                    // it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.setTouchOutsideCancelable(false);
                    loadingDialog.setAutoDismiss(30000L, true);
                    loadingDialog.show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            } else {
                AppLog.debugTagged("QTest", "need show loadingDialog but dialog is not null.");
            }
        } else {
            if (loadingDialog != null) {
                // Setting the field to null after dismissal lets the next show request build a new
                // dialog instead of reusing a dismissed one.
                loadingDialog.dismissNow();
                loadingDialog = null;
            }
        }
    }
}
