package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.log.AppPrefs;
import app.log.UserApiClient;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.mirilin.lib.NDContext;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * Signs a user in at the Cognito stand-in, connects the gateway stand-in (a smart meter, a Pixi
 * thermo sensor and an IR remote) the way the app does, and opens the dashboard.
 */
abstract class DashboardTestBase {

    static final String GW_ID = "0011aabb-ccdd-0000-0000-0000000000d6";
    static final String GW_PASSWORD = "secret-d";
    static final String APP_NAME = "dashboard-test";
    static final String METER = "meter-d";
    static final String PIXI = "pixi-d";
    static final String BEEP = "beep-d";
    static final String OMRON = "omron-d";
    static final String EMAIL = "dora@example.com";
    static final String PASSWORD = "Secret123";

    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.gateway.manager.GatewayManager", "app.core.client.account.sync.ServiceAreaManager",
            "app.electricity.plan.ElectricityPlanManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.home.HomeFragment$HomeLayoutManager",
            "com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment$ControlCardLayoutManager"};

    Application app;
    StandIns standIns;
    GatewayStandIn gateway;
    GatewayManager manager;

    @Before
    public void startStandIns() throws Exception {
        // The app's start began discovery on the discovery port; the old manager gives it up.
        Field instance = GatewayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        GatewayManager started = (GatewayManager) instance.get(null);
        if (started != null && started.isServiceDiscoveryStarted()) {
            started.stopServiceDiscovery();
        }
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // The cloud relay runs in its own process on a phone; here there is none to bind.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteClientService.class));
        standIns = StandIns.startAll();
        gateway = new GatewayStandIn(GW_ID, "Cube", GW_PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        gateway.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        gateway.addAccessory(BEEP, "Beep-HTIR", "Remote");
        gateway.addAccessory(OMRON, "2JCIE-BL01", "Living");
        manager = GatewayManager.getInstance(app);
        signIn();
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

    private void signIn() {
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        signIn(EMAIL, PASSWORD);
    }

    /** Signs in as the app does (the pool's user by e-mail and password, then setSession). */
    void signIn(String email, String password) {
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
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, password, null));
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
        // As the app's login success does: the dashboard leaves its signed-out demo pages.
        AppPrefs.setManualLogout(app, false);
        // The user record that sign-up creates, loaded into the session as the sign-in screen does.
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("username", "Dora");
        user.put("mode", "USER");
        user.put("picture", "app://avatar1.png");
        try {
            new UserApiClient(uam.getCredentialsProvider()).createUser2(user);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Reply<DeviceRegistration> record = new Reply<>();
        HemsApi.getUser(app, record);
        try {
            uam.setUserData2(record.await());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
        // The sign-in may have started discovery already, so the gateway can be known before the
        // listener was added.
        await("gateway discovered", () -> found.get() != null || manager.getNDGateway(GW_ID) != null);
        manager.removeNewNDGatewayListener(listener);
        GenericNDGateway gw = (GenericNDGateway) (found.get() != null ? found.get() : manager.getNDGateway(GW_ID));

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

    DashboardActivity openDashboard() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    static Fragment page(DashboardActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
    }

    /** The view the tab's card list shows for the first card of this class (null while not laid out). */
    static View cardView(DashboardActivity activity, Class<? extends BaseCardData> cardClass) {
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        if (list == null || !(list.getAdapter() instanceof BaseRecyclerAdapter)) {
            return null;
        }
        java.util.List<?> cards = ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems();
        for (int i = 0; i < cards.size(); i++) {
            if (cardClass.isInstance(cards.get(i))) {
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

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure2(Throwable e, int status) {
            done = true;
        }

        T await() throws Exception {
            DashboardTestBase.await("cloud reply", () -> done);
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
