/*
 * Registers a new account in a Cognito user pool and reports the outcome to a SignUpView. signUp
 * builds the email, locale and profile attributes and draws a random id as the pool username. It
 * stores the id, lowercased email and password in the SignUpInfo form, then starts an asynchronous
 * registration. SignUpCallback then clears the loading state and sends the view to sign-in, to
 * confirmation, or to an error. The confirmation branch reads its values back from the form rather
 * than from the callback's fields, so the form passed in must be the one signUp filled.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import android.content.Context;

import app.log.AppPrefs;
import app.account.session.UserAccountManager;
import app.log.AppLog;
import app.analytics.AnalyticsTracker;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.quavofen.nextenergy.R;
import com.quavofen.ecogenie.ui.singup.model.SignUpInfo;

import java.util.Locale;
import java.util.UUID;

public class SignUpPresenterImpl implements SignUpPresenter {

   private Context context;
   private SignUpView view;
   private UserAccountManager accountManager;
   private SignUpInfo form;

   /**
    * Registers itself with the view through onValue before the other fields are set, so the view
    * holds the presenter from construction on; the AnalyticsTracker instance fetched here is
    * discarded.
    */
   public SignUpPresenterImpl(Context context, SignUpInfo form, SignUpView view) {
      this.context = context;
      //view
      this.view = view;
      view.onValue(this);
      // analytics
      AnalyticsTracker.getInstance(context);
      //model
      accountManager = UserAccountManager.getInstance(context);
      this.form = form;
   }

   /**
    * Nothing to prepare; the flow begins only when the view calls signUp.
    */
   @Override
   public void start() {
   }

   @Override
   public void signUp(String email, String password) {

      AppLog.debugTagged("SignUp", "signUp");

      CognitoUserAttributes userAttributes = new CognitoUserAttributes();
      userAttributes.addAttribute("email", email);
      userAttributes.addAttribute("locale", Locale.getDefault().toString());
      userAttributes.addAttribute("profile", "mirilin");

      // A fresh random id is drawn on every call, so retrying sign-up attempts registration under
      // a new username rather than reusing the earlier one.
      String userId = UUID.randomUUID().toString();    // use uuid as user id
      // For example "AbC" becomes "abc"; this lowercased value, not the raw email sent as an
      // attribute, is what the form and the callback carry.
      String alias = email.toLowerCase();       // use email as alias

      view.setLoading(true);
      // Stored before the request starts so the callback's confirmation branch can read the same
      // id, email and password back from the form.
      form.setValues(userId, alias, password);

      CognitoUserPool userPool = accountManager.getUserPool();
      // Validation data is passed as null; the callback receives the lowercased alias in its email
      // slot.
      userPool.signUpInBackground(userId, password, userAttributes, null, new SignUpCallback(userId, alias, password));
   }

   /**
    * Carries the values of one sign-up attempt; both handlers run after signUpInBackground
    * finishes and clear the loading state before doing anything else.
    */
   class SignUpCallback implements SignUpHandler {
      private final String userId;
      private final String email;
      private final String password;

      public SignUpCallback(String userId, String email, String password) {
         this.userId = userId;
         this.email = email;
         this.password = password;
      }

      // Call back for sign-up
      // On success, verify. Otherwise, show error message
      @Override
      public void onSuccess(CognitoUser cognitoUser, SignUpResult signUpResult) {
         // A user the pool already reports as confirmed needs no code and goes straight to sign-in
         // with the generated id; otherwise the view is sent to enter the emailed code. The
         // success analytics event is sent only in that unconfirmed branch.
         boolean userConfirmed = signUpResult.getUserConfirmed();
         view.setLoading(false);
         if (userConfirmed) {
            //User already confirmed
            view.goToSignIn(userId, password);
         } else {
            //map userId to device email
            AppPrefs.putMapValue(context, userId, email);
            String msg = String.format(context.getString(R.string.str_signup_verify_email_subtitle), email);
            view.showConfirmation(form.getUserId(), form.getEmail(), form.getPassword(), msg);

            AnalyticsTracker.getInstance(context).event("st_sign_up_ok").send();
         }
      }

      // Sign-up failed, check the failure reason and notify
      @Override
      public void onFailure(Exception exception) {
         view.setLoading(false);
         // Starts from the account manager's readable message; service failures get their error
         // code appended, e.g. message "Failed" with code "X" becomes "Failed (X)".
         String error = accountManager.getErrorMessage(exception);
         // AmazonServiceException is tested first because it extends AmazonClientException, so the
         // second branch catches only client-side failures, which report the message itself as
         // errorDesc. Any other exception is still shown but sends no analytics event.
         if (exception instanceof AmazonServiceException) {
            AmazonServiceException e = (AmazonServiceException) exception;
            String code = e.getErrorCode();
            error = error + " (" + code + ")";

            AnalyticsTracker.Event event = AnalyticsTracker.getInstance(context)
                  .event("st_sign_up_fail");
            event.put("errorCode", -1);
            event.put("errorDesc", code);
            event.send();

         } else if (exception instanceof AmazonClientException) {
            AnalyticsTracker.Event event = AnalyticsTracker.getInstance(context)
                  .event("st_sign_up_fail");
            event.put("errorCode", -1);
            event.put("errorDesc", error);
            event.send();
         }
         view.showError(error);
      }
   }
}
