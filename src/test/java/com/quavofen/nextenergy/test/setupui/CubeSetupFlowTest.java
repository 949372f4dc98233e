package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFlowFragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.cubesetup.fragment.BarcodeInputFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubePasswordFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.SearchCubeFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 10, job 1: adding a gateway from the add-device menu's launcher. */
@RunWith(RobolectricTestRunner.class)
public class CubeSetupFlowTest extends SetupUiTestBase {

    private static final String PASSWORD = "Qa-12345 x";

    /** The launcher opens the flow as the add-device menu does, for a result. */
    private CubeSetupFlowActivity launchFlow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccessorySetupLauncher.start(host, AccessorySetupLauncher.SetupType.GATEWAY);
        Intent intent = startedFor(host, CubeSetupFlowActivity.class);
        CubeSetupFlowActivity flow = Robolectric.buildActivity(CubeSetupFlowActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return flow;
    }

    private static Fragment current(CubeSetupFlowActivity flow) {
        ShadowLooper.idleMainLooper();
        return flow.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
    }

    private static void click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stepsLeadToTheScannerAndATypedCodeToTheSearch() {
        CubeSetupFlowActivity flow = launchFlow();
        assertEquals("set cube 01", ((BaseFlowFragment) current(flow)).getFlowTag());
        click(current(flow), R.id.fragment_flow_base_next_tv);
        click(current(flow), R.id.fragment_flow_base_next_tv);

        Fragment nameStep = current(flow);
        assertEquals("set cube 03", ((BaseFlowFragment) nameStep).getFlowTag());
        click(nameStep, R.id.fragment_flow_set_cube_name_option_living_room);
        click(nameStep, R.id.fragment_flow_set_cube_name_next_tv);
        click(current(flow), R.id.fragment_flow_base_next_tv);
        click(current(flow), R.id.fragment_flow_base_next_tv);

        // "set cube 06" opens the camera scanner for cube codes.
        Intent scan = startedFor(flow, BarcodeCaptureActivity.class);
        assertEquals("J*", scan.getStringExtra("ScanType"));

        // The user chooses to type the code instead.
        shadowOf(flow).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("InputBarcode", true));
        Fragment input = current(flow);
        assertTrue(input instanceof BarcodeInputFragment);
        RegexEditText field = input.getView().findViewById(R.id.fragment_flow_input_barcode_rex_et);
        field.setInputString("not a code");
        assertFalse(field.isValid());
        field.setInputString("a1b2c32111500001");
        assertTrue(field.isValid());
        click(input, R.id.fragment_flow_input_barcode_next_tv);
        assertTrue(current(flow) instanceof SearchCubeFragment);
    }

    /** The search step hands the found gateway on; the password step sets it up and associates. */
    private CubePasswordFragment passwordStep(CubeSetupFlowActivity flow, GenericNDGateway gateway) throws Exception {
        flow.setGateway(gateway);
        BaseFlowFragment search = new BaseFlowFragment();
        search.setFlowTag("set cube 06-loading");
        flow.openNext(search, new Bundle());
        Fragment step = current(flow);
        assertTrue(step instanceof CubePasswordFragment);
        // Next turns on once the step has seen the gateway's announcement and reached its address.
        View next = step.getView().findViewById(R.id.fragment_flow_set_cube_password_next_tv);
        await("gateway reachable", next::isEnabled);
        return (CubePasswordFragment) step;
    }

    private static void typePasswords(CubePasswordFragment step, String password, String confirm) {
        ((RegexEditText) step.getView().findViewById(R.id.fragment_flow_set_cube_password_rex_et)).setInputString(password);
        ((RegexEditText) step.getView().findViewById(R.id.fragment_flow_set_cube_password_confirm_rex_et)).setInputString(confirm);
    }

    @Test
    public void newGatewayGetsThePasswordAndIsAssociated() throws Exception {
        startGateway(null);
        CubeSetupFlowActivity flow = launchFlow();
        CubePasswordFragment step = passwordStep(flow, discover());

        typePasswords(step, PASSWORD, PASSWORD);
        click(step, R.id.fragment_flow_set_cube_password_next_tv);
        await("setup finished", flow::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertEquals(PASSWORD, standIn.getPassword());
        boolean listed = false;
        for (NDGateway gateway : manager.getAssociatedNDGatewayList()) {
            listed |= GW_ID.equals(gateway.getID());
        }
        assertTrue("gateway in the device list", listed);
    }

    @Test
    public void mismatchedPasswordIsRefused() throws Exception {
        startGateway(null);
        CubeSetupFlowActivity flow = launchFlow();
        CubePasswordFragment step = passwordStep(flow, discover());

        typePasswords(step, PASSWORD, PASSWORD + "!");
        click(step, R.id.fragment_flow_set_cube_password_next_tv);
        settle(500);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertFalse(flow.isFinishing());
        assertEquals(null, standIn.getPassword());
        assertFalse(standIn.getHttpCommands().contains("security/set_password"));
        assertFalse(standIn.getHttpCommands().contains("security/associate"));
    }
}
