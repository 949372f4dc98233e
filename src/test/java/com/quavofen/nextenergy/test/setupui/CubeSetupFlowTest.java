package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfig;

import app.ui.base.BaseFlowFragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;
import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.cubesetup.fragment.AddOtherNetworkFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.BarcodeInputFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubePasswordFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.CubeWifiFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.SearchCubeFragment;
import com.quavofen.ecogenie.ui.cubesetup.fragment.WifiPasswordFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.barcode.BarcodeCaptureActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

/** Adding a gateway from the Manage tab's add-device menu. */
@RunWith(RobolectricTestRunner.class)
public class CubeSetupFlowTest extends SetupUiTestBase {

    private static final String PASSWORD = "Qa-12345 x";

    /** The launcher opens the flow as the add-device menu does, for a result. */
    private CubeSetupFlowActivity launchFlow() {
        // A bare activity serves as the launcher's caller, so the intent it was asked to start can
        // be taken from it and replayed into a real flow activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccessorySetupLauncher.start(host, AccessorySetupLauncher.SetupType.GATEWAY);
        Intent intent = startedFor(host, CubeSetupFlowActivity.class);
        CubeSetupFlowActivity flow = Robolectric.buildActivity(CubeSetupFlowActivity.class, intent).setup().get();
        // Idling lets the flow's first step fragment be committed before a test looks for it.
        ShadowLooper.idleMainLooper();
        return flow;
    }

    private static Fragment current(CubeSetupFlowActivity flow) {
        // Idling first flushes pending fragment transactions, so the lookup returns the step just
        // opened rather than the one before it.
        ShadowLooper.idleMainLooper();
        return flow.getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
    }

    private static void click(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        // Fails with the view id when a step lacks the view, instead of a bare null pointer on the
        // click.
        assertNotNull("view " + id, view);
        view.performClick();
        // Idling after the click commits whatever step the click opened, so the next current call
        // sees it.
        ShadowLooper.idleMainLooper();
    }

    /** Walks the intro, the name (Living room, or a typed one) and the light checks to "set cube 06", which opens the scanner. */
    private static Intent toScanStep(CubeSetupFlowActivity flow, String typedName) {
        // Flow tags confirm which step is shown: two plain next taps lead from 01 to the name step
        // 03.
        assertEquals("set cube 01", ((BaseFlowFragment) current(flow)).getFlowTag());
        click(current(flow), R.id.fragment_flow_base_next_tv);
        click(current(flow), R.id.fragment_flow_base_next_tv);
        Fragment nameStep = current(flow);
        assertEquals("set cube 03", ((BaseFlowFragment) nameStep).getFlowTag());
        // A null name picks the living room option; any other value picks the "other" option and
        // types that name into its field.
        if (typedName == null) {
            click(nameStep, R.id.fragment_flow_set_cube_name_option_living_room);
        } else {
            click(nameStep, R.id.fragment_flow_set_cube_name_option_other);
            ((RegexEditText) nameStep.getView().findViewById(R.id.fragment_flow_set_cube_name_rex_et)).setInputString(typedName);
        }
        click(nameStep, R.id.fragment_flow_set_cube_name_next_tv);
        // After the name step, two more plain next taps pass the light checks and reach step 06,
        // which starts the scanner.
        click(current(flow), R.id.fragment_flow_base_next_tv);
        click(current(flow), R.id.fragment_flow_base_next_tv);
        Intent scan = startedFor(flow, BarcodeCaptureActivity.class);
        assertEquals("J*", scan.getStringExtra("ScanType"));
        return scan;
    }

    @Test
    public void aCancelledScanGoesBackAndAScannedCodeStartsTheSearchForThatGateway() {
        CubeSetupFlowActivity flow = launchFlow();
        Intent scan = toScanStep(flow, null);
        // A SUCCESS result carrying CancelScan moves the flow back to step 05 rather than on;
        // tapping next there starts the scanner again.
        shadowOf(flow).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("CancelScan", true));
        assertEquals("set cube 05", ((BaseFlowFragment) current(flow)).getFlowTag());

        click(current(flow), R.id.fragment_flow_base_next_tv);
        Intent again = startedFor(flow, BarcodeCaptureActivity.class);
        // A scanned DeviceName opens the search step with that name as its cubeName argument.
        shadowOf(flow).receiveResult(again, CommonStatusCodes.SUCCESS, new Intent().putExtra("DeviceName", "CubeJ-a1b2c3"));
        Fragment search = current(flow);
        assertTrue(search instanceof SearchCubeFragment);
        assertEquals("CubeJ-a1b2c3", search.getArguments().getString("cubeName"));
    }

    /**
     * Set by atHomeWifiStep and read by confirmJoined and the two tests that call it; the other
     * tests keep their flow in a local.
     */
    private CubeSetupFlowActivity flow;

    /**
     * From the Manage tab's add-device menu, a signed-in user sets a gateway up that is out of the
     * box, up to the home Wi-Fi step: typed code, search, new password, association; returns the
     * list of networks the gateway sees.
     */
    private ListView atHomeWifiStep(String typedName) throws Exception {
        startGateway(null);
        // Out of the box the gateway, named after its code, runs its own access point.
        standIn.stop();
        standIn = new GatewayStandIn(GW_ID, AppConfig.brandNames.get("J*") + "-a1b2c3", null);
        // The direct link is on while the gateway runs its own access point; confirmJoined checks
        // it is off once the gateway joins the home network.
        standIn.setDirectLink(true);
        standIn.start();
        // The user signs in on a screen of the app.
        TestSupport.onScreen(app, manager);
        // The user is signed in before the add-device menu is opened.
        signIn("setup@example.com");

        flow = openFromAddDeviceMenu(R.id.fragment_dashboard_manager_add_accessory_menu_gateway, CubeSetupFlowActivity.class);
        // The user types the code instead of scanning it.
        Intent scan = toScanStep(flow, typedName);
        // An InputBarcode result sends the flow to the typed-code step instead of a search.
        shadowOf(flow).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("InputBarcode", true));
        Fragment input = current(flow);
        assertTrue(input instanceof BarcodeInputFragment);
        RegexEditText field = input.getView().findViewById(R.id.fragment_flow_input_barcode_rex_et);
        // The field rejects free text: isValid is false until a code of the right form is set.
        field.setInputString("not a code");
        assertFalse(field.isValid());
        field.setInputString("a1b2c32111500001");
        click(input, R.id.fragment_flow_input_barcode_next_tv);

        // The search finds the gateway of that name on its access point and asks for a new password.
        await("password step", () -> current(flow) instanceof CubePasswordFragment);
        CubePasswordFragment step = (CubePasswordFragment) current(flow);
        // The step's next button staying disabled until the gateway answers is what this waits on,
        // through a method reference to isEnabled.
        await("gateway reachable", step.getView().findViewById(R.id.fragment_flow_set_cube_password_next_tv)::isEnabled);
        typePasswords(step, PASSWORD, PASSWORD);
        click(step, R.id.fragment_flow_set_cube_password_next_tv);

        // Associated and connected, it lists the home networks it sees.
        await("home Wi-Fi step", () -> current(flow) instanceof CubeWifiFragment);
        assertEquals(PASSWORD, standIn.getPassword());
        ListView networks = current(flow).getView().findViewById(R.id.scan_results);
        // The app connects the gateway it associated by itself, with no port set by the test.
        await("connected by the app", () -> manager.getNDGateway(GW_ID).getAvailability() == NDGateway.Availability.READY_TO_USE);
        // More than one row is awaited because the last row is the add-another-network entry that
        // anotherNetworkIsTypedIn taps, so at least one scanned network must be listed.
        await("networks listed", () -> networks.getAdapter() != null && networks.getAdapter().getCount() > 1);
        return networks;
    }

    /** The gateway joins the home network and turns its access point off; the user confirms and the setup ends. */
    private void confirmJoined() throws Exception {
        // The alert is matched by its message text, so an earlier alert still showing cannot be
        // taken for the joined one.
        String joined = app.getString(R.string.str_set_cube_wifi_success);
        await("joined alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && joined.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("setup finished", flow::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertFalse(standIn.isDirectLink());
    }

    @Test
    public void aNewGatewayIsSetUpThroughItsAccessPointOntoTheHomeWifiAndListed() throws Exception {
        ListView networks = atHomeWifiStep(null);
        int home = 0;
        while (!"HomeNet".equals(((Result.ScanResult) networks.getAdapter().getItem(home)).ssid)) {
            home++;
        }
        // Tapping the HomeNet row opens the Wi-Fi password step for it.
        networks.performItemClick(null, home, home);
        Fragment wifiPassword = current(flow);
        assertTrue(wifiPassword instanceof WifiPasswordFragment);
        ((RegexEditText) wifiPassword.getView().findViewById(R.id.fragment_flow_input_wifi_rex_et)).setInputString("home-pass-1");
        click(wifiPassword, R.id.fragment_flow_input_wifi_next_tv);

        confirmJoined();
        assertEquals("HomeNet", standIn.getHomeSsid());
        assertEquals("home-pass-1", standIn.getHomePassphrase());
        // The name picked in step 03 is added to the gateway's access point name.
        assertEquals(standIn.getName() + app.getString(R.string.str_set_cube_name_living_room), standIn.getApSsid());

        // Back on the Manage tab, its device list shows the new gateway.
        dashboard.onBackPressed();
        // Waits for the Manage tab's device list link to exist before tapping it.
        await("manage tab", () -> dashboard.findViewById(R.id.fragment_dashboard_manage_main_device_list_textview) != null);
        dashboard.findViewById(R.id.fragment_dashboard_manage_main_device_list_textview).performClick();
        String name = standIn.getName();
        await("gateway in the device list", () -> shows(dashboard.findViewById(R.id.dashboard_manage_device_list_recycleview), name));
    }

    @Test
    public void anotherNetworkIsTypedInAndATypedNameNamesTheAccessPoint() throws Exception {
        ListView networks = atHomeWifiStep("Kitchen");
        // The last row adds a network the gateway does not list.
        networks.performItemClick(null, networks.getAdapter().getCount() - 1, 0);
        // Tapping the last row opens the step for a network typed in by hand.
        Fragment other = current(flow);
        assertTrue(other instanceof AddOtherNetworkFragment);
        ((RegexEditText) other.getView().findViewById(R.id.fragment_flow_add_other_network_ssid_rex_et)).setInputString("Hidden5");
        // Tapping the security combobox opens a popup menu; its click listener is invoked directly
        // with the WPA item, since Robolectric shows no menu to tap.
        click(other, R.id.fragment_flow_add_other_network_security_combobox);
        PopupMenu security = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(security).getOnMenuItemClickListener().onMenuItemClick(security.getMenu().findItem(R.id.menu_wifi_security_wpa));
        ((RegexEditText) other.getView().findViewById(R.id.fragment_flow_add_other_network_password_rex_et)).setInputString("hidden-pass");
        click(other, R.id.fragment_flow_add_other_network_next_tv);

        confirmJoined();
        assertEquals("Hidden5", standIn.getHomeSsid());
        assertEquals("hidden-pass", standIn.getHomePassphrase());
        assertEquals(standIn.getName() + "Kitchen", standIn.getApSsid());
    }

    /** Lays the view out and tells whether a text view in it shows the text. */
    private static boolean shows(View view, String text) {
        // A missing view gives false, so an await polling for a list not yet on screen just tries
        // again.
        if (view == null) {
            return false;
        }
        // A RecyclerView only creates its rows once measured and laid out, so it gets a fixed 1080
        // by 1920 exact size before its children are searched.
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        // Depth first: a matching TextView ends the search, otherwise each child of a ViewGroup is
        // searched in turn.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The search step hands the found gateway on; the password step sets it up and associates. */
    private CubePasswordFragment passwordStep(CubeSetupFlowActivity flow, GenericNDGateway gateway) throws Exception {
        // The gateway is handed to the flow first, then a plain fragment tagged "set cube
        // 06-loading" is opened as the search step would be; openNext from that tag yields the
        // password step, as asserted below.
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
        // Every associated gateway is checked and the flags are ORed, so any position in the list
        // counts.
        for (NDGateway gateway : manager.getAssociatedNDGatewayList()) {
            listed |= GW_ID.equals(gateway.getID());
        }
        assertTrue("gateway in the device list", listed);
    }

    @Test
    public void aGatewayAssociatedWhileTheFlowIsCoveredIsStillSetUp() throws Exception {
        startGateway(null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccessorySetupLauncher.start(host, AccessorySetupLauncher.SetupType.GATEWAY);
        // The controller is kept so the test can pause the flow's activity later.
        ActivityController<CubeSetupFlowActivity> controller =
                Robolectric.buildActivity(CubeSetupFlowActivity.class, startedFor(host, CubeSetupFlowActivity.class)).setup();
        CubeSetupFlowActivity flow = controller.get();
        CubePasswordFragment step = passwordStep(flow, discover());

        typePasswords(step, PASSWORD, PASSWORD);
        // Another window covers the flow right after next is tapped, while the app associates.
        step.getView().findViewById(R.id.fragment_flow_set_cube_password_next_tv).performClick();
        // Pausing straight after the click, with no idling in between, covers the flow while its
        // association is still in progress.
        controller.pause();
        await("setup finished", flow::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertEquals(PASSWORD, standIn.getPassword());
    }

    @Test
    public void mismatchedPasswordIsRefused() throws Exception {
        startGateway(null);
        CubeSetupFlowActivity flow = launchFlow();
        CubePasswordFragment step = passwordStep(flow, discover());

        // The confirmation differs only by a trailing "!", so just the match check can refuse it.
        typePasswords(step, PASSWORD, PASSWORD + "!");
        click(step, R.id.fragment_flow_set_cube_password_next_tv);
        // Gives any asynchronous work time to run before checking that none of it reached the
        // gateway.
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
