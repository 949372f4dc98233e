package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

/** Accessory settings opened from the device list with gateway and accessory ids. */
@RunWith(RobolectricTestRunner.class)
public class AccessorySettingsTest extends SetupUiTestBase {

    private static final String PIXI = "pixi-su-01";
    private static final String METER = "meter-su-02";

    private GatewayStandIn.Accessory pixi;
    /**
     * Replaced on each open call, so current and subtitle always read the activity opened last.
     */
    private NDAccessorySettingsActivity settings;

    /** A signed-in user's gateway in a service area, with a thermo Pixi and a smart meter. */
    private void connectSignedIn() throws Exception {
        startGateway("admin-pw-3");
        pixi = standIn.addAccessory(PIXI, "Pixi-HT", "Bedroom");
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        ElectricPlanTest.signIn(cloud, app);
        GatewaySettingsTest.gatewayInAnArea(app);
        connect();
        // Both the gateway's list and findAccessory must see both ids before any settings screen
        // opens, so the wait checks both lookups.
        await("accessories listed", () -> manager.getNDGateway(GW_ID).getAccessory(PIXI) != null
                && manager.getNDGateway(GW_ID).getAccessory(METER) != null
                && manager.findAccessory(PIXI) != null && manager.findAccessory(METER) != null);
    }

    private void open(String accessoryId) {
        // The gateway id goes under "uuid" and the accessory id under "accessoryId".
        Intent intent = new Intent(app, NDAccessorySettingsActivity.class).putExtra("uuid", GW_ID).putExtra("accessoryId", accessoryId);
        // setup() runs the activity through resume so its first fragment is attached, and idling
        // the looper runs the work it posted.
        settings = Robolectric.buildActivity(NDAccessorySettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment current() {
        // The looper is idled first so that a transaction started by an earlier click is applied;
        // otherwise the lookup could still return the previous screen.
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
    }

    private String subtitle(int row) {
        // Every row shares R.id.item_subtitle, so the subtitle is looked up inside the given row.
        return ((TextView) current().getView().findViewById(row).findViewById(R.id.item_subtitle)).getText().toString();
    }

    @Test
    public void nameIsWrittenToTheAccessoryAndTheCloud() throws Exception {
        connectSignedIn();
        open(PIXI);
        current().getView().findViewById(R.id.nd_accessory_name_settings).performClick();
        Fragment screen = current();
        assertTrue(screen instanceof NameSettingsFragment);
        ((RegexEditText) screen.getView().findViewById(R.id.fragment_dashboard_name_settings_rex_et)).setInputString("Study");
        screen.getView().findViewById(R.id.dashboard_name_settings_ok).performClick();
        await("accessory renamed", () -> "Study".equals(pixi.name));
        await("renamed at the cloud", () -> cloud.cloud.accessory(GW_ID, PIXI) != null
                && "Study".equals(cloud.cloud.accessory(GW_ID, PIXI).get("accessory_name").getAsString()));
    }

    @Test
    public void batteryAndSignalComeFromTheAccessorysValues() throws Exception {
        connectSignedIn();
        open(PIXI);
        // The Pixi's screen hides the energy program row, while the meter's shows it.
        assertEquals(View.GONE, current().getView().findViewById(R.id.nd_accessory_energy_program).getVisibility());
        standIn.publishValue(PIXI, "ff01", "68", 57);
        await("battery shown", () -> subtitle(R.id.nd_accessory_battery_level).startsWith("57"));

        // This replaces settings, and later subtitle calls read only the meter's screen.
        open(METER);
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.nd_accessory_energy_program).getVisibility());
        // The meter reports link quality 200: about -49 dBm, a good signal.
        standIn.publishValue(METER, "288", "88f3", 200);
        // The expected prefix is built from the same string resource the app uses, followed by the
        // dBm value in parentheses.
        await("signal shown", () -> subtitle(R.id.nd_accessory_smart_meter_rssi)
                .startsWith(app.getString(R.string.str_settings_signal_strength_good) + " (-49"));
    }

    @Test
    public void removeUnpairsAtTheGatewayAndTheCloud() throws Exception {
        connectSignedIn();
        // The app registers the gateway's accessories at the cloud.
        await("accessory at the cloud", () -> cloud.cloud.accessory(GW_ID, PIXI) != null);
        open(PIXI);
        current().getView().findViewById(R.id.nd_accessory_remove).performClick();
        ShadowLooper.idleMainLooper();
        // The remove row opens a dialog, and ShadowDialog returns the latest one shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        sheet.findViewById(R.id.bottom_sheet_remove_textview).performClick();
        await("accessory gone from the gateway", () -> standIn.getReceived().toString().contains("\"unpair\"")
                && manager.getNDGateway(GW_ID).getAccessory(PIXI) == null);
        await("accessory gone from the cloud", () -> cloud.cloud.accessory(GW_ID, PIXI) == null);
        // The activity finishes itself once both removals are done.
        await("settings closed", () -> settings.isFinishing());
    }
}
