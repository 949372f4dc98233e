package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.parser.servicearea.ServiceAreaIdDefaultParser;
import app.parser.servicearea.ServiceAreaIdParser;

import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.ChangeAdminPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.CubeResetFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.DirectLinkSettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.FirmwareUpdateFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SelectWifiFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SetWifiPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SettingAddNetworkFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SystemSettingsFragment;
import com.quavofen.ecogenie.ui.user.SettingsMemberMgrActivity;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import com.quavofen.nextenergy.test.support.TestSupport;

/** The gateway settings opened from the device list with the gateway id. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest extends SetupUiTestBase {

    private static final String ADMIN = "Admin-pass1";

    /**
     * Set by openConnected, and directly in the rotation test; current, show and the back-stack
     * calls all read it.
     */
    private NDGatewaySettingsActivity settings;

    private void open() throws Exception {
        startGateway(ADMIN);
        openConnected();
    }

    /**
     * Connects before the activity is built with the uuid extra; idling the looper lets its first
     * fragment attach before a test reads the container.
     */
    private void openConnected() throws Exception {
        connect();
        Intent intent = new Intent(app, NDGatewaySettingsActivity.class).putExtra("uuid", GW_ID);
        settings = Robolectric.buildActivity(NDGatewaySettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment show(String label) {
        // Passes a label string to onDataReceived with null data, as a settings row would, and
        // returns the fragment that the activity then puts in its container.
        settings.onDataReceived(label, null);
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
    }

    private static void type(Fragment fragment, int id, String text) {
        ((RegexEditText) fragment.getView().findViewById(id)).setInputString(text);
    }

    /**
     * Fills the old, new and repeated fields, then clicks OK without idling the looper, so callers
     * await or settle for the result.
     */
    private static void changePassword(Fragment screen, String old, String fresh, String again) {
        type(screen, R.id.dashboard_security_settings_original_pw, old);
        type(screen, R.id.dashboard_security_settings_new_pw, fresh);
        type(screen, R.id.dashboard_security_settings_new_pw_again, again);
        screen.getView().findViewById(R.id.dashboard_security_ok_textView).performClick();
    }

    @Test
    public void adminPasswordChangesOnlyWithTheRightOldOne() throws Exception {
        open();
        Fragment screen = show("SystemSecurity");
        assertTrue(screen instanceof ChangeAdminPasswordFragment);

        // A wrong old password must bring up the refusal dialog and leave the gateway's password
        // as ADMIN.
        changePassword(screen, "Wrong-pass1", "New-pass-22", "New-pass-22");
        await("refusal shown", () -> dialogShows(R.string.str_settings_wrong_password));
        assertEquals(ADMIN, standIn.getPassword());

        // New passwords that differ: nothing can be awaited, so a fixed settle gives any request
        // time to arrive before the password is checked as unchanged.
        changePassword(screen, ADMIN, "New-pass-22", "New-pass-23");
        settle(1_000);
        assertEquals("a mismatch is not sent", ADMIN, standIn.getPassword());

        changePassword(screen, ADMIN, "New-pass-22", "New-pass-22");
        await("password changed", () -> "New-pass-22".equals(standIn.getPassword()));
        await("success shown", () -> dialogShows(R.string.str_general_success));
    }

    @Test
    public void renameGoesToTheGatewayAndTheCloud() throws Exception {
        startGateway(ADMIN);
        // Sign-in and a service area come before the activity opens, so that the rename has a
        // cloud device record to update.
        int areaId = signInWithTheGatewayInAnArea();
        openConnected();
        Fragment screen = show("SystemSettings");
        assertTrue(screen instanceof SystemSettingsFragment);
        type(screen, R.id.fragment_dashboard_name_settings_rex_et, "Kitchen");
        screen.getView().findViewById(R.id.dashboard_name_settings_ok).performClick();
        await("gateway renamed", () -> standIn.getName().endsWith("Kitchen"));
        await("renamed at the cloud", () -> standIn.getName().equals(cloud.cloud.area(areaId).devices.get(GW_ID)));
    }

    @Test
    public void systemScreenLeadsToTheDirectLinkPassword() throws Exception {
        open();
        Fragment screen = show("SystemSettings");
        View row = screen.getView().findViewById(R.id.dashboard_system_settings_direct_link);
        row.performClick();
        ShadowLooper.idleMainLooper();
        Fragment direct = current();
        assertTrue(direct instanceof DirectLinkSettingsFragment);

        // The access point's new password is set with the admin password.
        View passwords = direct.getView().findViewById(R.id.password_scroll_view);
        // The password fields become visible only after the screen has loaded, so the test waits
        // before typing.
        await("password fields shown", () -> passwords.getVisibility() == View.VISIBLE);
        type(direct, R.id.dashboard_direct_link_admin_pw, ADMIN);
        type(direct, R.id.dashboard_direct_link_new_pw, "Direct-pw-9");
        type(direct, R.id.dashboard_direct_link_new_pw_again, "Direct-pw-9");
        direct.getView().findViewById(R.id.direct_link_ok_textView).performClick();
        await("access point password changed", () -> "Direct-pw-9".equals(standIn.getApPassword()));
        await("success shown", () -> dialogShows(R.string.str_general_success));
    }

    /**
     * Idles first so that any pending fragment transaction has finished before the container is
     * read.
     */
    private Fragment current() {
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
    }

    /** Whether the latest dialog is showing the text. */
    private boolean dialogShows(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only when a dialog exists, is showing and contains a shown text view whose text
        // equals the string resource; before any dialog appears the latest dialog is null and the
        // answer is false.
        return dialog != null && dialog.isShowing() && holds(dialog.getWindow().getDecorView(), app.getString(text));
    }

    private static boolean holds(View view, String text) {
        // isShown skips hidden views, so leftover text in a hidden part of the layout does not
        // count.
        return TestSupport.anyText(view, t -> t.isShown() && text.contentEquals(t.getText()));
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an AlertDialog for the cast
     * to succeed, then idles the looper so the dismissal's effects run.
     */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firmwareUpdateComesFromTheCloudOrTheGatewayAndRunsWithTheAdminPassword() throws Exception {
        startGateway(ADMIN);
        // The null second argument means the gateway knows of no update, so the cloud's offer is
        // the only one.
        standIn.setFirmware("3.2.21", null);
        // The cloud's image (a stand-in image holds its version) is served on this machine.
        com.sun.net.httpserver.HttpServer files = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 on loopback lets the system pick a free port; the handler answers 200 with a
        // declared length of 6, which is the UTF-8 byte count of "3.2.23".
        files.createContext("/fw.bin", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("3.2.23".getBytes("UTF-8"));
            exchange.close();
        });
        files.start();
        // The offer's URL is built from the port the server actually bound.
        TestSupport.offerFirmware(cloud, GW_ID, "fw", "3.2.23", "http://127.0.0.1:" + files.getAddress().getPort() + "/fw.bin");
        openConnected();
        click(show("SystemSettings"), R.id.dashboard_system_settings_firmware);
        Fragment screen = current();
        assertTrue(screen instanceof FirmwareUpdateFragment);
        // The gateway knows of no update, so the latest version is the cloud's: the app downloads
        // it and uploads it to the gateway with the admin password.
        TextView latest = screen.getView().findViewById(R.id.cube_latest_firmware_version);
        await("cloud's version shown", () -> latest.getText().toString().endsWith("3.2.23"));
        type(screen, R.id.cube_firmware_update_password_input, ADMIN);
        click(screen, R.id.cube_firmware_update_ok_textView);
        await("cloud's image installed", () -> "3.2.23".equals(standIn.getFirmware()));
        await("upload success shown", () -> dialogShows(R.string.str_settings_fw_upload_success));
        // Stops the file server once the cloud image is installed, since the second half of the
        // test does not download anything.
        files.stop(0);

        // The gateway has found an update itself: it is shown, and the gateway installs it.
        standIn.setFirmware("3.2.21", "3.2.22");
        // Pops back to the system settings screen so the firmware row can be opened again with the
        // gateway's own update.
        settings.getSupportFragmentManager().popBackStackImmediate();
        click(current(), R.id.dashboard_system_settings_firmware);
        Fragment update = current();
        TextView offeredByGateway = update.getView().findViewById(R.id.cube_latest_firmware_version);
        await("gateway's update shown", () -> offeredByGateway.getText().toString().endsWith("3.2.22"));
        assertEquals(View.VISIBLE, update.getView().findViewById(R.id.cube_firmware_update_ok_textView).getVisibility());
        type(update, R.id.cube_firmware_update_password_input, "Wrong-pass1");
        click(update, R.id.cube_firmware_update_ok_textView);
        await("refusal shown", () -> dialogShows(R.string.str_settings_wrong_password));
        // The wrong password must leave the installed firmware as it was.
        assertEquals("3.2.21", standIn.getFirmware());
        type(update, R.id.cube_firmware_update_password_input, ADMIN);
        click(update, R.id.cube_firmware_update_ok_textView);
        await("update installed", () -> "3.2.22".equals(standIn.getFirmware()));
        await("success shown", () -> dialogShows(R.string.str_settings_firmware_update_success));
    }

    @Test
    public void resetCleansTheCloudThenTheGatewayOnlyWithTheAdminPassword() throws Exception {
        startGateway(ADMIN);
        int areaId = signInWithTheGatewayInAnArea();
        openConnected();
        click(current(), R.id.dashboard_remove_device_item);
        Fragment screen = current();
        assertTrue(screen instanceof CubeResetFragment);
        // The gateway is connected, so the screen asks for the admin password.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.cube_reset_password_input).getVisibility());

        // A wrong admin password must leave the gateway in the cloud area; ok() then dismisses the
        // refusal dialog before the retry.
        type(screen, R.id.cube_reset_password_input, "Wrong-pass1");
        click(screen, R.id.cube_reset_ok_textView);
        await("refusal shown", () -> dialogShows(R.string.str_general_password_incorrect));
        assertTrue(cloud.cloud.area(areaId).devices.containsKey(GW_ID));
        ok();

        type(screen, R.id.cube_reset_password_input, ADMIN);
        click(screen, R.id.cube_reset_ok_textView);
        await("removed shown", () -> dialogShows(R.string.str_settings_remove_cube_success));
        assertFalse(cloud.cloud.area(areaId).devices.containsKey(GW_ID));
        assertEquals("back to the state out of the box", 0, standIn.getState());
        ok();
        // Confirming the success dialog finishes the activity, and the manager then drops the
        // gateway.
        assertTrue(settings.isFinishing());
        await("gateway forgotten by the app", () -> manager.getNDGateway(GW_ID) == null);
    }

    @Test
    public void aRecreatedResetScreenStillAsksForTheAdminPassword() throws Exception {
        startGateway(ADMIN);
        connect();
        Intent intent = new Intent(app, NDGatewaySettingsActivity.class).putExtra("uuid", GW_ID);
        // The controller is kept so that the activity can be recreated; recreate returns a new
        // activity, so settings is reassigned.
        org.robolectric.android.controller.ActivityController<NDGatewaySettingsActivity> controller =
                Robolectric.buildActivity(NDGatewaySettingsActivity.class, intent).setup();
        settings = controller.get();
        click(current(), R.id.dashboard_remove_device_item);
        assertTrue(current() instanceof CubeResetFragment);

        // A rotation rebuilds the screen from its saved arguments.
        settings = controller.recreate().get();
        Fragment screen = current();
        assertTrue(screen instanceof CubeResetFragment);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.cube_reset_password_input).getVisibility());
    }

    @Test
    public void homeWifiIsChosenFromTheScanOrTypedIn() throws Exception {
        open();
        click(current(), R.id.dashboard_wifi_item);
        assertTrue(current() instanceof SelectWifiFragment);
        ListView list = current().getView().findViewById(R.id.scan_results);
        // The scan list is filled in later; the test waits for three rows, where position 1 is a
        // scanned network and position 2, the last row, opens the add-network screen.
        await("scan listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, 1, 1);
        Fragment password = current();
        assertTrue(password instanceof SetWifiPasswordFragment);
        type(password, R.id.fragment_flow_input_wifi_rex_et, "wifi-pass-1");
        click(password, R.id.fragment_flow_input_wifi_next_tv);
        await("joined the chosen network", () -> dialogShows(R.string.str_set_cube_wifi_success));
        assertEquals("Neighbour", standIn.getSsid());
        ok();

        // The list's last row adds a network that the scan does not show.
        click(current(), R.id.dashboard_wifi_item);
        ListView again = current().getView().findViewById(R.id.scan_results);
        await("scan listed", () -> again.getAdapter() != null && again.getAdapter().getCount() == 3);
        again.performItemClick(null, 2, 2);
        Fragment other = current();
        assertTrue(other instanceof SettingAddNetworkFragment);
        type(other, R.id.fragment_flow_add_other_network_ssid_rex_et, "Hidden-Net");
        type(other, R.id.fragment_flow_add_other_network_password_rex_et, "hidden-pass-1");
        click(other, R.id.fragment_flow_add_other_network_next_tv);
        await("joined the typed network", () -> dialogShows(R.string.str_set_cube_wifi_success));
        assertEquals("Hidden-Net", standIn.getSsid());
    }

    @Test
    public void cameraFrequencyIsSetOnTheGateway() throws Exception {
        startGateway(ADMIN);
        // The capability flag is set before the activity opens, and the test then expects the
        // camera frequency row to show the gateway's 60 Hz.
        standIn.setCapabilityFlag(0x40000);
        openConnected();
        Fragment screen = show("SystemSettings");
        TextView row = screen.getView().findViewById(R.id.dashboard_system_settings_cam_frequency).findViewById(R.id.item_subtitle);
        await("gateway's frequency shown", () -> "60 Hz".contentEquals(row.getText()));
        click(screen, R.id.dashboard_system_settings_cam_frequency);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("frequency set", () -> standIn.getCameraFrequency() == 50);
        await("success shown", () -> dialogShows(R.string.str_settings_change_camera_frequency_success));
        assertEquals("50 Hz", row.getText().toString());
    }

    @Test
    public void membersOfTheSharedGatewayShowTheOwnerAndAGuestWhoseAllowSwitchReachesTheCloud() throws Exception {
        startGateway(ADMIN);
        signIn("owner@example.com");
        int areaId = gatewayInAnArea(app);
        // A guest joins the area that holds the gateway; then the owner signs in again.
        signIn("guest@example.com");
        // The guest's user id is captured while the guest is signed in and used later to find its
        // member record in the area.
        String guest = UserAccountManager.getInstance(app).getUserId();
        TestSupport.Reply<ServiceAreaIdParser.ServiceAreaId> joined = new TestSupport.Reply<>();
        HemsApi.addUser(app, GW_ID, joined);
        await("guest joined", () -> joined.done && joined.error == null);
        // Switches back to the owner: the auth state is cleared, the owner signs in, the user id
        // is set from the identity id, and the areas are synced again.
        UserAccountManager.getInstance(app).clearAuthState();
        TestSupport.signIn(app, "owner@example.com", "Secret123");
        UserAccountManager.getInstance(app).setUserId(UserAccountManager.getInstance(app).getCredentialsProvider().getIdentityId());
        TestSupport.syncServiceAreas(app);

        openConnected();
        click(current(), R.id.dashboard_member_item);
        // The member row starts another activity; its intent is captured and must carry the area
        // id as the long extra serv_area_id.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsMemberMgrActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(areaId, intent.getLongExtra("serv_area_id", 0));
        SettingsMemberMgrActivity members = Robolectric.buildActivity(SettingsMemberMgrActivity.class, intent).setup().get();
        TextView owner = members.findViewById(R.id.item_owner).findViewById(R.id.textview_email);
        ListView list = members.findViewById(R.id.list);
        await("owner and guest listed", () -> "owner@example.com".contentEquals(owner.getText()) && list.getCount() == 1);
        // Measuring and laying out the list makes it create its row views; without this,
        // getChildAt(0) has no row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("guest@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.textview_email)).getText().toString());

        // The owner takes the guest's permission away and confirms: the cloud locks the guest out.
        Switch allow = list.getChildAt(0).findViewById(R.id.switch_allow);
        assertTrue(allow.isChecked());
        // Tapping the switch opens a confirmation dialog, and only its positive button sends the
        // change to the cloud.
        TestSupport.tap(allow);
        TestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await("guest locked at the cloud", () -> cloud.cloud.area(areaId).members.get(guest).locked);
    }

    private int signInWithTheGatewayInAnArea() throws Exception {
        ElectricPlanTest.signIn(cloud, app);
        return gatewayInAnArea(app);
    }

    /** Puts the gateway into a new service area of the signed-in user at the cloud and syncs the areas in. */
    static int gatewayInAnArea(android.app.Application app) throws Exception {
        // A one-element array shared with the callback; it is reset to null between the two calls
        // so that the second await waits for the second reply.
        Object[] box = new Object[1];
        HemsApi.createServiceArea(app, "Home", new Reply<ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult>(box));
        await("area created", () -> box[0] != null);
        int areaId = ((ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult) box[0]).serviceAreaId.intValue();
        box[0] = null;
        HemsApi.addDeviceToServiceArea(app, areaId, GW_ID, new Reply<Void>(box));
        await("gateway added", () -> box[0] != null);
        TestSupport.syncServiceAreas(app);
        return areaId;
    }

    /** Puts the cloud's answer (or Boolean.TRUE for none) into box[0]; a failure fails the test. */
    private static final class Reply<T> implements HemsApi.ApiCallback<T> {
        private final Object[] box;

        Reply(Object[] box) {
            this.box = box;
        }

        @Override
        public void onSuccess(T data) {
            // A null answer, as for Void, is stored as Boolean.TRUE so that an await on box[0] !=
            // null still ends.
            box[0] = data == null ? Boolean.TRUE : data;
        }

        @Override
        public void onFailure(Throwable e, int status) {
            throw new AssertionError("cloud refused: " + status, e);
        }
    }
}
