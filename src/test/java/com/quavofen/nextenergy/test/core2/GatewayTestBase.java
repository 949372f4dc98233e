package com.quavofen.nextenergy.test.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/**
 * Starts the gateway stand-in with a smart meter and a temperature sensor, and connects the app's
 * GatewayManager to it the way the app does: discovery, association, MQTT connect.
 */
abstract class GatewayTestBase {

    static final String GW_ID = "c0c20000-0000-4000-8000-00000000c0c2";
    static final String PASSWORD = "secret-2";
    static final String APP_NAME = "core2-test";
    static final String METER = "meter-c2";
    static final String PIXI = "pixi-c2";

    Application app;
    GatewayStandIn standIn;
    GatewayManager manager;

    @Before
    public void startGateway() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = new GatewayStandIn(GW_ID, "Cube", PASSWORD).start();
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        standIn.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        manager = GatewayManager.getInstance(app);
    }

    @After
    public void stopGateway() throws Exception {
        if (manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        standIn.stop();
    }

    /** Discovers, associates and connects; the MQTT port is a setting of the gateway object. */
    GenericNDGateway connect() throws Exception {
        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gateway -> {
            if (GW_ID.equals(gateway.getID())) {
                found.set(gateway);
            }
        };
        manager.addNewNDGatewayListener(listener);
        manager.startServiceDiscovery();
        await("gateway discovered", () -> found.get() != null);
        manager.removeNewNDGatewayListener(listener);
        GenericNDGateway gw = (GenericNDGateway) found.get();

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, APP_NAME, PASSWORD, resultInto(associated));
        await("associated", () -> associated.get() != null);
        assertEquals(Boolean.TRUE, associated.get());

        standIn.setAnnouncing(false);
        gw.mqttPort = standIn.getMqttPort();
        standIn.publishAccessories();
        AtomicReference<Object> connected = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), APP_NAME, resultInto(connected));
        await("connected", () -> connected.get() != null);
        assertEquals(Boolean.TRUE, connected.get());
        return gw;
    }

    /** A gateway callback that stores TRUE, or the failure. */
    static NDGateway.INDGatewayResultCallback<Void> resultInto(AtomicReference<Object> into) {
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

    /** Lets the main looper run the posted callbacks until the condition holds (10 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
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
