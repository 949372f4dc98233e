package com.quavofen.nextenergy.test.dashboard;

import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;
import app.log.AppPrefs;

import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.nextenergy.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import com.quavofen.nextenergy.test.support.TestSupport;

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
        TestSupport.stopDiscovery();
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // The cloud relay runs in its own process on a phone; here there is none to bind, but for
        // the tests that reach the gateway through it (the application hands its binder over).
        if (!throughTheRelay()) {
            TestSupport.declareRelayUnbindable(app);
        }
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
        TestSupport.stopAll(manager, gateway, standIns);
        dropSingletons();
    }

    boolean throughTheRelay() {
        return false;
    }

    /** Robolectric makes a new Application per test while the app's singletons live on. */
    private static void dropSingletons() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
    }

    private void signIn() {
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        signIn(EMAIL, PASSWORD);
    }

    /** Signs in as the app does (the pool's user by e-mail and password, then setSession). */
    void signIn(String email, String password) {
        UserAccountManager uam = UserAccountManager.getInstance(app);
        uam.clearAuthState();
        TestSupport.signIn(app, email, password);
        // As the app's login success does: the dashboard leaves its signed-out demo pages.
        AppPrefs.setManualLogout(app, false);
        // The user record that sign-up creates, loaded into the session as the sign-in screen does.
        try {
            TestSupport.loadUserRecord(app, TestSupport.userRecord(email, "Dora"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Discovers, associates and connects the gateway stand-in. */
    GenericNDGateway connect() throws Exception {
        // The sign-in may have started discovery already, so the gateway can be known before the
        // listener was added.
        return TestSupport.connectGateway(app, manager, gateway, APP_NAME, false);
    }

    DashboardActivity openDashboard() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    static Fragment page(DashboardActivity activity) {
        return TestSupport.page(activity);
    }

    /**
     * The view of the first card of this class, scrolled into the tab's list as a user scrolls it
     * (null until the screen's own layout shows it).
     */
    static View cardView(DashboardActivity activity, Class<? extends BaseCardData> cardClass) {
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        if (list == null || !(list.getAdapter() instanceof BaseRecyclerAdapter)) {
            return null;
        }
        java.util.List<?> items = ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (cardClass.isInstance(items.get(i))) {
                list.scrollToPosition(i);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null || !holder.itemView.isShown() ? null : holder.itemView;
            }
        }
        return null;
    }

    /** The control with this id on the first card of this class, once it is shown and enabled. */
    static View control(DashboardActivity activity, Class<? extends BaseCardData> cardClass, int id) throws Exception {
        View[] found = new View[1];
        await("enabled control on " + cardClass.getSimpleName(), () -> {
            View card = cardView(activity, cardClass);
            found[0] = card == null ? null : card.findViewById(id);
            return found[0] != null && found[0].isShown() && found[0].isEnabled();
        });
        return found[0];
    }

    /** A HemsApi reply kept for the test. */
    static class Reply<T> extends TestSupport.Reply<T> {
        T await() throws Exception {
            DashboardTestBase.await("cloud reply", () -> done);
            return data;
        }
    }

    /** Lets the main looper run the posted callbacks until the condition holds (15 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        TestSupport.await(what, 15_000, condition);
    }
}
