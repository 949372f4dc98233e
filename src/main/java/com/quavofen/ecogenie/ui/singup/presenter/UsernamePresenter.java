/*
 * Presenter contract for choosing a username, either creating or updating the cloud user.
 */
package com.quavofen.ecogenie.ui.singup.presenter;

import app.callbacks.Startable;

public interface UsernamePresenter<V extends UsernameView> extends Startable {

    void submit(String email, String username);

    void createUser(String email, String username);
}
