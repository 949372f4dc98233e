/*
 * Sign-up screen contract: gets its presenter via onValue, then shows loading, errors, and sign-in
 * or confirmation.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.ValueCallback;

public interface SignUpView extends ValueCallback<SignUpPresenter> {

   void setLoading(boolean loading);

   void showError(String msg);

   void goToSignIn(String userId, String password);

   void showConfirmation(String userId, String email, String password, String msg);
}
