package com.quavofen.nextenergy.test.dashboard;

import android.app.Application;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.nextenergy.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * A user signed in at the Cognito stand-in with a user record at the cloud stand-in,
 * the gateway stand-in (smart meter, Pixi thermo sensor, storage battery) connected as the app
 * connects it, and the dashboard opened on a tab through its bottom navigation.
 */
abstract class DashboardJobsBase {

    static final String GW_ID = "0011aabb-ccdd-0000-0000-0000000000e8";
    static final String GW_PASSWORD = "secret-e";
    static final String APP_NAME = "dashboard-jobs-test";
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
        TestSupport.declareRelayUnbindable(app);
        standIns = StandIns.startAll();
        gateway = new GatewayStandIn(GW_ID, "Cube", GW_PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        gateway.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        gateway.addAccessory(BATTERY, "StgBattery", "Battery");
        manager = GatewayManager.getInstance(app);
    }

    @After
    public void stopStandIns() throws Exception {
        TestSupport.stopAll(manager, gateway, standIns);
        dropSingletons();
    }

    /** Robolectric makes a new Application per test while the app's singletons live on. */
    private static void dropSingletons() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
    }

    /** Signs in as the sign-in screen does and loads the user record into the session. */
    void signIn(String email, String name) throws Exception {
        if (users.add(email)) {
            standIns.cognito.addUser(email, email, PASSWORD, true);
        }
        UserAccountManager uam = UserAccountManager.getInstance(app);
        uam.clearAuthState();
        TestSupport.signIn(app, email, PASSWORD);
        TestSupport.loadUserRecord(app, TestSupport.userRecord(email, name));
    }

    /** Discovers, associates and connects the gateway stand-in. */
    GenericNDGateway connect() throws Exception {
        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, APP_NAME, false);
        await("accessories stored", () -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 3);
        return gw;
    }

    /** Opens the dashboard and picks a tab of its bottom navigation. */
    DashboardActivity openTab(int menuId) {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation)).setSelectedItemId(menuId);
        return activity;
    }

    static Fragment page(DashboardActivity activity) {
        return TestSupport.page(activity);
    }

    /** Lays the list out and returns the row of the first item the test accepts (null while there is none). */
    static View row(RecyclerView list, List<?> items, java.util.function.Predicate<Object> which) {
        return TestSupport.row(list, items, which);
    }

    /** A HemsApi reply kept for the test. */
    static class Reply<T> extends TestSupport.Reply<T> {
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
        TestSupport.await(what, 15_000, condition);
    }
}
