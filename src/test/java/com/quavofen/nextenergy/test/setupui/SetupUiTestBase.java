package com.quavofen.nextenergy.test.setupui;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * Starts the gateway stand-in and brings the app's GatewayManager to it the way the app does:
 * discovery, association, MQTT connect.
 */
abstract class SetupUiTestBase {

    static final String GW_ID = "0011aabbccee-0000-0000-0000-000000d5";
    static final String APP_NAME = "setupui-test";

    Application app;
    GatewayStandIn standIn;
    StandIns cloud;
    GatewayManager manager;

    /** A gateway with the given admin password (null: out of the box, not configured). */
    GatewayStandIn startGateway(String password) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The previous test's teardown may have made singletons for its own application; this
        // test's application and screens share fresh ones.
        dropSingletons();
        manager = GatewayManager.getInstance(app);
        for (Class<?> c = app.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("gatewayManager");
                field.setAccessible(true);
                field.set(app, manager);
                break;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // The cloud and sign-in calls the screens make go to the stand-ins on this machine.
        cloud = StandIns.startAll();
        standIn = new GatewayStandIn(GW_ID, "Cube-a1b2c3", password).start();
        return standIn;
    }

    @After
    public void stopGateway() throws Exception {
        TestSupport.stopAll(manager, standIn, cloud);
        dropSingletons();
    }

    /** Robolectric makes a new Application per test while the app's singletons live on: they go after each test. */
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "app.gateway.manager.GatewayManager",
            "app.core.client.account.sync.ServiceAreaManager", "app.core.client.account.sync.RemoteAssociateAgent",
            "app.electricity.plan.ElectricityPlanManager", "com.quavofen.ecogenie.associate.db.AssociateDatabase",
            "com.mirilin.lib.internal.gateway.database.AssociateDatabase"};

    private static void dropSingletons() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
    }

    /** Waits until the app's discovery finds the stand-in. */
    GenericNDGateway discover() throws Exception {
        // A started screen has already started discovery through the app.
        return TestSupport.discover(manager, GW_ID, false);
    }

    /** Discovers, associates with the stand-in's password and waits until the app has connected it. */
    GenericNDGateway connect() throws Exception {
        // A started screen has already started discovery through the app.
        return TestSupport.connectGateway(app, manager, standIn, APP_NAME, false);
    }

    static NDGateway.INDGatewayResultCallback<Void> resultInto(AtomicReference<Object> into) {
        return TestSupport.resultInto(into);
    }

    /** Lets the main looper run the posted callbacks until the condition holds (15 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        TestSupport.await(what, 15_000, condition);
    }

    /** The first message the app published on the topic whose payload holds the text, or null. */
    GatewayStandIn.Message published(String topic, String text) {
        for (GatewayStandIn.Message m : standIn.getReceived()) {
            if (m.topic.equals(topic) && m.payload.contains(text)) {
                return m;
            }
        }
        return null;
    }

    /** Waits (running the main looper) until such a message has reached the stand-in. */
    GatewayStandIn.Message awaitPublished(String topic, String text) throws Exception {
        await("message on " + topic, () -> published(topic, text) != null);
        return published(topic, text);
    }

    /** The intent the activity started for a result towards the given screen (others are skipped). */
    static android.content.Intent startedFor(android.app.Activity activity, Class<?> screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        while ((next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && screen.getName().equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Runs the main looper for a while without a condition (the stand-in's answer may be due). */
    static void settle(long millis) throws Exception {
        TestSupport.settle(millis);
    }

    /** The dashboard the add-device menu was opened on (openFromAddDeviceMenu). */
    com.quavofen.ecogenie.ui.dashboard.DashboardActivity dashboard;

    /**
     * Opens the dashboard's Manage tab, its add-device menu, taps the item and starts the flow
     * activity the menu asked for (the result goes back to the dashboard).
     */
    <T extends android.app.Activity> T openFromAddDeviceMenu(int itemId, Class<T> flow) throws Exception {
        TestSupport.declareRelayUnbindable(app);
        dashboard = org.robolectric.Robolectric.buildActivity(com.quavofen.ecogenie.ui.dashboard.DashboardActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) dashboard.findViewById(
                com.quavofen.nextenergy.R.id.activity_dashboard_bottom_navigation)).setSelectedItemId(com.quavofen.nextenergy.R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> dashboard.findViewById(com.quavofen.nextenergy.R.id.fragment_dashboard_manage_main_add_device_textview) != null);
        dashboard.findViewById(com.quavofen.nextenergy.R.id.fragment_dashboard_manage_main_add_device_textview).performClick();
        await("add-device menu", () -> dashboard.findViewById(itemId) != null);
        // A menu item takes taps on its inner container.
        dashboard.findViewById(itemId).findViewById(com.quavofen.nextenergy.R.id.container).performClick();
        T started = org.robolectric.Robolectric.buildActivity(flow, startedFor(dashboard, flow)).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return started;
    }

    /**
     * Signs a user in at the Cognito stand-in as the sign-in screen does and loads its record from
     * the cloud stand-in into the session, so the dashboard shows its real tabs.
     */
    void signIn(String email) throws Exception {
        cloud.cognito.addUser(email, email, "Secret123", true);
        TestSupport.signIn(app, email, "Secret123");
        java.util.Map<String, String> user = new java.util.HashMap<>();
        user.put("email", email);
        user.put("username", "Setup");
        user.put("mode", "USER");
        TestSupport.loadUserRecord(app, user);
    }

    /** In the choose-gateway step, waits until the gateway's row is enabled and taps it. */
    static void chooseGateway(android.app.Activity flow, String name) throws Exception {
        int list = com.quavofen.nextenergy.R.id.fragment_flow_set_choose_cube_list_rv;
        await("row of " + name, () -> gatewayRow(flow.findViewById(list), name) != null && gatewayRow(flow.findViewById(list), name).isEnabled());
        gatewayRow(flow.findViewById(list), name).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Lays the list out and returns the row that shows the gateway's name, or null. */
    static android.view.View gatewayRow(androidx.recyclerview.widget.RecyclerView list, String name) {
        if (list == null) {
            return null;
        }
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(
                    com.quavofen.nextenergy.R.id.fragment_flow_set_smartmeter_choose_cube_recyclerview_item_tvTitle);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
