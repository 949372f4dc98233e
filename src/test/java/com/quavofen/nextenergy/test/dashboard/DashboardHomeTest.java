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
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardB;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.ecogenie.ui.dashboard.fragment.control.DashboardControlMainFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.home.HomeFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.nextenergy.R;

import androidx.recyclerview.widget.RecyclerView;

import app.util.CalendarHelper;
import electricity.plan.PricingPlan;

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

    @Test
    public void theConsumptionCardShowsYesterdaysAndTodaysCostFromTheMetersReadings() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 90L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 100.0, today - 86_400_000L - 3_600_000L);
        gateway.recordValue(METER, "288", "88e0", 110.0, today - 3_600_000L);
        connect();
        DashboardActivity activity = openDashboard();
        await("consumption card", () -> cardView(activity, SmartMeterCardB.class) != null);
        // The meter's live reading refreshes the card.
        gateway.publishValue(METER, "288", "88e0", 115.0);

        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        SmartMeterCardB card = null;
        for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems()) {
            card = item instanceof SmartMeterCardB ? (SmartMeterCardB) item : card;
        }
        PricingPlan plan = card.getBillingData();
        // Month-to-date charges from the billing period's base reading, differenced per day; on a
        // billing day yesterday closes the last period and today's base is the reading before it.
        boolean billingDay = CalendarHelper.getMonthDayCalendar(today, plan.getBillingDay()).getTimeInMillis() == today;
        double base = billingDay ? 110 : 50;
        long yesterday = Math.round(billingDay ? plan.calculateCharge(0) : plan.calculateCharge(60) - plan.calculateCharge(50));
        long todays = Math.round(plan.calculateCharge(115 - base) - plan.calculateCharge(110 - base));
        assertTrue(todays > 0);
        await("costs shown", () -> {
            View view = cardView(activity, SmartMeterCardB.class);
            return ((TextView) view.findViewById(R.id.dashboard_card_consump_last_cost_textview)).getText().toString()
                    .endsWith(": " + (yesterday > 0 ? yesterday : "--"))
                    && ((TextView) view.findViewById(R.id.dashboard_card_consump_curr_cost_textview)).getText().toString().endsWith(": " + todays);
        });
    }
}
