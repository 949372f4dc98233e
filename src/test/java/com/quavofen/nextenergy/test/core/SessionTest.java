/*
 * Drives UserAccountManager through a full session life cycle. Sign-in and user creation come
 * first, then a user sync that caches the record. A simulated restart restores the session from
 * cache and refreshes it. The refresh alarm's PendingIntent is fired by hand, and after sign-out a
 * refresh must fail. A Heard listener collects callbacks as strings, and the test polls them with
 * waitFor. A further test checks that the sign-in callback comes once; another checks how wrong
 * passwords and unknown users are refused.
 */
package com.quavofen.nextenergy.test.core;

import android.app.AlarmManager;
import android.content.Context;

import app.account.session.UserAccountManager;
import app.core.client.account.sync.UserSyncTask;
import app.log.UserApiClient;
import app.util.ApplicationHelper;

import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: UserAccountManager signs in through the AWS SDK against the Cognito stand-in, keeps and
 * restores the session, refreshes it (SessionRefreshAlarm) and signs out; listeners hear the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends CoreTestBase {

    /**
     * Turns each callback into a string: "cleared", "failed", or "ok:" with the user id. The
     * copy-on-write list lets the polling thread read while callbacks add to it.
     */
    static class Heard implements UserAccountManager.AccountListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onAuthCleared() {
            events.add("cleared");
        }

        @Override
        public void onLoginFailed() {
            events.add("failed");
        }

        @Override
        public void onLoginSucceeded(String userId) {
            events.add("ok:" + userId);
        }
    }

    /** Restores the cached session as a restart does and refreshes it; returns what a listener heard. */
    private Heard refreshRestored(UserAccountManager uam, String identity) throws Exception {
        // Restoring must succeed, which needs the cached user and the SDK tokens from an earlier
        // sign-in.
        assertTrue(uam.restoreCachedSession());
        final Heard heard = new Heard();
        uam.addListener(heard);
        // Drops anything heard before the refresh, so that the events list holds only its outcome.
        heard.events.clear();
        uam.refreshSession();
        // The success callback carries the identity id from the credentials provider.
        waitFor(() -> heard.events.contains("ok:" + identity));
        return heard;
    }

    @Test
    public void signInIsKeptRestoredRefreshedAndSignedOut() throws Exception {
        signIn();
        final UserAccountManager uam = uam();
        assertTrue(uam.isSignedIn());
        // The identity id is what later success callbacks carry as the user id.
        String identity = uam.getCredentialsProvider().getIdentityId();
        Map<String, String> user = new HashMap<>();
        user.put("email", EMAIL);
        user.put("app_uuid", ApplicationHelper.getAppName(app));
        // This record lists the app's uuid; compare the second test, whose record omits it.
        assertEquals(200, new UserApiClient(uam.getCredentialsProvider()).createUser(user).status());

        // the user record is fetched into the session and cached
        final UserJsonParser.MiriLinUserOutput[] synced = new UserJsonParser.MiriLinUserOutput[1];
        // The sync fetches the user record into the manager; the listener fires once the output
        // arrives.
        new UserSyncTask(app).setListener(output -> synced[0] = output).execute();
        waitFor(() -> synced[0] != null);
        // The cached record's getToken returns the email.
        assertEquals(EMAIL, uam.getUserData().getToken());

        // a restart: the session is gone from memory, the cached user and the SDK's tokens stay
        uam.setSession(null);
        // With the in-memory session cleared, the manager reports signed out even though the
        // tokens are still cached.
        assertFalse(uam.isSignedIn());
        final Heard heard = refreshRestored(uam, identity);
        assertTrue(uam.isSignedIn());

        // the refresh alarm re-authenticates through its receiver
        uam.setSession(null);
        // Scheduling sets an alarm. The next line sends that alarm's PendingIntent straight
        // through Robolectric's AlarmManager shadow, instead of waiting for its time.
        uam.scheduleSessionRefresh();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor(() -> uam.getSession() != null);
        assertTrue(uam.getSession().isValid());

        // signed out, the cached tokens are gone: a refresh fails
        uam.clearAuthState();
        // clearAuthState above drops the cached tokens, while clearSession drops the session in
        // memory. With only the latter, the refresh would succeed, as in the restart step.
        uam.clearSession();
        assertFalse(uam.isSignedIn());
        uam.refreshSession();
        // `heard` is still registered from refreshRestored, so it gets the failure.
        waitFor(() -> heard.events.contains("failed"));
        assertFalse(uam.isSignedIn());
    }

    @Test
    public void aSignInThatAddsTheAppToTheUserIsReportedOnce() throws Exception {
        signIn();
        final UserAccountManager uam = uam();
        String identity = uam.getCredentialsProvider().getIdentityId();
        // the user's cloud record does not list this app yet
        Map<String, String> user = new HashMap<>();
        user.put("email", EMAIL);
        // Unlike the first test, this user record carries no app_uuid.
        assertEquals(200, new UserApiClient(uam.getCredentialsProvider()).createUser(user).status());
        final boolean[] synced = new boolean[1];
        new UserSyncTask(app).setListener(output -> synced[0] = true).execute();
        waitFor(() -> synced[0]);

        uam.setSession(null);
        final Heard heard = refreshRestored(uam, identity);
        // After the awaited success, exactly one event must be there; the message prints the list
        // if not.
        assertEquals(String.valueOf(heard.events), 1, heard.events.size());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() {
        // Only this email and password exist in the Cognito helper, so the two tries below fail in
        // different ways.
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        // authenticate returns either the outcome or the exception that was raised, as an Object.
        Object wrong = authenticate(uam().getUserPool(), EMAIL, "Wrong123");
        assertTrue(String.valueOf(wrong), wrong instanceof NotAuthorizedException);
        // getErrorMessage turns the SDK exception into the text shown to the user.
        assertTrue(uam().getErrorMessage((Exception) wrong).startsWith("Incorrect username or password."));
        Object unknown = authenticate(uam().getUserPool(), "nobody@example.com", PASSWORD);
        assertTrue(String.valueOf(unknown), unknown instanceof UserNotFoundException);
        assertFalse(uam().isSignedIn());
    }
}
