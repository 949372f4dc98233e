/*
 * Reads the whole response stream into one string, logs it, and turns a JSON object whose "result"
 * is "ok" into a list of RecordingVideoInfo, one per element of "video_recordings". Every field is
 * read with an opt accessor, so a missing field yields its default (empty string, 0 or false)
 * instead of an error. A malformed document is printed and swallowed.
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

public class RecordingFileJsonParser extends JsonParser {
    private final String TAG = "RecordingFileJsonParser";

    /**
     * Only code inside RecordingFileJsonParser can create instances, since the constructor is
     * private.
     */
    public static class RecordingVideoInfo {
        public String event_id;
        public String url;
        public long size;
        public int length;
        public boolean bookmark;

        private RecordingVideoInfo(String eventId, String url, long size, int length, boolean bookmark) {
            this.event_id = eventId;
            this.url = url;
            this.size = size;
            this.length = length;
            this.bookmark = bookmark;
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException, JsonParseException{
        ArrayList<RecordingVideoInfo> arr = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        String nextLine = null;

        // readLine drops line terminators, so the lines are joined with nothing between them.
        while ((nextLine = in.readLine()) != null) {
            sb.append(nextLine);
        }
        AppLog.debugTagged("ecogenie", TAG + sb.toString());

        try {
            org.json.JSONObject root = new org.json.JSONObject(sb.toString());

            String wht = root.optString("result");

            // Any other result, including a missing key that optString turns into an empty string,
            // leaves arr null.
            if (wht != null && wht.equals("ok")) {
                arr = new ArrayList<RecordingVideoInfo>();
                org.json.JSONArray arr_obj = root.optJSONArray("video_recordings");

                // The null check sits in the loop condition, so an absent "video_recordings" gives
                // an empty list rather than null.
                for (int i = 0;arr_obj != null && i < arr_obj.length();i++) {
                    org.json.JSONObject obj = arr_obj.getJSONObject(i);

                    arr.add(new RecordingVideoInfo(obj.optString("event_id"), obj.optString("url"), obj.optLong("size"), obj.optInt("length"), obj.optBoolean("bookmark")));
                }
            }
        } catch (org.json.JSONException e) {
            // On failure arr keeps what it held: null if the root never parsed, or the entries
            // added before the failing element.
            e.printStackTrace();
        }

        // The caller receives an ArrayList<RecordingVideoInfo> or null.
        return arr;
    }
}
