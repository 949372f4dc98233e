package com.quavofen.nextenergy.test.core;

import android.app.Application;

import app.account.session.UserAccountManager;
import app.core.client.account.sync.UserSyncTask;
import app.log.UserApiClient;
import app.util.ApplicationHelper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.quavofen.ecogenie.associate.db.AssociateDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/**
 * Starts the cloud and Cognito stand-ins for each test and points the app at them; signs a user in
 * as the app does (CognitoUserPool.getUser(email).getSession with the password, then
 * UserAccountManager.setSession). The app's singletons are dropped around each test, because
 * Robolectric makes a new Application per test while static fields live on.
 */
public abstract class CoreTestBase {

    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "Secret123";

    static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "com.quavofen.ecogenie.associate.db.AssociateDatabase",
            "app.gateway.manager.GatewayManager", "com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager",
            "app.core.client.account.sync.ServiceAreaManager", "app.core.client.account.sync.RemoteAssociateAgent",
            "app.electricity.plan.ElectricityPlanManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.devicelist.ShareListManager"};

    StandIns standIns;
    Application app;

    @Before
    public void startStandIns() throws Exception {
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // the cloud relay service runs in its own process on a phone; here it can't be bound
        TestSupport.declareRelayUnbindable(app);
        // the app's start opens its database through Room before anything else touches the file;
        // here the start may have met singletons left over from the previous test's teardown
        AssociateDatabase.getAssociateDatabase(app);
        standIns = StandIns.startAll();
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.stopAll();
        dropSingletons();
    }

    static void dropSingletons() throws Exception {
        TestSupport.stopDiscovery();
        // the app's start installs Picasso's singleton once per process; each test starts the app anew
        Field picasso = Class.forName("com.squareup.picasso.Picasso").getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        TestSupport.closeAndDropSingletons(SINGLETONS);
    }

    UserAccountManager uam() {
        return UserAccountManager.getInstance(app);
    }

    /** Adds the Cognito user (its user name is the e-mail, as the app signs in with it) and signs in. */
    CognitoUserSession signIn() {
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        return TestSupport.signIn(app, EMAIL, PASSWORD);
    }

    /**
     * Signs in and lets UserSyncTask fetch the user's cloud record into the session, as the app
     * does after a sign-in; returns the user id (the identity id).
     */
    String signInAndSync() throws Exception {
        signIn();
        Map<String, String> user = new HashMap<>();
        user.put("email", EMAIL);
        user.put("app_uuid", ApplicationHelper.getAppName(app));
        new UserApiClient(uam().getCredentialsProvider()).createUser(user);
        final boolean[] synced = new boolean[1];
        new UserSyncTask(app).setListener(output -> synced[0] = true).execute();
        waitFor(() -> synced[0]);
        return uam().getUserId();
    }

    /** The session, or the exception, that the SDK's sign-in with this password ends in. */
    static Object authenticate(CognitoUserPool pool, String email, final String password) {
        return TestSupport.authenticate(pool, email, password);
    }

    /** Runs the main looper until the condition holds (callbacks of the app arrive there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestSupport.awaitIdle("condition", 15000, condition);
    }

    /** A HemsApi callback that keeps what it was given. */
    static class Reply<T> extends TestSupport.Reply<T> {
        Reply<T> await() throws Exception {
            waitFor(() -> done);
            return this;
        }

        T ok() throws Exception {
            await();
            if (error != null) {
                throw new AssertionError("failed with " + status + ": " + error);
            }
            return data;
        }
    }
}
