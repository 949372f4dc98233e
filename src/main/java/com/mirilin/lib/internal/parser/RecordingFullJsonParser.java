/*
 * Parses a video recordings response into VideoRecordingFullEvent objects. Each event carries the
 * gateway id given at construction and the accessory events listed under
 * "detail_associated_events". The stream is read and logged in full, and then a "failed" result
 * gives an empty list for "not found" and an error for any other reason. A missing
 * "video_recordings" array gives an empty list. Any JSONException clears the list and returns an
 * error, and the stream is closed in finally.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.event.VideoRecordingFullEvent;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.parser.jsonparser.JsonParser;
import com.mirilin.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingFullJsonParser extends JsonParser {
    private final String TAG = "ecogenie";

    /**
     * Passed into every event that parse builds, since no gateway field of a recording element is
     * read.
     */
    private final String gatewayId;

    public RecordingFullJsonParser(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public RecordingFullResult parse(InputStream inputStream) throws IOException, JsonParseException {

        List<VideoRecordingFullEvent> resultList = new ArrayList<>(0);

        StringBuilder buffer = new StringBuilder(8 * 1024);

        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bReader.readLine()) != null) {
                buffer.append(line);
            }
            LogUtil.LOGD(TAG, "RecordingFullJsonParser: "+buffer.toString());

            JSONObject object;
            try {
                object = new JSONObject(buffer.toString());
                if (object.optString("result").equals("failed")) {
                    String reason = object.optString("reason");
                    if (reason.equals("not found")) {
                        return new RecordingFullResult(resultList);
                    }
                    return new RecordingFullResult(new IllegalArgumentException(reason));
                }
                JSONArray array = object.optJSONArray("video_recordings");
                // The null check inside the loop condition makes a missing array behave like an
                // empty one.
                for (int i = 0; array != null && i < array.length(); ++i) {
                    // The same variable is reused for the root, each recording and then each
                    // associated event, so after the inner loop it refers to the last associated
                    // event rather than the recording.
                    object = array.optJSONObject(i);
                    // -1L is passed first for every event; the response fields follow in the order
                    // id, gateway id, event_id, url, thumbnail, size, length, timestamp and
                    // bookmark.
                    VideoRecordingFullEvent event = new VideoRecordingFullEvent(
                            -1L,
                            object.optLong("id"),
                            gatewayId,
                            object.optLong("event_id"),
                            object.optString("url"),
                            object.optString("thumbnail"),
                            object.optInt("size"),
                            object.optInt("length"),
                            object.optLong("timestamp"),
                            object.optBoolean("bookmark")
                    );

                    JSONArray associatedArray = object.optJSONArray("detail_associated_events");
                    if(associatedArray != null) {
                        LogUtil.LOGD(TAG, "associated size="+associatedArray.length());
                        for (int j = 0; j < associatedArray.length(); ++j) {
                            // getJSONObject throws JSONException for an entry that is not an
                            // object, which aborts the whole parse, whereas optJSONObject in the
                            // outer loop returns null instead.
                            object = associatedArray.getJSONObject(j);
                            AccessoryEvent ae = new AccessoryEvent(
                                    object.optLong("id"),
                                    object.optString("accessory_uid"),
                                    object.optString("gateway_uid"),
                                    object.optString("srv_type"),
                                    object.optString("char_type"),
                                    object.optString("value"),
                                    object.optLong("timestamp"),
                                    object.optBoolean("bookmark"));
                            event.addAccessoryEvent(ae);
                            LogUtil.LOGD(TAG, "Detail: " + ae.event_id + ", "+ ae.msg_value);
                        }
                    } else {
                        // Here object still refers to the recording element, because no associated
                        // event has been read for it.
                        LogUtil.LOGD(TAG, "RecordingFullJsonParser::parse(), "+object.toString());
                    }

                    resultList.add(event);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();

                resultList.clear();
                return new RecordingFullResult(jsonException);

            }
        } finally {
            inputStream.close();
        }
        return new RecordingFullResult(resultList);
    }

    /**
     * Wraps either the list of recordings or the Throwable that ended parsing.
     */
    public static class RecordingFullResult extends Parser.ParserResult<List<VideoRecordingFullEvent>> {
        public RecordingFullResult(List<VideoRecordingFullEvent> result) {
            super(result);
        }

        public RecordingFullResult(Throwable throwable) {
            super(throwable);
        }
    }
}
