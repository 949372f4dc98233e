package com.quavofen.nextenergy.test.dashboard8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.log.UserApiClient;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * Issue 8 jobs: a user signed in at the Cognito stand-in with a user record at the cloud stand-in,
 * the gateway stand-in (smart meter, Pixi thermo sensor, storage battery) connected as the app
 * connects it, and the dashboard opened on a tab through its bottom navigation.
 */
abstract class DashboardJobsBase {

    static final String GW_ID = "0011aabb-ccdd-0000-0000-0000000000e8";
    static final String GW_PASSWORD = "secret-e";
    static final String APP_NAME = "dashboard8-test";
    static final String METER = "meter-e";
    static final String PIXI = "pixi-e";
    static final String BATTERY = "battery-e";
    static final String EMAIL = "erin@example.com";
    static final String NAME = "Erin";
    static final String PASSWORD = "Secret123";

    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.gateway.manager.GatewayManager", "app.core.client.account.sync.ServiceAreaManager",
            "app.electricity.plan.ElectricityPlanManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.devicelist.ShareListManager",
            "com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleManager",
            "com.quavofen.ecogenie.ui.dashboard.home.HomeFragment$HomeLayoutManager",
            "com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment$ControlCardLayoutManager"};

    Application app;
    StandIns standIns;
    GatewayStandIn gateway;
    GatewayManager manager;
    private final java.util.Set<String> users = new java.util.HashSet<>();

    @Before
    public void startStandIns() throws Exception {
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // The cloud relay runs in its own process on a phone; here there is none to bind.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteClientService.class));
        standIns = StandIns.startAll();
        gateway = new GatewayStandIn(GW_ID, "Cube", GW_PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        gateway.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        gateway.addAccessory(BATTERY, "StgBattery", "Battery");
        manager = GatewayManager.getInstance(app);
    }

    @After
    public void stopStandIns() throws Exception {
        if (manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        gateway.stop();
        standIns.stopAll();
        dropSingletons();
    }

    /** Robolectric makes a new Application per test while the app's singletons live on. */
    private static void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Signs in as the sign-in screen does and loads the user record into the session. */
    void signIn(String email, String name) throws Exception {
        if (users.add(email)) {
            standIns.cognito.addUser(email, email, PASSWORD, true);
        }
        UserAccountManager uam = UserAccountManager.getInstance(app);
        uam.clearAuthState();
        uam.saveSignInUserCache2(email);
        final Object[] outcome = new Object[1];
        uam.getUserPool().getUser(email).getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                outcome[0] = session;
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, PASSWORD, null));
                continuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        });
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof CognitoUserSession);
        uam.setSession((CognitoUserSession) outcome[0]);
        uam.setUserId(uam.getCredentialsProvider().getIdentityId());
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("username", name);
        user.put("mode", "USER");
        user.put("picture", "app://avatar1.png");
        new UserApiClient(uam.getCredentialsProvider()).createUser2(user);
        Reply<DeviceRegistration> record = new Reply<>();
        HemsApi.getUser(app, record);
        uam.setUserData2(record.await());
    }

    /** Discovers, associates and connects the gateway stand-in. */
    GenericNDGateway connect() throws Exception {
        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gw -> {
            if (GW_ID.equals(gw.getID())) {
                found.set(gw);
            }
        };
        manager.addNewNDGatewayListener(listener);
        if (!manager.isServiceDiscoveryStarted()) {
            manager.startServiceDiscovery();
        }
        await("gateway discovered", () -> found.get() != null);
        manager.removeNewNDGatewayListener(listener);
        GenericNDGateway gw = (GenericNDGateway) found.get();

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, APP_NAME, GW_PASSWORD, into(associated));
        await("associated", () -> associated.get() != null);
        assertEquals(Boolean.TRUE, associated.get());

        gateway.setAnnouncing(false);
        gw.mqttPort = gateway.getMqttPort();
        gateway.publishAccessories();
        AtomicReference<Object> connected = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), APP_NAME, into(connected));
        await("connected", () -> connected.get() != null);
        assertEquals(Boolean.TRUE, connected.get());
        await("accessories stored", () -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 3);
        return gw;
    }

    private static NDGateway.INDGatewayResultCallback<Void> into(AtomicReference<Object> into) {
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

    /** Opens the dashboard and picks a tab of its bottom navigation. */
    DashboardActivity openTab(int menuId) {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation)).setSelectedItemId(menuId);
        return activity;
    }

    static Fragment page(DashboardActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
    }

    /** Lays the list out and returns the row of the first item the test accepts (null while there is none). */
    static View row(RecyclerView list, List<?> items, java.util.function.Predicate<Object> which) {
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

    /** A HemsApi reply kept for the test. */
    static class Reply<T> implements HemsApi.ApiCallback<T> {
        volatile boolean done;
        T data;
        Throwable error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure2(Throwable e, int status) {
            error = e;
            done = true;
        }

        T await() throws Exception {
            DashboardJobsBase.await("cloud reply", () -> done);
            if (error != null) {
                throw new AssertionError(error);
            }
            return data;
        }
    }

    /** Lets the main looper run the posted callbacks until the condition holds (15 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
