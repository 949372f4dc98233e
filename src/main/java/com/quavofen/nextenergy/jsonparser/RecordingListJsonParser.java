/*
 * Turns a recordings response into a list of RecordingVideo, one per element of "video_recordings"
 * when "result" is "ok". Each element's "associated_events" array of numbers becomes a list of
 * Long ids. The body is read line by line into one string and logged before parsing. Required
 * fields use get accessors, so a missing one raises JSONException, which is printed and swallowed;
 * the entries built before it are returned. RecordingFullJsonParser subclasses this, overrides
 * parse and reuses RecordingVideo as its wrapped type.
 */
package com.quavofen.nextenergy.jsonparser;

import app.log.AppLog;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class RecordingListJsonParser extends JsonParser {
    private final String TAG = "RecordingListParser";

    /**
     * Field bundle for both recording parsers; _id is -1 after parsing, and associated_events is
     * either null or a list that RecordingVideoFull appends to.
     */
    public static class RecordingVideo {
        public long _id;
        public long video_id;
        public long event_id;
        public String url;
        public String thumbnail;
        public int size;
        public int length;
        public long timestamp;
        public boolean bookmark;
        public List<Long> associated_events;

        public RecordingVideo(long _id, long video_id, long event_id, String url, String thumbnail, int size, int length, long timestamp, boolean bookmark, List<Long> associated_events) {
            this._id = _id;
            this.video_id = video_id;
            this.event_id = event_id;
            this.url = url;
            this.thumbnail = thumbnail;
            this.size = size;
            this.length = length;
            this.timestamp = timestamp;
            this.bookmark = bookmark;
            this.associated_events = associated_events;
        }
    }

    /**
     * Drains the stream in 1024-char chunks and closes it in finally, even when a read fails; a
     * null stream yields an empty string rather than an exception.
     */
    private String convertStreamToString(InputStream is)
            throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        // li starts empty, so a result other than "ok" returns an empty list, not null.
        List<RecordingVideo> li = new ArrayList<RecordingVideo>();
        StringBuilder sb = new StringBuilder(8192);
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        String nextLine = null;

        while ((nextLine = in.readLine()) != null) {
            sb.append(nextLine);
        }

        AppLog.info(TAG, sb.toString());

        try {
            RecordingVideo recVideo;

            org.json.JSONObject root = new org.json.JSONObject(sb.toString());

            String wht = root.optString("result");

            if (wht != null && wht.equals("ok")) {
                li = new ArrayList<RecordingVideo>();
                org.json.JSONArray arr_obj = root.optJSONArray("video_recordings");

                for (int i = 0;arr_obj != null && i < arr_obj.length();i++) {
                    org.json.JSONObject obj = arr_obj.getJSONObject(i);
                    // arr stays null when the element has no "associated_events" array, so a null
                    // id list means the key was absent, distinct from an empty array.
                    List<Long> arr = null;
                    org.json.JSONArray ass_list_obj = obj.optJSONArray("associated_events");

                    if (ass_list_obj != null) {
                        arr = new ArrayList<Long>();

                        for (int j = 0; j < ass_list_obj.length(); j++) {
                            // getLong throws for a non-numeric element, which abandons the rest of
                            // the parse, not just this recording.
                            arr.add(ass_list_obj.getLong(j));
                        }
                    }
                    else {
                        AppLog.silent(TAG, "RecordingListJsonParser: " + obj.toString());
                    }

                    // For {"id":7,"event_id":3,...} this yields _id -1, video_id 7 and event_id 3;
                    // a missing "id" gives video_id 0 through optLong, while a missing "url"
                    // throws.
                    recVideo = new RecordingVideo(-1L, obj.optLong("id"), obj.getLong("event_id"), obj.getString("url"), obj.getString("thumbnail"),
                            obj.getInt("size"), obj.getInt("length"), obj.getLong("timestamp"), obj.getBoolean("bookmark"), arr);
                    li.add(recVideo);
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        return li;
    }
}
