/*
 * Drives the email-confirmation step after sign-up, reading id, email and password from the
 * SignUpInfo form filled during sign-up. verifyCode and resendCode address the pool user by the
 * form's id and report through the confirmHandler and resendHandler fields. autoSignIn addresses
 * the user by the form's email and stores the resulting session. createUser posts the form's email
 * as both username and email to the user API in a background task whose success sends the view to
 * goToVerify.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.AliasExistsException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;
import com.quavofen.ecogenie.ui.singup.model.SignUpInfo;

import app.account.session.UserAccountManager;
import app.util.ApplicationHelper;
import app.log.AppLog;
import app.log.UserApiClient;
import app.log.ConnectivityUtil;
import app.analytics.AnalyticsTracker;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class VerifyPresenterImpl implements VerifyPresenter {

   private Context context;
   private UserAccountManager accountManager;
   private VerifyView view;

   /**
    * Final and shared: every request and handler reads id, email and password from it at the
    * moment it runs, not at construction.
    */
   private final SignUpInfo form;

   public VerifyPresenterImpl(Context context, SignUpInfo form, VerifyView view) {
      this.context = context;
      //view
      this.view = view;
      view.onValue(this);
      //model
      accountManager = UserAccountManager.getInstance(context);
      this.form = form;
   }

   @Override
   public void start() {
   }

   @Override
   public void resendCode() {
      // The form's userId must be the id the account was registered under, since the pool
      // user is looked up by it.
      String userId = form.getUserId();
      view.setLoading(true);
      CognitoUserPool userPool = accountManager.getUserPool();
      CognitoUser cognitoUser = userPool.getUser(userId);
      // resendHandler reports the outcome; on success it shows the verify subtitle again as a
      // message.
      cognitoUser.resendConfirmationCodeInBackground(resendHandler);
   }

   @Override
   public void verifyCode(String code) {

      String userId = form.getUserId();
      view.setLoading(true);
      CognitoUserPool userPool = accountManager.getUserPool();
      CognitoUser cognitoUser = userPool.getUser(userId);

      // The false argument is the SDK's forcedAliasCreation flag, so an email already used as
      // another user's alias is not taken over; that case reaches confirmHandler as
      // AliasExistsException.
      cognitoUser.confirmSignUpInBackground(code, false, confirmHandler);
   }

   @Override
   public void autoSignIn() {
      String email = form.getEmail();
      String password = form.getPassword();

      // Prior auth state is cleared before the attempt; the new session is saved only by
      // SignInHandler.onSuccess, after the email cache.
      accountManager.clearAuthState();

      CognitoUserPool userPool = accountManager.getUserPool();
      CognitoUser cognitoUser = userPool.getUser(email);

      // If the pool returns no user, or one without an id, nothing happens: no request, no loading
      // change and no error.
      if (cognitoUser != null) {
         if (cognitoUser.getUserId() != null) {
            AuthenticationHandler auth = new SignInHandler(password);
            cognitoUser.getSessionInBackground(auth);
         }
      }

   }


   /**
    * Same request and error handling as the username screen's create task, but a successful create
    * stores the user data and sends the view to goToVerify with the form's email.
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
               accountManager.setUserData(result.getData());
               view.goToVerify(form.getEmail());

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

   @Override
   public void createUser() {

      // The form's email fills both username and email, so the cloud user starts out named after
      // its email; the other fields match the username screen's create request.
      Map<String, String> args = new HashMap<>();
      args.put("app_uuid", ApplicationHelper.getAppName(context));
      args.put("username", form.getEmail());
      args.put("email", form.getEmail());
      args.put("mode", accountManager.getUserTypeName());
      args.put("provider_name", accountManager.getProviderName());
      args.put("project", "mirilin");
      args.put("picture", "app://avatar1.png");
      new CreateUserTask(context).execute(args);
   }

   /**
    * Created during construction, since field initializers run before the constructor body, and
    * reused by every verifyCode call.
    */
   GenericHandler confirmHandler = new GenericHandler() {

      // verify code success
      @Override
      public void onSuccess() {
         AppLog.debugTagged("SignUp", "verify success");
         view.showDetails(form.getUserId(), form.getEmail(), form.getPassword());
         AnalyticsTracker.getInstance(context).event("st_verification_code_ok");
      }

      // verify code failed
      @Override
      public void onFailure(Exception exception) {
         // Stays empty for exceptions that are not service errors, so their analytics errorDesc is
         // "".
         String errorCode = "";
         if (exception instanceof AmazonServiceException) {
            AmazonServiceException e = (AmazonServiceException) exception;
            errorCode = e.getErrorCode();
            AppLog.errorTagged("SignUp", "verify fail: " + errorCode);
         }
         view.setLoading(false);

         // Only AliasExistsException gets its own view call; code mismatches and all other
         // failures go through toErrorMessage, which picks the text by type.
         if (exception instanceof CodeMismatchException) {
            view.showError(toErrorMessage(exception));
         } else if (exception instanceof AliasExistsException) {
            view.showAliasExists();
         } else {
            view.showError(toErrorMessage(exception));
         }

         // Sent for every failure, with a fixed errorCode of -1 and the service code, if any, as
         // errorDesc.
         AnalyticsTracker.Event event = AnalyticsTracker.getInstance(context).event("st_verification_code_fail");
         event.put("errorCode", -1);
         event.put("errorDesc", errorCode);
         event.send();
      }
   };

   /**
    * Created once at construction and reused by every resendCode call; on failure the view gets
    * one fixed message whatever the exception.
    */
   VerificationHandler resendHandler = new VerificationHandler() {

      @Override
      public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
         // Successfully resent the confirmation code
         String email = form.getEmail();
         String msg = String.format(context.getString(R.string.str_signup_verify_email_subtitle), email);
         view.setLoading(false);
         view.showMessage(msg);
         AppLog.debugTagged("SignUp", "VerificationHandler::onSuccess(): " + msg);

      }

      @Override
      public void onFailure(Exception exception) {
         view.setLoading(false);
         view.showError(context.getString(R.string.str_signup_request_confirm_code_fail));
      }
   };

   private String toErrorMessage(Exception exception) {
      // The two specific types are tested before AmazonServiceException because they extend it and
      // would otherwise get the generic text. Example: a service error with code "X" yields the
      // generic confirm-failed text followed by " (X)", while a non-service exception yields the
      // generic text alone.
      if (exception instanceof AliasExistsException) {
         return context.getString(R.string.str_signup_alias_exist);

      } else if (exception instanceof CodeMismatchException) {
         return context.getString(R.string.str_signup_verify_error_mismatch);

      } else if (exception instanceof AmazonServiceException) {
         AmazonServiceException e = (AmazonServiceException) exception;
         String code = e.getErrorCode();
         return String.format("%1$s (%2$s)", context.getString(
               R.string.str_general_acc_confirm_failed), code);
      } else {
         return String.format("%1$s", context.getString(R.string.str_general_acc_confirm_failed));
      }
   }

    /**
     * Answers the session request started by autoSignIn with the form's password.
     */
    class SignInHandler implements AuthenticationHandler {
      private final String password;

      public SignInHandler(String password) {
         this.password = password;
      }

      @Override
      public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {

         // The e-mail is stored first: storing a new one clears the auth state, session included.
         accountManager.saveSignInUserCache(form.getEmail());
         accountManager.setSession(cognitoUserSession);
         view.onSignedIn();

    }

      @Override
      public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {

         // Always supplies the stored password, with no empty check, together with the user id the
         // SDK passes in.
         AuthenticationDetails authDetails = new AuthenticationDetails(userId, password, null);
         authenticationContinuation.setAuthenticationDetails(authDetails);
         authenticationContinuation.continueTask();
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
         // Only service errors are shown, using just the service's own error text; other failures
         // only clear the loading state.
         if (exception instanceof AmazonServiceException) {
            AmazonServiceException e = (AmazonServiceException) exception;
            view.showError(e.getErrorMessage());

         }
      }
   }

   
}
