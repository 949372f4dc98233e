package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import androidx.recyclerview.widget.RecyclerView;

import app.api.HemsApi;
import app.core.client.account.sync.ServiceAreaManager;
import app.model.AssociationManager;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;
import app.parser.servicearea.ServiceAreaIdParser;
import app.ui.base.BaseFlowFragment;

import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseAccessoryFragment;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseCubeFragment;
import com.quavofen.ecogenie.ui.accessorysetup.pixi.PixiSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.solarpower.SolarPowerSetupFlowActivity;
import com.quavofen.nextenergy.R;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Adding an accessory goes through the chosen gateway's scan and pairing. */
@RunWith(RobolectricTestRunner.class)
public class AccessorySetupTest extends SetupUiTestBase {

    /**
     * The flow is cast to PixiSetupFlowActivity, so passing any other activity throws
     * ClassCastException. The looper is idled first so that pending fragment transactions are
     * applied.
     */
    private static Fragment current(Activity flow) {
        ShadowLooper.idleMainLooper();
        return ((PixiSetupFlowActivity) flow).getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
    }

    @Test
    public void chosenGatewayScansAndPairsTheFlowsAccessory() throws Exception {
        startGateway("admin-pw-2");
        // Near the gateway: a Pixi thermo sensor (device id 2) and a Beep (3), which the Pixi flow leaves out.
        standIn.addPairable("00aa11bb22cc-pixi-ht-0001", "Pixi-HT", "Bedroom", 2);
        standIn.addPairable("00aa11bb22cc-beep-0001", "Beep", "Remote", 3);
        signIn("pixi@example.com");
        GenericNDGateway gateway = connect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        PixiSetupFlowActivity flow = openFromAddDeviceMenu(R.id.fragment_dashboard_manager_add_accessory_menu_pixi, PixiSetupFlowActivity.class);
        // The first screen is a BaseFlowFragment, and its flow tag identifies the Pixi intro step.
        assertEquals("set pixi 01", ((BaseFlowFragment) current(flow)).getFlowTag());
        current(flow).getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        assertTrue(current(flow) instanceof ChooseCubeFragment);
        // published returns null when no matching message has been seen. Checking it here ties the
        // later scan to the gateway choice.
        assertFalse("nothing scanned before a gateway is chosen", published(GW_ID + "/commands", "scan") != null);

        chooseGateway(flow, gateway.getName());
        assertTrue(current(flow) instanceof ChooseAccessoryFragment);

        // awaitPublished waits for a matching message and returns it, so its payload can be
        // inspected.
        GatewayStandIn.Message scan = awaitPublished(GW_ID + "/commands", "\"type\":\"scan\"");
        assertFalse("a plain accessory scan carries no meter id", scan.payload.contains("user_id"));

        RecyclerView list = current(flow).getView().findViewById(R.id.fragment_flow_set_pixi_choose_rv);
        // The test first waits for at least one row. It then settles for 1.5 s so that a late Beep
        // result would have arrived before exactly one row is counted.
        await("the scanned accessory listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        settle(1500);
        assertEquals("only the flow's device ids are listed", 1, list.getAdapter().getItemCount());
        // A RecyclerView in this test has no size until it is measured and laid out, and
        // getChildAt(0) would return null without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Clicking the row opens a confirmation alert, and its positive button starts pairing.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitPublished(GW_ID + "/commands", "\"type\":\"pair\"");
        // The Pixi must appear in the gateway's accessory list, and the Beep must never appear
        // there.
        await("the paired accessory in the gateway's list", () -> gateway.getAccessory("00aa11bb22cc-pixi-ht-0001") != null);
        assertTrue(gateway.getAccessory("00aa11bb22cc-beep-0001") == null);

        // The flow reports the new accessory; confirming ends it.
        String added = app.getString(R.string.str_settings_add_accessory_msg_body, "Pixi");
        // The latest alert is polled until it is showing, its message view holds the formatted
        // success text, and its positive button is visible. Only then is the button clicked.
        await("success message", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            TextView message = shown == null ? null : shown.findViewById(R.id.widget_progress_dialog_message_tv);
            return message != null && shown.isShowing() && added.contentEquals(message.getText())
                    && shown.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("flow finished", flow::isFinishing);
        // Confirming the success message ends the flow with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
    }

    @Test
    public void aGatewayTheUserOnlyJoinedAsGuestIsNotOffered() throws Exception {
        startGateway("admin-pw-3");
        // Its owner has the gateway in a service area; this user joins that area as a guest.
        signIn("owner@example.com");
        // Each Reply collects one asynchronous callback's done flag, data and error, so every call
        // gets its own instance.
        TestSupport.Reply<ServiceAreaIdDefaultResult> area = new TestSupport.Reply<>();
        HemsApi.createServiceArea(app, GW_ID, area);
        await("area", () -> area.done);
        TestSupport.Reply<Void> added = new TestSupport.Reply<>();
        // The area id comes from the data of the create-area reply.
        HemsApi.addDeviceToServiceArea(app, area.data.serviceAreaId.intValue(), GW_ID, added);
        await("gateway in the area", () -> added.done);
        // The test switches to the guest account after the owner's setup, and addUser then adds
        // the guest to the gateway.
        signIn("guest@example.com");
        GenericNDGateway gateway = connect();
        TestSupport.Reply<ServiceAreaIdParser.ServiceAreaId> joined = new TestSupport.Reply<>();
        HemsApi.addUser(app, GW_ID, joined);
        await("joined", () -> joined.done && joined.error == null);
        // The service area sync is forced so that AssociationManager has the guest's role before
        // the flow reads it.
        ServiceAreaManager.getInstance(app).syncServiceAreas(true);
        await("role synced", () -> AssociationManager.initialize(app).getServiceArea(GW_ID) != null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        PixiSetupFlowActivity flow = openFromAddDeviceMenu(R.id.fragment_dashboard_manager_add_accessory_menu_pixi, PixiSetupFlowActivity.class);
        current(flow).getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        assertTrue(current(flow) instanceof ChooseCubeFragment);
        // Only the "no gateway you own" row is listed.
        RecyclerView list = flow.findViewById(R.id.fragment_flow_set_choose_cube_list_rv);
        await("list filled", () -> list.getAdapter().getItemCount() > 0);
        // The test settles so that late rows arrive. It then expects exactly one row, of view type
        // 0, and no row carrying the gateway's name.
        settle(1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertNull(gatewayRow(list, gateway.getName()));
    }

    @Test
    public void aSolarPanelNeedsAGatewayFirmwareThatSupportsIt() throws Exception {
        startGateway("admin-pw-4");
        standIn.addPairable("00aa11bb22cc-solar-0001", "SolarPW", "Roof", 0xFFFD);
        signIn("solar@example.com");
        GenericNDGateway gateway = connect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This is a solar flow, so current(), which casts to the Pixi activity, is not used, and
        // views are looked up on the activity directly.
        SolarPowerSetupFlowActivity flow = openFromAddDeviceMenu(R.id.fragment_dashboard_manager_add_accessory_menu_solar_panel, SolarPowerSetupFlowActivity.class);
        View begin = flow.findViewById(R.id.fragment_flow_base_next_tv);
        begin.performClick();

        // The gateway runs 3.2.1; the flow needs 3.3.1002: its row stays disabled.
        await("gateway row", () -> gatewayRow(flow.findViewById(R.id.fragment_flow_set_choose_cube_list_rv), gateway.getName()) != null);
        // The row is read again after settling so that its final enabled state is asserted.
        settle(2000);
        assertFalse(gatewayRow(flow.findViewById(R.id.fragment_flow_set_choose_cube_list_rv), gateway.getName()).isEnabled());

        // Updated, it is offered, and the scan lists the panel.
        standIn.setFirmware("3.3.1002", null);
        // Going back and pressing begin again shows the chooser anew, this time with the updated
        // firmware.
        flow.onBackPressed();
        ShadowLooper.idleMainLooper();
        flow.findViewById(R.id.fragment_flow_base_next_tv).performClick();
        chooseGateway(flow, gateway.getName());
        awaitPublished(GW_ID + "/commands", "\"type\":\"scan\"");
        await("the panel listed", () -> {
            RecyclerView list = flow.findViewById(R.id.fragment_flow_set_pixi_choose_rv);
            // Exactly one row, the panel, is expected.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
    }
}
