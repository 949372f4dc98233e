package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.electricity.plan.Company;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.log.AppPrefs;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetPlanDetailFragment;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.nextenergy.R;

import com.quavofen.nextenergy.test.support.TestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/** The electricity plan, set from the smart meter's energy program or reached from the budget page. */
@RunWith(RobolectricTestRunner.class)
public class ElectricPlanTest extends SetupUiTestBase {

    private static final String METER = "meter-su-01";
    private static final String EMAIL = "plan@example.com";
    private static final String PASSWORD = "Secret123";

    /** Signs in at the Cognito stand-in the way the SDK does, so the cloud calls carry a session and the user id. */
    static void signIn(StandIns cloud, android.app.Application app) {
        cloud.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        TestSupport.signIn(app, EMAIL, PASSWORD);

        UserAccountManager accounts = UserAccountManager.getInstance(app);
        // The identity id is read from the credentials provider after TestSupport.signIn has run,
        // then copied in as the account's user id.
        accounts.setUserId(accounts.getCredentialsProvider().getIdentityId());
        AppPrefs.setManualLogout(app, false);
    }

    /** Reads the meter's plan from the cloud stand-in (null until it answers with one). */
    private RatePlan cloudPlan(AtomicReference<RatePlan> into) throws Exception {
        // Cleared first so that a plan from an earlier poll cannot satisfy the caller's check; if
        // the cloud has not answered by the end of the settle, null is returned.
        into.set(null);
        HemsApi.getElectricityPlan(app, GW_ID, METER, new HemsApi.ApiCallback<RatePlan>() {
            @Override
            public void onSuccess(RatePlan plan) {
                into.set(plan);
            }

            // A failure leaves the reference null, so a polling caller keeps retrying rather than
            // failing at once.
            @Override
            public void onFailure(Throwable e, int status) {
            }
        });
        // The callback is delivered during this wait; whatever it stored by then is the result.
        settle(300);
        return into.get();
    }

    /**
     * Assigned by openMeterSettings; openEnergyProgram and the back presses in the custom-plan
     * tests read it.
     */
    private NDAccessorySettingsActivity settings;

    /** Sends the custom plan's fees and waits until the cloud holds the given basic fee. */
    private RatePlan sendCustomPlan(Fragment screen, double basicFee) throws Exception {
        // The poll compares the stored basic fee with ==, which holds for values such as 1200.0 or
        // 300.0 that come back as the same double.
        screen.getView().findViewById(R.id.electric_plan_setting_send_tv).performClick();
        AtomicReference<RatePlan> stored = new AtomicReference<>();
        await("custom plan at the cloud", () -> {
            RatePlan plan = cloudPlan(stored);
            // The basic fee is read back as the current step's used fee, the same field the tests
            // assert on.
            return plan != null && plan.getCurrentStep().getUsedFee() == basicFee;
        });
        return stored.get();
    }

    /** The meter's energy program, reached from its settings row. */
    private Fragment openEnergyProgram() throws Exception {
        // The fragment in the activity's container holds the energy program row; idling the main
        // looper after the click lets the fragment transaction finish before the container is read
        // again.
        settings.getSupportFragmentManager().findFragmentById(settings.getContainerId()).getView()
                .findViewById(R.id.nd_accessory_energy_program).performClick();
        ShadowLooper.idleMainLooper();
        Fragment screen = settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
        assertTrue(screen instanceof ElectricPlanSettingFragment);
        TextView company = screen.getView().findViewById(R.id.electric_plan_setting_spinner_company);
        // The company label is filled in after the screen loads the current plan, so a non-empty
        // text shows that the load has happened.
        await("current plan shown", () -> company.getText().length() > 0);
        return screen;
    }

    /**
     * Order: gateway with its admin password, then the meter, then sign-in, then connect; the
     * meter must be known both to the gateway object and to the manager before the activity is
     * built with the uuid and accessoryId extras.
     */
    private Fragment openMeterSettings() throws Exception {
        startGateway("admin-pw-6");
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        signIn(cloud, app);
        connect();
        await("meter listed", () -> manager.getNDGateway(GW_ID).getAccessory(METER) != null && manager.findAccessory(METER) != null);
        Intent intent = new Intent(app, NDAccessorySettingsActivity.class).putExtra("uuid", GW_ID).putExtra("accessoryId", METER);
        settings = Robolectric.buildActivity(NDAccessorySettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return openEnergyProgram();
    }

    /** Clicks the spinner, then the item of the single-choice dialog it opens, then OK. */
    private static void choose(Fragment screen, int spinner, int item) {
        screen.getView().findViewById(spinner).performClick();
        ShadowLooper.idleMainLooper();
        // getLatestAlertDialog returns the dialog that this spinner click just opened, so each
        // call acts on its own dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Confirming and then idling the looper applies the choice to the screen before the next
        // step reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the spinner, then sets the number picker of the dialog it opens, then OK. */
    private static void pick(Fragment screen, int spinner, int value) {
        screen.getView().findViewById(spinner).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's custom view is cast to NumberPicker and its value set directly; the
        // positive button then confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void companyPlanIsSavedWithItsCapacityAndBillingDay() throws Exception {
        // Company index 0 is taken to be Company.Tokyo, because the plan index is looked up in
        // Tokyo's plan list.
        Fragment screen = openMeterSettings();
        choose(screen, R.id.electric_plan_setting_spinner_company, 0);
        MeterPlan[] plans = Company.Tokyo.getMeterPlans();
        int planB = java.util.Arrays.asList(plans).indexOf(MeterPlan.Tokyo_MeterLightB);
        choose(screen, R.id.electric_plan_setting_spinner_project, planB);
        // The capacity list of the plan, then the billing day.
        choose(screen, R.id.electric_plan_setting_spinner_usage, 2);
        pick(screen, R.id.electric_plan_setting_spinner_billing, 15);
        screen.getView().findViewById(R.id.electric_plan_setting_send_tv).performClick();

        AtomicReference<RatePlan> stored = new AtomicReference<>();
        // Polls until the cloud holds a plan whose id is the code of MeterLightB; only then are
        // the billing day and capacity checked.
        await("plan at the cloud", () -> {
            RatePlan plan = cloudPlan(stored);
            return plan != null && plan.getPlanId() == MeterPlan.Tokyo_MeterLightB.getCode();
        });
        assertEquals(15, stored.get().getBillingDay());
        // Capacity row 2 must be stored as capacityKeys()[2], so the dialog's list and the plan's
        // capacity keys are expected in the same order.
        assertEquals(stored.get().getCapacityKeys()[2], stored.get().getStartCapacity());
    }

    @Test
    public void customPlanIsSavedWithItsTwoFees() throws Exception {
        Fragment screen = openMeterSettings();
        // The provider list offers the custom plan as its own company.
        choose(screen, R.id.electric_plan_setting_spinner_company,
                java.util.Arrays.asList(Company.supportedCompanies()).indexOf(Company.MiriLin));

        ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_basic_fee)).setInputString("1,200");
        ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_charge)).setInputString("25.5");
        // The basic fee typed as "1,200" with a grouping comma must reach the cloud as 1200.0.
        RatePlan plan = sendCustomPlan(screen, 1200.0);
        assertEquals(1200.0, plan.getCurrentStep().getUsedFee(), 0.001);
        // The charge comes back as the first fee of the first usage season.
        assertEquals(25.5, plan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee(), 0.001);

        // Opened again, the screen shows the saved plan with its fees.
        settings.onBackPressed();
        // Going back and reopening the screen reloads the plan, and the basic fee must be shown
        // again in its typed form "1,200".
        ShadowLooper.idleMainLooper();
        Fragment again = openEnergyProgram();
        RegexEditText basic = again.getView().findViewById(R.id.electric_plan_setting_edittext_basic_fee);
        await("fees read back", () -> "1,200".equals(basic.getInputString()));
        assertEquals("25.5", ((RegexEditText) again.getView().findViewById(R.id.electric_plan_setting_edittext_charge)).getInputString());
    }

    @Test
    public void customFeeShownInACommaDecimalLocaleIsResentUnchanged() throws Exception {
        // The default locale is switched to Germany, where the comma is the decimal sign, and is
        // restored in the finally block so later tests run under the old locale.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Fragment screen = openMeterSettings();
            choose(screen, R.id.electric_plan_setting_spinner_company,
                    java.util.Arrays.asList(Company.supportedCompanies()).indexOf(Company.MiriLin));
            ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_basic_fee)).setInputString("300");
            ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_charge)).setInputString("25.5");
            sendCustomPlan(screen, 300.0);

            // Opened again, only the basic fee is changed; the shown charge is sent as it stands.
            settings.onBackPressed();
            ShadowLooper.idleMainLooper();
            Fragment again = openEnergyProgram();
            RegexEditText basic = again.getView().findViewById(R.id.electric_plan_setting_edittext_basic_fee);
            // The saved 300 must read back as "300" under the German locale before it is edited.
            await("fees read back", () -> "300".equals(basic.getInputString()));
            basic.setInputString("400");
            RatePlan plan = sendCustomPlan(again, 400.0);
            // The charge was shown and resent under the German locale without being edited, and it
            // must still arrive as 25.5.
            assertEquals(25.5, plan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee(), 0.001);
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void budgetPageOpensThePlanOfItsMeter() throws Exception {
        // The listed singleton class names are passed to TestSupport.dropSingletons before
        // anything else runs, and app is reassigned inline to the Robolectric application before
        // declareRelayUnbindable receives it.
        TestSupport.dropSingletons(DASHBOARD_SINGLETONS);
        TestSupport.declareRelayUnbindable(app = RuntimeEnvironment.getApplication());
        startGateway("admin-pw-6");
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        signIn(cloud, app);
        connect();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The budget card exists only once the dashboard adapter holds a SmartMeterCardA row;
        // budgetButton returns null until then, which keeps the await polling.
        await("budget card", () -> budgetButton(dashboard) != null);
        budgetButton(dashboard).performClick();
        await("budget page", () -> TestSupport.page(dashboard) instanceof BudgetSettingFragment);
        // Each click leads to the next page: the budget page, then the plan detail, then the plan
        // setting fragment; each await waits until TestSupport.page reports that page.
        dashboard.findViewById(R.id.budget_setting_plan_model_detail).performClick();
        await("plan detail", () -> TestSupport.page(dashboard) instanceof BudgetPlanDetailFragment);
        dashboard.findViewById(R.id.fragment_budget_plan_change_tv).performClick();
        await("plan setting", () -> TestSupport.page(dashboard) instanceof ElectricPlanSettingFragment);
        TextView company = dashboard.findViewById(R.id.electric_plan_setting_spinner_company);
        await("meter's plan shown", () -> company.getText().length() > 0);
    }

    /**
     * Fully qualified class names given as strings; the last one names a nested class with the $
     * separator.
     */
    private static final String[] DASHBOARD_SINGLETONS = {
            "com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager",
            "com.quavofen.ecogenie.ui.dashboard.home.HomeFragment$HomeLayoutManager"};

    /**
     * Returns null while the recycler view is missing or its adapter is not a BaseRecyclerAdapter,
     * or when no SmartMeterCardA row is found; otherwise it returns that card's budget edit
     * button.
     */
    private static android.view.View budgetButton(DashboardActivity dashboard) {
        androidx.recyclerview.widget.RecyclerView list = dashboard.findViewById(R.id.fragment_dashboard_recycler_view);
        if (list == null || !(list.getAdapter() instanceof BaseRecyclerAdapter)) {
            return null;
        }
        android.view.View card = TestSupport.row(list, ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems(), SmartMeterCardA.class::isInstance);
        return card == null ? null : card.findViewById(R.id.dashboard_card_budget_edit_button);
    }
}
