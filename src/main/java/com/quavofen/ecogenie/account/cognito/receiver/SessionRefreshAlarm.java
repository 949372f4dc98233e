/*
 * Broadcast receiver that, on each delivery, installs a Cognito authentication handler on the
 * UserAccountManager instance for the receiving context. Only a successful authentication has an
 * effect: the new session is logged and stored on the manager. The credential, MFA-code, challenge
 * and failure callbacks are left empty.
 */
package com.quavofen.ecogenie.account.cognito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.account.session.UserAccountManager;
import app.log.AppLog;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

public class SessionRefreshAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive only replaces the handler and returns; a session is stored later, if and when
        // an authentication that uses this handler succeeds.
        UserAccountManager.getInstance(context).setAuthHandler(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                AppLog.debugTagged("SessionRefreshAlarm", "get new cognito user session");
                // The session from the success callback becomes the one the manager holds.
                UserAccountManager.getInstance(context).setSession(userSession);
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {

            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {

            }

            @Override
            public void onFailure(Exception exception) {

            }
        });
    }
}
