package com.quavofen.nextenergy.test.core;

import app.core.client.account.sync.ServiceAreaManager;
import app.model.AssociatedCube;
import app.model.AssociationManager;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: ServiceAreaManager claims a newly associated gateway for the user and syncs the service
 * areas; RemoteAssociateAgent fetches the remote auth token of a gateway of the user's areas.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAreaTest extends CoreTestBase {

    static final String GW = "0011aabbccdd-0000-0000-0000-00000003";

    private ServiceAreaManager signedInManager(final int[] ready) throws Exception {
        signInAndSync();
        ServiceAreaManager manager = ServiceAreaManager.getInstance(app);
        manager.addListener(new ServiceAreaManager.ServiceAreaListener() {
            @Override
            public void onServiceAreaReady(ServiceAreaManager instance) {
                ready[0]++;
            }

            @Override
            public void onServiceAreaError(ServiceAreaManager instance, Throwable throwable) {
                ready[1]++;
            }
        });
        return manager;
    }

    private static GenericNDGateway gateway(int state) {
        GenericNDGateway gw = new GenericNDGateway();
        gw.device_uid = GW;
        gw.device_name = "Home";
        gw.state = state;
        // associated on the LAN: the gateway's own token
        gw.auth = "lan-token";
        return gw;
    }

    @Test
    public void aNewGatewayIsClaimedSyncedAndItsRemoteTokenFetched() throws Exception {
        final int[] ready = new int[2];
        ServiceAreaManager manager = signedInManager(ready);
        GenericNDGateway gw = gateway(0);
        manager.onGatewayAssociated(gw);
        manager.onAvailabilityChanged(gw, NDGateway.Availability.NOT_CONNECTED);
        waitFor(() -> ready[0] > 0);

        CloudStandIn.Area area = standIns.cloud.area(1);
        assertTrue(area.devices.containsKey(GW));
        assertEquals(uam().getUserId(), area.ownerId);
        assertEquals(1, manager.findServiceArea(GW).accessRole);
        assertTrue(manager.isAdmin(GW));

        // a sync with association asks the cloud for the gateway's remote auth token
        manager.syncServiceAreas(true);
        waitFor(() -> ready[0] > 1);
        AssociatedCube cube = AssociationManager.initialize(app).findCubeById(GW);
        assertFalse(cube.authToken.isEmpty());
        assertEquals(0, ready[1]);
    }

    @Test
    public void aSyncWithAssociationOfAUserWithoutGatewaysIsReported() throws Exception {
        final int[] ready = new int[2];
        ServiceAreaManager manager = signedInManager(ready);
        // the user has no area with a gateway: nothing to associate, the sync still ends
        manager.syncServiceAreas(true);
        waitFor(() -> ready[0] > 0);
        assertEquals(0, ready[1]);
    }

    @Test
    public void aConfiguredGatewayUnknownToTheCloudIsClaimedAfterTheJoinFails() throws Exception {
        final int[] ready = new int[2];
        ServiceAreaManager manager = signedInManager(ready);
        GenericNDGateway gw = gateway(1);
        manager.onGatewayAssociated(gw);
        // the join (addUserV2) answers 404, so the user makes a new area for the gateway
        manager.onAvailabilityChanged(gw, NDGateway.Availability.NOT_CONNECTED);
        waitFor(() -> ready[0] > 0);
        assertTrue(standIns.cloud.area(1).devices.containsKey(GW));
        assertTrue(manager.isAdmin(GW));
    }
}
