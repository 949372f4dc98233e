/*
 * Reads a JSON response from a stream and turns its "accessory_events" array into a list of
 * AccessoryEvent objects wrapped in an AccessoryEventResult. The whole stream is joined into one
 * string before parsing, and the "result" field is checked first: a "failed" result whose reason
 * is "not found" gives an empty list, and any other failure reason gives an error result. Each
 * array element becomes one event, with an optional "triggered" flag set afterwards, and a
 * repeated event id at the end of the list is dropped. JSON errors give an error result, and the
 * stream is closed on every exit path.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.AccessoryEvent;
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

public class AccessoryEventJsonParser extends JsonParser {
    private final String TAG = AccessoryEventJsonParser.class.getSimpleName();

    @Override
    public AccessoryEventResult parse(InputStream inputStream) throws IOException, JsonParseException {

        List<AccessoryEvent> resultList = new ArrayList<>();
        // Lines are appended without their line breaks, which JSON parsing does not need; the
        // capacity is only an initial size hint of 8192 characters.
        StringBuilder buffer = new StringBuilder(8 * 1024);

        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while( (line = bReader.readLine()) != null ) {
                buffer.append(line);
            }

            JSONObject object = new JSONObject(buffer.toString());
            // optString gives an empty string for a missing "result", so a response without that
            // field goes on to the event array.
            if(object.optString("result").equals("failed")) {
                String reason = object.optString("reason");
                if(reason.equals("not found")) {
                    return new AccessoryEventResult(resultList);
                }
                return new AccessoryEventResult(new IllegalArgumentException(reason));
            }
            // getJSONArray throws JSONException if "accessory_events" is absent or is not an
            // array, and the catch below turns that into an error result.
            JSONArray array = object.getJSONArray("accessory_events");
            AccessoryEvent e;
            for(int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                e = new AccessoryEvent(
                        jo.optLong("id"),
                        jo.optString("accessory_uid"),
                        jo.optString("gateway_uid"),
                        jo.optString("srv_type"),
                        jo.optString("char_type"),
                        jo.optString("value"),
                        jo.optLong("timestamp"),
                        jo.optBoolean("bookmark")
                );
                // has() is checked because optBoolean gives false for a missing key, which could
                // not be told apart from an explicit false; setTriggered also receives the raw
                // element JSON.
                if (jo.has("triggered")) {
                    e.setTriggered(jo.optBoolean("triggered"), jo.toString());
                    LogUtil.LOGD("AccessoryEvent","triggered: "+ jo.toString());
                }

                resultList.add(e);
            }


            // Drop the last event if it repeats the event id of the one before it.
            if (  resultList != null  &&  resultList.size() >= 2  )
            {
                // Only the final two entries are compared: event_id values 5, 7, 7 lose the last
                // 7, but 5, 7, 5 keep all three.
                AccessoryEvent eventNew = resultList.get(resultList.size() - 1);
                AccessoryEvent eventOld = resultList.get(resultList.size() - 2);
                if (eventNew.event_id == eventOld.event_id)
                {
                    resultList.remove(resultList.size() - 1);
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            resultList.clear();
            return new AccessoryEventResult(e1);
        } finally {
            // This also runs on the early returns above and when readLine throws an IOException,
            // which still reaches the caller.
            inputStream.close();
        }
        return new AccessoryEventResult(resultList);
    }

    /**
     * Ties the event list type to Parser.ParserResult; one constructor takes the parsed list, the
     * other a Throwable for failures.
     */
    public static class AccessoryEventResult extends Parser.ParserResult<List<AccessoryEvent>> {
        public AccessoryEventResult(List<AccessoryEvent> result) {
            super(result);
        }

        public AccessoryEventResult(Throwable throwable) {
            super(throwable);
        }
    }
}
