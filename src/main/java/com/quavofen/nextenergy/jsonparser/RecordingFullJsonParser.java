/*
 * Extends the list parser to build RecordingVideoFull entries, each wrapping a RecordingVideo plus
 * the full AccessoryEvent objects listed under "detail_associated_events". The stream is read into
 * one string, logged, parsed, and closed in a finally block whether or not reading or parsing
 * succeeds. Most recording and event fields use get accessors, so a missing field throws
 * JSONException; it is caught and printed, and the entries completed before it are returned. On a
 * normal return the list is never null: it is empty when the result is not "ok".
 */
package com.quavofen.nextenergy.jsonparser;

import app.log.AppLog;
import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.AccessoryEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RecordingFullJsonParser extends RecordingListJsonParser {

    private final String TAG = "ecogenie";

    /**
     * Pairs a RecordingVideo with its detailed events; video.associated_events holds only their
     * ids.
     */
    public static class RecordingVideoFull {
        public RecordingVideo video;
        public List<AccessoryEvent> detail_associated_events = new ArrayList<AccessoryEvent>();

        /**
         * The wrapped RecordingVideo starts with its own empty id list rather than null, so
         * addAccessoryEvent can append to it at once.
         */
        public RecordingVideoFull(long _id, long video_id, long event_id, String url, String thumbnail, int size, int length, long timestamp, boolean bookmark) {
            List<Long> associated_events = new ArrayList<Long>();
            this.video = new RecordingVideo(_id, video_id, event_id, url, thumbnail, size, length, timestamp, bookmark, associated_events);
        }

        /**
         * Appends the id to video.associated_events and the event to detail_associated_events, so
         * index k in one list matches index k in the other while both are changed only through
         * this method.
         */
        public void addAccessoryEvent(AccessoryEvent event) {
            this.video.associated_events.add(Long.valueOf(event.event_id));
            this.detail_associated_events.add(event);
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        List<RecordingVideoFull> li = new ArrayList<RecordingVideoFull>();
        // Starts with room for 8192 chars; larger bodies still fit because the builder grows as
        // needed.
        StringBuilder sb = new StringBuilder(8192);

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(hs));

            String nextLine = null;

            while ((nextLine = in.readLine()) != null) {
                sb.append(nextLine);
            }

            AppLog.debugTagged(TAG, "RecordingFullJsonParser: " + sb.toString());

            try {
                RecordingVideoFull recFull;

                org.json.JSONObject root = new org.json.JSONObject(sb.toString());

                String wht = root.optString("result");

                if (wht != null && wht.equals("ok")) {
                    li = new ArrayList<RecordingVideoFull>();
                    org.json.JSONArray arr_obj = root.optJSONArray("video_recordings");

                    for (int i = 0; arr_obj != null && i < arr_obj.length(); i++) {
                        org.json.JSONObject obj = arr_obj.getJSONObject(i);
                        // The stored _id is always -1 here; "id" is optional (0 when absent),
                        // while event_id, url, thumbnail, size, length, timestamp and bookmark
                        // throw if missing.
                        recFull = new RecordingVideoFull(-1L, obj.optLong("id"), obj.getLong("event_id"), obj.getString("url"),
                                obj.getString("thumbnail"), obj.getInt("size"), obj.getInt("length"), obj.getLong("timestamp"),
                                obj.getBoolean("bookmark"));

                        org.json.JSONArray detail_obj = obj.optJSONArray("detail_associated_events");
                        // Without a detail array the recording is still added, with empty id and
                        // event lists, and the object is only logged.
                        if (detail_obj != null) {
                            AppLog.silent(TAG, "associated size=" + detail_obj.length());
                            for (int j = 0; j < detail_obj.length(); j++) {
                                org.json.JSONObject detail_obj2 = detail_obj.getJSONObject(j);
                                AccessoryEvent ae = new AccessoryEvent(detail_obj2.getLong("id"), detail_obj2.getString("accessory_uid"),
                                        detail_obj2.getString("gateway_uid"), detail_obj2.getString("srv_type"), detail_obj2.getString("char_type"),
                                        detail_obj2.getString("value"), detail_obj2.getLong("timestamp"), detail_obj2.getBoolean("bookmark"));

                                recFull.addAccessoryEvent(ae);
                                AppLog.silent(TAG, "Detail: " + ae.event_id + ", " + ae.msg_value);
                            }
                        }
                        else {
                            AppLog.silent(TAG, "RecordingListJsonParser::parse(), " + obj.toString());
                        }

                        // The entry is added only after all its events, so a failure inside the
                        // event loop drops the whole recording rather than adding it half-built.
                        li.add(recFull);
                    }
                }
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }

        } finally {
            // Closing here makes this parser the owner of the stream; callers cannot read it
            // afterwards.
            hs.close();
        }

        return li;
    }
}
