package com.quavofen.nextenergy.test.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/**
 * Starts the gateway stand-in with a smart meter and a temperature sensor, and connects the app's
 * GatewayManager to it the way the app does: discovery, association, MQTT connect.
 */
abstract class GatewayTestBase {

    /** 36 characters, one gateway per test class (the SDK keeps gateways it has seen). */
    final String gwId = String.format("c0c2%04x-0000-4000-8000-00000000c0c2", getClass().getSimpleName().hashCode() & 0xffff);
    static final String PASSWORD = "secret-2";
    static final String APP_NAME = "core2-test";
    static final String METER = "meter-c2";
    static final String PIXI = "pixi-c2";

    Application app;
    GatewayStandIn standIn;
    GatewayManager manager;

    @Before
    public void startGateway() throws Exception {
        dropGatewayManager();
        app = RuntimeEnvironment.getApplication();
        bindRelayService(app);
        standIn = new GatewayStandIn(gwId, "Cube", PASSWORD).start();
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
        dropGatewayManager();
    }

    /**
     * Robolectric makes a new Application per test while the app's singletons live on: the
     * GatewayManager is dropped, after its discovery has let go of the discovery port.
     */
    static void dropGatewayManager() throws Exception {
        for (Field f : GatewayManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == GatewayManager.class) {
                f.setAccessible(true);
                GatewayManager old = (GatewayManager) f.get(null);
                if (old != null && old.isServiceDiscoveryStarted()) {
                    old.stopServiceDiscovery();
                }
                f.set(null, null);
            }
        }
    }

    /** The host runs one process: the relay service's binder is handed to bindService directly. */
    static void bindRelayService(Application app) {
        IBinder relay = Robolectric.buildService(RemoteClientService.class).create().get()
                .onBind(new Intent(app, RemoteClientService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteClientService.class), relay);
    }

    /** Discovers, associates and connects; the MQTT port is a setting of the gateway object. */
    GenericNDGateway connect() throws Exception {
        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gateway -> {
            if (gwId.equals(gateway.getID())) {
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
