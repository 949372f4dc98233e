/*
 * Holds a user id, email and password together, each starting as an empty string.
 */
package com.quavofen.ecogenie.ui.singup.model;

public class SignUpInfo {
    private String userId = "";
    private String email = "";
    private String password = "";

    /**
     * Replaces all three values at once, storing each exactly as given.
     */
    public void setValues(String userId, String email, String password) {
        this.userId = userId;
        this.email = email;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

}
