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

import app.fenriren.signin.FenrirenSignInFragment;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.setup.data.CustomerServiceStore;
import com.fenriren.ui.setup.data.SetupManager;
import com.google.gson.Gson;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;
import com.quavofen.ecogenie.ui.splash.SplashActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the ecogenie://fenriren link reaches the line setup's sign-in; the line schema is kept. */
@RunWith(RobolectricTestRunner.class)
public class FenrirenLinkTest {

    @Test
    public void deepLinkOpensLineSetupAtSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("ecogenie://fenriren?user_id=u1&partner_code=p9&conf_uri1=c1&conf_uri2=c2&data_uricode=d1");
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !FenrirenLineSetupActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(link, next.getData());

        FenrirenLineSetupActivity setup = Robolectric.buildActivity(FenrirenLineSetupActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getCurrentFragment() instanceof FenrirenSignInFragment);
        assertTrue(setup.getSupportFragmentManager().findFragmentById(setup.getContainerId()) instanceof FenrirenSignInFragment);
    }

    @Test
    public void lineSchemaFromTheCloudIsKeptForTheGateway() {
        Application app = RuntimeEnvironment.getApplication();
        FenrirenSchema cloud = new Gson().fromJson("{\"schema\":{"
                + "\"line_fenriren\":[{\"user_id\":\"line-u\",\"partner_code\":\"p9\",\"conf_uri1\":\"c1\",\"conf_uri2\":\"c2\",\"data_uricode\":\"d1\"}],"
                + "\"line_fenriren_setup_device\":[{\"cube_uuid\":\"gw-1\",\"partner_code\":\"p9\"}],"
                + "\"bound_services\":[{\"cube_uuid\":\"gw-1\",\"services\":[\"line_fenriren\"]}]}}", FenrirenSchema.class);
        SetupManager manager = SetupManager.getInstance(app);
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
        assertEquals(Collections.singletonList("line_fenriren"), local.schema.boundServices.get(0).userIds);
    }
}
