/*
 * Builds a schedule object from an already-parsed JSON object, walking three nested levels:
 * accessories, each accessory's commands, and each command's "set_data" entries. Each level is
 * optional; an absent or non-array list is skipped and leaves that level empty. Every item is
 * completed, commands included, before it is put into the schedule, and each command is finished
 * before it is added to its item.
 */
package com.mirilin.lib.internal.parser;

import com.mirilin.lib.internal.event.zeh.ZEHCommand;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.event.zeh.ZEHScheduleItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZEHScheduleParser {
    public static ZEHSchedule parse(JSONObject raw) {
        ZEHSchedule result = new ZEHSchedule();

        // Top-level strings become empty strings when missing, since optString never returns null.
        result.setMode(raw.optString("mode"));
        result.setHashCode(raw.optString("hashcode"));

        // Without "accessory_list" the schedule keeps only its mode and hash code.
        JSONArray accessoryList = raw.optJSONArray("accessory_list");
        if(accessoryList != null) {
            for(int i = 0; i < accessoryList.length(); i++) {
                JSONObject accessoryObj = accessoryList.optJSONObject(i);
                ZEHScheduleItem item = new ZEHScheduleItem();
                item.setAccessoryId(accessoryObj.optString("accessory_uuid"));
                item.setModel(accessoryObj.optString("model"));
                // Both intervals fall back to 0 when absent, so an item never carries an unset
                // interval.
                item.setSetInterval(accessoryObj.optInt("set_interval", 0));
                item.setUploadInterval(accessoryObj.optInt("upload_interval", 0));

                // An accessory without a "command" array is still added, just with no commands.
                JSONArray commandArray = accessoryObj.optJSONArray("command");
                if (commandArray != null) {
                    for (int j = 0; j < commandArray.length(); j++) {
                        JSONObject commandObj = commandArray.optJSONObject(j);
                        ZEHCommand command = new ZEHCommand();
                        command.setStartTime(commandObj.optString("start_time"));
                        command.setEndTime(commandObj.optString("end_time"));

                        JSONArray setDataArray = commandObj.optJSONArray("set_data");
                        if (setDataArray != null) {
                            for (int k = 0; k < setDataArray.length(); k++) {
                                // Each set-data entry is passed on as its raw JSON object;
                                // interpreting its fields is left to the command.
                                command.putSetDataDetail(setDataArray.optJSONObject(k));
                            }
                        }
                        item.addCommand(command);
                    }
                }
                // The item goes into the schedule only after all its commands are attached.
                result.putZEHScheduleItem(item);
            }

        }
        return result;
    }

}
