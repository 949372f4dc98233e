/*
 * Parses a video recordings list into VideoRecordingEvent objects, each holding the gateway id
 * given at construction and the numeric ids from "associated_events". The stream is read line by
 * line, with each line logged, and then parsed as one object. A "failed" result gives an empty
 * list for "not found" and an error for any other reason. A missing "video_recordings" array gives
 * an empty list, and any JSONException clears the list and returns an error.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.VideoRecordingEvent;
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

public class RecordingListJsonParser extends JsonParser {
    private final String TAG = RecordingListJsonParser.class.getSimpleName();

    private final String gatewayId;

    public RecordingListJsonParser(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public RecordingListResult parse(InputStream inputStream) throws IOException, JsonParseException {
        List<VideoRecordingEvent> resultList = new ArrayList<>();

        StringBuilder buffer = new StringBuilder(8 * 1024);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            String line;
            while( (line = bReader.readLine()) != null ) {
                buffer.append(line);
                // Each raw line is logged as it is read, so a multi-line response appears as
                // several log entries.
                LogUtil.LOGD("RecordingListJsonParser", line);
            }

            JSONObject object = new JSONObject(buffer.toString());
            if(object.optString("result").equals("failed")) {
                String reason = object.optString("reason");
                if(reason.equals("not found")) {
                    return new RecordingListResult(resultList);
                }
                return new RecordingListResult(new IllegalArgumentException(reason));
            }
            JSONArray array = object.optJSONArray("video_recordings");
            for(int i=0; array != null && i < array.length(); ++i) {
                object = array.optJSONObject(i);
                JSONArray jsonArray_associated = object.optJSONArray("associated_events");
                // This stays null, not an empty list, when a recording has no "associated_events"
                // array, and it is passed to the event as-is.
                List<Long> list = null;
                if(jsonArray_associated != null) {
                     list = new ArrayList<>();
                    for (int n=0; n<jsonArray_associated.length(); ++n) {
                        // getLong throws JSONException for an entry that cannot be read as a
                        // number, and that fails the whole parse.
                        list.add(jsonArray_associated.getLong(n));
                    }
                } else {
                    LogUtil.LOGD(TAG, "RecordingListJsonParser::parse(), "+object.toString());
                }
                // The argument order differs from RecordingFullJsonParser: here the gateway id
                // comes before the response's "id".
                VideoRecordingEvent event = new VideoRecordingEvent(
                        -1L,
                        gatewayId,
                        object.optLong("id"),
                        object.optLong("event_id"),
                        object.optString("url"),
                        object.optString("thumbnail"),
                        object.optInt("size"),
                        object.optInt("length"),
                        object.optLong("timestamp"),
                        object.optBoolean("bookmark"),
                        list
                );
                resultList.add(event);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();

            resultList.clear();
            return new RecordingListResult(jsonException);

        } finally {
            inputStream.close();
        }

        return new RecordingListResult(resultList);
    }

    /**
     * Wraps either the list of recordings or the Throwable that ended parsing.
     */
    public static class RecordingListResult extends Parser.ParserResult<List<VideoRecordingEvent>> {
        public RecordingListResult(List<VideoRecordingEvent> result) {
            super(result);
        }

        public RecordingListResult(Throwable throwable) {
            super(throwable);
        }
    }
}
