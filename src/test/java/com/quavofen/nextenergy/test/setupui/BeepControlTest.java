package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;

import standin.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 1: the IR remote screen, opened as the Control tab's beep card opens it. */
@RunWith(RobolectricTestRunner.class)
public class BeepControlTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-01";

    private GatewayStandIn.Message sentToBeep(String action) {
        for (GatewayStandIn.Message m : standIn.getReceived()) {
            if (m.topic.startsWith(BEEP + "/") && m.payload.contains(action)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void keyPressReachesTheBeep() throws Exception {
        startGateway("admin-pw-4");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Living room remote");
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);

        Intent intent = new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP);
        HTIRActivityV2 activity = Robolectric.buildActivity(HTIRActivityV2.class, intent).setup().get();

        // One request is in flight at a time (the bridle read comes first), so the key is pressed
        // again until the beep has it.
        await("power key at the beep", () -> {
            if (sentToBeep("air-conditioner-power") == null) {
                activity.onCommandSent("air-conditioner-power", 1);
                return false;
            }
            return true;
        });
        assertTrue(sentToBeep("air-conditioner-power").payload.contains("Beep-HTIR"));
    }
}
