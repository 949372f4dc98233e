/*
 * Parses a list of accessory events from a response whose "result" is checked and whose
 * "accessory_events" array holds one object per event. Each object becomes a ThermoAccessoryEvent;
 * "id", "value", "timestamp" and "bookmark" are required, the uid and type strings are optional,
 * and "triggered" is applied only when present. The method returns null for a "failed" result, an
 * empty list after any JSON error, and otherwise the full list.
 */
package com.quavofen.nextenergy.jsonparser;

import app.log.AppLog;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ThermoEventJsonParser extends JsonParser {

    private final String TAG = "AccessoryEventParser";

    /**
     * One event; triggered defaults to false and changes only through setTriggered.
     */
    public static class ThermoAccessoryEvent {
        public long event_id;
        public String accessory_uid;
        public String gateway_uid;
        public String srv_type;
        public String char_type;
        public String msg_value;
        public long timestamp;
        public boolean bookmark;
        public boolean triggered = false;


        public ThermoAccessoryEvent(long event_id, String accessory_uid, String gateway_uid, String srv_type, String char_type,
                              String msg_value, long timestamp, boolean bookmark){
            this.event_id = event_id;
            this.accessory_uid = accessory_uid;
            this.gateway_uid = gateway_uid;
            this.srv_type = srv_type;
            this.char_type = char_type;
            this.msg_value = msg_value;
            this.timestamp = timestamp;
            this.bookmark = bookmark;
        }
        public void setTriggered(boolean b) { this.triggered = b;}
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        // li is cleared rather than replaced on error, so callers get null, an empty list or a
        // full list, never a partial one.
        List<ThermoAccessoryEvent> li = new ArrayList<ThermoAccessoryEvent>();
        StringBuilder sb = new StringBuilder(8192);
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        String nextLine = null;
        while ((nextLine = in.readLine()) != null) {
            sb.append(nextLine);
        }

        AppLog.info(TAG, sb.toString());

        try {
            ThermoAccessoryEvent accEvent;
            org.json.JSONObject root = new org.json.JSONObject(sb.toString());

            // A missing "result" throws and yields an empty list, unlike "failed", which yields
            // null.
            String wht = root.getString("result");

            // Only the exact string "failed" returns early; any other value, "ok" included, goes
            // on to read the events.
            if (wht.equals("failed")) {
                return null;
            }

            org.json.JSONArray arr_obj = root.getJSONArray("accessory_events");

            for (int i=0; i<arr_obj.length(); ++i) {
                org.json.JSONObject event_obj = arr_obj.getJSONObject(i);
                AppLog.debugTagged("qoo", event_obj.toString());

                // For {"id":5,"value":"22.5","timestamp":1000,"bookmark":false} this builds event
                // 5 with empty uid and type strings and triggered false.
                accEvent = new ThermoAccessoryEvent(event_obj.getLong("id"), event_obj.optString("accessory_uid"),
                        event_obj.optString("gateway_uid"), event_obj.optString("srv_type"), event_obj.optString("char_type"),
                        event_obj.getString("value"), event_obj.getLong("timestamp"), event_obj.getBoolean("bookmark"));

                // Checking has keeps triggered false when the key is absent; a present but
                // non-boolean value throws and empties the whole list.
                if (event_obj.has("triggered"))
                    accEvent.setTriggered(event_obj.getBoolean("triggered"));

                li.add(accEvent);
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            // Clearing discards events parsed before the bad element, so one malformed entry drops
            // them all.
            li.clear();
        }

        return li;
    }
}
