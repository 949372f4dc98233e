/*
 * Holds a schedule made of a mode, a hash string and a list of per-accessory items. When items go
 * through putZEHScheduleItem, each accessory id appears at most once. The item list is guarded by
 * this object's monitor. copy rebuilds a schedule by passing toJSON's output through
 * ZEHScheduleParser, so the keys written here and the keys the parser reads must match.
 */
package com.mirilin.lib.internal.event.zeh;

import com.mirilin.lib.internal.parser.ZEHScheduleParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZEHSchedule {
    private String mode;
    private String hashCode;
    private List<ZEHScheduleItem> schedulerItems;

    public static final String KEY_ZEH_SCHEDULER_ACCESSORY_LIST = "accessory_list";
    public static final String KEY_ZEH_SCHEDULER_MODE = "mode";
    public static final String KEY_ZEH_SCHEDULER_HASH = "hashcode";

    public ZEHSchedule() {
        mode = "";
        hashCode = "";
        schedulerItems = new ArrayList<>();
    }

    /**
     * Removes only the first item whose id matches. Breaking right after remove stops the for-each
     * iterator from taking another step on the changed list, which would throw
     * ConcurrentModificationException. An item with a null id throws NullPointerException at
     * equals.
     */
    private void removeZEHScheduleItemLocked(String accessoryId) {
        synchronized (this) {
            for (ZEHScheduleItem item : schedulerItems) {
                if (item.getAccessoryId().equals(accessoryId)) {
                    schedulerItems.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * If any of mode, hash or items is empty, nothing is parsed and a blank schedule is returned;
     * a JSONException also falls back to a blank one. Example: mode "a", hash "h" and no items
     * gives a copy with empty mode and hash.
     */
    public ZEHSchedule copy() {
        if (!isEmpty()) {
            try {
                return ZEHScheduleParser.parse(toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new ZEHSchedule();
    }

    public String getHashCode() {
        return hashCode;
    }

    public String getMode() {
        return mode;
    }

    /**
     * The lock covers only reading the reference; the caller gets the live list, and iterating or
     * changing it is not guarded.
     */
    public List<ZEHScheduleItem> getSchedulerItems() {
        synchronized (this) {
            return schedulerItems;
        }
    }

    public ZEHScheduleItem getZEHScheduleItem(String accessoryId) {
        synchronized (this) {
            for (ZEHScheduleItem item : schedulerItems) {
                if (item.getAccessoryId().equals(accessoryId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean isEmpty() {
        // True when any one of the three parts is empty, not only when all of them are.
        return mode.equals("") || hashCode.equals("") || schedulerItems.size() == 0;
    }

    /**
     * Removal and add take the lock separately, so another thread can act between them.
     */
    public void putZEHScheduleItem(ZEHScheduleItem item) {
        removeZEHScheduleItemLocked(item.getAccessoryId());
        synchronized (this) {
            schedulerItems.add(item);
        }
    }

    public void removeZEHScheduleItem(ZEHScheduleItem item) {
        removeZEHScheduleItemLocked(item.getAccessoryId());
    }

    public void removeZEHScheduleItem(String accessoryId) {
        removeZEHScheduleItemLocked(accessoryId);
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public JSONObject toJSON() throws JSONException {
        synchronized (this) {
            JSONObject jsonObject = new JSONObject();

            // Empty parts are left out, which keeps them at their empty defaults when copy parses
            // this output back.
            if (!this.mode.equals("")) {
                jsonObject.put(KEY_ZEH_SCHEDULER_MODE, mode);
            }
            if (!this.hashCode.equals("")) {
                jsonObject.put(KEY_ZEH_SCHEDULER_HASH, hashCode);
            }
            if (schedulerItems.size() > 0) {
                JSONArray array = new JSONArray();
                jsonObject.put(KEY_ZEH_SCHEDULER_ACCESSORY_LIST, array);

                for (ZEHScheduleItem item : schedulerItems) {
                    array.put(item.toJSON());
                }
            }
            return jsonObject;
        }
    }
}
