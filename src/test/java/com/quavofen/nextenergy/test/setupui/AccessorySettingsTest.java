package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.accessory.settings.NameSettingsFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.gateway.GatewayStandIn;

/** Issue 11, job 2: accessory settings opened from the device list with gateway and accessory ids. */
@RunWith(RobolectricTestRunner.class)
public class AccessorySettingsTest extends SetupUiTestBase {

    private static final String PIXI = "pixi-su-01";

    private GatewayStandIn.Accessory pixi;
    private NDAccessorySettingsActivity settings;

    private void open() throws Exception {
        startGateway("admin-pw-3");
        pixi = standIn.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        connect();
        await("accessory listed", () -> manager.getNDGateway(GW_ID).getAccessory(PIXI) != null);
        Intent intent = new Intent(app, NDAccessorySettingsActivity.class).putExtra("uuid", GW_ID).putExtra("accessoryId", PIXI);
        settings = Robolectric.buildActivity(NDAccessorySettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment current() {
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
    }

    @Test
    public void nameIsWrittenToTheAccessory() throws Exception {
        open();
        settings.onDataReceived("AccessoryNameSettings", null);
        Fragment screen = current();
        assertTrue(screen instanceof NameSettingsFragment);
        ((RegexEditText) screen.getView().findViewById(R.id.fragment_dashboard_name_settings_rex_et)).setInputString("Study");
        screen.getView().findViewById(R.id.dashboard_name_settings_ok).performClick();
        await("accessory renamed", () -> "Study".equals(pixi.name));
    }

    @Test
    public void removeUnpairsTheAccessory() throws Exception {
        open();
        current().getView().findViewById(R.id.nd_accessory_remove).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        sheet.findViewById(R.id.bottom_sheet_remove_textview).performClick();
        await("accessory gone from the gateway", () -> published(GW_ID + "/commands", "\"unpair\"") != null);
    }
}
