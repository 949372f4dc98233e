package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFlowFragment;

import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.associate.AssociateMeterFragment;
import com.quavofen.ecogenie.widget.edittext.MaskedEditText;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/** Issue 10, job 3: pairing a smart meter with its B-route ID and password. */
@RunWith(RobolectricTestRunner.class)
public class SmartMeterSetupTest extends SetupUiTestBase {

    private static final String HALF_ID = "0123 4567 89AB CDEF";

    /** Opens the flow from the launcher, with the connected gateway chosen, at the ID step. */
    private AssociateMeterFragment associateStep() throws Exception {
        startGateway("admin-pw-1");
        GenericNDGateway gateway = connect();
        SmartMeterSetupFlowActivity flow = openFlow();
        flow.setGateway(gateway);
        BaseFlowFragment lightCheck = new BaseFlowFragment();
        lightCheck.setFlowTag("set sm 02");
        flow.openNext(lightCheck, null);
        ShadowLooper.idleMainLooper();
        Fragment step = flow.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
        assertTrue(step instanceof AssociateMeterFragment);
        return (AssociateMeterFragment) step;
    }

    private static SmartMeterSetupFlowActivity openFlow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccessorySetupLauncher.start(host, AccessorySetupLauncher.SetupType.SMART_METER);
        Intent intent = startedFor(host, SmartMeterSetupFlowActivity.class);
        return Robolectric.buildActivity(SmartMeterSetupFlowActivity.class, intent).setup().get();
    }

    private static void type(AssociateMeterFragment step, String firstHalf, String password) {
        ((MaskedEditText) step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_id_met))
                .setInputString(Arrays.asList(firstHalf, HALF_ID));
        ((RegexEditText) step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_pw_et)).setInputString(password);
        ShadowLooper.idleMainLooper();
        step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_next_tv).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void idAndPasswordGoToTheGateway() throws Exception {
        AssociateMeterFragment step = associateStep();
        type(step, HALF_ID, "AB12CD34EF56");

        GatewayStandIn.Message pair = awaitPublished(GW_ID + "/commands", "\"type\":\"scan\"");
        assertTrue(pair.payload, pair.payload.contains("0123456789ABCDEF0123456789ABCDEF"));
        assertTrue(pair.payload, pair.payload.contains("AB12CD34EF56"));
    }

    @Test
    public void malformedRouteIdIsRefused() throws Exception {
        AssociateMeterFragment step = associateStep();
        type(step, "0123 45", "AB12CD34EF56");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        settle(1_000);
        assertNull("nothing sent to the gateway", published(GW_ID + "/commands", "scan"));
    }
}
