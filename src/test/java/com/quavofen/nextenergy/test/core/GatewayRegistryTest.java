package com.quavofen.nextenergy.test.core;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.AssociationManager;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.quavofen.nextenergy.test.support.TestSupport;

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
        TestSupport.stopAll(manager, gateway, null);
    }

    @Test
    public void aDiscoveredGatewayIsAssociatedConnectedAndStoredWithItsAccessories() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        gateway.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        manager = GatewayManager.getInstance(app);

        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, "app-under-test", true);
        assertTrue(manager.getAssociatedNDGatewayList().contains(gw));
        assertFalse(AssociationManager.initialize(app).findCubeById(GW_ID).authToken.isEmpty());

        waitFor(() -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 2);
        List<Accessory> stored = manager.getAccessories(gw);
        assertTrue(stored.get(0).getId().equals(METER) || stored.get(1).getId().equals(METER));
        waitFor(() -> standIns.cloud.accessory(GW_ID, METER) != null);
        assertEquals("Meter", standIns.cloud.accessory(GW_ID, METER).get("accessory_name").getAsString());
    }

    @Test
    public void aConnectionTheGatewayDropsComesBackByTheAppsOwnReconnect() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        manager = GatewayManager.getInstance(app);
        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, "app-under-test", true);
        Object dropped = gw.getClient();

        gateway.dropConnections();

        // A new MQTT client of the app's, connected and handed the accessory list again.
        TestSupport.await("reconnected by the app", 20_000, () -> gw.getClient() != null && gw.getClient() != dropped
                && gw.getAvailability() == NDGateway.Availability.READY_TO_USE && gw.getAccessory(METER) != null);
    }

    @Test
    public void aWrongPasswordLeavesTheGatewayUnassociated() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        manager = GatewayManager.getInstance(app);
        GenericNDGateway gw = TestSupport.discover(manager, GW_ID, true);

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, "app-under-test", "not-the-password", TestSupport.resultInto(associated));
        waitFor(() -> associated.get() != null);
        assertTrue(associated.get() instanceof NDGateway.UnauthorizedException);
        assertEquals(null, AssociationManager.initialize(app).findCubeById(GW_ID));
    }
}
