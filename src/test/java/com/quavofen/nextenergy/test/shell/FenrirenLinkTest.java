package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.account.session.UserAccountManager;
import app.fenriren.signin.FenrirenSelectGatewayFragment;
import app.fenriren.signin.FenrirenSignInFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.setup.data.CustomerServiceStore;
import com.fenriren.ui.setup.data.SetupManager;
import com.fenriren.ui.wizard.activity.FenrirenSetupWizardActivity;
import com.google.gson.Gson;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.nextenergy.R;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;
import com.quavofen.ecogenie.ui.splash.SplashActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/** The ecogenie://fenriren link reaches the line setup's sign-in; the line schema is kept. */
@RunWith(RobolectricTestRunner.class)
public class FenrirenLinkTest {

    @Test
    public void deepLinkOpensLineSetupAtSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("ecogenie://fenriren?user_id=u1&partner_code=p9&conf_uri1=c1&conf_uri2=c2&data_uricode=d1");
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        // idleFor also runs messages posted with a delay of up to a second, which a plain idle
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(app).getNextStartedActivity();
        // The splash may start other activities first; each call pops the next recorded start, so
        // the loop ends on the setup intent or on null once the queue is empty.
        while (next != null && !FenrirenLineSetupActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        // The whole link, query parameters included, must arrive unchanged as the setup intent's
        // data.
        assertEquals(link, next.getData());

        FenrirenLineSetupActivity setup = Robolectric.buildActivity(FenrirenLineSetupActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getCurrentFragment() instanceof FenrirenSignInFragment);
        // Checks both the activity's own current fragment and what the fragment manager holds in
        // its container, so the two must agree.
        assertTrue(setup.getSupportFragmentManager().findFragmentById(setup.getContainerId()) instanceof FenrirenSignInFragment);
    }

    /**
     * Signed in with one gateway of the account on a patch firmware: the line setup's wizard shows
     * the sign-in and gateway steps done, and leaving it goes on to the gateway selection, which
     * lists that gateway.
     */
    @Test
    public void wizardGoesOnToGatewaySelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Dropped first so this test's Application gets its own UserAccountManager, GatewayManager
        // and the rest, not ones built for an earlier test.
        dropSingletons();
        StandIns standIns = StandIns.startAll();
        try {
            standIns.cognito.addUser("line@example.com", "line@example.com", "Secret123", true);
            // Signs in through the app's UserAccountManager, so getUserId below returns this
            // account's id.
            TestSupport.signIn(app, "line@example.com", "Secret123");
            GenericNDGateway gw = TestSupport.keepAssociation(app, UserAccountManager.getInstance(app).getUserId(),
                    "fe000000-0000-4000-8000-0000000000f1", "token-1");
            // Makes the cloud offer a firmware for the kept gateway's device_uid; this is the
            // patch firmware the javadoc refers to.
            TestSupport.offerFirmware(standIns, gw.device_uid, "Cube", "1.2.1005", "http://127.0.0.1/fw.bin");

            Uri link = Uri.parse("ecogenie://fenriren?user_id=u1&partner_code=p9&conf_uri1=c1&conf_uri2=c2&data_uricode=d1");
            FenrirenLineSetupActivity setup = Robolectric.buildActivity(FenrirenLineSetupActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
            setup.openSetupWizard();
            // openSetupWizard starts the wizard for a result, and the shadow only records it, so
            // the wizard is built by hand from the recorded intent.
            Intent wizardIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
            FenrirenSetupWizardActivity wizard = Robolectric.buildActivity(FenrirenSetupWizardActivity.class, wizardIntent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // Back from the wizard must move the flow on to gateway selection rather than close
            // it, which the checks below confirm.
            wizard.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            Object root = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_flow_wizard_root);
            // The message prints whatever fragment is there, so a failure names it.
            assertTrue(String.valueOf(root), root instanceof FenrirenSelectGatewayFragment);
            RecyclerView list = wizard.findViewById(R.id.fragment_fenriren_select_gateway_recycleView);
            // The list fills after the fragment appears; await runs the main looper until the
            // adapter has any item, up to ten seconds, and the next line then requires exactly the
            // one association kept above.
            TestSupport.await("gateway listed", 10_000, () -> list.getAdapter().getItemCount() != 0);
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            // Runs even when an assertion fails, so the servers stop and the singletons are reset
            // before the next test.
            standIns.stopAll();
            dropSingletons();
        }
    }

    /** The app's singletons outlive Robolectric's application; each is made anew for this test. */
    private static void dropSingletons() throws Exception {
        // Discovery is stopped first so that the GatewayManager about to be dropped lets go of its
        // discovery port.
        TestSupport.stopDiscovery();
        TestSupport.dropSingletons("app.account.session.UserAccountManager", "app.model.AssociationManager",
                "app.database.AssociateDbHelper", "app.core.client.account.sync.ServiceAreaManager", "app.gateway.manager.GatewayManager",
                "com.fenriren.ui.setup.data.SetupManager");
    }

    @Test
    public void lineSchemaFromTheCloudIsKeptForTheGateway() {
        Application app = RuntimeEnvironment.getApplication();
        // The JSON keys line_fenriren, line_fenriren_setup_device and bound_services map onto the
        // serviceConfigs, setupDevices and boundServices lists read back below.
        FenrirenSchema cloud = new Gson().fromJson("{\"schema\":{"
                + "\"line_fenriren\":[{\"user_id\":\"line-u\",\"partner_code\":\"p9\",\"conf_uri1\":\"c1\",\"conf_uri2\":\"c2\",\"data_uricode\":\"d1\"}],"
                + "\"line_fenriren_setup_device\":[{\"cube_uuid\":\"gw-1\",\"partner_code\":\"p9\"}],"
                + "\"bound_services\":[{\"cube_uuid\":\"gw-1\",\"services\":[\"line_fenriren\"]}]}}", FenrirenSchema.class);
        SetupManager manager = SetupManager.getInstance(app);
        // applySchema runs between start and stop, and the reads below go to CustomerServiceStore,
        // so the schema must have been stored, not only held by the manager.
        manager.start();
        manager.applySchema(cloud);
        manager.stop();

        FenrirenSchema local = CustomerServiceStore.loadSchema(app);
        assertFalse(CustomerServiceStore.isSchemaEmpty(app));
        assertEquals(1, local.schema.serviceConfigs.size());
        assertEquals("p9", local.schema.serviceConfigs.get(0).partnerCode);
        assertEquals("d1", local.schema.serviceConfigs.get(0).dataUriCode);
        assertEquals("gw-1", local.schema.setupDevices.get(0).cubeUuid);
        assertEquals("gw-1", local.schema.boundServices.get(0).cubeUuid);
        assertEquals(Collections.singletonList("line_fenriren"), local.schema.boundServices.get(0).services);
    }
}
