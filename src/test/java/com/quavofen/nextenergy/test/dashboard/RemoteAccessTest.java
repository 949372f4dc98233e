package com.quavofen.nextenergy.test.dashboard;

import android.view.View;
import android.widget.TextView;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.application.MiriLinApplication;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.quavofen.nextenergy.test.support.TestSupport;

/** Issue 20: remote access, the gateway reached through the cloud relay once it is gone from the LAN. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest extends DashboardTestBase {

    @Override
    boolean throughTheRelay() {
        return true;
    }

    @Test
    public void aGatewayGoneFromTheLanIsReachedThroughTheRelayAndItsValueShows() throws Exception {
        // The application made a GatewayManager at its start, which the base let go of: it takes
        // the test's, and its first screen starts it (discovery, the relay client, its own
        // connects), as on a phone; the gateway is then found and added.
        Field field = MiriLinApplication.class.getDeclaredField("gatewayManager");
        field.setAccessible(true);
        field.set(app, manager);
        TestSupport.stopDiscovery();
        DashboardActivity activity = openDashboard();
        GenericNDGateway gw = TestSupport.discover(manager, GW_ID, false);
        TestSupport.associate(manager, gw, APP_NAME, GW_PASSWORD);
        gateway.publishAccessories();

        // The gateway leaves the LAN: no more announcements; the app times it out after a minute.
        gateway.setAnnouncing(false);
        ShadowLooper.idleMainLooper();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(61));
        TestSupport.await("connected through the relay", 30_000, () -> {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
            return gw.isRemote() && gw.getAvailability() == NDGateway.Availability.READY_TO_USE;
        });

        // Back on Home, the gateway's sensor shows the value the gateway publishes.
        TestSupport.tap(activity.findViewById(R.id.dashboard_bottom_menu_manager));
        TestSupport.tap(activity.findViewById(R.id.dashboard_bottom_menu_home));
        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);
        gateway.publishValue(PIXI, "ff01", "11", 27.0);
        await("temperature shown", () -> {
            View card = cardView(activity, ThermoPixiCard.class);
            TextView value = card.findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                    .findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);
            return value.getText().toString().contains("27");
        });
    }
}
