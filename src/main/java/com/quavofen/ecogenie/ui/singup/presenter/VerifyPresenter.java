/*
 * Presenter contract: confirms a new account by code, resends codes, signs in and creates the
 * cloud user.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.Startable;

public interface VerifyPresenter<V extends VerifyView> extends Startable {

    void autoSignIn();

    void verifyCode(String code);

    void resendCode();

    void createUser();
}
