/*
 * Checks two ways into EcogenieEngActivity under Robolectric. A SECRET_CODE broadcast to the
 * application must start that activity. A wrong password typed into its first dialog must leave
 * the settings container empty and show a fresh password dialog. Each test drains the main looper
 * after acting, because the receiver and the button's handler run as posted messages.
 */
package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quavofen.ecogenie.eng.EcogenieEngActivity;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A secret code opens engineering mode, which stays behind its password. */
@RunWith(RobolectricTestRunner.class)
public class EngineeringModeTest {

    @Test
    public void secretCodeOpensEngineeringMode() {
        Application app = RuntimeEnvironment.getApplication();
        // The host registers manifest receivers by action only, so the code's data URI is left out.
        app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
        // Delivers the queued broadcast; until the looper idles, the receiver has not run and
        // getNextStartedActivity would return null.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // Compares class names because the recorded Intent carries only a ComponentName, not the
        // class itself.
        assertEquals(EcogenieEngActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefusedAndAskedAgain() {
        EcogenieEngActivity activity = Robolectric.buildActivity(EcogenieEngActivity.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);

        ((EditText) first.findViewById(R.id.et_pass_1)).setText("not-the-password");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Null means no settings fragment was committed, so the wrong password never reached the
        // content.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.settings_content));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A distinct instance shows the dialog was built again rather than left open, and its
        // et_pass_1 field shows it still asks for the password.
        assertNotSame(first, second);
        assertNotNull(second.findViewById(R.id.et_pass_1));
    }
}
