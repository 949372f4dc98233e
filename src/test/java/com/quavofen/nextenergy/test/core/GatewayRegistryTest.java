package com.quavofen.nextenergy.test.core;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.AssociationManager;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: GatewayManager keeps the gateway registry (discovery, associate, connect, accessory list)
 * through the SDK against the gateway stand-in; AssociationManager stores the gateway and its
 * accessories, and new accessories are registered with the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRegistryTest extends CoreTestBase {

    static final String GW_ID = "0011aabbccdd-0000-0000-0000-00000009";
    static final String METER = "meter-0009";
    static final String PIXI = "pixi-0009";

    private GatewayStandIn gateway;
    private GatewayManager manager;

    @After
    public void stopGateway() {
        if (manager != null && manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        if (gateway != null) {
            gateway.stop();
        }
    }

    private static NDGateway.INDGatewayResultCallback<Void> into(final AtomicReference<Object> result) {
        return new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gw, Void unused) {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(NDGateway gw, Throwable throwable) {
                result.set(throwable);
            }
        };
    }

    @Test
    public void aDiscoveredGatewayIsAssociatedConnectedAndStoredWithItsAccessories() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        gateway.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        manager = GatewayManager.getInstance(app);

        final AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gw -> {
            if (GW_ID.equals(gw.getID())) {
                found.set(gw);
            }
        };
        manager.addNewNDGatewayListener(listener);
        manager.startServiceDiscovery();
        waitFor(() -> found.get() != null);
        manager.removeNewNDGatewayListener(listener);
        GenericNDGateway gw = (GenericNDGateway) found.get();

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, "app-under-test", PASSWORD, into(associated));
        waitFor(() -> associated.get() != null);
        assertEquals(Boolean.TRUE, associated.get());
        assertTrue(manager.getAssociatedNDGatewayList().contains(gw));
        assertFalse(AssociationManager.initialize(app).findCubeById(GW_ID).authToken.isEmpty());

        gateway.setAnnouncing(false);
        gw.mqttPort = gateway.getMqttPort();
        gateway.publishAccessories();
        AtomicReference<Object> connected = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), "app-under-test", into(connected));
        waitFor(() -> connected.get() != null);
        assertEquals(Boolean.TRUE, connected.get());

        waitFor(() -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 2);
        List<Accessory> stored = manager.getAccessories(gw);
        assertTrue(stored.get(0).getId().equals(METER) || stored.get(1).getId().equals(METER));
        waitFor(() -> standIns.cloud.accessory(GW_ID, METER) != null);
        assertEquals("Meter", standIns.cloud.accessory(GW_ID, METER).get("accessory_name").getAsString());
    }

    @Test
    public void aWrongPasswordLeavesTheGatewayUnassociated() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        manager = GatewayManager.getInstance(app);
        final AtomicReference<NDGateway> found = new AtomicReference<>();
        manager.addNewNDGatewayListener(gw -> found.set(gw));
        manager.startServiceDiscovery();
        waitFor(() -> found.get() != null);

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(found.get(), "app-under-test", "not-the-password", into(associated));
        waitFor(() -> associated.get() != null);
        assertTrue(associated.get() instanceof NDGateway.UnauthorizedException);
        assertEquals(null, AssociationManager.initialize(app).findCubeById(GW_ID));
    }
}
