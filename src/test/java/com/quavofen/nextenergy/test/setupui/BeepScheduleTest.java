package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.test.support.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An air conditioner "on" situation is added, edited and deleted from the beep
 * screen's schedule page, kept on the gateway, and the page lists it. It is saved through
 * the shown Save with the repeat days the user tapped, and a second one is added from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BeepScheduleTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-02";

    private ActivityController<HTIRActivityV2> beepScreen;

    @Test
    public void situationsAddedFromTheListEditedAndDeleted() throws Exception {
        startGateway("admin-pw-5");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Bedroom remote");
        standIn.beep(BEEP).bind(101);
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);
        // The remote as the Control tab's beep card opens it.
        beepScreen = Robolectric.buildActivity(HTIRActivityV2.class,
                new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP)).setup();
        HTIRActivityV2 activity = beepScreen.get();
        await("remote shown", () -> activity.findViewById(R.id.beep_aircon_scheduler) != null);
        TestSupport.tap(activity.findViewById(R.id.beep_aircon_scheduler));
        settle(300);

        // Add: the schedule page's add button opens the scheduler for this beep's air conditioner;
        // the situation repeats on Monday, Wednesday and Friday.
        TestSupport.tap(activity.findViewById(R.id.button_add_schedule));
        HTIRScheduleActivityV2 scheduler = openScheduler(activity);
        TestSupport.tap(scheduler.findViewById(R.id.view_beep_scheduling_select_situation_rl_openAC));
        settle(1_000);
        TestSupport.tap(scheduler.getWindow().getDecorView().findViewWithTag("switch"));
        await("days shown", () -> day(scheduler, MON).isShown());
        for (int d : new int[]{MON, WED, FRI}) {
            TestSupport.tap(day(scheduler, d));
        }
        save(scheduler, "Morning");
        await("listed", () -> row(activity, "Morning") == 0);
        String sent = published(GW_ID + "/commands", "set scheduler").payload;
        assertTrue(sent, sent.contains(BEEP) && sent.contains("\"dayofweek\":[\"monday\",\"wednesday\",\"friday\"]"));

        // A second one, added from the list the first one shows in.
        TestSupport.tap(activity.findViewById(R.id.button_add_schedule));
        HTIRScheduleActivityV2 second = openScheduler(activity);
        TestSupport.tap(second.findViewById(R.id.view_beep_scheduling_select_situation_rl_closeAC));
        settle(1_000);
        save(second, "Night");
        ListView list = activity.findViewById(R.id.listview_schedule);
        await("both listed", () -> list.getAdapter().getCount() == 2 && row(activity, "Night") >= 0);

        // Edit: the listed situation opens in the scheduler with its name and days; a new name is saved.
        list.performItemClick(null, row(activity, "Morning"), 0);
        HTIRScheduleActivityV2 edit = openScheduler(activity);
        assertEquals("Morning", input(edit).getText().toString());
        for (int d : new int[]{MON, R.string.str_general_weekday_3, WED, R.string.str_general_weekday_5, FRI,
                R.string.str_general_weekday_7, R.string.str_general_weekday_1}) {
            assertEquals(app.getString(d), d == MON || d == WED || d == FRI, day(edit, d).isSelected());
        }
        save(edit, "Weekday morning");
        await("renamed", () -> row(activity, "Weekday morning") >= 0);
        assertEquals(2, list.getAdapter().getCount());
        // Still the air conditioner's "on" with its automatic "off" five hours later.
        assertEquals(app.getString(R.string.str_control_beep_schedule_select_situation_openac_title) + "/"
                + String.format(app.getString(R.string.str_control_beep_schedule_openAnHour), 5L),
                shownText(activity, row(activity, "Weekday morning"), R.id.textview_description));

        // Delete: gone from the gateway and from the page; the other one stays.
        list.performItemClick(null, row(activity, "Weekday morning"), 0);
        HTIRScheduleActivityV2 delete = openScheduler(activity);
        TestSupport.tap(delete.findViewById(R.id.view_beep_config_schedule_btnDelete));
        closeScheduler(delete);
        await("deleted", () -> list.getAdapter().getCount() == 1 && row(activity, "Night") == 0);
        assertTrue(activity.findViewById(R.id.button_add_schedule).isShown());
    }

    /** A situation the list showed but the gateway no longer has (deleted elsewhere): its scheduler closes. */
    @Test
    public void editOfASituationGoneFromTheGatewayClosesTheScheduler() throws Exception {
        startGateway("admin-pw-5");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Bedroom remote");
        standIn.beep(BEEP).bind(101);
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);

        HTIRScheduleActivityV2 edit = Robolectric.buildActivity(HTIRScheduleActivityV2.class,
                HTIRScheduleActivityV2.newEditIntent(app, GW_ID, BEEP, "situation-deleted-elsewhere", 65534)).setup().get();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    private static final int MON = R.string.str_general_weekday_2, WED = R.string.str_general_weekday_4,
            FRI = R.string.str_general_weekday_6;

    /** The repeat day the scheduler labels with the string. */
    private static View day(HTIRScheduleActivityV2 scheduler, int label) {
        ViewGroup days = scheduler.getWindow().getDecorView().findViewWithTag("daylayout");
        for (int i = 0; i < days.getChildCount(); i++) {
            if (scheduler.getString(label).contentEquals(((TextView) days.getChildAt(i)).getText())) {
                return days.getChildAt(i);
            }
        }
        throw new AssertionError("no day " + scheduler.getString(label));
    }

    /** The scheduler the beep screen started, opened while the beep screen waits behind it. */
    private HTIRScheduleActivityV2 openScheduler(HTIRActivityV2 activity) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTIRScheduleActivityV2.class.getName(), started.getComponent().getClassName());
        beepScreen.pause();
        HTIRScheduleActivityV2 scheduler = Robolectric.buildActivity(HTIRScheduleActivityV2.class, started).setup().get();
        settle(500);
        return scheduler;
    }

    private void save(HTIRScheduleActivityV2 scheduler, String name) throws Exception {
        input(scheduler).setText(name);
        TestSupport.tap(scheduler.findViewById(R.id.beep_scheduler_topbar_tvFunc));
        closeScheduler(scheduler);
    }

    /** Waits until the gateway has the change and the scheduler closes; the beep screen comes back. */
    private void closeScheduler(HTIRScheduleActivityV2 scheduler) throws Exception {
        await("scheduler closed", scheduler::isFinishing);
        beepScreen.resume();
    }

    private static EditText input(HTIRScheduleActivityV2 scheduler) {
        return scheduler.getWindow().getDecorView().findViewWithTag("input");
    }

    /** The text the schedule page's row shows in the view. */
    private static String shownText(HTIRActivityV2 activity, int row, int id) {
        ListView list = activity.findViewById(R.id.listview_schedule);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The schedule page's row of the titled situation, or -1. */
    private static int row(HTIRActivityV2 activity, String title) {
        ListView list = activity.findViewById(R.id.listview_schedule);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(shownText(activity, i, R.id.textview_title))) {
                return i;
            }
        }
        return -1;
    }
}
