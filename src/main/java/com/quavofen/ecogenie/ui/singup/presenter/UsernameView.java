/*
 * Username screen contract: gets its presenter via onValue, shows subtitle, loading and errors,
 * and hears of sign-in or saved profile.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.ValueCallback;

public interface UsernameView extends ValueCallback<UsernamePresenter> {

    void setSubtitle(String text);

    void setLoading(boolean loading);

    void showError(String msg);

    void onProfileUpdated ();

    void onSignedIn();

}
