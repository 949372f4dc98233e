/*
 * Holds the code and message of an account-deletion result.
 */
package com.quavofen.ecogenie.ui.user.deleteaccount.data;

public class DeleteAccountResult {
    public String code;
    public String message;
}
