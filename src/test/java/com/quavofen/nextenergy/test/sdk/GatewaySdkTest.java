/*
 * Drives the SDK classes the app uses for gateway work (GatewayManager, OperationSecurity,
 * GenericNDGateway, the accessory classes, RulesManager, ScheduleManagerV2) against a
 * GatewayStandIn that each test gets fresh from setUp, with four accessories under fixed ids. The
 * private helpers build on each other: discover() finds the announced gateway, associate() gets it
 * a token, connect() opens the live connection, and connectThroughTheRelay() then takes it off the
 * LAN until it is reached remotely. Asynchronous answers land in AtomicReferences that await polls
 * for up to 10 s. GatewayManager is shared across tests, so tearDown must leave it without the
 * gateway.
 */
package com.quavofen.nextenergy.test.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.accessory.device.pixi.NDExtendedThermoPixi;
import com.mirilin.lib.internal.accessory.device.smartmeter.NDExtendedSmartMeter;
import com.mirilin.lib.internal.accessory.device.smartmeter.listener.INDExtendedSmartMeterDataListener;
import com.mirilin.lib.internal.event.AccessoryAggregationData;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.event.ChargeData;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.internal.gateway.operation.OperationMiriLinSystem;
import com.mirilin.lib.internal.gateway.operation.OperationSecurity;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;
import com.mirilin.rulesengine.RulesManager;
import com.mirilin.rulesengine.RulesUtil;
import com.mirilin.scheduler.NDSchedule;
import com.mirilin.scheduler.ScheduleBuilder;
import com.mirilin.scheduler.ScheduleManagerV2;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

/**
 * The gateway jobs of the SDK, run through the classes the app calls (GatewayManager,
 * OperationSecurity, GenericNDGateway, the accessories, RulesManager, ScheduleManagerV2) against
 * the gateway stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySdkTest {

    /**
     * Fixed ids that setUp builds the GatewayStandIn with; the tests compare the SDK's results
     * against them. PASSWORD is also the password associate() sends.
     */
    private static final String GW_ID = "0011aabb-ccdd-0000-0000-000000000001";
    private static final String PASSWORD = "secret-1";
    private static final String APP_NAME = "app-under-test";
    private static final String METER = "meter-0001";
    private static final String PIXI = "pixi-0001";
    private static final String OMRON = "omron-0001";
    private static final String BEEP = "beep-0001";

    /**
     * Per-test state set in setUp. The Application is new for each test, while manager is the same
     * GatewayManager instance in every test.
     */
    private Application app;
    private GatewayStandIn standIn;
    private GatewayManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // On a phone the relay client service runs in its own process; the host hands its binder over.
        TestSupport.bindRelayService(app);
        // A GatewayStandIn built with a password acts as an already configured gateway (state 1 in
        // the discovery test). A null password, as in the association test, gives an unconfigured
        // one.
        standIn = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        standIn.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        standIn.addAccessory(OMRON, "2JCIE-BL01", "Hall");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Remote");
        manager = GatewayManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // GatewayManager lives as long as the process: forget the gateway so the next test
        // discovers it again. Announcements and discovery stop first, so no late packet brings it back.
        standIn.setAnnouncing(false);
        // stopServiceDiscovery is called only when discovery runs, since some tests never start
        // it.
        if (manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        // The gateway is removed only when the manager knows it. The wait then confirms it is gone
        // before the GatewayStandIn stops, so the next test begins from discovery.
        if (manager.getNDGateway(GW_ID) != null) {
            manager.removeGatewayById(GW_ID);
            await("gateway removed", () -> manager.getNDGateway(GW_ID) == null);
        }
        standIn.stop();
    }

    // LAN discovery, and the timeout once the packets stop.
    @Test
    public void discoveryReportsGatewayFromPacketAndTimesItOutWhenPacketsStop() throws Exception {
        // The phone has the LAN only here: no cloud relay through which it would reach the gateway.
        TestSupport.declareRelayUnbindable(app);
        // Calling declareRelayUnbindable first leaves the LAN as the only path to the gateway. So
        // the timeout below can only end in NOT_AVAILABLE, not in a switch to the relay.
        GenericNDGateway gw = discover();

        assertEquals(GW_ID, gw.getID());
        assertEquals("Living room cube", gw.getName());
        // The address and the secured port come from the GatewayStandIn's announcement packet, so
        // they must equal what the GatewayStandIn reports for itself.
        assertEquals(standIn.getAddress(), gw.service_address_v4);
        assertEquals(standIn.getHttpPort(), gw.secured_service_port);
        assertEquals(1, gw.state);

        // Association comes before the timeout, so the gateway the manager times out is an
        // associated one.
        associate(gw);
        standIn.setAnnouncing(false);
        // Lets a packet already on its way arrive before the clock passes the timeout.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Moving the clock 61 s carries it past the one-minute silence after which the gateway
        // counts as gone. The await then lets the looper run the callbacks that report it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        await("gateway timed out", () -> gw.getAvailability() == NDGateway.Availability.NOT_AVAILABLE);
    }

    // Associate, with set_password first on a gateway that is not configured yet.
    @Test
    public void associateSetsPasswordOnNewGatewayAndReturnsToken() throws Exception {
        standIn.stop();
        // The GatewayStandIn is replaced by one with no password, which discovery reports with
        // state 0 (unconfigured) instead of 1.
        standIn = new GatewayStandIn(GW_ID, "New cube", null).start();
        GenericNDGateway gw = discover();
        assertEquals(0, gw.state);

        associate(gw);

        // The password the GatewayStandIn now holds is the one associate() sent, which shows
        // set_password reached it.
        assertEquals(PASSWORD, standIn.getPassword());
        List<String> commands = standIn.getHttpCommands();
        // The check also fails when associate is missing. For example, with set_password at index
        // 0 and no associate, indexOf gives -1, and 0 < -1 is false.
        assertTrue(commands.indexOf("security/set_password") >= 0
                && commands.indexOf("security/set_password") < commands.indexOf("security/associate"));
        assertNotNull(gw.auth);
        assertTrue(manager.getNDGateway(GW_ID) != null);
    }

    @Test
    public void associateReturnsRoleAndRefusesWrongPassword() throws Exception {
        GenericNDGateway gw = discover();
        AtomicReference<Object> right = new AtomicReference<>();
        AtomicReference<Object> wrong = new AtomicReference<>();

        // Both requests are sent before waiting, so they run side by side. Each callback stores
        // either the parsed Association or the Exception given to onError.
        OperationSecurity.associate(gw, PASSWORD, APP_NAME, callback(right), null);
        OperationSecurity.associate(gw, "not-the-password", APP_NAME, callback(wrong), null);
        await("both answers", () -> right.get() != null && wrong.get() != null);

        AssociationXmlParser.Association association = (AssociationXmlParser.Association) right.get();
        assertEquals("admin", association.role);
        assertTrue(association.auth_token.length() > 0);
        // The wrong password comes back through onError as an UnauthorizedException, not as an
        // Association.
        assertTrue(wrong.get() instanceof NDGateway.UnauthorizedException);
    }

    // Connect over TLS MQTT; READY_TO_USE once the accessory list arrives.
    @Test
    public void connectMakesGatewayReadyAndBuildsAccessoriesFromModels() throws Exception {
        // connect() publishes the accessory list before connecting. The availability is
        // READY_TO_USE only once that list is in, so it can be asserted at once after connect()
        // returns.
        GenericNDGateway gw = connect();

        assertEquals(NDGateway.Availability.READY_TO_USE, gw.getAvailability());
        // Each accessory's class is picked from the model it was added with in setUp: SmartMeter,
        // Pixi-HT, 2JCIE-BL01 and Beep-HTIR.
        assertTrue(gw.getAccessory(METER) instanceof NDExtendedSmartMeter);
        assertTrue(gw.getAccessory(PIXI) instanceof NDExtendedThermoPixi);
        assertTrue(gw.getAccessory(OMRON) instanceof NDOmronEnvSensor);
        assertTrue(gw.getAccessory(BEEP) instanceof NDBeep);
        // Exactly the four accessories added in setUp, with no extras.
        assertEquals(4, gw.getAccessories().size());
    }

    @Test
    public void connectWithRevokedTokenIsUnauthorized() throws Exception {
        GenericNDGateway gw = discover();
        associate(gw);
        // The real token from associate() is replaced by one the gateway never issued. connect()
        // then has to fail authorization rather than time out.
        gw.auth = "revoked";
        AtomicReference<Object> result = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), APP_NAME, TestSupport.resultInto(result));
        // TestSupport.resultInto stores the connect outcome, here the exception, which the await
        // waits for.
        await("connect answered", () -> result.get() != null);
        assertTrue(result.get() instanceof NDGateway.UnauthorizedException);
        // A refused connect leaves the gateway disconnected.
        assertTrue(!gw.isConnected());
    }

    // A sensor value reaches the listener; setName is answered by the accessory.
    @Test
    public void sensorValueReachesListenerAndNameChangeIsConfirmed() throws Exception {
        GenericNDGateway gw = connect();
        NDExtendedSmartMeter meter = (NDExtendedSmartMeter) gw.getAccessory(METER);
        AtomicReference<Integer> power = new AtomicReference<>();
        // Of the listener's callbacks, only instant power is recorded; the other two do nothing.
        meter.addSensorDataListener(new INDExtendedSmartMeterDataListener() {
            @Override
            public void onCumulativePowerUsageUpdated(NDSmartMeter nd, double cumulative) {
            }

            @Override
            public void onInstantPowerUpdated(NDSmartMeter smartMeter, int value) {
                power.set(value);
            }

            @Override
            public void onSignalStrengthUpdated(NDSmartMeter smartMeter, int strength) {
            }
        });
        // The GatewayStandIn publishes 1234 under the ids "288"/"88e7"; the SDK passes it to
        // onInstantPowerUpdated, and the await polls for it there.
        standIn.publishValue(METER, "288", "88e7", 1234);
        await("instant power", () -> Integer.valueOf(1234).equals(power.get()));

        AtomicReference<Object> named = new AtomicReference<>();
        meter.setName("Main meter", new NDAccessory.INDAccessoryResultCallback() {
            @Override
            public void onSuccess(NDAccessory accessory, Void unused) {
                named.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(NDAccessory accessory, Throwable throwable) {
                named.set(throwable);
            }
        });
        // The wait is on the accessory's own name, which changes once the gateway confirms. Only
        // after that is the callback's result checked.
        await("name confirmed", () -> "Main meter".equals(meter.getName()));
        assertEquals(Boolean.TRUE, named.get());
        // Besides the callback, the request must have reached the gateway as the JSON value
        // published on the accessory's topic for iid("3e", "23"). It must arrive within 1000 ms.
        assertEquals("{\"value\":\"Main meter\"}", standIn.awaitMessage(METER + "/" + GatewayStandIn.iid("3e", "23"), 1000).payload);
    }

    // The relay service goes away while requests to a gateway reached through it still wait: each
    // one, in the task pool's queue or behind it in the gateway's own queue, is dropped and told so.
    @Test
    public void requestsWaitingForARemoteGatewayFailWhenTheRelayServiceGoes() throws Exception {
        // The gateway is connected only through the relay from here on, which is the path the
        // relay service's loss affects.
        GenericNDGateway gw = connectThroughTheRelay();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecuteManager.getInstance().getExecutorService();
        // Every core thread of the SDK's task pool is blocked until busy is counted down. The two
        // requests below therefore can't start and stay queued.
        CountDownLatch busy = holdTheTaskPool(pool);
        List<AtomicReference<Object>> answers = new ArrayList<>();
        try {
            // The pool counts as held once all core threads run the blocking tasks and none of
            // them is still queued. Anything sent after that point has to wait.
            await("pool busy", () -> pool.getActiveCount() == pool.getCorePoolSize() && pool.getQueue().isEmpty());
            for (int i = 0; i < 2; i++) {
                AtomicReference<Object> answer = new AtomicReference<>();
                answers.add(answer);
                // The two identical requests wait in different places, per the comment above: one
                // in the task pool's queue, one in the gateway's own queue. The callback stores
                // the FirmwareInfo or the Throwable.
                gw.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
                    @Override
                    public void onSuccess(NDGateway gateway, Result.FirmwareInfo info) {
                        answer.set(info);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable throwable) {
                        answer.set(throwable);
                    }
                });
            }
            // The relay service's process ends: the system tells each connection bound to it.
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                // Each bound ServiceConnection is told the relay service disconnected, as the
                // system does when that service's process ends.
                connection.onServiceDisconnected(new ComponentName(app, RemoteClientService.class));
            }
        } finally {
            // The held threads are released in finally, so a failed step does not leave the shared
            // task pool blocked for later tests.
            busy.countDown();
        }
        await("both answered", () -> answers.get(0).get() != null && answers.get(1).get() != null);
        for (AtomicReference<Object> answer : answers) {
            Object a = answer.get();
            // Each answer must be a failure with the message "force stop this task"; a
            // FirmwareInfo would mean the request had been sent after all.
            assertEquals("force stop this task", a instanceof Throwable ? ((Throwable) a).getMessage() : a);
        }
    }

    // A request to a gateway reached through the relay, cancelled while it waits its turn, is never
    // sent, whether it waits in the task pool's queue or behind it in the gateway's own queue.
    @Test
    public void aCancelledRequestWaitingForARemoteGatewayIsNeverSent() throws Exception {
        GenericNDGateway gw = connectThroughTheRelay();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecuteManager.getInstance().getExecutorService();
        CountDownLatch busy = holdTheTaskPool(pool);
        AtomicReference<Object> renamed = new AtomicReference<>();
        try {
            await("pool busy", () -> pool.getActiveCount() == pool.getCorePoolSize() && pool.getQueue().isEmpty());
            // Both renames are queued while the pool is held and cancelled before it is released.
            // If either one ran, the GatewayStandIn's name would change or renamed would be set.
            GatewayExecuteTask first = OperationMiriLinSystem.setDeviceName(gw, gw.auth, "Kitchen cube", callback(renamed), null);
            GatewayExecuteTask second = OperationMiriLinSystem.setDeviceName(gw, gw.auth, "Hall cube", callback(renamed), null);
            first.cancel();
            second.cancel();
        } finally {
            busy.countDown();
        }
        // The gateway's next request still runs; the cancelled ones never do.
        assertEquals("3.2.1", ((Result.FirmwareInfo) call(cb -> gw.getFirmwareVersion(cb))).software);
        // Posted callbacks run before the check, so a late callback from a cancelled rename would
        // set renamed.
        ShadowLooper.idleMainLooper();
        assertNull(renamed.get());
        // The name is still the one from setUp, so neither cancelled rename reached the gateway.
        assertEquals("Living room cube", standIn.getName());
    }

    // Gateway operations over HTTP.
    @Test
    public void httpOperationsReadAndChangeGatewaySettings() throws Exception {
        GenericNDGateway gw = discover();
        // These HTTP operations need only discovery and association, not the MQTT connection that
        // connect() opens.
        associate(gw);

        Result.FirmwareInfo info = (Result.FirmwareInfo) call(cb -> gw.getFirmwareVersion(cb));
        assertEquals("3.2.1", info.software);

        // The GatewayStandIn reports two networks, the first one HomeNet, and reports the same
        // network as connected.
        List<?> scan = (List<?>) call(cb -> gw.scanWiFi(cb));
        assertEquals(2, scan.size());
        assertEquals("HomeNet", ((Result.ScanResult) scan.get(0)).ssid);
        assertEquals("HomeNet", ((Result.ConnectedWiFiInfo) call(cb -> gw.getConnectedWiFiInfo(cb))).ssid);

        call(cb -> gw.setName("Kitchen cube", cb));
        assertEquals("Kitchen cube", standIn.getName());

        assertEquals("PID-0011aabb", call(cb -> gw.getPID(cb)));
        call(cb -> gw.setDataPostURI("https://collector.invalid/post", cb));
        assertEquals("https://collector.invalid/post", call(cb -> gw.getDataPostURI(cb)));
        // Asking for an unknown property ends in onFailure, so call() returns the Throwable
        // instead of a value.
        Object missing = call(cb -> gw.getProperty("persist.unknown", cb));
        assertTrue(missing instanceof Exception);

        // After the reset the GatewayStandIn is back in state 0. The token from associate() no
        // longer works, so the next request is refused as unauthorized.
        call(cb -> gw.resetToDefault(PASSWORD, cb));
        assertEquals(0, standIn.getState());
        assertTrue(call(cb -> gw.getFirmwareVersion(cb)) instanceof NDGateway.UnauthorizedException);
    }

    @Test
    public void historyQueriesAnswerFromStoredValues() throws Exception {
        GenericNDGateway gw = connect();
        NDExtendedThermoPixi pixi = (NDExtendedThermoPixi) gw.getAccessory(PIXI);
        NDExtendedSmartMeter meter = (NDExtendedSmartMeter) gw.getAccessory(METER);
        // t0 is a base timestamp in milliseconds; the values below sit at t0, one minute later and
        // one hour later.
        long t0 = 1_700_000_000_000L;
        standIn.recordValue(PIXI, "ff01", "11", 20.0, t0);
        standIn.recordValue(PIXI, "ff01", "11", 24.0, t0 + 60_000);
        standIn.recordValue(PIXI, "ff01", "11", 30.0, t0 + 3_600_000);
        standIn.recordValue(METER, "288", "88e0", 100.0, t0);
        standIn.recordValue(METER, "288", "88e0", 103.5, t0 + 3_600_000);

        // One-hour buckets over t0..t0+2 h give two buckets. The first holds 20.0 and 24.0: min
        // 20, max 24, avg (20 + 24) / 2 = 22. The second starts at t0 + 3_600_000 and holds 30.0.
        AccessoryAggregationData aggregation = (AccessoryAggregationData) call(cb ->
                gw.getAggregationData(pixi, "ff01", "11", t0, t0 + 7_200_000, 3_600_000, cb));
        List<AccessoryAggregationData.AggregationData> hours = aggregation.getAggregationResult();
        assertEquals(2, hours.size());
        assertEquals(20.0, hours.get(0).min(), 0.001);
        assertEquals(24.0, hours.get(0).max(), 0.001);
        assertEquals(22.0, hours.get(0).avg(), 0.001);
        assertEquals(t0 + 3_600_000, hours.get(1).time());

        // The range t0..t0+120 s takes the values at t0 and t0+60 s only, 20.0 and 24.0. The
        // second event's msg_value is the text "24.0".
        List<?> events = (List<?>) call(cb -> gw.getAccessoryEventsByTimeRange(pixi, "ff01",
                new String[] {"11"}, t0, t0 + 120_000, cb));
        assertEquals(2, events.size());
        assertEquals("24.0", ((AccessoryEvent) events.get(1)).msg_value);

        // A plan with one charge period over the hour t0..t0+1 h, and one fee range from 0 to 1000
        // kWh at price 30.
        JSONObject fee = new JSONObject().put("elePlan", new JSONObject()
                .put("timeIntervalUnit", "day")
                .put("charge", new JSONArray().put(new JSONObject()
                        .put("periods", new JSONArray().put(new JSONObject()
                                .put("start", t0).put("end", t0 + 3_600_000).put("repeat", 0).put("count", 1)))
                        .put("fees", new JSONArray().put(new JSONObject()
                                .put("lower", 0).put("upper", 1000).put("unit", "kWh").put("price", 30))))));
        ChargeEventJsonParser.ChargeEventData charge = (ChargeEventJsonParser.ChargeEventData) call(cb ->
                gw.getElectricityFee(meter, fee, cb));
        assertEquals(ChargeEventJsonParser.ChargeEventData.TimeIntervalUnit.DAY, charge.getTimeIntervalUnit());
        // The meter rose from 100.0 to 103.5 in the hour, so degree is 3.5 and cost is 3.5 × 30 =
        // 105.
        assertEquals(3.5, charge.getChargeDataList().get(0).getCostInfoList().get(0).degree, 0.001);
        assertEquals(105f, charge.getChargeDataList().get(0).getCostInfoList().get(0).cost, 0.01f);
    }

    // A charge with no fee ranges yet comes back without a fee: the plan is still returned, with
    // its energy and no cost.
    @Test
    public void feeOfAChargeWithoutFeeRangesStillReturnsThePlan() throws Exception {
        GenericNDGateway gw = connect();
        NDExtendedSmartMeter meter = (NDExtendedSmartMeter) gw.getAccessory(METER);
        long t0 = 1_700_000_000_000L;
        standIn.recordValue(METER, "288", "88e0", 100.0, t0);
        standIn.recordValue(METER, "288", "88e0", 103.5, t0 + 3_600_000);

        // Same period as above, but fees is an empty array, and the plan has no timeIntervalUnit.
        JSONObject fee = new JSONObject().put("elePlan", new JSONObject()
                .put("charge", new JSONArray().put(new JSONObject()
                        .put("periods", new JSONArray().put(new JSONObject()
                                .put("start", t0).put("end", t0 + 3_600_000).put("repeat", 0).put("count", 1)))
                        .put("fees", new JSONArray()))));
        Object result = call(cb -> gw.getElectricityFee(meter, fee, cb));
        // The result is printed in the failure message, so an exception returned by call() shows
        // what went wrong.
        assertTrue(String.valueOf(result), result instanceof ChargeEventJsonParser.ChargeEventData);
        ChargeData.CostInfo info = ((ChargeEventJsonParser.ChargeEventData) result).getChargeDataList().get(0).getCostInfoList().get(0);
        // The energy is still counted, 103.5 − 100.0 = 3.5. With no fee range the cost is 0 and
        // the fee level's price is NaN.
        assertEquals(3.5, info.degree, 0.001);
        assertEquals(0f, info.cost, 0.01f);
        assertTrue(Float.isNaN(info.getFeeLevel().price));
    }

    // A threshold rule and a schedule, each set and read back from the gateway.
    @Test
    public void thresholdRuleIsSetAndReadBackFromGateway() throws Exception {
        GenericNDGateway gw = connect();
        RulesManager rules = RulesManager.getInstance();
        // Adds an outside-the-range thermo threshold of 18 to 28 for the PIXI accessory. setRules
        // then sends the manager's rule content for GW_ID as a "set rules" command.
        rules.addTempThresholdOutSide(GW_ID, PIXI, 18, 28);
        JSONObject content = new JSONObject().put("type", "set rules").put("rules", rules.getSetRuleContent(GW_ID));
        call(cb -> gw.setRules(content.toString(), cb));
        // The command must appear on GW_ID/commands within 2000 ms, carrying the outside trigger
        // reason.
        assertTrue(standIn.awaitMessage(GW_ID + "/commands", 2000).payload.contains("\"trigger_reason\":\"outside\""));

        // A fresh manager knows no rules until it reads them from <gw>/rules.
        rules.destroy();
        // The listener is registered before the raw handler, so the update for GW_ID can't arrive
        // unseen.
        RulesManager fresh = RulesManager.getInstance();
        List<String> updated = new ArrayList<>();
        fresh.registerListener(updated::add);
        // The fresh manager receives only messages on GW_ID/rules. The rules it ends up with can
        // therefore only come from what the gateway published there.
        gw.addRawMessageHandler(fresh, new UndefinedAccessorySupportGatewayImpl.RawMessageTopicFilter(GW_ID + "/rules"));
        await("rules read back", () -> updated.contains(GW_ID)
                && !fresh.getRules(GW_ID, PIXI, "ff01", "11").isEmpty());

        // The bounds read back must equal the 18 and 28 that were set.
        RulesUtil.ThermoThreshold threshold = RulesUtil.getThermoOutSideBounds(fresh.getRules(GW_ID, PIXI, "ff01", "11"));
        assertArrayEquals(new int[] {18, 28}, threshold.getBounds());
        // The handler is removed and the manager destroyed, so a RulesManager obtained later does
        // not hold this gateway's rules.
        gw.removeRawMessageHandler(fresh);
        fresh.destroy();
    }

    @Test
    public void scheduleIsSetReloadedAndRemoved() throws Exception {
        GenericNDGateway gw = connect();
        ScheduleManagerV2 schedules = ScheduleManagerV2.getInstance();
        List<String> changed = new ArrayList<>();
        ScheduleManagerV2.ScheduleChangeListener listener = changed::add;
        schedules.registerChangeListener(listener);
        // start(gw) comes after the listener is registered, so no change from this gateway is
        // missed.
        schedules.start(gw);
        try {
            ScheduleBuilder builder = new ScheduleBuilder();
            // One schedule with id s1, controlling the BEEP accessory with temperature 26, timed
            // an hour from now.
            builder.setScheduleId("s1");
            builder.setAirconControl(BEEP, true, 26, 1, 2);
            builder.setScheduleTime(System.currentTimeMillis() + 3_600_000, 31);
            schedules.addSchedule(GW_ID, new NDSchedule[] {builder.build()});
            // synchronize returns true for this gateway. The listener then fires once the gateway
            // answers, and the stored schedule is read only after that.
            assertTrue(schedules.synchronize(app, GW_ID, null));
            await("schedule from gateway", () -> !changed.isEmpty());
            NDSchedule stored = schedules.getSchedule(GW_ID, "s1");
            assertEquals(26, ((Number) stored.getAction().getParam("temperature")).intValue());

            changed.clear();
            // A reload must also notify the listener and leave exactly the one schedule.
            assertTrue(schedules.reloadSchedule(app, GW_ID));
            await("reloaded", () -> !changed.isEmpty());
            assertEquals(1, schedules.getScheduleList(GW_ID).size());

            changed.clear();
            // The removal is only local until synchronize sends it. The gateway must then have
            // received an empty scheduler list, and s1 must be gone locally.
            schedules.removeSchedule(GW_ID, new String[] {"s1"});
            assertTrue(schedules.synchronize(app, GW_ID, null));
            await("removal confirmed", () -> !changed.isEmpty());
            assertNull(schedules.getSchedule(GW_ID, "s1"));
            assertTrue(standIn.getReceived().toString().contains("\"scheduler\":{\"scheduler\":[]}"));
        } finally {
            // The listener is stopped and removed in finally, so the shared ScheduleManagerV2
            // carries none of this test's state into the next one.
            schedules.stop(gw);
            schedules.removeChangeListener(listener);
        }
    }

    // ---- helpers ----

    @SuppressWarnings("rawtypes")
    private interface Request {
        /**
         * Sends one gateway request with the callback that call() supplies; the raw callback type
         * lets a lambda pass it to any typed SDK method.
         */
        void send(NDGateway.INDGatewayResultCallback callback);
    }

    /** Runs one gateway request and returns its result, or the Throwable it failed with. */
    @SuppressWarnings("unchecked")
    private static Object call(Request request) throws Exception {
        // A separate done flag marks the answer, because a success can carry null (for example
        // from a setter). The AtomicReference alone couldn't tell that apart from no answer yet.
        AtomicReference<Object> result = new AtomicReference<>();
        Object[] done = new Object[1];
        request.send(new NDGateway.INDGatewayResultCallback<Object>() {
            @Override
            public void onSuccess(NDGateway gateway, Object value) {
                result.set(value);
                done[0] = Boolean.TRUE;
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable throwable) {
                result.set(throwable);
                done[0] = Boolean.TRUE;
            }
        });
        // A request that never answers fails here after 10 s instead of hanging the test.
        await("gateway answer", () -> done[0] != null);
        return result.get();
    }

    private static <T> IOperationCallback<T> callback(AtomicReference<Object> into) {
        // Both outcomes go into the same reference, so callers tell success from failure with
        // instanceof.
        return new IOperationCallback<T>() {
            @Override
            public void onResult(T value) {
                into.set(value);
            }

            @Override
            public void onError(int code, Exception e) {
                into.set(e);
            }
        };
    }

    /** Starts the app's discovery and waits for the stand-in's announcement. */
    private GenericNDGateway discover() throws Exception {
        // The final true is passed through to TestSupport.discover unchanged.
        return TestSupport.discover(manager, GW_ID, true);
    }

    /** Associates the way the setup screen does, through GatewayManager. */
    private void associate(GenericNDGateway gw) throws Exception {
        TestSupport.associate(manager, gw, APP_NAME, PASSWORD);
    }

    /** Discovers, associates and connects to the announced address, as the app's connect does. */
    private GenericNDGateway connect() throws Exception {
        GenericNDGateway gw = discover();
        associate(gw);
        // The accessory list is published before connecting, so the connect callback can report
        // the gateway ready with its accessories already built.
        standIn.publishAccessories();
        AtomicReference<Object> connected = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), APP_NAME, TestSupport.resultInto(connected));
        await("connected", () -> connected.get() != null);
        // A connect that answered with anything but TRUE, for example an exception, fails here,
        // not later in the test.
        assertEquals(Boolean.TRUE, connected.get());
        return gw;
    }

    /** Connects, then lets the gateway leave the LAN until it is found and connected through the relay. */
    private GenericNDGateway connectThroughTheRelay() throws Exception {
        GenericNDGateway gw = connect();
        // The gateway stops announcing, and the clock moves past the one-minute LAN timeout. Then,
        // second by second for at most 30 s, the looper runs until the gateway is reached
        // remotely.
        standIn.setAnnouncing(false);
        ShadowLooper.idleMainLooper();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(61));
        TestSupport.await("found through the relay", 30_000, () -> {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
            return gw.isRemote();
        });
        AtomicReference<Object> connected = new AtomicReference<>();
        // Once the gateway is remote it is connected again, and the connection is only usable
        // after that second connect has answered TRUE.
        gw.connect(NDContext.getNDContext(app), APP_NAME, TestSupport.resultInto(connected));
        await("connected through the relay", () -> connected.get() != null);
        assertEquals(Boolean.TRUE, connected.get());
        return gw;
    }

    /** Other work holds every core thread of the task pool until the returned latch is counted down. */
    private static CountDownLatch holdTheTaskPool(ThreadPoolExecutor pool) {
        // One latch for all the tasks, so one countDown releases every held thread.
        CountDownLatch busy = new CountDownLatch(1);
        // One task per core thread, so no core thread stays free. Each task is LOW priority and
        // blocks on the latch.
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            ExecuteManager.getInstance().executeOnExecutor(new TaskRunnableBasic() {
                @Override
                public TaskPriority getPriority() {
                    return TaskPriority.LOW;
                }

                @Override
                public void run() {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so the pool thread still sees the
                        // interrupt after this task ends.
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        return busy;
    }

    /** Lets the main looper run the posted callbacks until the condition holds (10 s at most). */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Also moves the clock on, for callbacks the SDK posts with a delay (the Wi-Fi scan).
        TestSupport.await(what, 10_000, condition);
    }
}
