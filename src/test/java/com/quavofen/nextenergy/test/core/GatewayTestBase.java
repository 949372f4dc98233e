package com.quavofen.nextenergy.test.core;

import android.app.Application;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

/**
 * Starts the gateway stand-in with a smart meter and a temperature sensor, and connects the app's
 * GatewayManager to it the way the app does: discovery, association, MQTT connect.
 */
abstract class GatewayTestBase {

    /** 36 characters, one gateway per test class (the SDK keeps gateways it has seen). */
    final String gwId = String.format("c0c2%04x-0000-4000-8000-00000000c0c2", getClass().getSimpleName().hashCode() & 0xffff);
    static final String PASSWORD = "secret-2";
    static final String APP_NAME = "gateway-test";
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
        TestSupport.stopAll(manager, standIn, null);
        dropGatewayManager();
    }

    /**
     * Robolectric makes a new Application per test while the app's singletons live on: the
     * GatewayManager is dropped, after its discovery has let go of the discovery port.
     */
    static void dropGatewayManager() throws Exception {
        TestSupport.stopDiscovery();
        TestSupport.dropSingletons("app.gateway.manager.GatewayManager");
    }

    /** The host runs one process: the relay service's binder is handed to bindService directly. */
    static void bindRelayService(Application app) {
        TestSupport.bindRelayService(app);
    }

    /** Discovers, associates and connects; the MQTT port is a setting of the gateway object. */
    GenericNDGateway connect() throws Exception {
        return TestSupport.connectGateway(app, manager, standIn, APP_NAME, true);
    }

    /** A gateway callback that stores TRUE, or the failure. */
    static NDGateway.INDGatewayResultCallback<Void> resultInto(AtomicReference<Object> into) {
        return TestSupport.resultInto(into);
    }

    /** Lets the main looper run the posted callbacks until the condition holds (10 s at most). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        TestSupport.await(what, 10_000, condition);
    }
}
