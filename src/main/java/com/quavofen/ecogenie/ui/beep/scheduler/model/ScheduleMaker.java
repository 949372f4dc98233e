/*
 * Turns aircon settings, a time of day and repeat days into an NDSchedule through ScheduleBuilder.
 * It then attaches an extra map holding group_id, title and the action's type. makeSchedule makes
 * a standalone schedule at the given clock time. buildSchedule can also place a schedule a set
 * number of hours after a reference time and tag it with an existing group ID.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.model;

import app.log.AppLog;
import com.mirilin.scheduler.NDSchedule;
import com.mirilin.scheduler.ScheduleBuilder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ScheduleMaker {
    public static NDSchedule makeSchedule(String title, String gatewayId, boolean aircon,
                                          int airconMode, int airconFan, int airconTemp,
                                          int dateHour, int dateMin, int days) {
        AppLog.debug("makeSchedule(): " + title + "\n" + gatewayId + "\n" + aircon + "|" + airconMode + "|" + airconFan + "|" + airconTemp + "\n" + dateHour + ":" + dateMin + " - " + days);

        // A reference time of -1, no group and a zero offset make this a new group's own schedule,
        // set for today at the chosen time.
        return buildSchedule(-1, null, title, gatewayId, aircon, airconMode,
                airconFan, airconTemp, dateHour, 0, dateMin, days);
    }

    public static NDSchedule buildSchedule(long referenceTime, String groupId, String title,
                                           String gatewayId, boolean aircon, int airconMode, int fanMode, int temperature, int hour,
                                           int hourOffset, int min, int repeatDays) {
        Calendar now = Calendar.getInstance();

        // The hour wraps only once. For example, hour 23 with offset 2 gives 1, so the sum must
        // stay below 48.
        int scheduleHour = hour + hourOffset;
        if (scheduleHour >= 24) {
            scheduleHour -= 24;
        }
        // The ID is the padded hour and minute followed by the current millis. For example, 1:05
        // at millis 1700 gives "01051700".
        String scheduleId = String.format("%02d%02d%d", scheduleHour, min, now.getTimeInMillis());
        ScheduleBuilder builder = new ScheduleBuilder();
        builder.setScheduleId(scheduleId);

        // With aircon off, the mode, fan and temperature are not passed.
        if (aircon) {
            builder.setAirconControl(gatewayId, aircon, airconMode, fanMode, temperature);
        } else {
            builder.setAirconControl(gatewayId, aircon);
        }

        Calendar cal = Calendar.getInstance();
        // For -1, the time is today at hour:min with zero seconds. Otherwise it is the reference
        // instant moved by hourOffset hours.
        if (referenceTime == -1) {
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
        } else {
            cal.setTimeInMillis(referenceTime);
            cal.add(Calendar.HOUR, hourOffset);
        }
        builder.setScheduleTime(cal.getTimeInMillis(), repeatDays);

        NDSchedule schedule = builder.build();
        Map<String, Object> extra = new HashMap<>();

        // Without a group ID, the schedule's own ID becomes its group ID, so later schedules built
        // with that value join its group.
        if (groupId != null) {
            extra.put("group_id", groupId);
        } else {
            extra.put("group_id", scheduleId);
        }
        extra.put("title", title);
        extra.put("type", schedule.getAction().generateExtraType());

        schedule.setExtra(extra);

        if (groupId == null) {
            AppLog.debugTagged("qoo", "Make Master Schedule ID: " + schedule.getId());
        } else {
            AppLog.debugTagged("qoo", "Make Slave Schedule ID: " + schedule.getId());
        }

        return schedule;
    }
}
