/*
 * Each test connects the gateway, opens DashboardActivity, switches the bottom navigation to the
 * control tab and waits for one card there. It then taps that card and checks the Intent the
 * activity was asked to start. The gateway, the accessory ids, the sign-in and the helpers all
 * come from DashboardTestBase.
 */
package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.ecogenie.ui.dashboard.data.card.device.BeepSensorCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.device.CameraCard;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.camerastream.NextCamV2Activity;

import com.quavofen.nextenergy.test.support.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Control tab, reached through the bottom navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTabsTest extends DashboardTestBase {

    @Test
    public void theBeepCardOfTheControlTabOpensTheRemoteOfThatGateway() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation))
                .setSelectedItemId(R.id.dashboard_bottom_menu_control);
        // cardView returns null until the list has laid out a shown view for the card, so the test
        // waits for the view rather than tapping a null one.
        await("beep card", () -> cardView(activity, BeepSensorCard.class) != null);

        TestSupport.tap(cardView(activity, BeepSensorCard.class));
        // The Robolectric shadow hands back the Intent the tap made the activity start; no
        // activity is actually launched.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTIRActivityV2.class.getName(), started.getComponent().getClassName());
        // The remote screen is told which gateway and which accessory to drive: GW_ID and the BEEP
        // accessory added in DashboardTestBase.
        assertEquals(GW_ID, started.getStringExtra("gateway_id"));
        assertEquals(BEEP, started.getStringExtra("uuid"));
    }

    @Test
    public void theBeepCardOfAGatewayThatWentAwayOpensTheCardFaqInstead() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation))
                .setSelectedItemId(R.id.dashboard_bottom_menu_control);
        await("beep card", () -> cardView(activity, BeepSensorCard.class) != null);

        // The wait below reads the adapter's data, not the views: it ends once the
        // BeepSensorCard's connection state is no longer ready, so the tap that follows hits the
        // gone-gateway case.
        gateway.stop();
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        await("gateway gone", () -> ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems().stream()
                .anyMatch(c -> c instanceof BeepSensorCard && !((BeepSensorCard) c).getConnectionState().isReady()));
        TestSupport.tap(cardView(activity, BeepSensorCard.class));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Without a ready gateway the card opens a plain ACTION_VIEW Intent on the
        // hyperlink_card_faq string instead of the remote screen.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(app.getString(R.string.hyperlink_card_faq), started.getDataString());
    }

    @Test
    public void theCameraCardOfTheControlTabOpensTheCameraOfThatGateway() throws Exception {
        // The capability flag is set before connect(). Of these tests, only this one sets it, and
        // only this one waits for a CameraCard.
        gateway.setCapabilityFlag(0x40000);
        connect();
        DashboardActivity activity = openDashboard();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation))
                .setSelectedItemId(R.id.dashboard_bottom_menu_control);
        await("camera card", () -> cardView(activity, CameraCard.class) != null);

        TestSupport.tap(cardView(activity, CameraCard.class));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The camera screen receives only the gateway id here; no accessory uuid is checked.
        assertEquals(NextCamV2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(GW_ID, started.getStringExtra("gateway_id"));
    }
}
