/*
 * Robolectric tests that open DashboardActivity, follow a Home card's detail or edit control into
 * a page, and check what that page shows or stores. Each test seeds the test gateway with recorded
 * or published values, and the cloud with plans, budgets or rules through HemsApi, before it
 * connects and opens the dashboard, so those values are in place when the cards first load.
 * Progress is checked with await predicates on the current page's class, on view text or on chart
 * data, and cloud-side effects are read back with fresh HemsApi requests. The private helpers at
 * the end read the chart's private series by reflection, send tap gestures, store plans and find
 * card data in the Home list's adapter.
 */
package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.api.parser.EmptyParser;
import app.ui.base.CardFragment;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.ElectricityPlanManager;
import app.electricity.plan.MeterPlan;
import app.util.CalendarHelper;
import electricity.plan.PeriodPlan;
import electricity.plan.PlanCalculatorFactory;
import com.quavofen.ecogenie.ui.dashboard.consumption.EtimeHelpFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.InstantChartFragment;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.api.HemsApi;
import app.ui.base.HistoryDetailFragment;

import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetChartFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetPlanDetailFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.ConsumptionFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.ConsumptionReverseFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.SaleEnergyAlertFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronEnvFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsEntryFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronHelpFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronRbtFragment;
import com.quavofen.ecogenie.ui.dashboard.widget.OmronSensorDataCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronRbtCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardB;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardC;
import com.quavofen.nextenergy.R;

import com.quavofen.nextenergy.test.support.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The energy, budget and sensor pages reached from the Home cards.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardPagesTest extends DashboardTestBase {

    /**
     * The card's view has to exist before control() can look up its detail button, which is why
     * the await comes before the tap.
     */
    @Test
    public void theConsumptionCardsDetailOpensTheConsumptionChart() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("consumption card", () -> cardView(activity, SmartMeterCardB.class) != null);

        TestSupport.tap(control(activity, SmartMeterCardB.class, R.id.dashboard_card_consump_detail_button));
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
    }

    /**
     * The value 1500 marks three stages: an empty save must not store it, a typed save must store
     * it, and delete must remove it. Each read-back builds a new Reply so that an earlier answer
     * is never reused.
     */
    @Test
    public void theBudgetSettingRefusesAnEmptyOrNonNumericEntrySavesANumberAtTheCloudAndDeletesIt() throws Exception {
        GenericNDGateway gw = connect();
        DashboardActivity activity = openDashboard();
        // Waits for the edit button as well as the card, since the card view can be present before
        // that control is found inside it.
        await("budget edit control", () -> cardView(activity, SmartMeterCardA.class) != null
                && cardView(activity, SmartMeterCardA.class).findViewById(R.id.dashboard_card_budget_edit_button) != null);
        TestSupport.tap(control(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_edit_button));
        await("budget setting", () -> page(activity) instanceof BudgetSettingFragment);
        // The meter is taken from the gateway that connect() returned and is reused for every
        // budget read below.
        NDEnergyDevice meter = (NDEnergyDevice) gw.getAccessory(METER);

        EditText input = activity.findViewById(R.id.fragment_budget_input_et);
        // Clearing first makes the save act on an empty entry rather than on whatever the field
        // already held.
        input.setText("");
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        Reply<Integer> unset = new Reply<>();
        // Read straight after the menu click, with no await, so the check only shows that 1500 is
        // not stored at this moment.
        HemsApi.getMonthlyBudget(app, meter, unset);
        assertNotEquals(Integer.valueOf(1500), unset.await());

        // The field takes digits only, so a typed letter is refused.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0}) {
            // Only ACTION_DOWN events are sent. Keys 1, 5, X, 0, 0 would give "15X00" if letters
            // were accepted, so the expected "1500" shows the X was dropped.
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("1500", input.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        // The save reaches the cloud asynchronously, so the stored value is requested anew on each
        // evaluation until it equals 1500.
        await("budget stored", () -> {
            Reply<Integer> stored = new Reply<>();
            HemsApi.getMonthlyBudget(app, meter, stored);
            return Integer.valueOf(1500).equals(stored.await());
        });

        // Deletion is checked only as "no longer 1500", which also holds when the cloud answers
        // null, since Integer.equals(null) is false.
        TestSupport.tap(activity.findViewById(R.id.fragment_budget_setting_delete_tv));
        await("budget deleted", () -> {
            Reply<Integer> left = new Reply<>();
            HemsApi.getMonthlyBudget(app, meter, left);
            return !Integer.valueOf(1500).equals(left.await());
        });
    }

    /**
     * Readings of 50 and 100 on the 88e0 property, 90 days apart with the later one at today's
     * midnight, give the meter a history that reaches back past last month, which the chart needs
     * for its two series.
     */
    @Test
    public void theBudgetChartComparesThisMonthWithTheLastAgainstTheBudget() throws Exception {
        // The plan manager is started before any cloud call, as storePlan also does.
        startPlans();
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 90L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 100.0, today);
        GenericNDGateway gw = connect();
        Reply<Void> set = new Reply<>();
        // The budget of 3000 is stored at the cloud before the dashboard opens, so the card can
        // load it on its first fetch; set.await() waits for the cloud's answer.
        HemsApi.setBudget(app, (NDEnergyDevice) gw.getAccessory(METER), "0288", "88e0", 3000, set);
        set.await();
        DashboardActivity activity = openDashboard();
        await("budget card", () -> cardView(activity, SmartMeterCardA.class) != null);

        // The card object is taken before the chart opens so that its budget and remaining values
        // can be compared with the chart page's text.
        SmartMeterCardA card = card(activity, SmartMeterCardA.class);
        TestSupport.tap(control(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_detail_button));
        await("budget chart", () -> page(activity) instanceof BudgetChartFragment);
        ConsumptionChart chart = activity.findViewById(R.id.fragment_dashboard_consumption_chart_view);
        // This month's days as bars, the last month's as a line.
        await("two series", () -> ((java.util.List<?>) field(chart, "series")).size() == 2);
        // getBudget must return the 3000 set above, which shows the cloud value reached the card.
        assertEquals(3000, card.getBudget());
        TextView left = activity.findViewById(R.id.view_component_budget_title_left_value);
        // The page's remaining value is the card's getRemaining() with two decimals, so a
        // remaining amount of 2874.5 would read "2874.50".
        assertEquals(String.format("%.2f", card.getRemaining()), left.getText().toString());
        // The remaining amount must be below the full budget, so some usage from the recorded
        // readings has been counted against it.
        assertTrue(card.getRemaining() < 3000);

        // A second budget, from the chart's edit menu.
        Toolbar toolbar = activity.findViewById(R.id.activity_dashboard_toolbar);
        // Waits until the chart page has made its edit item visible, so that the menu click below
        // goes to the chart's menu.
        await("edit menu", () -> toolbar.getMenu().findItem(R.id.dashboard_menu_edit).isVisible());
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_edit);
        await("budget setting", () -> page(activity) instanceof BudgetSettingFragment);
        EditText input = activity.findViewById(R.id.fragment_budget_input_et);
        input.setText("");
        // Keys 4, 5, 0, 0 type "4500", the second budget, which must replace 3000 at the cloud.
        for (int key : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0}) {
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        NDEnergyDevice meter = (NDEnergyDevice) gw.getAccessory(METER);
        // Polled in the same way as the first save until the cloud returns 4500.
        await("second budget stored", () -> {
            Reply<Integer> stored = new Reply<>();
            HemsApi.getMonthlyBudget(app, meter, stored);
            return Integer.valueOf(4500).equals(stored.await());
        });
    }

    /**
     * The plan is stored at the cloud before connecting, and the await checks that the budget
     * card's rate plan has become that plan before its edit control is used.
     */
    @Test
    public void theBudgetSettingsPlanIconShowsTheMetersPlanAndOpensThePlanSetting() throws Exception {
        storePlan(MeterPlan.Tokyo_MeterLightB);
        connect();
        DashboardActivity activity = openDashboard();
        await("budget edit control", () -> cardView(activity, SmartMeterCardA.class) != null
                && card(activity, SmartMeterCardA.class).getRatePlan().getMeterPlan() == MeterPlan.Tokyo_MeterLightB);
        TestSupport.tap(control(activity, SmartMeterCardA.class, R.id.dashboard_card_budget_edit_button));
        await("budget setting", () -> page(activity) instanceof BudgetSettingFragment);

        // The plan icon on the budget setting page leads to the plan's detail page.
        TestSupport.tap(activity.findViewById(R.id.budget_setting_plan_model_detail));
        await("plan detail", () -> page(activity) instanceof BudgetPlanDetailFragment);
        // Meter-rate lighting B at 30 A: the basic fee of the plan's current step.
        await("the plan's card", () -> activity.findViewById(R.id.electricity_plan_b_basic_fee) != null);
        // The basic fee is 858.0 formatted with two decimals, "858.00".
        assertEquals(String.format("%.2f", 858.0), ((TextView) activity.findViewById(R.id.electricity_plan_b_basic_fee)).getText().toString());
        // Its three usage bands from the bottom up, each with its price.
        int[] bands = {R.id.electricity_plan_b_detail_fee_sub_title, R.id.electricity_plan_b_detail_fee_value,
                R.id.electricity_plan_b_detail_between_title, R.id.electricity_plan_b_detail_between_unit_value,
                R.id.electricity_plan_b_detail_tail_title, R.id.electricity_plan_b_detail_tail_value};
        // shown[i] is the expected text of bands[i]: each band's title and price in turn, with the
        // band limits 120 and 300 put into the localized title strings and the prices 20, 25 and
        // 30 in two-decimal form.
        String[] shown = {String.format(app.getString(R.string.energy_charge_b_info_1), "120"), String.format("%.2f", 20.0),
                String.format(app.getString(R.string.energy_charge_b_info_2), "120", "300"), String.format("%.2f", 25.0),
                String.format(app.getString(R.string.energy_charge_b_info_3), "300"), String.format("%.2f", 30.0)};
        // Both arrays hold six entries, so the loop checks three title and value pairs.
        for (int i = 0; i < bands.length; i++) {
            assertEquals(shown[i], ((TextView) activity.findViewById(bands[i])).getText().toString());
        }

        // The change control on the plan detail page leads on to the plan setting page.
        TestSupport.tap(activity.findViewById(R.id.fragment_budget_plan_change_tv));
        await("plan setting", () -> page(activity) instanceof ElectricPlanSettingFragment);
    }

    /**
     * Each of the thermo card's two info rows has its own more button. Both open a
     * HistoryDetailFragment, and the two are told apart only by the toolbar title, built from one
     * history format with the quantity's name.
     */
    @Test
    public void theThermoCardsMoreControlsOpenTheTemperatureAndHumidityHistory() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);
        Toolbar toolbar = activity.findViewById(R.id.activity_dashboard_toolbar);
        // The format string takes the quantity's localized name, temperature or humidity, as its
        // only argument.
        String history = app.getString(R.string.str_environmental_information_chart_history);

        // The button is looked up inside its row, since both rows hold a view with the same
        // more-button id.
        TestSupport.tap(cardView(activity, ThermoPixiCard.class).findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                .findViewById(R.id.dashboard_card_thermo_desc_info_btn_more));
        // String.valueOf turns a null title into "null", so the comparison is false, not an
        // exception, until the title has been set.
        await("temperature history", () -> page(activity) instanceof HistoryDetailFragment
                && String.format(history, app.getString(R.string.temperature)).equals(String.valueOf(toolbar.getTitle())));
        // Back returns to Home; the second tap finds the card view again after the await instead
        // of reusing the earlier one.
        activity.onBackPressed();
        await("home", () -> cardView(activity, ThermoPixiCard.class) != null);
        TestSupport.tap(cardView(activity, ThermoPixiCard.class).findViewById(R.id.dashboard_thermo_desc_humidity_ll)
                .findViewById(R.id.dashboard_card_thermo_desc_info_btn_more));
        await("humidity history", () -> page(activity) instanceof HistoryDetailFragment
                && String.format(history, app.getString(R.string.humidity)).equals(String.valueOf(toolbar.getTitle())));
    }

    /**
     * The values are published only once the sensor page is shown, so the page must take them in
     * while it is open.
     */
    @Test
    public void theOmronEnvPageShowsItsTilesLevelsATilesHistoryAndTheHelp() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("omron card", () -> cardView(activity, OmronEnvCard.class) != null);

        TestSupport.tap(control(activity, OmronEnvCard.class, R.id.dashboard_card_omron_env_detail_button));
        await("omron page", () -> page(activity) instanceof OmronEnvFragment);
        // 21.5 goes to the temperature tile. The check accepts any text that contains "21", so the
        // tile's rounding and unit do not matter.
        gateway.publishValue(OMRON, "ef01", "11", 21.5);
        gateway.publishValue(OMRON, "ef01", "fe13", 77.0);
        gateway.publishValue(OMRON, "ef01", "fe14", 29.0);
        await("temperature tile", () -> ((TextView) activity.findViewById(R.id.card_temperature).findViewById(R.id.value))
                .getText().toString().contains("21"));
        // Discomfort 77 is "warm" (75 up to 80), heatstroke 29 "danger" (28 up to 31).
        await("levels", () -> app.getString(R.string.str_discomfort_index_description_warm).equals(
                ((TextView) activity.findViewById(R.id.textview_discomfort_level)).getText().toString())
                && app.getString(R.string.str_heat_stroke_index_danger).equals(
                ((TextView) activity.findViewById(R.id.textview_heatstroke_level)).getText().toString()));

        // Tapping the temperature tile's inner card view opens its history, and back must then
        // return to this sensor page rather than to Home.
        TestSupport.tap(activity.findViewById(R.id.card_temperature).findViewById(R.id.cardView));
        await("temperature history", () -> page(activity) instanceof HistoryDetailFragment);
        activity.onBackPressed();
        await("omron page again", () -> page(activity) instanceof OmronEnvFragment);

        // The info menu item on this page opens the help page.
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_info);
        await("help page", () -> page(activity) instanceof OmronHelpFragment);
        // The common tags and the env sensor's UV tag.
        RecyclerView tags = activity.findViewById(R.id.fragment_dashboard_omron_help_tag_rv);
        assertEquals(4, tags.getAdapter().getItemCount());
    }

    /**
     * Keeps its own ActivityController instead of calling openDashboard, so that the same activity
     * can be recreated later.
     */
    @Test
    public void aRecreatedOmronHelpPageStillShowsItsTags() throws Exception {
        // The help texts are kept in a static cache that only a pause of the page empties.
        com.quavofen.ecogenie.ui.dashboard.help.descript.HelpDescriptView.clearCache();
        connect();
        org.robolectric.android.controller.ActivityController<DashboardActivity> controller =
                org.robolectric.Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = controller.get();
        await("omron card", () -> cardView(activity, OmronEnvCard.class) != null);
        TestSupport.tap(control(activity, OmronEnvCard.class, R.id.dashboard_card_omron_env_detail_button));
        await("omron page", () -> page(activity) instanceof OmronEnvFragment);
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_info);
        await("help page", () -> page(activity) instanceof OmronHelpFragment);

        // A rotation rebuilds the help page from its saved arguments.
        DashboardActivity again = controller.recreate().get();
        await("help page again", () -> page(again) instanceof OmronHelpFragment);
        RecyclerView tags = again.findViewById(R.id.fragment_dashboard_omron_help_tag_rv);
        // Four tags, the same count as on a first opening, shows that the recreated page rebuilt
        // its list.
        assertEquals(4, tags.getAdapter().getItemCount());
        // Pausing at the end empties the static help cache again, per the rule above, so that
        // later tests start with it empty.
        controller.pause();
    }

    @Test
    public void theOmronRbtCardsDetailShowsItsAirQualityTiles() throws Exception {
        // A second sensor accessory is added to the gateway before connecting, so its card is on
        // Home when the dashboard opens.
        gateway.addAccessory("omron-rbt", "2JCIE-BU01", "Study");
        connect();
        DashboardActivity activity = openDashboard();
        await("rbt card", () -> cardView(activity, OmronRbtCard.class) != null);

        // The rbt card's control uses the env card's detail button id.
        TestSupport.tap(control(activity, OmronRbtCard.class, R.id.dashboard_card_omron_env_detail_button));
        await("rbt page", () -> page(activity) instanceof OmronRbtFragment);
        // The rbt page hides the UV tile completely: GONE, not INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.card_uv).getVisibility());
        // 1200 is published only after the page opens; the tile must then show both the number and
        // its band's state text.
        gateway.publishValue("omron-rbt", "ef02", "fe16", 1200);
        OmronSensorDataCard eco2 = activity.findViewById(R.id.card_eco2);
        // 1200 ppm lies in the "normal" band (1000 up to 5000).
        await("eCO2 tile", () -> ((TextView) eco2.findViewById(R.id.value)).getText().toString().contains("1200")
                && app.getString(R.string.str_environmental_quality_standard_normal).equals(
                ((TextView) eco2.findViewById(R.id.state)).getText().toString()));
    }

    /**
     * The 88e3 readings, 20.0 one hour before today's midnight and 22.5 half an hour after it,
     * rise by 22.5 - 20.0 = 2.5, which the chart puts in the bar that starts at midnight.
     */
    @Test
    public void theSaleEnergyCardsDetailChartsTheSoldEnergy() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e3", 20.0, today - 3_600_000L);
        gateway.recordValue(METER, "288", "88e3", 22.5, today + 1_800_000L);
        connect();
        DashboardActivity activity = openDashboard();
        await("sale energy card", () -> cardView(activity, SmartMeterCardC.class) != null);

        TestSupport.tap(control(activity, SmartMeterCardC.class, R.id.dashboard_card_sale_energy_detail_button));
        await("sold energy chart", () -> page(activity) instanceof ConsumptionReverseFragment);
        ConsumptionChart chart = activity.findViewById(R.id.fragment_dashboard_consumption_chart_view);
        // Midnight's hour sold 2.5 kWh (the reverse counter's rise).
        await("hourly bars", () -> bars(chart).size() == 24);
        assertEquals(2.5, bars(chart).get(0).getPrimarySum(), 0.001);
        // The first bar's timestamp must equal today's start of day from CalendarHelper, the same
        // value used to place the readings.
        assertEquals(today, bars(chart).get(0).getTimestamp());
    }

    /**
     * The rule is written at the cloud before the app starts, so the alert page must show it
     * switched on with threshold 7. Every later check reads the rule back through fetchRule(),
     * which sends a new request each time.
     */
    @Test
    public void theSaleEnergyAlertReadsAndWritesTheBuiltinRuleAtTheCloud() throws Exception {
        Reply<Void> set = new Reply<>();
        HemsApi.setBuiltinRules(app, GW_ID, METER, "0288", "88e3",
                new ThresholdRule(ThresholdRule.PeriodType.THRESHOLD.toString(), "day", 1, 7), set);
        set.await();
        connect();
        DashboardActivity activity = openDashboard();
        // Notify tab, its settings menu, the meter's row, its sale-energy item.
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation))
                .setSelectedItemId(R.id.dashboard_bottom_menu_notify);
        // Selecting the notify item in the bottom navigation opens the notification list.
        await("notify tab", () -> page(activity) instanceof NotificationListFragment);
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_settings);
        await("notification settings", () -> page(activity) instanceof NotificationSettingsEntryFragment);
        // The settings entry page's root view is the RecyclerView itself, so it is cast directly.
        RecyclerView rows = (RecyclerView) page(activity).getView();
        // The rows are measured and laid out by hand at 1080×1920 so that position 0 has a bound
        // view holder; findViewHolderForAdapterPosition returns null for a position that has none.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // Row 0 is the meter's row.
        TestSupport.tap(rows.findViewHolderForAdapterPosition(0).itemView);
        await("meter's settings", () -> page(activity) instanceof NotificationSettingsFragment);
        TestSupport.tap(activity.findViewById(R.id.notification_settings_saleEnergy));
        await("alert page", () -> page(activity) instanceof SaleEnergyAlertFragment);
        Switch alert = activity.findViewById(R.id.fragment_sale_energy_alert_switch);
        EditText threshold = activity.findViewById(R.id.fragment_sale_energy_alert_threshold_et);
        // The switch and the field must show the cloud's rule before either is changed.
        await("the cloud's rule shown", () -> alert.isChecked() && "7".equals(threshold.getText().toString()));

        // Switching off must delete the rule; the await accepts either no rule or one with
        // threshold 0. This predicate can send two requests per evaluation.
        alert.setChecked(false);
        await("rule deleted", () -> fetchRule().await() == null || fetchRule().await().threshold == 0);
        // Switching on again must store a day-average rule.
        alert.setChecked(true);
        await("rule stored", () -> {
            ThresholdRule stored = fetchRule().await();
            return stored != null && ThresholdRule.PeriodType.DAYS_AVG.toString().equals(stored.dataCategory);
        });
        // Switching the alert on averages over one day.
        assertEquals(1, fetchRule().await().periodLength);

        // The days picker: the third choice averages over three days.
        TextView days = activity.findViewById(R.id.fragment_sale_energy_alert_days_tv);
        // Tapping the days text opens a list dialog. The item click at position 2, id 2, picks the
        // third entry, and the await checks both the rule's periodLength of 3 and the text at
        // index 2 of sold_select_avg_day_items.
        TestSupport.tap(days);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        await("three days", () -> fetchRule().await().periodLength == 3
                && app.getResources().getTextArray(R.array.sold_select_avg_day_items)[2].toString().equals(days.getText().toString()));

        // A fixed threshold: zero is refused, a positive number replaces the average at the cloud.
        threshold.setText("0");
        // With "0" the save must put an error on the field and leave the rule unchanged, still a
        // 3-day average; this is checked at once, without an await.
        TestSupport.tap(activity.findViewById(R.id.fragment_sale_energy_alert_threshold_save_tv));
        assertTrue(threshold.getError() != null && fetchRule().await().periodLength == 3);
        // A positive value, 12, must be accepted.
        threshold.setText("12");
        TestSupport.tap(activity.findViewById(R.id.fragment_sale_energy_alert_threshold_save_tv));
        // The saved threshold turns the rule's category from DAYS_AVG back to THRESHOLD.
        await("threshold stored", () -> fetchRule().await().threshold == 12
                && ThresholdRule.PeriodType.THRESHOLD.toString().equals(fetchRule().await().dataCategory));
    }

    /**
     * The Etime3Plus plan is stored before connecting. The info menu on the consumption chart then
     * opens the e-time help page, whose level table is compared with a calculator built for the
     * same plan code.
     */
    @Test
    public void onAnEtimePlanTheConsumptionChartsInfoMenuShowsThePlansPeriodTable() throws Exception {
        storePlan(MeterPlan.Hokkaido_Etime3Plus);
        connect();
        DashboardActivity activity = openDashboard();
        await("plan on the card", () -> card(activity, SmartMeterCardB.class) != null
                && card(activity, SmartMeterCardB.class).getRatePlan().getMeterPlan() == MeterPlan.Hokkaido_Etime3Plus);
        TestSupport.tap(control(activity, SmartMeterCardB.class, R.id.dashboard_card_consump_detail_button));
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
        Toolbar toolbar = activity.findViewById(R.id.activity_dashboard_toolbar);
        await("info menu", () -> toolbar.getMenu().findItem(R.id.dashboard_menu_info).isVisible());

        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_info);
        await("e-time help", () -> page(activity) instanceof EtimeHelpFragment);
        TableLayout table = activity.findViewById(R.id.fragment_dashboard_consumption_etime_help_level_table);
        // The calculator is built from the plan code, apart from the page, and gives the expected
        // level count and start hours.
        PeriodPlan plan = (PeriodPlan) PlanCalculatorFactory.createCalculator(app, MeterPlan.Hokkaido_Etime3Plus.getCode());
        // Each level: a title row, a row with its time slots, a divider.
        assertEquals(3 * plan.getPeriodCount(), table.getChildCount());
        // For level i, the slot row is child 3 * i + 1, between its title row at 3 * i and its
        // divider at 3 * i + 2.
        for (int i = 0; i < plan.getPeriodCount(); i++) {
            // The slot text is the first child of that row.
            String slots = ((TextView) ((ViewGroup) table.getChildAt(3 * i + 1)).getChildAt(0)).getText().toString();
            int hour = plan.getPeriod(i).getSlots().get(0).getStartHour();
            // Only the first slot's start hour is checked, as a two-digit prefix: a start hour of
            // 7 must give text beginning "07:", and the separator " ~ " must be present.
            assertTrue(slots, slots.startsWith(String.format("%02d:", hour)) && slots.contains(" ~ "));
        }
    }

    /**
     * Readings of 100 at midnight and 101.5 half an hour later give the midnight bar 1.5 kWh, and
     * the older reading of 50 gives history before today. The 88e7 value 432 at midnight is what
     * the instant power table must show for that hour.
     */
    @Test
    public void aDayBarsInfoButtonOpensThatHoursInstantPower() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 90L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 100.0, today);
        gateway.recordValue(METER, "288", "88e0", 101.5, today + 1_800_000L);
        gateway.recordValue(METER, "288", "88e7", 432, today);
        connect();
        DashboardActivity activity = openDashboard();
        // The card's firmware check has to have finished before the chart is opened.
        await("consumption card", () -> cardView(activity, SmartMeterCardB.class) != null
                && card(activity, SmartMeterCardB.class).isFirmwareChecked());
        TestSupport.tap(control(activity, SmartMeterCardB.class, R.id.dashboard_card_consump_detail_button));
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
        ConsumptionChart chart = activity.findViewById(R.id.fragment_dashboard_consumption_chart_view);
        await("day bars", () -> !bars(chart).isEmpty());

        // Select the first bar (midnight), then press the info button drawn over it.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        // The chart gets a fixed 1080×900 size, so the touch coordinates below fall at known
        // places on it.
        chart.layout(0, 0, 1080, 900);
        // x = 1 lies at the chart's left edge, where the first bar is; y = 600 lies inside the
        // 900-pixel height.
        touch(chart, 1, 600);
        // The chart is drawn into an off-screen bitmap after the selection, and infoButtonRect is
        // read only after that draw.
        chart.draw(new Canvas(Bitmap.createBitmap(1080, 900, Bitmap.Config.ARGB_8888)));
        // infoButtonRect is a private field, so it is read by reflection.
        RectF button = (RectF) field(chart, "infoButtonRect");
        // Tapping the centre of that rect presses the info button.
        touch(chart, button.centerX(), button.centerY());

        await("instant chart", () -> page(activity) instanceof InstantChartFragment);
        TableLayout rows = activity.findViewById(R.id.fragment_dashboard_consumption_chart_list_table);
        // The table must hold three rows, and the third row's second cell must show 432.
        await("the hour's reading", () -> rows.getChildCount() == 3
                && "432".equals(((TextView) ((ViewGroup) rows.getChildAt(2)).getChildAt(1)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_dashboard_instant_chart_view).getVisibility());
    }

    /**
     * Opens the instant chart directly, in the way the comment below describes, and then rotates
     * the screen.
     */
    @Test
    public void anHoursInstantPowerStaysOpenWhenTheScreenIsRotated() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        connect();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = controller.get();
        await("consumption card", () -> card(activity, SmartMeterCardB.class) != null
                && card(activity, SmartMeterCardB.class).isFirmwareChecked());
        // The consumption chart opens an hour's instant power this way when a day bar's info button is pressed.
        Bundle extras = new Bundle();
        // query_time is today's midnight, the hour whose instant power is shown.
        extras.putLong("query_time", today);
        extras.putInt("theme", 1);
        EnergyBaseCard meter = card(activity, SmartMeterCardB.class);
        // CardFragment.create builds the page from the meter's card and the extras, and
        // showFragment puts it on screen without going through the chart.
        activity.showFragment(CardFragment.create(InstantChartFragment.class, meter, extras));
        await("instant chart", () -> page(activity) instanceof InstantChartFragment);

        // recreate() acts as the rotation; the page must come back on the new activity instance.
        DashboardActivity rotated = controller.recreate().get();
        await("instant chart after rotation", () -> page(rotated) instanceof InstantChartFragment);
    }

    /**
     * Readings: 50 at 400 days ago, 53 at noon on 1 December last year, 100 ten minutes before
     * midnight and 101.5 half an hour after. The day view's first bar must get 101.5 - 100 = 1.5,
     * and the year view's first bar, this year's January, 53 - 50 = 3.
     */
    @Test
    public void onOldFirmwareTheConsumptionChartDrawsEveryHourAndEachBillingMonthOnItsBillsMonth() throws Exception {
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        java.util.Calendar lastDecember = java.util.Calendar.getInstance();
        // Noon on the 1st of the previous year's December keeps the reading well inside that day.
        lastDecember.set(lastDecember.get(java.util.Calendar.YEAR) - 1, java.util.Calendar.DECEMBER, 1, 12, 0, 0);
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 400L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 53.0, lastDecember.getTimeInMillis());
        gateway.recordValue(METER, "288", "88e0", 100.0, today - 600_000L);
        gateway.recordValue(METER, "288", "88e0", 101.5, today + 1_800_000L);
        connect();
        DashboardActivity activity = openDashboard();
        TestSupport.tap(control(activity, SmartMeterCardB.class, R.id.dashboard_card_consump_detail_button));
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
        ConsumptionChart chart = activity.findViewById(R.id.fragment_dashboard_consumption_chart_view);
        await("a bar per hour", () -> bars(chart).size() == 24);
        assertEquals(1.5, bars(chart).get(0).getPrimarySum(), 0.001);

        // Last December's 3 kWh (billing day 1) is the bill of this year's January.
        TestSupport.tap(activity.findViewById(R.id.view_component_time_section_year_tab));
        // The year tab gives 12 monthly bars.
        await("a bar per month", () -> bars(chart).size() == 12);
        ConsumptionChart.DataPoint january = bars(chart).get(0);
        java.util.Calendar month = java.util.Calendar.getInstance();
        month.setTimeInMillis(january.getTimestamp());
        // The bar's year must be last December's year plus one, so a December reading counts in
        // the next year's January.
        assertEquals(lastDecember.get(java.util.Calendar.YEAR) + 1, month.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.JANUARY, month.get(java.util.Calendar.MONTH));
        assertEquals(3.0, january.getPrimarySum(), 0.001);
    }

    /**
     * The await checks that the card reports isVersionSupported() with this firmware and carries
     * the stored plan before the chart opens.
     */
    @Test
    public void theConsumptionChartDrawsEachRangesBarsAndTheTimeOfUseCostTable() throws Exception {
        // A gateway whose firmware prices the plan itself (electricity_fee).
        gateway.setFirmware("3.2.46", null);
        storePlan(MeterPlan.Hokkaido_Etime3Plus);
        long today = CalendarHelper.getStartOfDay(System.currentTimeMillis());
        gateway.recordValue(METER, "288", "88e0", 50.0, today - 400L * 86_400_000L);
        gateway.recordValue(METER, "288", "88e0", 100.0, today);
        gateway.recordValue(METER, "288", "88e0", 101.5, today + 1_800_000L);
        connect();
        DashboardActivity activity = openDashboard();
        await("priced by the gateway", () -> card(activity, SmartMeterCardB.class) != null
                && card(activity, SmartMeterCardB.class).isVersionSupported()
                && card(activity, SmartMeterCardB.class).getRatePlan().getMeterPlan() == MeterPlan.Hokkaido_Etime3Plus);
        TestSupport.tap(control(activity, SmartMeterCardB.class, R.id.dashboard_card_consump_detail_button));
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
        ConsumptionChart chart = activity.findViewById(R.id.fragment_dashboard_consumption_chart_view);
        // tabs and bars are paired by index: week 7, month as many as this month's days (30 in a
        // 30-day month), year 12, day 24. Day comes last, so the chart ends on today's hourly
        // bars.
        int[] tabs = {R.id.view_component_time_section_week_tab, R.id.view_component_time_section_month_tab,
                R.id.view_component_time_section_year_tab, R.id.view_component_time_section_day_tab};
        int[] bars = {7, java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH), 12, 24};
        for (int i = 0; i < tabs.length; i++) {
            TestSupport.tap(activity.findViewById(tabs[i]));
            // count is copied into an effectively final local so the lambda can capture it.
            int count = bars[i];
            await(count + " bars", () -> bars(chart).size() == count);
        }
        // Midnight's hour used 1.5 kWh, priced by the plan's levels.
        ConsumptionChart.DataPoint midnight = bars(chart).get(0);
        assertEquals(1.5, midnight.getPrimarySum(), 0.001);
        // A positive secondary sum shows that the hour was priced.
        assertTrue(midnight.getSecondarySum() > 0);
        // The time picker: another day's bars.
        TestSupport.tap(activity.findViewById(R.id.view_component_time_section_picker));
        // The picker is the latest dialog, the one the tap just opened.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.setTimeInMillis(today - 86_400_000L);
        // Calendar months and DatePicker months both start at 0, so the month passes straight
        // through to updateDate.
        picker.updateDate(yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH), yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        // The positive button applies the chosen date.
        TestSupport.tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The first bar's timestamp must then be yesterday's start of day.
        await("yesterday's bars", () -> bars(chart).size() == 24
                && bars(chart).get(0).getTimestamp() == CalendarHelper.getStartOfDay(today - 86_400_000L));
        // The cost table: a header, the column titles and one row per level of the plan.
        TableLayout costs = activity.findViewById(R.id.fragment_dashboard_consumption_chart_summarize);
        assertEquals(View.VISIBLE, costs.getVisibility());
        // 2 + 3: a header and the column titles, then three level rows for this plan.
        assertEquals(2 + 3, costs.getChildCount());
        // Child 2 is the first level row, and its view tagged "rate" must hold text.
        assertTrue(((TextView) costs.getChildAt(2).findViewWithTag("rate")).getText().length() > 0);
    }

    /**
     * Returns the points of the chart's first series, read by reflection from the private fields
     * series and points. With no series yet it returns an empty list, so a size check stays false
     * where get(0) would throw.
     */
    @SuppressWarnings("unchecked")
    private static java.util.List<ConsumptionChart.DataPoint> bars(ConsumptionChart chart) throws Exception {
        java.util.List<?> series = (java.util.List<?>) field(chart, "series");
        return series.isEmpty() ? java.util.Collections.emptyList()
                : (java.util.List<ConsumptionChart.DataPoint>) field(series.get(0), "points");
    }

    /**
     * getDeclaredField searches only the object's runtime class and not its superclasses, so a
     * field declared higher up gives NoSuchFieldException; setAccessible lets private fields be
     * read.
     */
    private static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /**
     * Sends DOWN and then UP at the same point, 50 ms apart with one shared downTime and metaState
     * 0, which views handle as a tap.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The meter's electricity plan as the plan setting stores it at the cloud. */
    private void storePlan(MeterPlan meterPlan) throws Exception {
        // The plan manager is started first. The meter accessory is then added at the cloud before
        // its plan is updated, and each step waits for its reply before the next. The plan is
        // built from the plan's code, with 30 and 1 as its further arguments.
        startPlans();
        Reply<Void> added = new Reply<>();
        HemsApi.addAccessory(app, GW_ID, METER, "Meter", "SmartMeter", added);
        added.await();
        Reply<EmptyParser> saved = new Reply<>();
        HemsApi.updateElectricityPlan(app, GW_ID, METER, "Meter", ElectricityPlanFactory.createPlan(app, meterPlan.getCode(), 30, 1), saved);
        saved.await();
    }

    /** As the app's first activity start does (the tests' connect() starts discovery before it). */
    private void startPlans() {
        // The manager gets a handler on the main looper, so its posted work runs on the thread
        // that Robolectric drives.
        ElectricityPlanManager.getInstance(app).start(new android.os.Handler(android.os.Looper.getMainLooper()));
    }

    /** The Home tab's card data of this class. */
    private static <C> C card(DashboardActivity activity, Class<C> cardClass) {
        // Returns null when the list is missing, when its adapter is not a BaseRecyclerAdapter, or
        // when no item matches; the first matching item wins. Inside an await predicate, a null
        // result keeps the predicate false.
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_recycler_view);
        if (list == null || !(list.getAdapter() instanceof BaseRecyclerAdapter)) {
            return null;
        }
        for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems()) {
            if (cardClass.isInstance(item)) {
                return cardClass.cast(item);
            }
        }
        return null;
    }

    /**
     * Returns the request's Reply without waiting, and callers call await() on it. Each call sends
     * a new request, so a predicate that calls it twice reads the rule twice.
     */
    private Reply<ThresholdRule> fetchRule() {
        Reply<ThresholdRule> rule = new Reply<>();
        HemsApi.getBuiltinRules(app, GW_ID, METER, "0288", "88e3", rule);
        return rule;
    }
}
