package com.quavofen.nextenergy.test.dashboard;

import android.view.View;
import android.widget.TextView;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.nextenergy.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.quavofen.nextenergy.test.support.TestSupport;

/** Remote access, the gateway reached through the cloud relay once it is gone from the LAN. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest extends DashboardTestBase {

    @Override
    boolean throughTheRelay() {
        return true;
    }

    @Test
    public void aGatewayGoneFromTheLanIsReachedThroughTheRelayAndItsValueShows() throws Exception {
        GenericNDGateway gw = connect();
        DashboardActivity activity = openDashboard();
        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);

        // The gateway leaves the LAN: no more announcements; the app times it out after a minute.
        gateway.setAnnouncing(false);
        ShadowLooper.idleMainLooper();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(61));
        TestSupport.await("connected through the relay", 30_000, () -> {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
            return gw.isRemote() && gw.getAvailability() == NDGateway.Availability.READY_TO_USE;
        });

        // The sensor's card shows the value the gateway publishes.
        gateway.publishValue(PIXI, "ff01", "11", 27.0);
        await("temperature shown", () -> {
            View card = cardView(activity, ThermoPixiCard.class);
            TextView value = card.findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                    .findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);
            return value.getText().toString().contains("27");
        });
    }
}
