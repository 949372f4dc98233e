package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.gateway.manager.GatewayManager;

import com.instabug.library.Instabug;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.quavofen.ecogenie.account.cognito.receiver.SessionRefreshAlarm;
import com.quavofen.ecogenie.application.ArchiveLogService;
import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager2;
import com.quavofen.ecogenie.receiver.MyPkgUpgradeReceiver;
import com.quavofen.ecogenie.service.NDGatewayDiscoveryService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/** Jobs 3, 4 and 5: remote access, log archive on bug report, receivers and discovery service. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {
    private static final String GW_ID = "0011aabb-ccdd-0000-0000-0000000000e5";


    @Test
    public void submittedBugReportSendsTheLogToTheConnectedGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GatewayStandIn gateway = new GatewayStandIn(GW_ID, "Cube", "secret-e5").start();
        try {
            connect(app, gateway);

            // The feedback entry of the manage screen; MiriLinApplication set up the report handlers.
            Instabug.show();
            Intent service = shadowOf(app).getNextStartedService();
            while (service != null && !ArchiveLogService.class.getName().equals(service.getComponent().getClassName())) {
                service = shadowOf(app).getNextStartedService();
            }
            assertNotNull(service);
            assertTrue(service.getStringExtra("file_name").matches("FWLOG_ANDROID_\\d+\\.log"));

            Robolectric.buildService(ArchiveLogService.class, service).create().startCommand(0, 1);
            await(() -> gateway.getHttpCommands().contains("file/log"));
        } finally {
            GatewayManager.getInstance(app).stopServiceDiscovery();
            gateway.stop();
        }
    }

    /** Discovery, association and connection, as the app's own gateway setup does them. */
    private static void connect(Application app, GatewayStandIn standIn) throws Exception {
        Field instance = GatewayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GatewayManager manager = GatewayManager.getInstance(app);
        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gw -> {
            if (GW_ID.equals(gw.getID())) {
                found.set(gw);
            }
        };
        manager.addNewNDGatewayListener(listener);
        manager.startServiceDiscovery();
        await(() -> found.get() != null);
        manager.removeNewNDGatewayListener(listener);
        GenericNDGateway gw = (GenericNDGateway) found.get();

        AtomicReference<Object> associated = new AtomicReference<>();
        manager.associate(gw, "shell-test", standIn.getPassword(), into(associated));
        await(() -> associated.get() != null);
        assertEquals(Boolean.TRUE, associated.get());
        standIn.setAnnouncing(false);
        gw.mqttPort = standIn.getMqttPort();
        standIn.publishAccessories();
        AtomicReference<Object> connected = new AtomicReference<>();
        gw.connect(NDContext.getNDContext(app), "shell-test", into(connected));
        await(() -> connected.get() != null);
        assertEquals(Boolean.TRUE, connected.get());
    }

    private static NDGateway.INDGatewayResultCallback<Void> into(AtomicReference<Object> result) {
        return new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gateway, Void unused) {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable error) {
                result.set(error);
            }
        };
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void receiversAnswerTheirBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();

        assertTrue(receivers(pm, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()))
                .contains(MyPkgUpgradeReceiver.class.getName()));
        assertTrue(receivers(pm, new Intent("refresh_cognito_session").setClass(app, SessionRefreshAlarm.class))
                .contains(SessionRefreshAlarm.class.getName()));
    }

    private static List<String> receivers(PackageManager pm, Intent intent) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void discoveryServiceRunsDiscoveryWhileStarted() {
        Application app = RuntimeEnvironment.getApplication();
        GenericServiceDiscoveryManager discovery = GenericServiceDiscoveryManager.getInstance(app);
        discovery.stop();

        ServiceController<NDGatewayDiscoveryService> controller =
                Robolectric.buildService(NDGatewayDiscoveryService.class).create().startCommand(0, 1);
        assertTrue(discovery.isStarted());

        controller.destroy();
        assertFalse(discovery.isStarted());
    }

    @Test
    public void withoutRelayTheAppIsNotRemoteRegistered() {
        Application app = RuntimeEnvironment.getApplication();

        RemoteConnectionManager2 manager = RemoteConnectionManager2.getInstance(app);
        manager.startCloudDiscovery(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
        assertFalse(manager.isRemoteRegistered());
    }
}
