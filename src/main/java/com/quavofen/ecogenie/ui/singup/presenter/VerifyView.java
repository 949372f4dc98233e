/*
 * Verification screen contract: gets its presenter via onValue, shows loading, messages and
 * errors, and moves on after confirmation, cloud user creation or sign-in.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.ValueCallback;

public interface VerifyView extends ValueCallback<VerifyPresenter> {

   void setLoading(boolean loading);

   void showMessage(String msg);

   void showError(String msg);

   void showAliasExists();

   void showDetails(String userId, String email, String password);

   void goToVerify(String msg);

   void onSignedIn();
}
