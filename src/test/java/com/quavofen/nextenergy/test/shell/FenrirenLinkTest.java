package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.fenriren.signin.FenrirenSignInFragment;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.quavofen.ecogenie.ui.splash.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the ecogenie://fenriren link goes through the splash to the line setup's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FenrirenLinkTest {

    @Test
    public void deepLinkOpensLineSetupAtSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        RelayBinding.install(app);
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
}
