package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.automation.AutomationMainFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetChartFragment;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.home.HomeFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 6: the dashboard shell and the Home cards built from the gateway's accessories.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardHomeTest extends DashboardTestBase {

    @Test
    public void homeShowsACardPerAccessoryWithTheValueTheGatewayPublished() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        assertEquals(HomeFragment.class, page(activity).getClass());

        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);
        await("meter card", () -> cardView(activity, SmartMeterCardA.class) != null);

        gateway.publishValue(PIXI, "ff01", "11", 23.4);
        await("temperature shown", () -> {
            View card = cardView(activity, ThermoPixiCard.class);
            TextView value = card.findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                    .findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);
            return value.getText().toString().contains("23");
        });
    }

    @Test
    public void theBudgetCardsDetailControlOpensTheBudgetChart() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("meter card", () -> cardView(activity, SmartMeterCardA.class) != null);

        cardView(activity, SmartMeterCardA.class).findViewById(R.id.dashboard_card_budget_detail_button).performClick();
        await("budget chart", () -> page(activity) instanceof BudgetChartFragment);
    }

    @Test
    public void aCardOfADisconnectedGatewayShowsTheBanner() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("thermo card connected", () -> cardView(activity, ThermoPixiCard.class) != null && cardView(activity, ThermoPixiCard.class)
                .findViewById(R.id.dashboard_card_disconnect).getVisibility() != View.VISIBLE);

        gateway.stop();
        await("disconnect banner", () -> cardView(activity, ThermoPixiCard.class)
                .findViewById(R.id.dashboard_card_disconnect).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theFiveTabsSwitchInTheirOrder() throws Exception {
        DashboardActivity activity = openDashboard();
        BottomNavigationView nav = activity.findViewById(R.id.activity_dashboard_bottom_navigation);
        Menu menu = nav.getMenu();
        assertEquals(5, menu.size());
        assertEquals(R.id.dashboard_bottom_menu_home, menu.getItem(0).getItemId());
        assertEquals(R.id.dashboard_bottom_menu_notify, menu.getItem(3).getItemId());
        assertEquals(R.id.dashboard_bottom_menu_manager, menu.getItem(4).getItemId());

        nav.setSelectedItemId(R.id.dashboard_bottom_menu_control);
        assertEquals(DashboardControlMainFragment.class, page(activity).getClass());
        nav.setSelectedItemId(R.id.dashboard_bottom_menu_automation);
        assertEquals(AutomationMainFragment.class, page(activity).getClass());
        nav.setSelectedItemId(R.id.dashboard_bottom_menu_notify);
        assertEquals(NotificationListFragment.class, page(activity).getClass());
        nav.setSelectedItemId(R.id.dashboard_bottom_menu_manager);
        assertEquals(ManageMainFragment.class, page(activity).getClass());
        nav.setSelectedItemId(R.id.dashboard_bottom_menu_home);
        assertEquals(HomeFragment.class, page(activity).getClass());
    }
}
