/*
 * Builds a command for one time window: start and end time strings plus a JSON array of set-data
 * objects, kept inside an internal JSONObject. Callers set the times, append data objects with
 * putSetDataDetail, then call toJSON to get an object with start_time, end_time and set_data.
 */
package com.mirilin.lib.internal.event.zeh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZEHCommand {
    private String startTime;
    private String endTime;
    private JSONObject dataJsonObject = new JSONObject();

    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    public static final String KEY_SET_DATA = "set_data";
    public static final String KEY_EXTENSION = "extension";

    /**
     * The set_data array has to exist before putSetDataDetail runs, since that method calls put
     * directly on what optJSONArray returns.
     */
    public ZEHCommand() {
        try {
            dataJsonObject.put(KEY_SET_DATA, new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEndTime() {
        return endTime;
    }

    public JSONArray getSetDataDetail() {
        return dataJsonObject.optJSONArray(KEY_SET_DATA);
    }

    public String getStartTime() {
        return startTime;
    }

    public void putSetDataDetail(JSONObject data) {
        dataJsonObject.optJSONArray(KEY_SET_DATA).put(data);
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * The internal array is placed by reference, so later putSetDataDetail calls also show in an
     * object returned earlier. A null start or end time makes org.json's put drop that key, so it
     * is absent from the output.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_START_TIME, startTime);
        jsonObject.put(KEY_END_TIME, endTime);
        jsonObject.put(KEY_SET_DATA, dataJsonObject.optJSONArray(KEY_SET_DATA));
        return jsonObject;
    }
}
