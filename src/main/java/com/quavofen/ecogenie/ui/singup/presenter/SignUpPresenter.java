/*
 * Contract for a presenter that registers a new account from email and password.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.Startable;

public interface SignUpPresenter<V extends SignUpView> extends Startable {

   void signUp(String email, String password);
}
