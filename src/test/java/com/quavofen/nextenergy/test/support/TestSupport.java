package com.quavofen.nextenergy.test.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomDatabase;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.core.client.account.sync.ServiceAreaManager;
import app.gateway.manager.GatewayManager;
import app.log.UserApiClient;
import app.model.AssociationManager;
import app.model.EventMessage;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.google.gson.JsonObject;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;
import com.quavofen.ecogenie.application.MiriLinApplication;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * The helpers that the tests of every part share: dropping the app's process-wide singletons,
 * the relay service, signing in at the Cognito stand-in, connecting the gateway stand-in as the
 * app does, running the main looper until a condition holds, and looking up what a screen shows.
 * Where callers need different behaviour (a reset that closes databases, a wait that leaves the
 * looper's clock alone, discovery that is restarted or joined), it is a separate method or a flag.
 */
public final class TestSupport {

    /** How long a gateway step (discovery, association, connection) may take. */
    static final long GATEWAY_WAIT = 20_000;

    private TestSupport() {
    }

    // ---- singletons ----

    /**
     * Robolectric makes a new Application per test while the app's singletons live on: each named
     * class's static field of its own type is set to null. The task pool is made anew too: a sync
     * still waiting for answers that the last test's looper never delivered holds a pool thread
     * for good (two such hold the whole pool on a two-core machine).
     */
    public static void dropSingletons(String... classNames) throws Exception {
        drop(false, classNames);
    }

    /** As dropSingletons, and closes the databases among them first. */
    public static void closeAndDropSingletons(String... classNames) throws Exception {
        drop(true, classNames);
    }

    private static void drop(boolean close, String... classNames) throws Exception {
        for (String name : classNames) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    Object singleton = f.get(null);
                    if (close && singleton instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) singleton).close();
                    } else if (close && singleton instanceof RoomDatabase) {
                        ((RoomDatabase) singleton).close();
                    }
                    f.set(null, null);
                }
            }
        }
        Constructor<ExecuteManager> pool = ExecuteManager.class.getDeclaredConstructor();
        pool.setAccessible(true);
        Field instance = ExecuteManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, pool.newInstance());
    }

    /** The GatewayManager made so far (none is made here) lets go of the discovery port. */
    public static void stopDiscovery() throws Exception {
        Field instance = GatewayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        GatewayManager manager = (GatewayManager) instance.get(null);
        if (manager != null && manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
    }

    // ---- the cloud relay service ----

    /** The host runs one process: the relay service's binder is handed to bindService directly. */
    public static void bindRelayService(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteClientService.class),
                Robolectric.buildService(RemoteClientService.class).create().get()
                        .onBind(new Intent(app, RemoteClientService.class)));
    }

    /** The relay runs in its own process on a phone; here there is none to bind. */
    public static void declareRelayUnbindable(Application app) {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteClientService.class));
    }

    // ---- sign-in ----

    /** The session, or the exception, that the SDK's sign-in of this user with this password ends in. */
    public static Object authenticate(CognitoUserPool pool, String email, String password) {
        final Object[] outcome = new Object[1];
        pool.getUser(email).getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                outcome[0] = session;
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, password, null));
                continuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                outcome[0] = "mfa";
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
                outcome[0] = continuation.getChallengeName();
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        });
        return outcome[0];
    }

    /** Signs a pool user in as the app does: the user by e-mail and password, then setSession. */
    public static CognitoUserSession signIn(Context context, String email, String password) {
        UserAccountManager accounts = UserAccountManager.getInstance(context);
        accounts.saveSignInUserCache(email);
        Object outcome = authenticate(accounts.getUserPool(), email, password);
        assertTrue("sign-in: " + outcome, outcome instanceof CognitoUserSession);
        accounts.setSession((CognitoUserSession) outcome);
        return (CognitoUserSession) outcome;
    }

    /**
     * After a sign-in, as the sign-in screen goes on: the identity is the user id, and the user's
     * cloud record (created as sign-up creates it) is fetched into the session.
     */
    public static void loadUserRecord(Context context, Map<String, String> record) throws Exception {
        UserAccountManager accounts = UserAccountManager.getInstance(context);
        accounts.setUserId(accounts.getCredentialsProvider().getIdentityId());
        new UserApiClient(accounts.getCredentialsProvider()).createUser(record);
        Reply<DeviceRegistration> user = new Reply<>();
        HemsApi.getUser(context, user);
        await("user record", 15_000, () -> user.done);
        if (user.error != null) {
            throw new AssertionError(user.error);
        }
        accounts.setUserData(user.data);
    }

    /** The user record that sign-up creates at the cloud (a user, with the first avatar). */
    public static Map<String, String> userRecord(String email, String username) {
        Map<String, String> record = new HashMap<>();
        record.put("email", email);
        record.put("username", username);
        record.put("mode", "USER");
        record.put("picture", "app://avatar1.png");
        return record;
    }

    /** A HemsApi callback that keeps what it was given. */
    public static class Reply<T> implements HemsApi.ApiCallback<T> {
        public volatile boolean done;
        public T data;
        public Throwable error;
        public int status;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(Throwable e, int status) {
            this.error = e;
            this.status = status;
            done = true;
        }
    }

    // ---- the gateway stand-in (see GatewayStandIn's javadoc) ----

    /**
     * Waits until the app's discovery finds the gateway. restart: discovery is (re)started and only
     * a newly reported gateway counts; else a started discovery goes on, and a gateway the manager
     * already holds counts too.
     */
    public static GenericNDGateway discover(GatewayManager manager, String gwId, boolean restart) {
        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gateway -> {
            if (gwId.equals(gateway.getID())) {
                found.set(gateway);
            }
        };
        manager.addNewNDGatewayListener(listener);
        if (restart || !manager.isServiceDiscoveryStarted()) {
            manager.startServiceDiscovery();
        }
        await("gateway discovered", GATEWAY_WAIT, () -> found.get() != null || !restart && manager.getNDGateway(gwId) != null);
        manager.removeNewNDGatewayListener(listener);
        return (GenericNDGateway) (found.get() != null ? found.get() : manager.getNDGateway(gwId));
    }

    /** Associates the way the setup screens do, through GatewayManager; it must succeed. */
    public static void associate(GatewayManager manager, NDGateway gw, String appName, String password) {
        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, appName, password, resultInto(associated));
        await("associated", GATEWAY_WAIT, () -> associated.get() != null);
        assertEquals(Boolean.TRUE, associated.get());
    }

    /**
     * Discovers (see discover) and associates with the stand-in's password as the setup screens do,
     * with the stand-in's accessories published; then waits until the app's own connect (once a
     * screen has started, MiriLinApplication connects each associated gateway) has made the
     * gateway READY_TO_USE.
     */
    public static GenericNDGateway connectGateway(Context app, GatewayManager manager, GatewayStandIn standIn,
                                                  String appName, boolean restart) {
        onScreen(app, manager);
        standIn.publishAccessories();
        GenericNDGateway gw = discover(manager, standIn.getId(), restart);
        associate(manager, gw, appName, standIn.getPassword());
        await("connected by the app", GATEWAY_WAIT, () -> gw.getAvailability() == NDGateway.Availability.READY_TO_USE);
        return gw;
    }

    /**
     * The app as on a phone while the user adds a gateway: a screen of it has started, so the
     * application runs discovery and its watchdog and connects each gateway associated from then
     * on. Two things of the tests differ from a phone and are undone here: the application keeps
     * the GatewayManager it made at its start, which a test that dropped the singletons replaced
     * (it is handed the one in use); and a sign-in with no screen open starts discovery without the
     * application, whose start then does nothing (discovery stops, and a screen starts the app).
     */
    public static void onScreen(Context app, GatewayManager manager) {
        try {
            Field appManager = MiriLinApplication.class.getDeclaredField("gatewayManager");
            appManager.setAccessible(true);
            appManager.set(app, manager);
            Field listeners = GatewayManager.class.getDeclaredField("associationListeners");
            listeners.setAccessible(true);
            if (((List<?>) listeners.get(manager)).contains(app)) {
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** A gateway callback that stores TRUE, or the failure. */
    public static NDGateway.INDGatewayResultCallback<Void> resultInto(AtomicReference<Object> into) {
        return new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gateway, Void unused) {
                into.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable throwable) {
                into.set(throwable);
            }
        };
    }

    /** After a test: discovery lets go of its port, then the gateway and the other stand-ins stop (any may be null). */
    public static void stopAll(GatewayManager manager, GatewayStandIn gateway, StandIns standIns) {
        if (manager != null && manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        if (gateway != null) {
            gateway.stop();
        }
        if (standIns != null) {
            standIns.stopAll();
        }
    }

    /** A gateway of the user's account, kept as an association leaves it (admin role); not discovered. */
    public static GenericNDGateway keepAssociation(Context app, String userId, String gwId, String token) {
        AssociationManager.initialize(app).changeUser(userId);
        GenericNDGateway gw = new GenericNDGateway();
        gw.device_uid = gwId;
        gw.device_name = "Cube";
        AssociationManager.initialize(app).applyAssociation(new AssociationXmlParser.Association(token, "admin"), gw);
        return gw;
    }

    /** The cloud stand-in offers this firmware for the gateway. */
    public static void offerFirmware(StandIns standIns, String gwId, String name, String version, String url) {
        JsonObject ota = new JsonObject();
        ota.addProperty("name", name);
        ota.addProperty("version", version);
        ota.addProperty("size", "1024");
        ota.addProperty("url", url);
        standIns.cloud.setOtaInfo(gwId, ota);
    }

    /** Stores an unread accessory event of the gateway as the push service does ("too hot" from the sensor). */
    public static void saveUnreadEvent(Context app, String accessoryId, String gatewayId) {
        EventMessage event = new EventMessage();
        event.cubeId = accessoryId;
        event.messageId = "02";
        event.sender = gatewayId;
        event.createdAt = System.currentTimeMillis();
        event.text = "Cube: Bedroom: too hot";
        AssociationManager.initialize(app).saveMessage(event);
    }

    /** Syncs the user's service areas from the cloud as the app's account sync does; fails on an error. */
    public static void syncServiceAreas(Context context) {
        Object[] synced = new Object[1];
        ServiceAreaManager.getInstance(context).syncServiceAreasWithListener(false, new ServiceAreaManager.ServiceAreaListener() {
            @Override
            public void onServiceAreaReady(ServiceAreaManager instance) {
                synced[0] = Boolean.TRUE;
            }

            @Override
            public void onServiceAreaError(ServiceAreaManager instance, Throwable throwable) {
                synced[0] = throwable;
            }
        });
        await("service areas synced", 15_000, () -> synced[0] != null);
        assertEquals(Boolean.TRUE, synced[0]);
    }

    // ---- the main looper ----

    /**
     * Lets the main looper run the posted callbacks until the condition holds, moving its clock on
     * 50 ms a round (for callbacks posted with a delay); fails after the timeout.
     */
    public static void await(String what, long timeoutMillis, Callable<Boolean> condition) {
        loop(what, timeoutMillis, true, condition);
    }

    /** As await, but runs only what is due: the looper's clock stays where it is. */
    public static void awaitIdle(String what, long timeoutMillis, Callable<Boolean> condition) {
        loop(what, timeoutMillis, false, condition);
    }

    private static void loop(String what, long timeoutMillis, boolean moveClock, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (System.currentTimeMillis() < end) {
                if (moveClock) {
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
                } else {
                    ShadowLooper.shadowMainLooper().idle();
                }
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while without a condition (an answer may be due). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    // ---- views ----

    /** Whether a TextView in the view's tree (the view itself included) is one the test accepts. */
    public static boolean anyText(View view, Predicate<TextView> which) {
        if (view instanceof TextView && which.test((TextView) view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (anyText(((ViewGroup) view).getChildAt(i), which)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view as a user does: only a view that is shown and enabled can be tapped. */
    public static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        view.performClick();
    }

    // ---- the dashboard ----

    /** The page the dashboard shows in its fragment container. */
    public static Fragment page(DashboardActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
    }

    /** Lays the list out and returns the row of the first item the test accepts (null while there is none). */
    public static View row(RecyclerView list, List<?> items, Predicate<Object> which) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            if (which.test(items.get(i))) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }
}
