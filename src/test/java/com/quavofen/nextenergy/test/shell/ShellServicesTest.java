package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.instabug.library.Instabug;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.quavofen.ecogenie.account.cognito.receiver.SessionRefreshAlarm;
import com.quavofen.ecogenie.application.ArchiveLogService;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager2;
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

/** Jobs 3, 4 and 5: remote access, log archive on bug report, receivers and discovery service. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {

    @Test
    public void submittedBugReportArchivesTheLogFile() {
        Application app = RuntimeEnvironment.getApplication();
        // The feedback entry of the manage screen; MiriLinApplication set up the report handlers.
        Instabug.show();

        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !ArchiveLogService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        assertEquals(ArchiveLogService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("file_name").matches("FWLOG_ANDROID_\\d+\\.log"));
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
        // The host runs one process: the service's binder is handed to bindService directly.
        IBinder binder = Robolectric.buildService(RemoteClientService.class).create().get()
                .onBind(new Intent(app, RemoteClientService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteClientService.class), binder);

        RemoteConnectionManager2 manager = RemoteConnectionManager2.getInstance(app);
        manager.startCloudDiscovery(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
        assertFalse(manager.isRemoteRegistered());
        manager.stopCloudDiscovery();
    }
}
