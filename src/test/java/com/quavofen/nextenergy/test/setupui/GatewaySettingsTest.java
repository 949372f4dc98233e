package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.ChangeAdminPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.DirectLinkSettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SystemSettingsFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11, job 1: the gateway settings opened from the device list with the gateway id. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest extends SetupUiTestBase {

    private static final String ADMIN = "Admin-pass1";

    private NDGatewaySettingsActivity settings;

    private void open() throws Exception {
        startGateway(ADMIN);
        connect();
        Intent intent = new Intent(app, NDGatewaySettingsActivity.class).putExtra("uuid", GW_ID);
        settings = Robolectric.buildActivity(NDGatewaySettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment show(String label) {
        settings.onDataReceived(label, null);
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
    }

    private static void type(Fragment fragment, int id, String text) {
        ((RegexEditText) fragment.getView().findViewById(id)).setInputString(text);
    }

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

        changePassword(screen, "Wrong-pass1", "New-pass-22", "New-pass-22");
        settle(1_500);
        assertEquals(ADMIN, standIn.getPassword());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertTrue(refused.isShowing());

        changePassword(screen, ADMIN, "New-pass-22", "New-pass-23");
        settle(1_000);
        assertEquals("a mismatch is not sent", ADMIN, standIn.getPassword());

        changePassword(screen, ADMIN, "New-pass-22", "New-pass-22");
        await("password changed", () -> "New-pass-22".equals(standIn.getPassword()));
    }

    @Test
    public void renameGoesToTheGateway() throws Exception {
        open();
        Fragment screen = show("SystemSettings");
        assertTrue(screen instanceof SystemSettingsFragment);
        type(screen, R.id.fragment_dashboard_name_settings_rex_et, "Kitchen");
        screen.getView().findViewById(R.id.dashboard_name_settings_ok).performClick();
        await("gateway renamed", () -> standIn.getName().endsWith("Kitchen"));
    }

    @Test
    public void systemScreenLeadsToTheDirectLinkPassword() throws Exception {
        open();
        Fragment screen = show("SystemSettings");
        View row = screen.getView().findViewById(R.id.dashboard_system_settings_direct_link);
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(settings.getContainerId())
                instanceof DirectLinkSettingsFragment);
    }
}
