package com.quavofen.ecogenie.ui.singup.model;

/**
 * Holds the three sign-up fields. Each starts as an empty string until setValues replaces all
 * three together.
 */
public class SignUpInfo {
    private String nickname = "";
    private String email = "";
    private String phone = "";

    public void setValues(String nickname, String email, String phone) {
        this.nickname = nickname;
        this.email = email;
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

}
