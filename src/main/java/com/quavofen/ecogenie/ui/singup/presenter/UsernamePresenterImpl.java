/*
 * Lets a signed-up user pick a username and stores it in the cloud user record through background
 * tasks. The flowMode integer chooses the path. In mode 0, start signs in with the email and
 * password from the params map and submit creates the cloud user. In mode 1, start only sets the
 * subtitle and submit updates the existing user. A successful create switches flowMode to 1, so a
 * later submit updates instead of creating again. Both tasks skip the request unless the account
 * manager has a credentials provider and reports a signed-in session; SignInHandler stores the
 * session it receives there.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;

import app.account.session.UserAccountManager;
import app.util.ApplicationHelper;
import app.log.AppLog;
import app.log.UserApiClient;
import app.log.ConnectivityUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class UsernamePresenterImpl implements UsernamePresenter {

   private Context context;
   private UserAccountManager accountManager;
   private UsernameView view;

   /**
    * Only 0 and 1 are acted on: start does nothing for any other value, while submit treats every
    * non-zero value like 1.
    */
   private int flowMode;
   /**
    * Expected keys are "email" in both modes and "password" in mode 0; a missing key yields null.
    */
   private Map<String, String> params;

   public UsernamePresenterImpl(Context context, UsernameView view, int flowMode, Map<String, String> data) {
      this.context = context;
      //view
      this.view = view;
      view.onValue(this);
      //model
      this.accountManager = UserAccountManager.getInstance(context);
      //parameter
      this.flowMode = flowMode;
      this.params = data;
   }

   @Override
   public void start() {
      // In mode 0 the subtitle set here is replaced at once by the signing-in text inside signIn,
      // and SignInHandler.onSuccess puts it back once the session arrives.
      switch (flowMode) {
         case 0:  // after sign up successfully
            String password = params.get("password");
            String email = params.get("email");
            view.setSubtitle(String.format(context.getString(R.string.str_signup_set_username_subtitle), email));
            signIn(email, password);
            break;
         case 1:  // cloud user already created
            email = params.get("email");
            view.setSubtitle(String.format(context.getString(R.string.str_signup_set_username_subtitle), email));
            break;
      
      }
   }

   @Override
   public void createUser(final String email, final String username) {
      // The request map sent to the user API; the picture and project are fixed values, while mode
      // and provider come from the account manager's current state.
      Map<String, String> args = new HashMap<>();
      args.put("app_uuid", ApplicationHelper.getAppName(context));
      args.put("username", username);
      args.put("email", email);
      args.put("mode", accountManager.getUserTypeName());
      args.put("provider_name", accountManager.getProviderName());
      args.put("project", "mirilin");
      args.put("picture", "app://avatar1.png");
      new CreateUserTask(context).execute(args);
   }

   /**
    * Looks the pool user up by email rather than by a generated id, and hands the password to
    * SignInHandler for when the SDK asks for credentials.
    */
   public void signIn(String email, final String password) {
      view.setSubtitle(context.getString(R.string.str_signin_signing_in));
      // Prior auth state is cleared before the new attempt; the new session is stored only in
      // SignInHandler.onSuccess.
      accountManager.clearAuthState();
      CognitoUserPool userPool = accountManager.getUserPool();
      CognitoUser cognitoUser = userPool.getUser(email);
      cognitoUser.getSessionInBackground(new SignInHandler(password));
   }

   @Override
   public void submit(String email, String username){

      // Empty or null inputs end the call silently, with no error shown and no task started.
      if (TextUtils.isEmpty(email)) {
         return;
      }
      if (TextUtils.isEmpty(username)) {
         return;
      }

      // Mode 0 creates the cloud user; every other mode updates it, sending only app id, email,
      // username and picture.
      if (flowMode == 0) {
         createUser(email,username);
      } else {
         // update cloud username
         Map<String, String> args = new HashMap<>();
         args.put("app_uuid", ApplicationHelper.getAppName(context));
         args.put("email",email);
         args.put("username",username );
         args.put("picture", "app://avatar1.png");
         new UpdateUserTask(context).execute(args);
      }
   }

   /**
    * Runs the update request off the main thread; onPreExecute and onPostExecute run on the UI
    * thread around doInBackground, so the loading indicator brackets the request.
    */
   private class UpdateUserTask extends AsyncTask<Map<String, String>, Void, UserJsonParser.MiriLinUserOutput> {

      private CognitoCredentialsProvider credentials = null;
      private UserApiClient userApi;
      /**
       * Set only when the request throws; it stays null when the call is skipped for missing
       * credentials, no session or no connection.
       */
      private Exception error = null;

      public UpdateUserTask(Context context) {
      }

      @Override
      protected UserJsonParser.MiriLinUserOutput doInBackground(Map<String, String>... params) {

         credentials = accountManager.getCredentialsProvider();

         // Without credentials or a signed-in session the request is skipped and null is returned,
         // which onPostExecute shows as the generic failure.
         if (credentials != null && accountManager.isSignedIn()) {
            try {
               if (ConnectivityUtil.isInternetReachable()) {
                  userApi = new UserApiClient(credentials);
                  // Only the first map passed to execute is sent.
                  return userApi.updateUser(params[0]);
               }
            } catch (IOException e) {
               this.error = e;
               e.printStackTrace();
            } catch (Exception e) {
               this.error = e;
               e.printStackTrace();
            }
         }
         return null;
      }

      @Override
      protected final void onPreExecute() {
         super.onPreExecute();
         view.setLoading(true);
      }

      @Override
      protected void onPostExecute(UserJsonParser.MiriLinUserOutput result) {
         view.setLoading(false);

         // A non-null result means the server answered: status 200 stores the returned user data
         // and tells the view, while any other status shows the server's own message.
         if (result != null) {
            if (result.status() == 200) {
               //update device registration info
               accountManager.setUserData(result.getData());
               view.onProfileUpdated();
            } else {
               view.showError(result.message());
            }

         } else {
            String error = context.getString(R.string.str_settings_update_personal_info_fail);
            // The no-internet text is used only when the request threw UnknownHostException; an
            // unreachable network detected before the call leaves error null and gets the generic
            // text.
            if (this.error != null && this.error instanceof UnknownHostException) {
               error = context.getString(R.string.str_general_no_internet_capability);
            }
            view.showError(error);
         }
      }
   }

   /**
    * Same request flow as UpdateUserTask, but it calls createUser and logs why a request was
    * skipped.
    */
   private class CreateUserTask extends AsyncTask<Map<String, String>, Void, UserJsonParser.MiriLinUserOutput> {
      private Context context;
      private CognitoCredentialsProvider credentials = null;
      private UserApiClient userApi;
      private Exception error = null;

      public CreateUserTask(Context context) {
         this.context = context;
      }

      @Override
      protected UserJsonParser.MiriLinUserOutput doInBackground(Map<String, String>... params) {

         credentials = accountManager.getCredentialsProvider();

         if (credentials != null && accountManager.isSignedIn()) {
            try {
               if (ConnectivityUtil.isInternetReachable()) {
                  AppLog.debugTagged("SignUp", params[0].toString());
                  userApi = new UserApiClient(credentials);
                  return userApi.createUser(params[0]);
               } else {
                  AppLog.info("SignUp", "CreateUserTask:: No internet capability");
               }
            } catch (IOException e) {
               this.error = e;
               e.printStackTrace();
            } catch (Exception e) {
               this.error = e;
               e.printStackTrace();
            }
         } else {
            // Logs both conditions so a skipped request can be traced to the missing provider or
            // the invalid session.
            AppLog.info("SignUp", "CreateUserTask::credentialsProvider:" + credentials +
                  ", session valid:" + accountManager.isSignedIn());
         }
         return null;
      }

      @Override
      protected final void onPreExecute() {
         super.onPreExecute();
         view.setLoading(true);
      }

      @Override
      protected void onPostExecute(UserJsonParser.MiriLinUserOutput result) {
         view.setLoading(false);
         if (result != null) {
            AppLog.debugTagged("SignUp", "CreateUserTask:: (" + result.status() + ") " + result.message());
            if (result.status() == 200) {
               // Switching to mode 1 makes the next submit update the user just created instead of
               // creating it a second time.
               flowMode = 1;
               //update cloud device registration
               accountManager.setUserData(result.getData());
               view.onProfileUpdated();
            } else {
               view.showError(result.message());
            }
         } else {
            AppLog.debugTagged("SignUp", "error");
            String error = context.getString(R.string.str_settings_update_personal_info_fail);
            if (this.error != null && this.error instanceof UnknownHostException) {
               error = context.getString(R.string.str_general_no_internet_capability);
            }
            view.showError(error);
         }
      }
   }

   /**
    * Handles the session request started by signIn, holding the password it supplies when the SDK
    * asks for credentials.
    */
   class SignInHandler implements AuthenticationHandler {
      private final String password;

      public SignInHandler(String password) {
         this.password = password;
      }

      @Override
      public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {

         // The session is stored before onSignedIn, so the view is told only once the account
         // manager holds it.
         accountManager.setSession(cognitoUserSession);

         // Restores the username subtitle that signIn replaced with the signing-in text; in mode 1
         // start never calls signIn.
         if (flowMode == 0) {
            String email = params.get("email");
            view.setSubtitle(String.format(context.getString(R.string.str_signup_set_username_subtitle), email));
         }
         view.onSignedIn();
      }

      @Override
      public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
         // TextUtils.isEmpty covers both null and "", e.g. a params map without a "password" key;
         // then the continuation is never resumed, so sign-in stops here with only the loading
         // state cleared and no error shown.
         if (TextUtils.isEmpty(password)) {
            view.setLoading(false);
         } else {
            AuthenticationDetails authDetails = new AuthenticationDetails(userId, password, null);
            continuation.setAuthenticationDetails(authDetails);
            continuation.continueTask();
         }
      }

      @Override
      public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
      }

      @Override
      public void authenticationChallenge(ChallengeContinuation continuation) {

      }

      @Override
      public void onFailure(Exception exception) {
         view.setLoading(false);
         // Only service errors reach the view, using the exception's full message; any other
         // failure just clears the loading state.
         if (exception instanceof AmazonServiceException) {
            AmazonServiceException e = (AmazonServiceException) exception;
            view.showError(e.getMessage());

         }
      }
   }
}
