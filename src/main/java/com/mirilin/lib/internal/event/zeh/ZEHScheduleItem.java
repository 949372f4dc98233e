/*
 * Holds one accessory's schedule entry: its id, model, set and upload intervals, and a list of
 * time-window commands. Adding a command removes stored commands with the same start and end time
 * first. toJSON nests each command's own JSON under the command key.
 */
package com.mirilin.lib.internal.event.zeh;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZEHScheduleItem {
    private String accessoryId;
    private String model;
    private int setInterval;
    private int uploadInterval;
    private List<ZEHCommand> commands;

    public static final String KEY_ZEH_SCHEDULER_ACCESSORY_ID = "accessory_uuid";
    public static final String KEY_ZEH_SCHEDULER_MODEL = "model";
    public static final String KEY_ZEH_SCHEDULER_COMMAND = "command";
    public static final String KEY_ZEH_SCHEDULER_SET_INTERVAL = "set_interval";
    public static final String KEY_ZEH_SCHEDULER_UPLOAD_INTERVAL = "upload_interval";

    public ZEHScheduleItem() {
        setInterval = 0;
        uploadInterval = 0;
        commands = new ArrayList<>();
    }

    /**
     * Matches by comparing start and end time strings with equals, so a null time on either
     * command throws NullPointerException.
     */
    private void removeCommandLocked(ZEHCommand command) {
        synchronized (this) {
            for (int i = 0; i < commands.size(); i++) {
                ZEHCommand cursor = commands.get(i);
                if (cursor.getStartTime().equals(command.getStartTime()) && cursor.getEndTime().equals(command.getEndTime())) {
                    commands.remove(cursor);
                }
            }
        }
    }

    /**
     * Any earlier command with an equal window is dropped before the append, so the replacement
     * lands at the end of the order rather than in the old slot.
     */
    public void addCommand(ZEHCommand command) {
        removeCommandLocked(command);
        synchronized (this) {
            commands.add(command);
        }
    }

    public String getAccessoryId() {
        return accessoryId;
    }

    /**
     * Returns the live list under a lock that covers only the read of the reference.
     */
    public List<ZEHCommand> getCommands() {
        synchronized (this) {
            return commands;
        }
    }

    public String getModel() {
        return model;
    }

    public int getSetInterval() {
        return setInterval;
    }

    public int getUploadInterval() {
        return uploadInterval;
    }

    public void removeCommand(ZEHCommand command) {
        removeCommandLocked(command);
    }

    public void setAccessoryId(String accessoryId) {
        this.accessoryId = accessoryId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSetInterval(int setInterval) {
        this.setInterval = setInterval;
    }

    public void setUploadInterval(int uploadInterval) {
        this.uploadInterval = uploadInterval;
    }

    /**
     * Unlike ZEHSchedule.toJSON, this writes every key: intervals default to 0, and the command
     * array is present even when empty. A null id or model leaves that key out.
     */
    public JSONObject toJSON() throws JSONException {
        synchronized (this) {
            JSONObject item = new JSONObject();
            item.put(KEY_ZEH_SCHEDULER_ACCESSORY_ID, accessoryId);
            item.put(KEY_ZEH_SCHEDULER_MODEL, model);
            item.put(KEY_ZEH_SCHEDULER_SET_INTERVAL, setInterval);
            item.put(KEY_ZEH_SCHEDULER_UPLOAD_INTERVAL, uploadInterval);

            JSONArray commandsArray = new JSONArray();
            item.put(KEY_ZEH_SCHEDULER_COMMAND, commandsArray);

            for (ZEHCommand command: commands) {
                commandsArray.put(command.toJSON());
            }
            return item;
        }
    }
}
