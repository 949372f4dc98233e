/*
 * Drives ElectricityPlanManager through one meter's plan: an unknown meter gets a default plan
 * from the cloud, a chosen plan is written back with updatePlan, and a newly built manager reads
 * it from the cloud again. Each singleton named in SINGLETONS is reset before and after the test,
 * and a user is signed in so the cloud calls can be made. Listener deliveries are posted to the
 * main looper and collected in a list, so each wait counts how many plan changes have arrived.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.api.HemsApi;
import app.api.parser.EmptyParser;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.ElectricityPlanManager;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/**
 * ElectricityPlanManager keeps a meter's plan, syncs it with the cloud stand-in and tells
 * the meter's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ElectricityPlanManagerTest {

    private static final String EMAIL = "plan@example.com";
    private static final String PASSWORD = "Secret123";
    private static final String GATEWAY = "gw-plan-1";
    private static final String METER = "meter-plan-1";
    /**
     * Class names whose singleton instances TestSupport.dropSingletons clears, so no account,
     * gateway or plan state carries over from another test.
     */
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "app.gateway.manager.GatewayManager",
            "app.core.client.account.sync.ServiceAreaManager", "app.electricity.plan.ElectricityPlanManager"};

    private Application app;
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        standIns = StandIns.startAll();
        // The last argument marks the account as confirmed, which the sign-in on the next line
        // needs.
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        TestSupport.signIn(app, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        standIns.stopAll();
        TestSupport.dropSingletons(SINGLETONS);
    }

    @Test
    public void planIsCreatedInTheCloudUpdatedAndSyncedBackToListeners() throws Exception {
        ElectricityPlanManager manager = ElectricityPlanManager.getInstance(app);
        List<RatePlan> heard = new ArrayList<>();
        // The listener runs through a main-looper Handler, the looper GatewayTestBase.await keeps
        // running, so each delivery is counted while the test waits.
        manager.subscribe(METER, heard::add, new Handler(Looper.getMainLooper()));

        // Unknown to the cloud: the accessory is added there with the default plan.
        manager.syncPlanFromCloud(GATEWAY, METER, "Meter", "SmartMeter");
        GatewayTestBase.await("default plan", () -> heard.size() == 1);
        assertEquals(MeterPlan.Chubu_MeterLightB.getCode(), heard.get(0).getPlanId());

        // Start capacity 30 and billing day 5, the two values checked again after the restart
        // below.
        RatePlan chosen = ElectricityPlanFactory.createPlan(app, MeterPlan.Tokyo_MeterLightB.getCode(), 30, 5);
        AtomicReference<Object> updated = new AtomicReference<>();
        manager.updatePlan(GATEWAY, METER, "Meter", chosen, new HemsApi.ApiCallback<EmptyParser>() {
            @Override
            public void onSuccess(EmptyParser data) {
                updated.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(Throwable e, int status) {
                updated.set(e);
            }
        });
        // Waits for the callback and for a second listener delivery: the default plan was delivery
        // one, and the update notifies the subscriber again.
        GatewayTestBase.await("update", () -> updated.get() != null && heard.size() == 2);
        assertEquals(Boolean.TRUE, updated.get());
        assertEquals(chosen, manager.getPlan(METER));

        // A fresh start reads the plan back from the cloud.
        TestSupport.dropSingletons("app.electricity.plan.ElectricityPlanManager");
        ElectricityPlanManager restarted = ElectricityPlanManager.getInstance(app);
        restarted.syncPlanFromCloud(GATEWAY, METER, "Meter", "SmartMeter");
        GatewayTestBase.await("plan from cloud", () -> restarted.getPlan(METER).getPlanId() == MeterPlan.Tokyo_MeterLightB.getCode());
        RatePlan synced = restarted.getPlan(METER);
        assertEquals(30, synced.getStartCapacity());
        assertEquals(5, synced.getBillingDay());
        // 858 is the current step's used fee right after the sync, the same contract amount that
        // FeeHelperTest's fee sums for this plan at 30A start from.
        assertEquals(858, synced.getCurrentStep().getUsedFee(), 0.001);
    }
}
