/*
 * Keeps one accessory's day plan as 24 hourly state codes. The codes are decoded from a gateway
 * schedule item's time-range commands and encoded back into the fewest commands by merging runs of
 * equal hours. Only the "StgBattery" model is decoded and encoded; other models keep their default
 * states. Edits go through fillStates, and the listeners registered here are told on the main
 * thread when the owner calls notifyListeners.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync;

import android.os.Handler;
import android.os.Looper;

import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.mirilin.lib.internal.event.zeh.ZEHCommand;
import com.mirilin.lib.internal.event.zeh.ZEHScheduleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessorySchedule {
    public interface ScheduleListener {
        void onScheduleChanged(String accessoryId);
    }

    public int uploadInterval;
    public int setInterval;
    public String accessoryId;
    public String model;
    /**
     * One code per hour: index 0 covers 00:00–00:59 and index 23 covers 23:00–23:59. createStates
     * sizes it to 24 slots.
     */
    public int[] states;

    /**
     * Guarded by listenersLock for add, remove and delivery alike.
     */
    private List<ScheduleListener> listeners = new ArrayList<>(0);
    private Object listenersLock = new Object();

    public AccessorySchedule(ZEHScheduleItem item) {
        uploadInterval = item.getUploadInterval();
        setInterval = item.getSetInterval();
        accessoryId = item.getAccessoryId();
        model = item.getModel();

        states = createStates(model);

        switch (model) {
            case "StgBattery":
                for (ZEHCommand command : item.getCommands()) {
                    int startHour = parseHour(command.getStartTime());
                    // The end hour is inclusive, so "02:00" to "05:59" gives startHour 2 and
                    // timeCount 4, which fills indexes 2 through 5.
                    int timeCount = parseHour(command.getEndTime()) + 1 - startHour;
                    ScheduleDeviceHelper.BatteryState state = ScheduleDeviceHelper.BatteryState.parseFromJson(command.getSetDataDetail());
                    // A command whose state parses as UNKNOWN leaves its hours at the default.
                    if (state != ScheduleDeviceHelper.BatteryState.UNKNOWN) {
                        // Clamping to 0 and to the array length keeps out-of-range hours from
                        // writing outside the 24 slots.
                        int endHour = Math.min(startHour + timeCount, states.length);
                        for (int i = Math.max(startHour, 0); i < endHour; i++) {
                            states[i] = state.getCode();
                        }
                    }
                }
                break;
        }
    }

    private int parseHour(String time) {
        // with a '-' in the time, the hour is taken from the part after it.
        if (time.indexOf('-') > 0) {
            return Integer.parseInt(time.split("-")[1].split(":")[0]);
        }
        // A '-' at index 0 is not taken as a separator, so "-05:00" reaches this split and yields
        // -5, which the constructor clamps to 0. A non-numeric hour makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        return Integer.parseInt(time.split(":")[0]);
    }

    public void addListener(ScheduleListener listener) {
        synchronized (listenersLock) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ScheduleListener listener) {
        synchronized (listenersLock) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Compares only the hourly states and stops at the first differing hour; intervals and model
     * are not compared. Both arrays must hold at least 24 entries.
     */
    public boolean isSameSchedule(AccessorySchedule newSchedule) {
        boolean same = true;
        for (int i = 0; i < 24; i++) {
            if (this.states[i] != newSchedule.states[i]) {
                same = false;
                break;
            }
        }
        return same;
    }

    public void notifyListeners() {
        // Listeners run on the main thread under listenersLock, so add and remove from other
        // threads wait for delivery to finish. A listener may move itself to another schedule
        // while it is told (ZehScheduleDetailFragment.buildBlocks), so a copy is iterated.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenersLock) {
                    for (ScheduleListener listener : new ArrayList<>(listeners)) {
                        listener.onScheduleChanged(accessoryId);
                    }
                }
            }
        });
    }

    /**
     * Run-length encodes states into commands: a run ends when the next hour's value differs, and
     * the last run is flushed after the loop. For example, hours 0–5 at A and 6–23 at B give two
     * commands, 00:00–05:59 with A and 06:00–23:59 with B.
     */
    public ZEHScheduleItem toZEHScheduleItem() {
        ZEHScheduleItem item = new ZEHScheduleItem();
        item.setAccessoryId(this.accessoryId);
        item.setModel(this.model);
        item.setUploadInterval(this.uploadInterval);
        item.setSetInterval(this.setInterval);

        int timeCount = -1;
        int startHour = -1;
        int scheduleState = -1;

        try {
            for (int i = 0; i < states.length; i++) {
                int value = states[i];
                // scheduleState is -1 only before the first hour, so the first pass just opens a
                // run.
                if (scheduleState != -1) {
                    if (scheduleState == value) {
                        timeCount++;
                        continue;
                    } else {
                        item.addCommand(buildCommand(startHour, timeCount, scheduleState));
                    }
                }
                startHour = i;
                scheduleState = value;
                timeCount = 1;
            }
            item.addCommand(buildCommand(startHour, timeCount, scheduleState));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    private ZEHCommand buildCommand(int startHour, int timeCount, int value) throws JSONException {
        ZEHCommand command = new ZEHCommand();
        command.setStartTime(String.format("%02d:00", startHour));
        // The end is the last hour of the run, so startHour 6 with timeCount 18 gives "23:59".
        command.setEndTime(String.format("%02d:59", startHour + timeCount - 1));
        command.putSetDataDetail(buildSetDataDetail(model, value));
        return command;
    }

    /**
     * Returns null for any model other than "StgBattery".
     */
    private JSONObject buildSetDataDetail(String model, int value) throws JSONException {
        JSONObject result = null;
        switch (model) {
            case "StgBattery":
                ScheduleDeviceHelper.BatteryState state = ScheduleDeviceHelper.BatteryState.fromCode(value);
                result = state.toJson();
                break;
        }
        return result;
    }

    /**
     * end is exclusive, and indexes outside 0–24 throw ArrayIndexOutOfBoundsException. This locks
     * on the instance, not on listenersLock.
     */
    public synchronized void fillStates(int start, int end, int value) {
        for (int i = start; i < end; i++) {
            this.states[i] = value;
        }
    }

    private int[] createStates(String model) {
        int defaultNormalState = 0;
        // Battery types start every hour at the standby code; any other type starts at 0.
        switch (ScheduleDeviceHelper.toDeviceType(model)) {
            case Battery:
                defaultNormalState = ScheduleDeviceHelper.BatteryState.STANDBY.getCode();
                break;
        }

        int[] result = new int[24];
        for (int i = 0; i < result.length; i++) {
            result[i] = defaultNormalState;
        }
        return result;
    }
}
