package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ToggleButton;

import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 1: the IR remote screen, opened as the Control tab's beep card opens it. */
@RunWith(RobolectricTestRunner.class)
public class BeepControlTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-01";

    @Test
    public void remoteShowsAndItsPowerKeyReachesTheBeep() throws Exception {
        startGateway("admin-pw-4");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Living room remote");
        standIn.beep(BEEP).bind(101);
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);

        Intent intent = new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP);
        HTIRActivityV2 activity = Robolectric.buildActivity(HTIRActivityV2.class, intent).setup().get();

        // The beep's key map (read when the screen opens) shows its air conditioner's remote.
        await("air conditioner remote shown", () -> activity.findViewById(R.id.button_power) != null);
        ToggleButton power = activity.findViewById(R.id.button_power);
        power.performClick();

        await("air conditioner powered on", () -> standIn.beep(BEEP).isPowerOn());
        assertTrue(power.isChecked());
    }
}
