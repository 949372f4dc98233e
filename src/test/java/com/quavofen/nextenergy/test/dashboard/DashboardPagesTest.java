package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.ui.base.AccessoryFragment;
import app.ui.base.HistoryDetailFragment;

import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.ConsumptionFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.ConsumptionReverseFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.SaleEnergyAlertFragment;
import com.quavofen.ecogenie.ui.dashboard.omron.OmronEnvFragment;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardB;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardC;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7: the energy, budget and sensor pages reached from the Home cards.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardPagesTest extends DashboardTestBase {

    @Test
    public void theConsumptionCardsDetailOpensTheConsumptionChart() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("consumption card", () -> cardView(activity, SmartMeterCardB.class) != null);

        cardView(activity, SmartMeterCardB.class).findViewById(R.id.dashboard_card_consump_detail_button).performClick();
        await("consumption chart", () -> page(activity) instanceof ConsumptionFragment);
    }

    @Test
    public void theBudgetSettingRefusesAnEmptyEntryAndSavesANumberAtTheCloud() throws Exception {
        GenericNDGateway gw = connect();
        DashboardActivity activity = openDashboard();
        await("budget edit control", () -> cardView(activity, SmartMeterCardA.class) != null
                && cardView(activity, SmartMeterCardA.class).findViewById(R.id.dashboard_card_budget_edit_button) != null);
        cardView(activity, SmartMeterCardA.class).findViewById(R.id.dashboard_card_budget_edit_button).performClick();
        await("budget setting", () -> page(activity) instanceof BudgetSettingFragment);
        NDEnergyDevice meter = (NDEnergyDevice) gw.getAccessory(METER);

        EditText input = activity.findViewById(R.id.fragment_budget_input_et);
        input.setText("");
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        Reply<Integer> unset = new Reply<>();
        HemsApi.getMonthlyBudget(app, meter, unset);
        assertNotEquals(Integer.valueOf(1500), unset.await());

        input.setText("1500");
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        await("budget stored", () -> {
            Reply<Integer> stored = new Reply<>();
            HemsApi.getMonthlyBudget(app, meter, stored);
            return Integer.valueOf(1500).equals(stored.await());
        });
    }

    @Test
    public void theThermoCardsMoreControlOpensTheTemperatureHistory() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("thermo card", () -> cardView(activity, ThermoPixiCard.class) != null);

        cardView(activity, ThermoPixiCard.class).findViewById(R.id.dashboard_thermo_desc_temperature_ll)
                .findViewById(R.id.dashboard_card_thermo_desc_info_btn_more).performClick();
        await("history page", () -> page(activity) instanceof HistoryDetailFragment);
    }

    @Test
    public void theOmronCardsDetailShowsTheSensorsValueOnItsTile() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("omron card", () -> cardView(activity, OmronEnvCard.class) != null);

        cardView(activity, OmronEnvCard.class).findViewById(R.id.dashboard_card_omron_env_detail_button).performClick();
        await("omron page", () -> page(activity) instanceof OmronEnvFragment);
        gateway.publishValue(OMRON, "ef01", "11", 21.5);
        await("temperature tile", () -> ((TextView) activity.findViewById(R.id.card_temperature).findViewById(R.id.value))
                .getText().toString().contains("21"));
    }

    @Test
    public void theSaleEnergyCardsDetailOpensTheSoldEnergyChart() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        await("sale energy card", () -> cardView(activity, SmartMeterCardC.class) != null);

        cardView(activity, SmartMeterCardC.class).findViewById(R.id.dashboard_card_sale_energy_detail_button).performClick();
        await("sold energy chart", () -> page(activity) instanceof ConsumptionReverseFragment);
    }

    @Test
    public void theSaleEnergyAlertWritesTheBuiltinRuleAtTheCloud() throws Exception {
        connect();
        DashboardActivity activity = openDashboard();
        activity.showFragment(AccessoryFragment.createWithInfo(SaleEnergyAlertFragment.class,
                GatewayManager.getInstance(app).findAccessory(METER), null));
        await("alert page", () -> page(activity) instanceof SaleEnergyAlertFragment);

        Switch alert = activity.findViewById(R.id.fragment_sale_energy_alert_switch);
        alert.setChecked(true);
        await("rule stored", () -> {
            ThresholdRule stored = fetchRule().await();
            return stored != null && ThresholdRule.PeriodType.DAYS_AVG.toString().equals(stored.dataCategory);
        });
        // Switching the alert on averages over one day.
        assertEquals(1, fetchRule().await().periodLength);
    }

    private Reply<ThresholdRule> fetchRule() {
        Reply<ThresholdRule> rule = new Reply<>();
        HemsApi.getBuiltinRules(app, GW_ID, METER, "0288", "88e3", rule);
        return rule;
    }
}
