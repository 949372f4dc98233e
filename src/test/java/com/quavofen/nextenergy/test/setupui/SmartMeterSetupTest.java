/*
 * Drives the smart-meter pairing flow through its screens under Robolectric, against the gateway
 * and cloud that the base class starts. associateStep signs in, connects the gateway, opens the
 * flow from the dashboard's add-device menu and walks it to the ID-and-password step. type fills
 * both fields and taps next. The tests then check the command that reaches the gateway, the dialog
 * message for each gateway refusal, that bad input sends nothing, and that recreating the activity
 * keeps the step and back stack.
 */
package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFlowFragment;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/** Pairing a smart meter with its B-route ID and password. */
@RunWith(RobolectricTestRunner.class)
public class SmartMeterSetupTest extends SetupUiTestBase {

    /**
     * Second group of the masked ID field. With spaces dropped it is 16 characters, and HALF_ID
     * twice equals ROUTE_ID, which the scan payload is expected to contain.
     */
    private static final String HALF_ID = "0123 4567 89AB CDEF";

    private static final String ROUTE_ID = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * The refusal tests change this password's last character, or drop it to make 11 of 12
     * characters.
     */
    private static final String ROUTE_PASSWORD = "AB12CD34EF56";

    /**
     * current() reads the fragment from this, so it must be taken again after recreate().
     */
    private SmartMeterSetupFlowActivity flow;

    /** Opens the flow from the add-device menu, chooses the connected gateway and reaches the ID step. */
    private AssociateMeterFragment associateStep() throws Exception {
        startGateway("admin-pw-1");
        // The meter in reach of the gateway.
        standIn.addSmartMeter(ROUTE_ID, ROUTE_PASSWORD);
        signIn("meter@example.com");
        GenericNDGateway gateway = connect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        flow = openFromAddDeviceMenu(R.id.fragment_dashboard_manager_add_accessory_menu_meter, SmartMeterSetupFlowActivity.class);
        // The first step's next button leads to the gateway choice.
        current().getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        chooseGateway(flow, gateway.getName());
        // "set sm 02" follows the gateway choice, and one more next reaches
        // AssociateMeterFragment.
        assertEquals("set sm 02", ((BaseFlowFragment) current()).getFlowTag());
        current().getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        assertTrue(current() instanceof AssociateMeterFragment);
        return (AssociateMeterFragment) current();
    }

    private Fragment current() {
        // Idling first runs fragment transactions that earlier clicks posted, so the fragment
        // found is the step now shown.
        ShadowLooper.idleMainLooper();
        return flow.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
    }

    /**
     * firstHalf goes in the masked ID's first group and HALF_ID always in its second. The looper
     * idles after typing and after the tap, so posted work finishes before callers check dialogs
     * or messages.
     */
    private static void type(AssociateMeterFragment step, String firstHalf, String password) {
        ((MaskedEditText) step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_id_met))
                .setInputString(Arrays.asList(firstHalf, HALF_ID));
        ((RegexEditText) step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_pw_et)).setInputString(password);
        ShadowLooper.idleMainLooper();
        step.getView().findViewById(R.id.fragment_flow_set_smartmeter_associate_next_tv).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void idAndPasswordPairTheMeterWithTheGateway() throws Exception {
        AssociateMeterFragment step = associateStep();
        type(step, HALF_ID, ROUTE_PASSWORD);

        GatewayStandIn.Message pair = awaitPublished(GW_ID + "/commands", "\"type\":\"scan\"");
        assertTrue(pair.payload, pair.payload.contains(ROUTE_ID));
        // The gateway pairs the meter and lists it; the flow reports it and ends when confirmed.
        await("paired", () -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("setup finished", flow::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        // Any accessory whose model is SmartMeter counts.
        boolean listed = false;
        for (NDAccessory accessory : manager.getNDGateway(GW_ID).getAccessories()) {
            listed |= "SmartMeter".equals(accessory.getModel());
        }
        assertTrue("the meter in the gateway's list", listed);
    }

    /** The screen turned (the activity made again) on the gateway step: the flow stays there and goes on. */
    @Test
    public void aTurnedScreenKeepsTheFlowsStep() throws Exception {
        startGateway("admin-pw-1");
        signIn("meter@example.com");
        GenericNDGateway gateway = connect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built directly rather than from the dashboard, and kept as a controller so the same
        // screen can be recreated.
        ActivityController<SmartMeterSetupFlowActivity> screen = Robolectric.buildActivity(SmartMeterSetupFlowActivity.class).setup();
        flow = screen.get();
        current().getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        assertEquals("set sm choose cube", ((BaseFlowFragment) current()).getFlowTag());

        flow = screen.recreate().get();
        assertEquals("set sm choose cube", ((BaseFlowFragment) current()).getFlowTag());
        // Recreation must keep the back stack as well as the visible step.
        assertEquals(2, flow.getSupportFragmentManager().getBackStackEntryCount());
        chooseGateway(flow, gateway.getName());
        assertEquals("set sm 02", ((BaseFlowFragment) current()).getFlowTag());
    }

    @Test
    public void malformedRouteIdOrPasswordIsRefused() throws Exception {
        AssociateMeterFragment step = associateStep();
        // "0123 45" leaves the first group short of its 8 characters, and a dialog refuses it.
        type(step, "0123 45", ROUTE_PASSWORD);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        // Dismissed, so the next assertion can tell a new dialog from this one by identity.
        alert.dismiss();

        type(step, HALF_ID, "AB12CD34EF5");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Gives any send from the two refused inputs a second before checking that none reached
        // the gateway.
        settle(1_000);
        assertNull("nothing sent to the gateway", published(GW_ID + "/commands", "scan"));
    }

    /** The pairing dialog's message once it offers a button (the gateway's answer has come). */
    private String answered() throws Exception {
        // Waiting for the positive button to turn visible means the dialog's message already holds
        // the answer.
        await("gateway's answer", () -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) shown.findViewById(R.id.widget_progress_dialog_message_tv)).getText().toString();
    }

    @Test
    public void theGatewaysRefusalsShowTheirOwnMessages() throws Exception {
        AssociateMeterFragment step = associateStep();
        // 403: the meter answers, the password is wrong.
        type(step, HALF_ID, "AB12CD34EF57");
        assertEquals(app.getString(R.string.str_smartmeter_setup_associate_dialog_error_msg_recheck_idpw), answered());
        // Confirming leaves the step open for the next attempt, and the later type calls rely on
        // that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 404: no meter with that ID in reach; its state offers a retry.
        type(step, "FFFF 4567 89AB CDEF", ROUTE_PASSWORD);
        assertEquals(app.getString(R.string.str_smartmeter_setup_associate_dialog_error_msg_notfound), answered());
        // The not-found answer must also show a negative button.
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 409: the gateway already has a meter.
        standIn.addAccessory("00aa11bb22cc-meter-0001", "SmartMeter", "Old meter");
        // ID and password are valid now, so the refusal can only come from the meter already on
        // the gateway.
        type(step, HALF_ID, ROUTE_PASSWORD);
        assertEquals(app.getString(R.string.str_smartmeter_setup_associate_dialog_error_msg_multi_sm), answered());
        assertTrue(!flow.isFinishing());
    }
}
