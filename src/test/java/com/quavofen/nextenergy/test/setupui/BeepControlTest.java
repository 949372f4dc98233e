package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.test.support.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.gateway.GatewayStandIn;

/** The IR remote screen, opened as the Control tab's beep card opens it. */
@RunWith(RobolectricTestRunner.class)
public class BeepControlTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-01";

    /** On a 360dp phone every mode key lies on the screen; the auto key reaches the beep. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void remoteShowsAndItsPowerAndModeKeysReachTheBeep() throws Exception {
        HTIRActivityV2 activity = openRemote();
        TestSupport.tap(power(activity));

        await("air conditioner powered on", () -> standIn.beep(BEEP).isPowerOn());
        assertTrue(power(activity).isChecked());

        await("mode keys enabled", () -> activity.findViewById(R.id.radiobutton_auto).isEnabled());
        // Robolectric's legacy graphics give text one pixel a character: this sees keys laid out
        // off the screen, not labels too long for it.
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        for (int key : new int[]{R.id.radiobutton_auto, R.id.radiobutton_wind}) {
            View view = activity.findViewById(key);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view + " at " + at[0], view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= screen);
        }
        TestSupport.tap(activity.findViewById(R.id.radiobutton_auto));
        await("air conditioner in auto mode", () -> standIn.beep(BEEP).getMode() == 0);
    }

    @Test
    public void aKeyTheBeepCannotSendShowsAnErrorAndTheRemoteShowsTheBeepsState() throws Exception {
        HTIRActivityV2 activity = openRemote();
        // The beep has lost its code set: it answers the key with an error (3).
        standIn.beep(BEEP).bind(0);
        power(activity).performClick();

        await("error shown", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && app.getString(R.string.str_general_alert_error).equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("power shown off again", () -> !power(activity).isChecked());
        assertFalse(standIn.beep(BEEP).isPowerOn());
    }

    /** Another phone turns the air conditioner on in auto mode: the remote shows it and sends nothing back. */
    @Test
    public void aStateTheBeepReportsIsShownAndNotSentBackToTheBeep() throws Exception {
        HTIRActivityV2 activity = openRemote();
        // Its key map: power on, 26 degrees, auto mode (0), fan auto.
        standIn.publish(BEEP + "/" + GatewayStandIn.iid("7501", "fe09"), "{\"action\":\"bridle-device-id\","
                + "\"bridle_device_id\":65534,\"model_name\":\"AY-22C\",\"database_version\":\"IRDB-1.0\","
                + "\"value\":[{\"index\":65530,\"description\":\"Aoyama AY-22C\",\"ac_config\":["
                + "{\"id\":19922981,\"value\":1},{\"id\":19922957,\"value\":26},"
                + "{\"id\":19923120,\"value\":0},{\"id\":19923104,\"value\":0}]}]}");

        await("power shown on in auto mode", () -> power(activity).isChecked()
                && ((RadioButton) activity.findViewById(R.id.radiobutton_auto)).isChecked());
        settle(1000);
        assertNull(published(BEEP + "/controllers", "air-conditioner"));
    }

    /** A beep bound to an air conditioner's code set; its screen as the beep card starts it. */
    private HTIRActivityV2 openRemote() throws Exception {
        return remote().get();
    }

    /** A turned remote keeps its one root page (not a second one on top) and still sends its keys. */
    @Test
    public void aTurnedRemoteKeepsOnePageAndItsKeysStillReachTheBeep() throws Exception {
        ActivityController<HTIRActivityV2> remote = remote();
        HTIRActivityV2 activity = remote.recreate().get();

        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        await("air conditioner remote shown again", () -> activity.findViewById(R.id.button_power) != null);
        TestSupport.tap(power(activity));
        await("air conditioner powered on", () -> standIn.beep(BEEP).isPowerOn());
    }

    private ActivityController<HTIRActivityV2> remote() throws Exception {
        startGateway("admin-pw-4");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Living room remote");
        standIn.beep(BEEP).bind(101);
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);

        Intent intent = new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP);
        ActivityController<HTIRActivityV2> remote = Robolectric.buildActivity(HTIRActivityV2.class, intent).setup();
        HTIRActivityV2 activity = remote.get();

        // The beep's key map (read when the screen opens) shows its air conditioner's remote.
        await("air conditioner remote shown", () -> activity.findViewById(R.id.button_power) != null);
        assertFalse(power(activity).isChecked());
        return remote;
    }

    private static ToggleButton power(HTIRActivityV2 activity) {
        return activity.findViewById(R.id.button_power);
    }

}
