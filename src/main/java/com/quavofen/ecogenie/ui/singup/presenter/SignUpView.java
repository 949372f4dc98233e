package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.ValueCallback;

public interface SignUpView extends ValueCallback<SignUpPresenter> {

   void setLoading(boolean loading);

   void showError(String msg);

   /**
    * The first argument receives the generated user id, not the email.
    */
   void goToSignIn(String email, String password);

   void showConfirmation(String nickName, String email, String phone, String msg);
}
