/*
 * Holds the token, account and error code of a third-party sign-in, error_code mapped by Gson.
 */
package com.quavofen.ecogenie.ui.user.thirdpartyauth.data;

import com.google.gson.annotations.SerializedName;

public class ThirdPartyAuthResult {
    public String token;
    public String account;
    @SerializedName(value = "error_code")
    public String errorCode;
}
