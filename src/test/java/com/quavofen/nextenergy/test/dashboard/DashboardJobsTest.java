/*
 * Drives the dashboard's Automation, Notify and Manage tabs and its sharing screens end to end
 * under Robolectric. Each test signs in, usually connects the gateway, opens a tab with openTab,
 * then taps views and checks either the fragment that becomes the page or the intent the activity
 * started. Every step that depends on a cloud or gateway reply is polled with await, or with
 * awaitIdle once the clock must stand still, instead of assuming the reply has already arrived.
 * The session holds one user at a time, so the sharing tests call signIn repeatedly to act as
 * owner or guest, and they build service areas and invitations through HemsApi before opening the
 * screens. The private helpers at the end find schedule blocks, adapter items, rows and shown
 * text.
 */
package com.quavofen.nextenergy.test.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.api.HemsApi;
import app.core.client.account.sync.ServiceAreaManager;
import app.model.AssociationManager;
import app.parser.member.DeviceListParser.DeviceList;
import app.parser.member.InvitationIdParser.InvitationId;
import app.parser.member.MemberListParser.MemberList;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.application.ArchiveLogService;
import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;
import com.quavofen.ecogenie.ui.about.AboutActivity;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.dashboard.automation.AutomationHelpFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.AddDeviceMenuFragment;
import com.quavofen.ecogenie.ui.user.UserActivity;
import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.SaleEnergyAlertFragment;
import com.quavofen.ecogenie.ui.dashboard.adapter.BaseItemAdapter;
import com.quavofen.ecogenie.ui.dashboard.automation.AutomationMainFragment;
import com.quavofen.ecogenie.ui.dashboard.automation.ZehScheduleDetailFragment;
import com.quavofen.ecogenie.ui.dashboard.automation.ZehScheduleSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.automation.detail.ScheduleDetailItem;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsEntryFragment;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationSettingsFragment;
import com.quavofen.ecogenie.ui.dashboard.item.CubeItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.AccessoryItem;
import com.quavofen.ecogenie.ui.dashboard.manage.DeviceListFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ShareListFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.SharedMemberListFragment;
import com.quavofen.ecogenie.ui.dashboard.share.item.GatewayShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.MemberShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.PendingMemberShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.ShareItem;
import com.quavofen.ecogenie.ui.intro.FirstIntroActivity;
import com.quavofen.ecogenie.ui.invite.CreateInviteActivity;
import com.quavofen.nextenergy.notification.SubscribeIntentService;
import com.quavofen.ecogenie.ui.notification.NotificationEventListActivity;
import com.quavofen.ecogenie.ui.notification.NotificationSettingsActivity;
import com.mirilin.rulesengine.RulesManager;
import com.quavofen.ecogenie.widget.SpinnerEditTextV2;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.test.support.TestSupport;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Automation, Notify and Manage tabs and sharing, each reached from the dashboard's
 * bottom navigation, against the cloud, Cognito and gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest extends DashboardJobsBase {

    /** The battery charges from 01:00 to 04:59 and stands by otherwise. */
    private static final String BATTERY_PLAN = "[{\"accessory_uuid\":\"" + BATTERY + "\",\"model\":\"StgBattery\","
            + "\"command\":[{\"start_time\":\"01:00\",\"end_time\":\"04:59\",\"set_data\":[{\"0xDA\":\"0x42\"}]}]}]";

    /**
     * The full one-tap path: permission, intro, help page and FAQ link, back, turn-on, and finally
     * the plan the gateway holds.
     */
    @Test
    public void theRecommendPageTurnsTheGatewaysSmartScheduleOn() throws Exception {
        signIn(EMAIL, NAME);
        GenericNDGateway gw = connect();
        // The await below polls gw.isZEHScheduleEnabled until the connected gateway object has
        // taken this published permission; before that the turn-on label is not expected to become
        // enabled.
        gateway.publish(GW_ID + "/permission", "{\"eg_set_eclite\":true}");
        await("schedule allowed", gw::isZEHScheduleEnabled);

        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_automation);
        // getNextStartedActivity removes the intent it returns, so taking the intro here leaves
        // the FAQ view intent as the next one read below.
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstIntroActivity.class.getName(), intro.getComponent().getClassName());
        await("automation tab", () -> page(activity) instanceof AutomationMainFragment);
        // Polled because the card is filled in after the tab opens; the null check covers the time
        // before the card's views exist.
        await("turn-on offered", () -> {
            TextView turnOn = activity.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_turn_on_tv);
            return turnOn != null && turnOn.isEnabled();
        });

        // The card's "more" leads to the smart schedule's help, whose text opens its FAQ page.
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_more_tv));
        // The page changes through a fragment transaction, so the check is polled and not made
        // right after the tap.
        await("help page", () -> page(activity) instanceof AutomationHelpFragment);
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_automation_help_tv));
        // The help text starts a view intent; only its data string is compared with the FAQ string
        // resource, so the target activity does not matter.
        assertEquals(app.getString(R.string.hyperlink_zeh_schedule_faq), shadowOf(activity).getNextStartedActivity().getDataString());
        // Back pops the help page, and the main page's views are rebuilt; the check below waits
        // for both the page type and a fresh, enabled label.
        activity.onBackPressed();
        await("turn-on offered again", () -> {
            TextView turnOn = activity.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_turn_on_tv);
            return page(activity) instanceof AutomationMainFragment && turnOn != null && turnOn.isEnabled();
        });

        // After this tap nothing happens synchronously; the pager index and the battery row are
        // awaited separately because they come from the gateway's reply.
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_turn_on_tv));
        // The gateway answers with its smart plan for the battery; the page then shows it in use.
        ViewPager pager = activity.findViewById(R.id.fragment_dashboard_automation_main_view_pager);
        // Index 1 is the in-use page, the same one openBatterySchedule selects by hand.
        await("in-use page", () -> pager.getCurrentItem() == 1);
        // rowWithText lays the table out on each poll, so the Battery row is found as soon as the
        // reply has filled it.
        await("battery in use", () -> rowWithText(activity.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_accessory_tablelayout), "Battery") != null);
        // The mode label shows the one-tap string, matching the smart plan the gateway now runs.
        assertEquals(app.getString(R.string.str_general_automation_schedule_hems_one_tap),
                text(activity, R.id.fragment_dashboard_automation_tab_inuse_card_mode_tv));
        // Reads the plan held by the gateway itself, proving the tap reached the gateway and did
        // not only change the UI.
        assertEquals("auto", gateway.getSchedulePlan().getString("mode"));
    }

    /**
     * Starts from the manual BATTERY_PLAN and expects a single all-day command after standby is
     * chosen.
     */
    @Test
    public void aBatteryInUseIsSetToStandbyFromItsScheduleAndTheScheduleIsSent() throws Exception {
        // openBatterySchedule leaves the page on ZehScheduleDetailFragment with BATTERY_PLAN
        // running on the gateway.
        DashboardActivity activity = openBatterySchedule();

        // The hashcode before editing lets the await below notice any new plan without knowing its
        // content in advance.
        String before = gateway.getSchedulePlan().getString("hashcode");
        // Standby is offered in the page's edit mode.
        TestSupport.tap(activity.findViewById(R.id.fragment_zeh_schedule_detail_action_fab));
        // Choosing standby opens a confirmation dialog; the positive button below sends the
        // change.
        TestSupport.tap(activity.findViewById(R.id.zeh_schedule_detail_item_head_standby_textview));
        // getLatestDialog returns the dialog just shown, which is why the cast to AlertDialog
        // holds at this point.
        TestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The gateway now runs the battery on standby all day.
        await("plan taken", () -> !before.equals(gateway.getSchedulePlan().getString("hashcode")));
        // BATTERY_PLAN has a single accessory entry, so index 0 is the battery.
        JSONArray commands = gateway.getSchedulePlan().getJSONArray("accessory_list").getJSONObject(0).getJSONArray("command");
        // Exactly one command remains: the whole day in one block.
        assertEquals(1, commands.length());
        JSONObject command = commands.getJSONObject(0);
        // Joined into one string so a failure shows all three values at once; for example a
        // command from 00:00 to 23:59 whose set_data 0xDA is 0x44 yields "00:00-23:59 0x44".
        assertEquals("00:00-23:59 0x44", command.getString("start_time") + "-" + command.getString("end_time") + " "
                + command.getJSONArray("set_data").getJSONObject(0).getString("0xDA"));
    }

    /**
     * Edits the 01:00 block of BATTERY_PLAN in the setting page, saves, sends, and looks for the
     * changed command in the gateway's plan.
     */
    @Test
    public void aChargingPeriodLengthenedAndTurnedToDischargingInTheScheduleSettingIsRunByTheGateway() throws Exception {
        DashboardActivity activity = openBatterySchedule();

        // The action button first switches the detail page into edit mode, where its blocks can be
        // opened.
        TestSupport.tap(activity.findViewById(R.id.fragment_zeh_schedule_detail_action_fab));
        // Hour 1 is the start of BATTERY_PLAN's only charging command; the page may still be
        // drawing, hence the poll.
        await("charging block", () -> block(page(activity).getView(), 1) != null);
        // block is called again rather than reused from the poll so the tap goes to the view
        // present now.
        TestSupport.tap(block(page(activity).getView(), 1));
        await("setting page", () -> page(activity) instanceof ZehScheduleSettingFragment);
        // The block charged from 01:00 to 05:00; it now ends at 06:00 and discharges.
        ((SpinnerEditTextV2) activity.findViewById(R.id.fragment_dashboard_automation_schedule_setting_end_time_spinner)).setSelected(5);
        ((SpinnerEditTextV2) activity.findViewById(R.id.fragment_dashboard_automation_schedule_setting_action_spinner)).setSelected(2);
        // Saving from the menu returns to the detail page; the change is still local until it is
        // sent below.
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_save);
        await("back on the schedule page", () -> page(activity) instanceof ZehScheduleDetailFragment);
        // The action button in edit mode now sends the schedule, behind a confirmation dialog.
        TestSupport.tap(activity.findViewById(R.id.fragment_zeh_schedule_detail_action_fab));
        TestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // BATTERY_PLAN has one command, so more than one shows that the edited plan, which splits
        // the day, has arrived at the gateway.
        await("schedule taken", () -> gateway.getSchedulePlan().getJSONArray("accessory_list").getJSONObject(0)
                .getJSONArray("command").length() > 1);
        // Read again after the wait so the checks run on the plan the gateway took.
        JSONArray commands = gateway.getSchedulePlan().getJSONArray("accessory_list").getJSONObject(0).getJSONArray("command");
        // The commands are scanned rather than indexed because their order in the plan is not
        // assumed.
        boolean discharging = false;
        // Each command is checked for the 01:00 start, the 05:59 end and the 0x43 value together.
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            // The block shown as ending at 06:00 is stored with end 05:59, just as BATTERY_PLAN's
            // 04:59 end shows as a block ending at 05:00.
            discharging |= command.getString("start_time").equals("01:00") && command.getString("end_time").equals("05:59")
                    && command.getJSONArray("set_data").getJSONObject(0).getString("0xDA").equals("0x43");
        }
        // The whole command list is the failure message, so a mismatch shows what the gateway
        // actually holds.
        assertTrue(commands.toString(), discharging);
    }

    /**
     * Changes the plan at the gateway while the detail page is open and waits for the page to
     * redraw.
     */
    @Test
    public void theSchedulePageFollowsAPlanTheGatewayChanged() throws Exception {
        DashboardActivity activity = openBatterySchedule();
        // Waiting for the 01:00 block first proves the page drew the original plan, so the later
        // check sees a change and not a first drawing.
        await("charging block", () -> block(page(activity).getView(), 1) != null);

        // Replacing the text moves the only command's start from 01:00 to 02:00, leaving it ending
        // at 04:59.
        gateway.setSchedulePlan("manual", new JSONArray(BATTERY_PLAN.replace("01:00", "02:00")));
        // Both halves are needed: a block at hour 2 appears and the one at hour 1 is gone, so a
        // page drawing both plans would not pass.
        await("charging block moved", () -> block(page(activity).getView(), 2) != null && block(page(activity).getView(), 1) == null);
    }

    /**
     * From edit mode the smart-mode option hands the schedule back to the gateway's own plan.
     */
    @Test
    public void aManualScheduleIsHandedBackToTheGatewaysSmartScheduleFromTheScheduleDetail() throws Exception {
        DashboardActivity activity = openBatterySchedule();

        TestSupport.tap(activity.findViewById(R.id.fragment_zeh_schedule_detail_action_fab));
        // The smart-mode option, like standby, appears only in edit mode and asks for
        // confirmation.
        TestSupport.tap(activity.findViewById(R.id.zeh_schedule_detail_item_head_smart_mode_textview));
        TestSupport.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The gateway runs its own plan again; the page goes back to the schedules in use.
        await("back on the automation tab", () -> page(activity) instanceof AutomationMainFragment);
        // Checked right after leaving the detail page; the mode label below is still polled
        // because it is refreshed later.
        assertEquals("auto", gateway.getSchedulePlan().getString("mode"));
        // The label is read on each poll through text, which expects the view to be present on the
        // in-use card.
        await("smart schedule shown", () -> app.getString(R.string.str_general_automation_schedule_hems_one_tap)
                .equals(text(activity, R.id.fragment_dashboard_automation_tab_inuse_card_mode_tv)));
    }

    /**
     * Covers the unread count and event list link, muting through the toggle, and the thresholds
     * shown on the temperature row.
     */
    @Test
    public void theNotifyTabListsUnreadEventsPerAccessoryAndItsSettingsMuteOne() throws Exception {
        signIn(EMAIL, NAME);
        GenericNDGateway gw = connect();
        // RulesManager is a process-wide instance that is not in the base class's SINGLETONS list,
        // so it is destroyed here before the notify screens use it.
        RulesManager.getInstance().destroy();
        // One unread event is stored for the Pixi sensor under this gateway, which is why the row
        // below shows a count of "1".
        TestSupport.saveUnreadEvent(app, PIXI, GW_ID);

        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_notify);
        await("notify tab", () -> page(activity) instanceof NotificationListFragment);
        // The notify page's root view is the list itself, hence the direct cast.
        RecyclerView list = (RecyclerView) page(activity).getView();
        await("Bedroom row", () -> rowWithText(list, "Bedroom") != null);
        // Fetched again after the poll so the row is the one laid out now.
        View row = rowWithText(list, "Bedroom");
        // The unread count is the string "1", from the single event saved above.
        assertEquals("1", ((TextView) row.findViewById(R.id.unread)).getText().toString());
        TestSupport.tap(row);
        // The row opens the event list for that accessory and gateway, passed as the two extras
        // below.
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationEventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(PIXI, events.getStringExtra("accessory_Id"));
        assertEquals(GW_ID, events.getStringExtra("gateway_Id"));

        // The settings menu item replaces the list with the settings entry page.
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_settings);
        await("settings entry", () -> page(activity) instanceof NotificationSettingsEntryFragment);
        RecyclerView entries = (RecyclerView) page(activity).getView();
        await("Bedroom entry", () -> rowWithText(entries, "Bedroom") != null);
        // Each entry row stands for one accessory; Bedroom is the Pixi sensor's name.
        TestSupport.tap(rowWithText(entries, "Bedroom"));
        await("settings page", () -> page(activity) instanceof NotificationSettingsFragment);
        Switch notifications = activity.findViewById(R.id.toggle);
        // Notifications start out on for the sensor.
        assertTrue(notifications.isChecked());
        // Turning the toggle off starts SubscribeIntentService, which Robolectric records but does
        // not run.
        notifications.setChecked(false);
        Intent mute = shadowOf(app).getNextStartedService();
        // The recorded intent is handed to the service by hand, so the mute request reaches the
        // cloud synchronously before the checks below.
        Robolectric.buildIntentService(SubscribeIntentService.class, mute).create().handleIntent();
        // The cloud keeps subscriptions by a key ending in the accessory id; the mute shows as
        // action "mute" on that entry.
        assertTrue(standIns.cloud.eventSubscriptions.entrySet().stream().anyMatch(
                e -> e.getKey().endsWith("/" + PIXI) && "mute".equals(e.getValue().get("action").getAsString())));
        // The local accessory record also reflects the change, read through AssociationManager.
        assertTrue(AssociationManager.initialize(app).findAccessoryByUuid(PIXI).isSelected());
        String changed = app.getString(R.string.str_notification_setting_config_changed);
        // The change is confirmed in a dialog; its window is searched for the confirmation text.
        await("change confirmed", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), changed));

        // Thresholds set on the gateway (as the thermo setting screen sets them) show on the
        // temperature row, which opens that screen with them.
        RulesManager rules = RulesManager.getInstance();
        // Sets a lower bound of 18 and an upper bound of 28 on the sensor, in the rules kept for
        // this gateway.
        rules.addTempThresholdOutSide(GW_ID, PIXI, 18, 28);
        // The rules are sent to the gateway as a JSON object of type "set rules"; no callback is
        // needed because the row is polled below.
        gw.setRules(new JSONObject().put("type", "set rules").put("rules", rules.getSetRuleContent(GW_ID)).toString(), null);
        View temperature = activity.findViewById(R.id.notification_settings_temperature);
        // Both bounds must show, each matched as a substring of some text on the row.
        await("thresholds shown", () -> shows(temperature, "below 18") && shows(temperature, "above 28"));
        TestSupport.tap(temperature);
        Intent thermo = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), thermo.getComponent().getClassName());
        // The defaults of 0 differ from both bounds, so a missing extra fails the check.
        assertEquals(18, thermo.getIntExtra("min", 0));
        assertEquals(28, thermo.getIntExtra("max", 0));
    }

    /**
     * Adds a motion sensor so the settings page shows its sensitivity row.
     */
    @Test
    public void aMotionSensorsSettingsShowItsSensitivityAndOpenItsSetting() throws Exception {
        signIn(EMAIL, NAME);
        // Added before connecting, so the gateway reports four accessories and the wait below
        // counts four instead of the three connect() expects.
        gateway.addAccessory("motion-e", "Pixi-G", "Hall");
        // connectGateway is called directly because connect() awaits exactly three accessories.
        GenericNDGateway gw = TestSupport.connectGateway(app, manager, gateway, APP_NAME, false);
        await("accessories stored", () -> manager.getAccessories(gw) != null && manager.getAccessories(gw).size() == 4);
        // Publishes a value for the motion sensor before the screen opens; the row is then
        // expected to show the medium sensitivity string.
        gateway.publishValue("motion-e", "ff01", "fe01", 9);
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_notify);
        await("notify tab", () -> page(activity) instanceof NotificationListFragment);
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_settings);
        await("settings entry", () -> page(activity) instanceof NotificationSettingsEntryFragment);
        RecyclerView entries = (RecyclerView) page(activity).getView();
        await("Hall entry", () -> rowWithText(entries, "Hall") != null);
        TestSupport.tap(rowWithText(entries, "Hall"));
        await("settings page", () -> page(activity) instanceof NotificationSettingsFragment);

        View motion = activity.findViewById(R.id.notification_settings_motion);
        String medium = app.getString(R.string.str_settings_sensitivity_medium);
        // The sensitivity row is filled in later, so it is polled.
        await("sensitivity shown", () -> shows(motion, medium));
        TestSupport.tap(motion);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), setting.getComponent().getClassName());
        // The default of -1 makes a missing settings_type extra fail; 2 is the value this row is
        // expected to send.
        assertEquals(2, setting.getIntExtra("settings_type", -1));
        assertEquals("motion-e", setting.getStringExtra("accessory_Id"));
    }

    /**
     * The Meter entry's settings page leads to the sale-energy alert and, after going back, to the
     * budget setting.
     */
    @Test
    public void theSmartMetersNotificationSettingsOpenItsSaleEnergyAlertAndBudget() throws Exception {
        signIn(EMAIL, NAME);
        // Only the stored accessories are needed here; the returned gateway is not used.
        connect();
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_notify);
        await("notify tab", () -> page(activity) instanceof NotificationListFragment);
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_settings);
        await("settings entry", () -> page(activity) instanceof NotificationSettingsEntryFragment);
        RecyclerView entries = (RecyclerView) page(activity).getView();
        await("Meter entry", () -> rowWithText(entries, "Meter") != null);
        TestSupport.tap(rowWithText(entries, "Meter"));
        await("settings page", () -> page(activity) instanceof NotificationSettingsFragment);

        TestSupport.tap(activity.findViewById(R.id.notification_settings_saleEnergy));
        await("sale-energy alert", () -> page(activity) instanceof SaleEnergyAlertFragment);
        // Back returns to the settings page, whose buttons are looked up again below.
        activity.onBackPressed();
        await("settings page again", () -> page(activity) instanceof NotificationSettingsFragment);
        TestSupport.tap(activity.findViewById(R.id.notification_settings_budget));
        await("budget setting", () -> page(activity) instanceof BudgetSettingFragment);
    }

    /**
     * Checks the account shown on the Manage tab and the device list's links to the gateway and
     * accessory settings.
     */
    @Test
    public void theManageTabShowsTheUserAndItsDeviceListOpensEachDevicesSettings() throws Exception {
        signIn(EMAIL, NAME);
        // The firmware offer is registered before the tab opens, so the device list can show the
        // update badge.
        connect();
        // The cloud offers a newer firmware than the gateway's 3.2.1.
        TestSupport.offerFirmware(standIns, GW_ID, "cube-fw", "3.2.5", "http://127.0.0.1/fw");
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);
        // Name and e-mail come from the user record signIn loaded into the session.
        assertEquals(NAME, text(activity, R.id.fragment_dashboard_manage_main_account_name_textview));
        assertEquals(EMAIL, text(activity, R.id.fragment_dashboard_manage_main_account_email_textview));

        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_device_list_textview));
        await("device list", () -> page(activity) instanceof DeviceListFragment);
        RecyclerView list = activity.findViewById(R.id.dashboard_manage_device_list_recycleview);
        String update = app.getString(R.string.str_settings_fw_update_available);
        // The badge is compared with contentEquals because the subtitle's text is a CharSequence.
        await("gateway row with the update badge", () -> {
            // row lays the list out and returns the view for the first CubeItem, or null while the
            // adapter has none.
            View cube = row(list, items(list), o -> o instanceof CubeItem);
            return cube != null && update.contentEquals(((TextView) cube.findViewById(R.id.device_list_item_cube_sub_title)).getText());
        });
        // The gateway row opens the gateway settings activity with the gateway's id as the "uuid"
        // extra.
        TestSupport.tap(row(list, items(list), o -> o instanceof CubeItem));
        Intent gatewaySettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(NDGatewaySettingsActivity.class.getName(), gatewaySettings.getComponent().getClassName());
        assertEquals(GW_ID, gatewaySettings.getStringExtra("uuid"));

        // Accessory rows are matched by accessory id through isAccessory, not by position.
        await("sensor row", () -> row(list, items(list), o -> isAccessory(o, PIXI)) != null);
        TestSupport.tap(row(list, items(list), o -> isAccessory(o, PIXI)));
        Intent accessorySettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(NDAccessorySettingsActivity.class.getName(), accessorySettings.getComponent().getClassName());
        assertEquals(PIXI, accessorySettings.getStringExtra("accessoryId"));
    }

    /**
     * No gateway is connected; these links need only a signed-in user.
     */
    @Test
    public void theManageTabOpensTheAccountAddDeviceHelpFaqAndAbout() throws Exception {
        signIn(EMAIL, NAME);
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);

        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_account));
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), account.getComponent().getClassName());
        // The default of 0 differs from 2, so a missing action extra fails.
        assertEquals(2, account.getIntExtra("action", 0));
        // FAQ opens a plain view intent whose data is the FAQ URL string resource.
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_faq_textview));
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(app.getString(R.string.str_general_faq_url), faq.getDataString());
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_info_textview));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Help sends a bug report, whose log the application then archives.
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_help_textview));
        // Services started earlier by the app may sit ahead in the queue, so they are drained
        // until the archive service's intent is found.
        Intent service = shadowOf(app).getNextStartedService();
        // The loop ends on null when the queue runs out, which the assertion then reports as a
        // failure.
        while (service != null && !ArchiveLogService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // The file name must be FWLOG_ANDROID_, digits, then .log; for example
        // FWLOG_ANDROID_123.log matches.
        assertTrue(service != null && service.getStringExtra("file_name").matches("FWLOG_ANDROID_\\d+\\.log"));

        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_add_device_textview));
        await("add-device menu", () -> page(activity) instanceof AddDeviceMenuFragment);
        // The gateway option's inner container is the view tapped, which starts the setup flow.
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_gateway).findViewById(R.id.container));
        assertEquals(CubeSetupFlowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The owner shares the gateway with this test's user, who accepts from the invitation sheet.
     */
    @Test
    public void anInvitationAcceptedInTheShareListBringsTheGatewayIntoIt() throws Exception {
        signIn("owner@example.com", "Owner");
        // Only the area id is needed; the invitation is picked from the share list instead.
        int areaId = shareGateway(EMAIL)[0];
        DashboardActivity activity = openInvitationSheet();
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // The sheet opened by openInvitationSheet is the latest dialog; its accept button answers
        // the invitation.
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_accept_textview));

        // Once accepted, the invitation row is replaced by a share row with the gateway's id as
        // its key, so InvitationShareItem is excluded.
        awaitIdle("shared gateway row", () -> row(list, items(list), o -> o instanceof ShareItem
                && !(o instanceof InvitationShareItem) && GW_ID.equals(((ShareItem) o).getKey())) != null);
        // Two members: the owner and the user who accepted.
        assertEquals(2, standIns.cloud.area(areaId).members.size());
    }

    /**
     * Rejecting drops the invitation from the guest's list, and the owner's member query shows it
     * rejected.
     */
    @Test
    public void anInvitationRejectedInTheShareListLeavesItAndTheOwnerSeesItRejected() throws Exception {
        signIn("owner@example.com", "Owner");
        int areaId = shareGateway(EMAIL)[0];
        DashboardActivity activity = openInvitationSheet();
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_reject_textview));

        // The non-empty check keeps an adapter that has not loaded yet from counting as the row
        // being gone.
        awaitIdle("invitation row gone", () -> !items(list).isEmpty() && row(list, items(list), o -> o instanceof InvitationShareItem) == null);
        // Switching back to the owner, since the member query below runs as the signed-in user.
        signIn("owner@example.com", "Owner");
        Reply<MemberList> members = new Reply<>();
        HemsApi.getServiceAreaMembers(app, areaId, members);
        // The area has just one invitation, so index 0 is the one rejected above.
        assertEquals(InvitationData.InvitationStatus.REJECTED, members.await().invitations.get(0).status);
    }

    /**
     * The owner withdraws the invitation while the guest's sheet is open; accepting then fails
     * with the not-found message.
     */
    @Test
    public void anInvitationWithdrawnBeforeItIsAcceptedLeavesTheShareListWithItsNotFoundMessage() throws Exception {
        signIn("owner@example.com", "Owner");
        // Both ids are kept: the area for the member count and the invitation for the DELETE
        // request.
        int[] shared = shareGateway(EMAIL);
        DashboardActivity activity = openInvitationSheet();
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // The owner withdraws the invitation at the cloud while the invited user's sheet is open.
        HttpURLConnection withdraw = (HttpURLConnection) new URL(standIns.cloud.officialUrl() + "share/v1/invitation/" + shared[1]).openConnection();
        // The DELETE goes straight to the cloud over HTTP, acting as the owner through the headers
        // below while the app stays signed in as the guest.
        withdraw.setRequestMethod("DELETE");
        withdraw.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 owner");
        // The owner's id is read from the cloud's own area record.
        withdraw.setRequestProperty("user_id", standIns.cloud.area(shared[0]).ownerId);
        // 200 confirms the invitation was removed before the accept tap.
        assertEquals(200, withdraw.getResponseCode());
        // This accept now refers to an invitation the cloud no longer has.
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_accept_textview));

        String gone = app.getString(R.string.str_share_cube_invite_not_exist);
        // The message is searched in the window of the latest dialog.
        awaitIdle("not-found message", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), gone));
        awaitIdle("invitation row gone", () -> !items(list).isEmpty() && row(list, items(list), o -> o instanceof InvitationShareItem) == null);
        // Still only the owner: the failed accept added no member.
        assertEquals(1, standIns.cloud.area(shared[0]).members.size());
    }

    /**
     * A guest who accepted leaves from the share list, and the gateway disappears both at the
     * cloud and in the app.
     */
    @Test
    public void aGuestLeavesASharedGatewayFromTheShareList() throws Exception {
        // Signing in as the guest first registers that user before the owner invites the address.
        signIn(EMAIL, NAME);
        signIn("owner@example.com", "Owner");
        int[] shared = shareGateway(EMAIL);
        int areaId = shared[0];
        int invitationId = shared[1];
        // The guest accepts through HemsApi rather than the UI, so the test starts from an already
        // shared gateway.
        signIn(EMAIL, NAME);
        Reply<DeviceList> accepted = new Reply<>();
        HemsApi.replyInvitation(app, invitationId, true, accepted);
        accepted.await();
        // The sync is forced so the shared gateway is in AssociationManager before the tab opens.
        ServiceAreaManager.getInstance(app).syncServiceAreas(true);
        await("shared gateway synced", () -> AssociationManager.initialize(app).getCubesForUser().size() == 1);

        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout));
        await("share list", () -> page(activity) instanceof ShareListFragment);
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // isShared matches a row offering LEAVE for this gateway, which is how the guest's view of
        // a shared gateway differs.
        await("shared gateway row", () -> row(list, items(list), o -> isShared(o)) != null);
        // The option icon opens a sheet; its accept button confirms leaving.
        TestSupport.tap(row(list, items(list), o -> isShared(o)).findViewById(R.id.recyclerview_item_share_share_item_option_icon));
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_accept_textview));

        // Back to one member, the owner.
        await("left at the cloud", () -> standIns.cloud.area(areaId).members.size() == 1);
        await("gateway dropped here", () -> AssociationManager.initialize(app).getCubesForUser().isEmpty());
        // The share list is left and reopened to check a freshly loaded list.
        activity.onBackPressed();
        await("manage tab again", () -> page(activity) instanceof ManageMainFragment);
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout));
        await("share list again", () -> page(activity) instanceof ShareListFragment);
        // Looked up again because reopening the share list builds a new page and a new list view.
        RecyclerView again = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // The non-empty check keeps a list that has not loaded yet from passing.
        await("no shared gateway row", () -> !items(again).isEmpty() && row(again, items(again), o -> isShared(o)) == null);
    }

    /**
     * The owner removes a member who accepted and cancels an invitation still pending, then opens
     * the invite page.
     */
    @Test
    public void theOwnerRemovesAMemberAndCancelsAPendingInvitationFromTheMemberList() throws Exception {
        // Signing in first registers the second user so they can accept as themselves below.
        signIn("gina@example.com", "Gina");
        signIn(EMAIL, NAME);
        int[] shared = shareGateway("gina@example.com");
        int areaId = shared[0];
        int ginasInvitation = shared[1];
        signIn("gina@example.com", "Gina");
        Reply<DeviceList> accepted = new Reply<>();
        HemsApi.replyInvitation(app, ginasInvitation, true, accepted);
        accepted.await();
        signIn(EMAIL, NAME);
        Reply<InvitationId> pending = new Reply<>();
        // An invitation to a third address stays pending; it becomes the pending row removed
        // later.
        HemsApi.inviteMember(app, areaId, "pat@example.com", pending);
        pending.await();
        ServiceAreaManager.getInstance(app).syncServiceAreas(true);
        // Forced sync so the owner's gateway is in AssociationManager before the tab opens.
        await("gateway synced", () -> AssociationManager.initialize(app).getCubesForUser().size() == 1);
        // The owner's gateway, seen on the network and associated here, has a firmware that takes invitations.
        gateway.setFirmware("3.2.50", null);
        // Discovery picks up the gateway on the network; the wait below checks the record points
        // to this gateway's port.
        manager.startServiceDiscovery();
        await("gateway seen", () -> manager.getNDGateway(GW_ID) != null
                && ((GenericNDGateway) manager.getNDGateway(GW_ID)).secured_service_port == gateway.getHttpPort());
        // Associating with the app name and gateway password makes the gateway usable locally.
        TestSupport.associate(manager, manager.getNDGateway(GW_ID), APP_NAME, GW_PASSWORD);

        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout));
        await("share list", () -> page(activity) instanceof ShareListFragment);
        RecyclerView gateways = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        await("gateway row", () -> row(gateways, items(gateways), o -> o instanceof GatewayShareItem) != null);
        TestSupport.tap(row(gateways, items(gateways), o -> o instanceof GatewayShareItem));
        await("member list", () -> page(activity) instanceof SharedMemberListFragment);
        // The member list is looked up in the page's own view because that page reuses the share
        // list's id.
        RecyclerView members = page(activity).getView().findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);

        await("member row", () -> row(members, items(members), o -> o instanceof MemberShareItem) != null);
        TestSupport.tap(row(members, items(members), o -> o instanceof MemberShareItem)
                .findViewById(R.id.recyclerview_item_share_share_item_option_icon));
        // The delete option of the member's sheet removes the member at the cloud.
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_delete_textview));
        // One member left, the owner.
        await("member removed", () -> standIns.cloud.area(areaId).members.size() == 1);

        await("pending row", () -> row(members, items(members), o -> o instanceof PendingMemberShareItem) != null);
        TestSupport.tap(row(members, items(members), o -> o instanceof PendingMemberShareItem)
                .findViewById(R.id.recyclerview_item_share_share_item_option_icon));
        TestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_delete_textview));
        // The pending row goes away once the invitation is withdrawn.
        await("invitation withdrawn", () -> row(members, items(members), o -> o instanceof PendingMemberShareItem) == null);
        Reply<MemberList> left = new Reply<>();
        HemsApi.getServiceAreaMembers(app, areaId, left);
        // The cloud confirms no invitation is left for the area.
        assertEquals(0, left.await().invitations.size());

        // The add menu item starts the invite activity for a result.
        shadowOf(activity).clickMenuItem(R.id.dashboard_menu_add);
        // peek is used while waiting so the intent is still there to be taken and checked below.
        await("invite page", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreateInviteActivity.class.getName(), invite.intent.getComponent().getClassName());
        // The invite page gets the gateway's id as the "gateway_id" extra.
        assertEquals(GW_ID, invite.intent.getStringExtra("gateway_id"));
    }

    /**
     * The invited user signs in, the app syncs the invitation, and the invitation's sheet is opened
     * from the share list. From here on the clock stands still, so the list's own delayed sync
     * stays out of what follows.
     */
    private DashboardActivity openInvitationSheet() throws Exception {
        // The invited user, who must already have an invitation from the owner.
        signIn(EMAIL, NAME);
        // After a sign-in the app syncs the user's service areas and invitations.
        ServiceAreaManager.getInstance(app).syncServiceAreas(true);
        // Exactly one invitation is expected, the one the calling test created.
        await("invitation synced", () -> AssociationManager.initialize(app).getInvitations().size() == 1);
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);
        TestSupport.tap(activity.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout));
        // From here on awaitIdle is used, so no delayed task of the list can run between the
        // checks.
        awaitIdle("share list", () -> page(activity) instanceof ShareListFragment);
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // The invitation row appears once the list is filled from the synced invitations.
        awaitIdle("invitation row", () -> row(list, items(list), o -> o instanceof InvitationShareItem) != null);
        TestSupport.tap(row(list, items(list), o -> o instanceof InvitationShareItem)
                .findViewById(R.id.recyclerview_item_share_share_item_option_icon));
        // The option icon tap above leaves the invitation's sheet open as the latest dialog.
        return activity;
    }

    /**
     * Waits at most 15 s, like await, but through TestSupport.awaitIdle, so per the sheet's
     * comment the clock stands still.
     */
    private static void awaitIdle(String what, java.util.concurrent.Callable<Boolean> condition) {
        TestSupport.awaitIdle(what, 15_000, condition);
    }

    /** The signed-in owner puts the gateway into a new service area and invites the e-mail: {area id, invitation id}. */
    @Test
    public void theMemberListKeepsShowingItsGatewaysMembersWhenTheDashboardIsRecreated() throws Exception {
        // The owner shares the gateway and the second user accepts, so the member list has a
        // member row to keep across recreation.
        signIn("gina@example.com", "Gina");
        signIn(EMAIL, NAME);
        int[] shared = shareGateway("gina@example.com");
        signIn("gina@example.com", "Gina");
        Reply<DeviceList> accepted = new Reply<>();
        HemsApi.replyInvitation(app, shared[1], true, accepted);
        accepted.await();
        signIn(EMAIL, NAME);
        ServiceAreaManager.getInstance(app).syncServiceAreas(true);
        await("gateway synced", () -> AssociationManager.initialize(app).getCubesForUser().size() == 1);

        // The controller is kept, not only the activity, so its state can be saved below.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        ((BottomNavigationView) screen.get().findViewById(R.id.activity_dashboard_bottom_navigation)).setSelectedItemId(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(screen.get()) instanceof ManageMainFragment);
        TestSupport.tap(screen.get().findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout));
        await("share list", () -> page(screen.get()) instanceof ShareListFragment);
        RecyclerView gateways = screen.get().findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        await("gateway row", () -> row(gateways, items(gateways), o -> o instanceof GatewayShareItem) != null);
        TestSupport.tap(row(gateways, items(gateways), o -> o instanceof GatewayShareItem));
        await("member list", () -> page(screen.get()) instanceof SharedMemberListFragment);

        // As when the system brings the app back: the dashboard and its pages are rebuilt from the
        // saved state.
        Bundle saved = new Bundle();
        // saveInstanceState fills the bundle as the system would before destroying the activity.
        screen.saveInstanceState(saved);
        // A second dashboard is built from the bundle, so its page comes from the saved fragment
        // state rather than from taps.
        DashboardActivity restored = Robolectric.buildActivity(DashboardActivity.class).setup(saved).get();
        // The restored page must again be the member list.
        await("member list again", () -> page(restored) instanceof SharedMemberListFragment);
        RecyclerView members = page(restored).getView().findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // A member row appears only if the restored page still knows which gateway it lists.
        await("member row", () -> row(members, items(members), o -> o instanceof MemberShareItem) != null);
    }

    /**
     * Builds a sharing set-up as the signed-in user: a new area, the gateway added to it, and an
     * invitation to the e-mail, returned as {area id, invitation id}.
     */
    private int[] shareGateway(String email) throws Exception {
        Reply<ServiceAreaIdDefaultResult> area = new Reply<>();
        // Each call's await blocks until its reply, and throws an AssertionError on an error
        // reply, so the next call can use the id just returned.
        HemsApi.createServiceArea(app, GW_ID, area);
        int areaId = area.await().serviceAreaId.intValue();
        Reply<Void> added = new Reply<>();
        HemsApi.addDeviceToServiceArea(app, areaId, GW_ID, added);
        added.await();
        Reply<InvitationId> invited = new Reply<>();
        HemsApi.inviteMember(app, areaId, email, invited);
        // invited.await() is unboxed into the array's second slot.
        return new int[] {areaId, invited.await().invitationId};
    }

    /** Signed in, the gateway runs the manual battery plan; the battery's schedule page, reached from the in-use tab. */
    private DashboardActivity openBatterySchedule() throws Exception {
        // Uses the default user; the schedule page needs the gateway connected.
        signIn(EMAIL, NAME);
        GenericNDGateway gw = connect();
        // The permission and the manual BATTERY_PLAN are both set before waiting, so the tab opens
        // with the plan already on the gateway.
        gateway.publish(GW_ID + "/permission", "{\"eg_set_eclite\":true}");
        gateway.setSchedulePlan("manual", new JSONArray(BATTERY_PLAN));
        await("schedule allowed", gw::isZEHScheduleEnabled);
        DashboardActivity activity = openTab(R.id.dashboard_bottom_menu_automation);
        await("automation tab", () -> page(activity) instanceof AutomationMainFragment);
        ((ViewPager) activity.findViewById(R.id.fragment_dashboard_automation_main_view_pager)).setCurrentItem(1);
        await("battery in use", () -> rowWithText(activity.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_accessory_tablelayout), "Battery") != null);
        // The Battery row opens that accessory's schedule detail page.
        TestSupport.tap(rowWithText(activity.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_accessory_tablelayout), "Battery"));
        await("schedule page", () -> page(activity) instanceof ZehScheduleDetailFragment);
        return activity;
    }

    /** The schedule block that starts at this hour (null while there is none). */
    private static View block(View root, int startHour) {
        // A match needs three things: the schedule content id, a ScheduleDetailItem tag, and that
        // item's startHour equal to the hour asked for.
        if (root != null && root.getId() == R.id.zeh_schedule_detail_item_body_schedule_content_bg
                && root.getTag() instanceof ScheduleDetailItem && ((ScheduleDetailItem) root.getTag()).startHour == startHour) {
            return root;
        }
        // Searches children depth first in order and returns the first match, so a null or leaf
        // root without a match yields null.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = block(((ViewGroup) root).getChildAt(i), startHour);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True only for a share item offering LEAVE for this test's gateway.
     */
    private static boolean isShared(Object item) {
        return item instanceof ShareItem && ((ShareItem) item).getAction() == ShareItem.ItemAction.LEAVE
                && GW_ID.equals(((ShareItem) item).getKey());
    }

    /**
     * True for an accessory item whose id equals the one given; other item types give false.
     */
    private static boolean isAccessory(Object item, String id) {
        return item instanceof AccessoryItem && id.equals(((AccessoryItem) item).getAccessoryId());
    }

    /**
     * Returns an empty list while the list or its adapter is missing, so awaits can poll before
     * the page exists; otherwise the adapter is expected to be a BaseItemAdapter.
     */
    private static List<?> items(RecyclerView list) {
        return list == null || list.getAdapter() == null ? java.util.Collections.emptyList()
                : ((BaseItemAdapter<?, ?>) list.getAdapter()).getItems();
    }

    /**
     * Expects the view to exist and be a TextView; its text is returned as a String.
     */
    private static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns the first row that shows the text (null while there is none). */
    private static View rowWithText(ViewGroup list, String text) {
        // A null list, for example before the page is shown, gives null so the caller's await
        // keeps polling.
        if (list == null) {
            return null;
        }
        // Measuring and laying out at 1080 by 1920 makes a RecyclerView create its rows; only
        // direct children inside that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // No row among the laid-out children showed the text.
        return null;
    }

    /**
     * Substring match over the view's text views: "below 18" also matches a longer label that
     * contains it.
     */
    private static boolean shows(View view, String text) {
        return TestSupport.anyText(view, t -> t.getText().toString().contains(text));
    }
}

