/*
 * Checks app-wide services and receivers under Robolectric. The bug-report test connects a
 * GatewayStandIn through TestSupport, opens Instabug, and finds ArchiveLogService among the
 * started services. It then runs that service until the gateway records a "file/log" command. The
 * other tests ask the PackageManager which receivers resolve two broadcasts, start and destroy
 * NDGatewayDiscoveryService against the shared GenericServiceDiscoveryManager, and have
 * RemoteConnectionManager bind its relay client and wait for it to register.
 */
package com.quavofen.nextenergy.test.shell;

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
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.quavofen.ecogenie.account.cognito.receiver.SessionRefreshAlarm;
import com.quavofen.ecogenie.application.ArchiveLogService;
import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager;
import com.quavofen.ecogenie.receiver.MyPkgUpgradeReceiver;
import com.quavofen.ecogenie.service.NDGatewayDiscoveryService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

/** Remote access, log archive on bug report, receivers and discovery service. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {
    private static final String GW_ID = "0011aabb-ccdd-0000-0000-0000000000e5";

    @Test
    public void submittedBugReportSendsTheLogToTheConnectedGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GatewayStandIn gateway = new GatewayStandIn(GW_ID, "Cube", "secret-e5").start();
        try {
            // The gateway must be connected first, since the archived log is sent to it.
            connect(app, gateway);

            // The feedback entry of the manage screen; MiriLinApplication set up the report handlers.
            Instabug.show();
            Intent service = shadowOf(app).getNextStartedService();
            // Other services may have been started before it; the loop skips them until it reaches
            // the archive service's intent or null.
            while (service != null && !ArchiveLogService.class.getName().equals(service.getComponent().getClassName())) {
                service = shadowOf(app).getNextStartedService();
            }
            assertNotNull(service);
            // The digits in the file name vary from run to run, so only the
            // FWLOG_ANDROID_<digits>.log pattern is checked.
            assertTrue(service.getStringExtra("file_name").matches("FWLOG_ANDROID_\\d+\\.log"));

            // Robolectric only records the start, so the service is built and given one start
            // command by hand.
            Robolectric.buildService(ArchiveLogService.class, service).create().startCommand(0, 1);
            TestSupport.await("the log at the gateway", 10_000, () -> gateway.getHttpCommands().contains("file/log"));
        } finally {
            // Runs even when an assertion fails; discovery is stopped before the gateway so its
            // port is free for the next test.
            GatewayManager.getInstance(app).stopServiceDiscovery();
            gateway.stop();
        }
    }

    /** Discovery, association and connection, as the app's own gateway setup does them. */
    private static void connect(Application app, GatewayStandIn standIn) throws Exception {
        // Replaces any GatewayManager left by an earlier test, so connect works on a fresh one for
        // this Application.
        TestSupport.dropSingletons("app.gateway.manager.GatewayManager");
        // The final true restarts discovery, so only a gateway reported after this call counts
        // (see TestSupport.discover).
        TestSupport.connectGateway(app, GatewayManager.getInstance(app), standIn, "shell-test", true);
    }

    @Test
    public void receiversAnswerTheirBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();

        // setPackage limits the query to this app's own receivers.
        assertTrue(receivers(pm, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()))
                .contains(MyPkgUpgradeReceiver.class.getName()));
        // Naming the class makes the intent explicit, so SessionRefreshAlarm is found by its
        // component, not by matching the action.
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
        // Stopped first, so the isStarted check below reflects this service and not discovery
        // started earlier.
        discovery.stop();

        ServiceController<NDGatewayDiscoveryService> controller =
                Robolectric.buildService(NDGatewayDiscoveryService.class).create().startCommand(0, 1);
        assertTrue(discovery.isStarted());

        // Destroying the service must stop the shared discovery manager again.
        controller.destroy();
        assertFalse(discovery.isStarted());
    }

    @Test
    public void cloudDiscoveryBindsTheRelayClientWhichRegisters() {
        Application app = RuntimeEnvironment.getApplication();

        RemoteConnectionManager manager = RemoteConnectionManager.getInstance(app);
        manager.startCloudDiscovery(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Idling lets the bind go through; a non-empty list only proves some service was bound,
        // not which one.
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
        // The client registers from the service's worker thread, with the relay stand-in of this process.
        TestSupport.await("registered with the relay", 10_000, manager::isRemoteRegistered);
    }
}
