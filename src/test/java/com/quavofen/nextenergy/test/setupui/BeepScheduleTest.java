package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.nextenergy.R;

import standin.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 4: an air-conditioner "on" situation is added and synchronised to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class BeepScheduleTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-02";

    @Test
    public void newSituationIsSentToTheGateway() throws Exception {
        startGateway("admin-pw-5");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Bedroom remote");
        connect();

        HTIRScheduleActivityV2 scheduler = Robolectric.buildActivity(HTIRScheduleActivityV2.class,
                HTIRScheduleActivityV2.newAddIntent(app, GW_ID, BEEP, 65534)).setup().get();
        settle(500);
        scheduler.findViewById(R.id.view_beep_scheduling_select_situation_rl_openAC).performClick();
        settle(1_000);

        EditText name = scheduler.getWindow().getDecorView().findViewWithTag("input");
        assertNotNull("situation name field", name);
        name.setText("Morning");
        scheduler.findViewById(R.id.beep_scheduler_topbar_tvFunc).performClick();

        GatewayStandIn.Message sent = awaitPublished(GW_ID + "/commands", "set scheduler");
        assertTrue(sent.payload, sent.payload.contains(BEEP));
    }
}
