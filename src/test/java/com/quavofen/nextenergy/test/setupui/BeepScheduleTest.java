package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.nextenergy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 9, job 4: an air conditioner "on" situation is added, edited and deleted from the beep
 * screen's schedule page, kept on the gateway, and the page lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeepScheduleTest extends SetupUiTestBase {

    private static final String BEEP = "beep-su-02";

    private ActivityController<HTIRActivityV2> beepScreen;

    @Test
    public void situationAddedEditedAndDeleted() throws Exception {
        startGateway("admin-pw-5");
        standIn.addAccessory(BEEP, "Beep-HTIR", "Bedroom remote");
        standIn.beep(BEEP).bind(101);
        connect();
        await("beep listed", () -> manager.getNDGateway(GW_ID).getAccessory(BEEP) != null);
        beepScreen = Robolectric.buildActivity(HTIRActivityV2.class,
                new Intent(app, HTIRActivityV2.class).putExtra("gateway_id", GW_ID).putExtra("uuid", BEEP)).setup();
        HTIRActivityV2 activity = beepScreen.get();
        await("remote shown", () -> activity.findViewById(R.id.beep_aircon_scheduler) != null);
        activity.findViewById(R.id.beep_aircon_scheduler).performClick();
        settle(300);

        // Add: the schedule page's add button opens the scheduler for this beep's air conditioner.
        activity.findViewById(R.id.button_add_schedule).performClick();
        HTIRScheduleActivityV2 scheduler = openScheduler(activity);
        scheduler.findViewById(R.id.view_beep_scheduling_select_situation_rl_openAC).performClick();
        settle(1_000);
        save(scheduler, "Morning");
        await("listed", () -> "Morning".equals(shownText(activity, R.id.textview_title)));
        assertTrue(published(GW_ID + "/commands", "set scheduler").payload.contains(BEEP));

        // Edit: the listed situation opens in the scheduler with its name; a new name is saved.
        ListView list = activity.findViewById(R.id.listview_schedule);
        list.performItemClick(null, 0, 0);
        scheduler = openScheduler(activity);
        assertEquals("Morning", input(scheduler).getText().toString());
        save(scheduler, "Weekday morning");
        await("renamed", () -> "Weekday morning".equals(shownText(activity, R.id.textview_title)));
        assertEquals(1, list.getAdapter().getCount());
        // Still the air conditioner's "on" with its automatic "off" five hours later.
        assertEquals(app.getString(R.string.str_control_beep_schedule_select_situation_openac_title) + "/"
                + String.format(app.getString(R.string.str_control_beep_schedule_openAnHour), 5L), shownText(activity, R.id.textview_description));

        // Delete: gone from the gateway and from the page.
        list.performItemClick(null, 0, 0);
        scheduler = openScheduler(activity);
        scheduler.findViewById(R.id.view_beep_config_schedule_btnDelete).performClick();
        closeScheduler(scheduler);
        await("deleted", () -> list.getAdapter().getCount() == 0
                && activity.findViewById(R.id.ll_noneScheduleLayout).getVisibility() == View.VISIBLE);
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
        scheduler.findViewById(R.id.beep_scheduler_topbar_tvFunc).performClick();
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

    /** The text the schedule page's first row shows in the view, or null. */
    private static String shownText(HTIRActivityV2 activity, int id) {
        ListView list = activity.findViewById(R.id.listview_schedule);
        if (list == null || list.getAdapter().getCount() == 0) {
            return null;
        }
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
