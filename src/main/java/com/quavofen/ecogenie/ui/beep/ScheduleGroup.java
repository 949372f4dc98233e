/*
 * Merges several scheduler entries into one list entry. A head entry is one whose id equals its
 * group_id extra, or that has no group_id at all. addSchedule puts the head at the front and
 * copies its id, enabled flag, action, time and extras into this object; other entries go behind
 * it. The group reads as enabled if any member is, and setting it writes every member. addSchedule
 * must run before the list-based methods, which read the list it creates.
 */
package com.quavofen.ecogenie.ui.beep;

import android.util.Log;

import com.mirilin.scheduler.NDSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduleGroup extends NDSchedule implements Comparable {

    protected List<NDSchedule> schedules;

    public String getScheduleSummary () {
        return schedule.toString();
    }

    /**
     * Uses the group_id extra when present, otherwise this object's id, which applyHead takes from
     * the head.
     */
    public String getGroupId () {
        if (extra != null && extra.containsKey("group_id")) {
            Log.d("qoo", "GetGroupId: " + getExtraInfo("group_id"));
            return String.valueOf(getExtraInfo("group_id"));
        }
        Log.d("qoo", "GetGroupId2: " + id);
        return id;
    }

    public String getType () {
        return String.valueOf(getExtraInfo("type"));
    }

    @Override
    public int compareTo(Object o) {
        ScheduleGroup other = (ScheduleGroup)o;
        other.getSchedule();
        // Groups sort by the first four characters of their group id read as an integer, e.g.
        // "0730x" gives 730 and sorts before "1015y" at 1015; an id shorter than four characters
        // or not numeric there throws.
        String time1 = getGroupId().substring(0, 4);
        String time2 = other.getGroupId().substring(0, 4);
        return Integer.valueOf(time1).compareTo(Integer.valueOf(time2));
    }

    public String getTitle () {
        if (extra != null && extra.containsKey("title")) {
            return String.valueOf(getExtraInfo("title"));
        }
        return id;
    }

    public boolean isGroup () {
        return schedules.size() > 1;
    }

    /**
     * True as soon as any one member's time is expired, whatever the others say.
     */
    public boolean isExpired2 () {
        for (NDSchedule item : schedules) {
            if (item.getSchedule().isExpired())
                return true;
        }
        return false;
    }

    @Override
    public boolean getEnabled () {
        for (NDSchedule item : schedules) {
            if (item.getEnabled())
                return true;
        }
        return false;
    }

    @Override
    public void setEnable (boolean enable) {
        for (NDSchedule item : schedules) {
            item.setEnable(enable);
        }
    }

    private boolean isGroupHead (NDSchedule schedule) {
        if (schedule != null) {
            if (schedule.getId().equals(schedule.getExtraInfo("group_id")) ||
                    schedule.getExtraInfo("group_id") == null) {
                return true;
            }
        }
        return false;
    }

    public void addSchedule (NDSchedule schedule) {
        if (schedules == null) {
            schedules = new ArrayList<>();
        }
        // If several heads are added, each moves to the front and its values overwrite those of
        // the earlier head.
        if (isGroupHead(schedule)) {
            schedules.add(0, schedule);
            applyHead(schedule);
        } else {
            schedules.add(schedule);
        }
    }

    private void applyHead (NDSchedule schedule) {
        id = schedule.getId();
        enable = schedule.getEnabled();
        action = schedule.getAction();
        this.schedule = schedule.getSchedule();
        Log.d("qoo", "Schedule: " + this.schedule);
        this.extra = schedule.getExtra();
        Log.d("qoo", "Extra: " + this.extra);
    }

    /**
     * Returns null outside the list rather than throwing.
     */
    public NDSchedule getScheduleAt (int index) {
        if (index >= 0 && index < schedules.size()) {
            return schedules.get(index);
        }
        return null;
    }
}
