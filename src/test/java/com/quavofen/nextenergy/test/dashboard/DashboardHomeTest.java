/*
 * Tests the dashboard activity's tabs and its Home cards. The gateway helper adds accessories,
 * records past readings and publishes live values. The cloud helper holds plans, budgets and the
 * forecast. After opening the dashboard, each test polls with await until the card views or pages
 * show the expected state, because cards bind asynchronously. Further tests cover card order and
 * hiding saved per user through PositionLoader, the card editor launch, and the badges on the
 * notify and manage tabs.
 */
package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.ConsumptionReverseFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronRbtFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.nextenergy.R;

import androidx.recyclerview.widget.RecyclerView;

import app.util.CalendarHelper;
import electricity.plan.PricingPlan;

import app.api.HemsApi;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronRbtCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.storagebattery.StorageBatteryCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.solar.SolarPowerCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.waterheater.WaterHeaterCardData;

import app.account.session.UserAccountManager;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.ElectricityPlanManager;
import app.api.parser.EmptyParser;
import app.log.AppPrefs;
import app.model.AssociationManager;
import com.quavofen.nextenergy.test.support.TestSupport;
import app.model.Invitation;
import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;
import com.quavofen.ecogenie.ui.cardedit.CardEditActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardC;
import com.quavofen.ecogenie.ui.dashboard.devicelist.PositionLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard shell and the Home cards built from the gateway's accessories.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardHomeTest extends DashboardTestBase {

    @Test
    public void homeShowsACardPerAccessoryWithTheValueTheGatewayPublished() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        // Home is the page shown when the dashboard opens.
        assertEquals(HomeFragment.class, page(activity).getClass());

        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);
        await("meter card", () -> cardView(activity, SmartMeterCardA.class) != null);

        // A live value pushed after the cards exist must reach the bound card view.
        gateway.publishValue(PIXI, "ff01", "11", 23.4);
        await("temperature shown", () -> {
            View card = cardView(activity, ThermoPixiCard.class);
            // While the card is unbound, value stays null and the poll keeps going.
            TextView value = card == null ? null : card.findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                    .findViewById(R.id.dashboard_card_thermo_desc_info_content_textview);
            // Matching only "23" leaves the decimal and unit formatting open.
            return value != null && value.getText().toString().contains("23");
        });
    }

    @Test
    public void theBudgetCardsDetailControlOpensTheBudgetChart() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("meter card", () -> cardView(activity, SmartMeterCardA.class) != null);

        // tap clicks the budget card's detail button; the page changes asynchronously.
        TestSupport.tap(control(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_detail_button));
        await("budget chart", () -> page(activity) instanceof BudgetChartFragment);
    }

    @Test
    public void aCardOfADisconnectedGatewayShowsTheBanner() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        // Waiting first for the connected state, with the banner hidden, means the banner seen
        // later is caused by the stop.
        await("thermo card connected", () -> cardView(activity, ThermoPixiCard.class) != null && cardView(activity, ThermoPixiCard.class)
                .findViewById(R.id.dashboard_card_disconnect).getVisibility() != View.VISIBLE);

        // Stopping the gateway drops the connection, which the card shows with its banner.
        gateway.stop();
        await("disconnect banner", () -> cardView(activity, ThermoPixiCard.class)
                .findViewById(R.id.dashboard_card_disconnect).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theFiveTabsSwitchInTheirOrder() throws Exception {
        // No gateway is connected; the navigation works without one.
        DashboardActivity activity = openDashboard();
        BottomNavigationView nav = activity.findViewById(R.id.activity_dashboard_bottom_navigation);
        Menu menu = nav.getMenu();
        assertEquals(5, menu.size());
        assertEquals(R.id.dashboard_bottom_menu_home, menu.getItem(0).getItemId());
        // Indexes 3 and 4 are the same tab positions that hasBadge looks at.
        assertEquals(R.id.dashboard_bottom_menu_notify, menu.getItem(3).getItemId());
        assertEquals(R.id.dashboard_bottom_menu_manager, menu.getItem(4).getItemId());

        // Selecting a tab replaces the page right away, so the assertions after it need no await.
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
        // This reading is 90 days old, older than any billing period's start, so it can be the
        // period's base.
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 90L * 86_400_000L);
        // 23:00 on the day before yesterday, and 100 is yesterday's opening total. The reading at
        // 23:00 yesterday, below, makes yesterday's use 110 − 100 = 10.
        gateway.recordValue(METER, "288", "88e0", 100.0, today - 86_400_000L - 3_600_000L);
        gateway.recordValue(METER, "288", "88e0", 110.0, today - 3_600_000L);
        connect();
        DashboardActivity activity = openDashboard();
        await("consumption card", () -> cardView(activity, SmartMeterCardB.class) != null);
        // The meter's live reading refreshes the card.
        gateway.publishValue(METER, "288", "88e0", 115.0);

        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        SmartMeterCardB card = null;
        // Keeps the last SmartMeterCardB among the adapter's card data items.
        for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems()) {
            card = item instanceof SmartMeterCardB ? (SmartMeterCardB) item : card;
        }
        // The card's pricing plan is used to compute the expected costs with the card's own rates.
        PricingPlan plan = card.getBillingData();
        // Month-to-date charges from the billing period's base reading, differenced per day; on a
        // billing day yesterday closes the last period and today's base is the reading before it.
        boolean billingDay = CalendarHelper.getMonthDayCalendar(today, plan.getBillingDay()).getTimeInMillis() == today;
        // On a billing day the period starts today, so the base is yesterday's closing 110;
        // otherwise it is the 90-day-old 50.
        double base = billingDay ? 110 : 50;
        // Not on a billing day: yesterday runs from 100 − 50 = 50 to 110 − 50 = 60 kWh month to
        // date, so its cost is charge(60) − charge(50).
        long yesterday = Math.round(billingDay ? plan.calculateCharge(0) : plan.calculateCharge(60) - plan.calculateCharge(50));
        // Today runs from 110 to the live 115. With base 50, that is charge(65) − charge(60); with
        // base 110, it is charge(5) − charge(0).
        long todays = Math.round(plan.calculateCharge(115 - base) - plan.calculateCharge(110 - base));
        // A non-zero cost for today makes the text check below meaningful.
        assertTrue(todays > 0);
        // Yesterday shows "--" when its rounded cost is not positive; today's cost is always
        // printed as a number.
        await("costs shown", () -> {
            View view = cardView(activity, SmartMeterCardB.class);
            String cost = app.getString(R.string.str_dashboard_card_consump_cost);
            return ((TextView) view.findViewById(R.id.dashboard_card_consump_last_cost_textview)).getText().toString()
                    .equals(String.format(cost, yesterday > 0 ? Long.toString(yesterday) : "--"))
                    && ((TextView) view.findViewById(R.id.dashboard_card_consump_curr_cost_textview)).getText().toString()
                    .equals(String.format(cost, Long.toString(todays)));
        });
    }

    @Test
    public void eachCardKindShowsItsLiveValuesFromTheGatewayAndTheCloud() throws Exception {
        // Each accessory is added by id, device type and display name. Its services and
        // characteristics are added next.
        gateway.addAccessory("solar-d", "SolarPW", "Roof");
        gateway.addAccessory("battery-d", "StgBattery", "Battery");
        gateway.addAccessory("heater-d", "ElecWaterHeater", "Heater");
        gateway.addAccessory("rbt-d", "2JCIE-BU01", "Hall");
        gateway.addService("solar-d", "279", "E0", "E1");
        gateway.addService("battery-d", "027D", "CF", "E2", "E4");
        gateway.addService("heater-d", "26B", "B0", "B2", "C3");
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        // Solar cumulative readings: 100 a minute after midnight and 112.5 a minute ago, so today
        // shows 12.5 kWh.
        gateway.recordValue("solar-d", "279", "E1", 100.0, today + 60_000L);
        gateway.recordValue("solar-d", "279", "E1", 112.5, System.currentTimeMillis() - 60_000L);
        connect();
        DashboardActivity activity = openDashboard();
        // The Rbt card is waited for before values are published, so the publishes below reach
        // cards that are already on screen.
        await("cards", () -> cardView(activity, OmronRbtCard.class) != null);
        // These live values are what the awaits below expect the solar, battery, water-heater and
        // sensor cards to show.
        gateway.publishValue("solar-d", "279", "E0", 1500);
        gateway.publishValue("battery-d", "027D", "E2", 4200);
        gateway.publishValue("battery-d", "027D", "E4", 42);
        gateway.publishValue("battery-d", "027D", "CF", 0x42);
        gateway.publishValue("heater-d", "26B", "B0", 0x41);
        gateway.publishValue("heater-d", "26B", "B2", 0x41);
        gateway.publishValue("heater-d", "26B", "C3", 0x41);
        gateway.publishValue("rbt-d", "ef02", "11", 19.0);
        gateway.publishValue(OMRON, "ef01", "11", 24.0);
        // The cloud stand-in's forecast is clear, with sun from 06:00 to 18:00; outside it the card says night.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Outside 06:00–18:00 the expected weather text is the night string.
        String sky = hour >= 6 && hour < 18 ? "Clear" : app.getString(R.string.str_general_weather_night);
        // text() returns "" while a card is unbound, so each equals fails until the view shows the
        // value.
        await("solar power and weather", () -> text(activity, SolarPowerCard.class, R.id.dashboard_solar_power_instant_value_tv).equals("1500 W")
                && text(activity, SolarPowerCard.class, R.id.dashboard_card_accessory_title).equals("Roof")
                && text(activity, SolarPowerCard.class, R.id.dashboard_solar_power_cumulative_value_tv).equals("12.5 kWh")
                && text(activity, SolarPowerCard.class, R.id.dashboard_solar_power_weather).equals(sky));
        await("battery", () -> text(activity, StorageBatteryCard.class, R.id.dashboard_card_remaining_stored_tv).equals("4200 Wh")
                && text(activity, StorageBatteryCard.class, R.id.dashboard_card_remaining_percent_tv).equals("42%")
                && text(activity, StorageBatteryCard.class, R.id.dashboard_card_option_mode_tv).equals(app.getString(R.string.str_battery_operation_mode_charge)));
        await("water heater", () -> text(activity, WaterHeaterCardData.class, R.id.dashboard_wheater_auto_heating_status_tv).equals(app.getString(R.string.str_ecocute_auto_water_heating_on))
                && text(activity, WaterHeaterCardData.class, R.id.dashboard_wheater_heating_status_tv).equals(app.getString(R.string.str_ecocute_water_heater_status_heating))
                && text(activity, WaterHeaterCardData.class, R.id.dashboard_wheater_supply_status_tv).equals(app.getString(R.string.str_ecocute_hot_water_supply_status_supplying)));
        await("rbt card", () -> text(activity, OmronRbtCard.class, R.id.dashboard_card_omron_env_temperature_tv).contains("19"));
        await("env card", () -> text(activity, OmronEnvCard.class, R.id.dashboard_card_omron_env_temperature_tv).contains("24"));

        // The solar and Rbt cards' detail controls open their pages.
        TestSupport.tap(control(activity, SolarPowerCard.class, R.id.dashboard_solar_power_iv_more));
        await("solar page", () -> page(activity) instanceof ConsumptionReverseFragment);
        // Back returns from the solar page to Home before the Rbt card's control is tapped.
        activity.onBackPressed();
        await("home", () -> page(activity) instanceof HomeFragment);
        TestSupport.tap(control(activity, OmronRbtCard.class, R.id.dashboard_card_omron_env_detail_button));
        await("rbt page", () -> page(activity) instanceof OmronRbtFragment);
    }

    @Test
    public void theMetersBudgetAndSaleEnergyCardsShowTheCloudsBudgetAndTheSoldEnergy() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 90L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 110.0, today - 3_600_000L);
        // Sold energy (reverse cumulative): 8 kWh yesterday, 15 kWh since the day before began.
        gateway.recordValue(METER, "288", "88e3", 10.0, today - 86_400_000L + 60_000L);
        // 23:50 yesterday: 18 − 10 = 8 kWh sold yesterday. The reading a minute ago, 25, gives 25
        // − 10 = 15 since yesterday began.
        gateway.recordValue(METER, "288", "88e3", 18.0, today - 600_000L);
        gateway.recordValue(METER, "288", "88e3", 25.0, System.currentTimeMillis() - 60_000L);
        // The meter's plan as the cloud holds it; the app starts its plan manager with its first
        // activity, before it discovers gateways.
        Reply<EmptyParser> planStored = new Reply<>();
        // The default plan is stored in the cloud for this meter. The next line waits for the
        // store to finish, before the plan manager starts.
        HemsApi.updateElectricityPlan(app, GW_ID, METER, "Meter", ElectricityPlanFactory.createDefaultPlan(app), planStored);
        planStored.await();
        ElectricityPlanManager.getInstance(app).start(new Handler(Looper.getMainLooper()));
        GenericNDGateway gw = connect();
        Reply<Void> stored = new Reply<>();
        // A 3000 budget is stored for the meter's cumulative reading before the dashboard opens.
        HemsApi.setBudget(app, (NDEnergyDevice) gw.getAccessory(METER), "0288", "88e0", 3000, stored);
        stored.await();
        DashboardActivity activity = openDashboard();
        await("budget card", () -> cardView(activity, SmartMeterCardA.class) != null);
        gateway.publishValue(METER, "288", "88e0", 115.0);

        await("budget", () -> text(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_value_tv).contains("3000"));
        // Keeps only the digits of the amount left over.
        String left = text(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_left_tv).replaceAll("[^0-9]", "");
        // Some of the budget has been used (today's 110 → 115), so what is left is non-empty and
        // below 3000.
        assertTrue(left, !left.isEmpty() && Integer.parseInt(left) < 3000);

        // This billing period's sold energy: from yesterday's first reading, or from today's on a billing day.
        int billingDay = ElectricityPlanManager.getInstance(app).getPlan(METER).getBillingDay();
        // If the period began before today, it counts from yesterday's 10, giving 15. If today is
        // the billing day, it counts from today's only reading, 25, giving 0.
        String accumulated = CalendarHelper.getCurrentMonthBounds(billingDay).get(0) < today ? "15" : "0";
        await("sold energy", () -> text(activity, SmartMeterCardC.class, R.id.dashboard_card_sale_energy_yesterday_textview)
                .equals(String.format(app.getString(R.string.str_dashboard_card_sale_energy_yesterday_kwh), "8"))
                && text(activity, SmartMeterCardC.class, R.id.dashboard_card_sale_energy_accumulated_textview)
                .equals(String.format(app.getString(R.string.str_dashboard_card_sale_energy_accumulated_kwh), accumulated)));
    }

    @Test
    public void homeFollowsTheUsersSavedOrderAndHiddenCardsAndItsEditCardOpensTheEditor() throws Exception {
        // Cards are saved per user, so the loader is pointed at the signed-in user before items
        // are added.
        PositionLoader saved = new PositionLoader(app, PositionLoader.Screen.DASHBOARD);
        saved.loadForUser(UserAccountManager.getInstance(app).getUserId());
        saved.addItem(8, PIXI);
        saved.addItem(3, OMRON);
        // setShow(false) hides the second entry of the list that addItem returns. Hidden cards are
        // left out of the expected list below.
        saved.addItem(0, METER).get(1).setShow(false);
        // The saved order must be written out before the dashboard reads it.
        saved.syncToJson();
        connect();
        DashboardActivity activity = openDashboard();
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        // The meter's three cards follow the thermo card, and the home card comes last.
        List<Class<?>> expected = Arrays.asList(ThermoPixiCard.class, SmartMeterCardA.class, SmartMeterCardB.class,
                SmartMeterCardC.class, HomeCard.class);
        List<Class<?>> shown = new ArrayList<>();
        // The list is rebuilt on every poll, so the last attempt is the one compared.
        await("cards in the saved order", () -> {
            shown.clear();
            for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems()) {
                shown.add(item.getClass());
            }
            return shown.equals(expected);
        });

        TestSupport.tap(control(activity, HomeCard.class, R.id.dashboard_card_editor_button));
        // Robolectric's activity shadow records the intent that the tap started.
        assertEquals(CardEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachUsersSavedCardsStayTheirOwnWhenAnotherUserUsesThePhone() throws Exception {
        PositionLoader loader = new PositionLoader(app, PositionLoader.Screen.DASHBOARD);
        // Saved items belong to the user loaded last; user-a gets the thermo card.
        loader.loadForUser("user-a");
        loader.addItem(8, PIXI);
        // A second user starts without the first one's cards, and emptying their own list
        // leaves the first user's saved cards in place.
        assertTrue(loader.loadForUser("user-b").isEmpty());
        // user-b adds an item and removes it again, which empties only user-b's list.
        loader.removeItem(loader.addItem(3, OMRON).get(0));

        // A new loader reads the saved state, which shows what was stored for each user.
        PositionLoader reopened = new PositionLoader(app, PositionLoader.Screen.DASHBOARD);
        List<PositionLoader.PositionItem> first = reopened.loadForUser("user-a");
        assertEquals(1, first.size());
        assertEquals(PIXI, first.get(0).getId());
        assertTrue(reopened.loadForUser("user-b").isEmpty());
    }

    @Test
    public void theNotifyAndManageBadgesShowAnUnreadEventAndANewInvitation() throws Exception {
        // Cleared before the dashboard opens; the check below expects neither tab to carry a
        // badge.
        AppPrefs.setDashboardManageFirstTime(app, false);
        DashboardActivity activity = openDashboard();
        BottomNavigationView nav = activity.findViewById(R.id.activity_dashboard_bottom_navigation);
        assertFalse(hasBadge(nav, 3) || hasBadge(nav, 4));

        // As the push service stores an accessory event and an invitation.
        TestSupport.saveUnreadEvent(app, PIXI, GW_ID);
        await("notify badge", () -> hasBadge(nav, 3) && !hasBadge(nav, 4));
        // Built from an invitation's JSON as the push path would, with status NEED_REPLY_NOT_READ.
        Invitation invitation = new InvitationData(new JSONObject("{\"invitation_id\":7,\"service_area_id\":3,"
                + "\"user_role_id\":2,\"owner_name\":\"Ann\",\"device_name\":[\"Cube\"]}")).toInvitationInfo(Invitation.InvitationStatus.NEED_REPLY_NOT_READ);
        // Set to the signed-in user's id before the invitation is saved.
        invitation.userId = UserAccountManager.getInstance(app).getUserId();
        AssociationManager.initialize(app).saveInvitation(invitation);
        await("manage badge", () -> hasBadge(nav, 4));
    }

    private static boolean hasBadge(BottomNavigationView nav, int tab) {
        // The navigation view's first child holds one item view per tab, in menu order. A badge is
        // a descendant view tagged "badge".
        return ((ViewGroup) nav.getChildAt(0)).getChildAt(tab).findViewWithTag("badge") != null;
    }

    /** The text of the view with this id on the first card of this class ("" while not shown). */
    static String text(DashboardActivity activity, Class<? extends BaseCardData> card, int id) {
        // cardView gives null while no card of that class is bound.
        View view = cardView(activity, card);
        TextView text = view == null ? null : view.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }
}
