/*
 * Exercises GatewayManager against a GatewayStandIn gateway, with each test first signing in and
 * syncing through CoreTestBase. The tests cover associating and connecting a gateway with two
 * accessories and registering them with the cloud, the app's reconnect after the gateway drops its
 * connections, a refused password, and a recording download cancelled from its progress callback.
 * The gateway and manager are kept in fields so that the @After method can stop them. The download
 * test installs a minimal MediaStore downloads provider, Downloads, and Robolectric records the
 * content resolver's writes and deletes.
 */
package com.quavofen.nextenergy.test.core;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.commands.FileCommands;
import app.gateway.manager.GatewayManager;
import app.log.NetworkUtil;
import app.model.Accessory;
import app.model.AssociationManager;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: GatewayManager keeps the gateway registry (discovery, associate, connect, accessory list)
 * through the SDK against the gateway stand-in; AssociationManager stores the gateway and its
 * accessories, and new accessories are registered with the cloud. NetworkUtil fetches a camera
 * recording from the gateway into the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRegistryTest extends CoreTestBase {

    /**
     * One gateway id for every test here; it also keys the cloud accessory lookup and the stored
     * cube.
     */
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

        // Discovers, associates and connects, as GatewayTestBase.connect does with the same final
        // argument.
        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, "app-under-test", true);
        assertTrue(manager.getAssociatedNDGatewayList().contains(gw));
        assertFalse(AssociationManager.initialize(app).findCubeById(GW_ID).authToken.isEmpty());

        // The accessory list arrives after the connection, so it is polled until both accessories
        // are there.
        waitFor(() -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 2);
        List<Accessory> stored = manager.getAccessories(gw);
        // The stored order is not relied on, so the meter may be at either index.
        assertTrue(stored.get(0).getId().equals(METER) || stored.get(1).getId().equals(METER));
        // Cloud registration of a new accessory comes after the local store, so it is awaited on
        // its own.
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
        // The current MQTT client, kept to check that the client after the drop is a different
        // object.
        Object dropped = gw.getClient();

        // After the gateway drops every connection, the wait below allows 20 s, twice
        // GatewayTestBase.await's limit, for a new client to appear, the gateway to be
        // READY_TO_USE and the meter to be listed again.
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
        // Wrong password: the callback stores the failure instead of TRUE.
        manager.associate(gw, "app-under-test", "not-the-password", TestSupport.resultInto(associated));
        waitFor(() -> associated.get() != null);
        assertTrue(associated.get() instanceof NDGateway.UnauthorizedException);
        // A refused association stores no cube for this id.
        assertEquals(null, AssociationManager.initialize(app).findCubeById(GW_ID));
    }

    @Test
    public void aRecordingDownloadCancelledMidTransferLeavesNothingInTheDownloads() throws Exception {
        signInAndSync();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        // One 64 KiB recording; the id it returns goes into the download path below.
        long id = gateway.addRecording(System.currentTimeMillis() - 60000, 10000, new byte[64 * 1024]);
        manager = GatewayManager.getInstance(app);
        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, "app-under-test", true);

        // The downloads as a phone keeps them: a video may go there, and their folder is in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Registers Downloads under the MediaStore authority, so an insert into the downloads
        // collection returns that collection's Uri with /1 appended.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        Uri opened = Uri.withAppendedPath(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), "1");
        // Writes to that Uri go into an in-memory buffer instead of a file.
        shadowOf(app.getContentResolver()).registerOutputStream(opened, new ByteArrayOutputStream());

        // The event screen's download, whose progress dialog the user cancels once the first bytes are in.
        NetworkUtil download = new NetworkUtil(app);
        // Passes host, port, a path carrying the recording id and auth token, display name and
        // target file; the last argument is the progress listener, which cancels on its first
        // call.
        Uri saved = new FileCommands().downloadMedia(download, GW_ID, gw.service_address_v4, String.valueOf(gw.secured_service_port),
                "/mirilin.api?command_type=file&sub_command_type=recording&id=" + id + "&auth_token=" + gw.auth,
                "cube.mp4", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cube.mp4"),
                progress -> download.setDownloadCancelled(true));
        // A cancelled download returns no Uri.
        assertNull(saved);
        // The entry the download had opened among the downloads is removed, not published half written.
        assertEquals(Collections.singletonList(opened), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    /** The downloads collection of a phone's media store, which keeps a video in Download/ as a phone does. */
    public static class Downloads extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns the collection Uri plus /1, the Uri the test registered its output stream for
         * and expects to be deleted; the other methods only answer fixed values.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 1; }
    }
}
