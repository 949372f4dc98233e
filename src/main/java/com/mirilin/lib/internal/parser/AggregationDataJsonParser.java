/*
 * Parses an aggregation query response into an AccessoryAggregationData that holds min, max, avg
 * and time values for each entry of "aggregation_results". The stream is read in full, and then
 * the "result" field decides the outcome. A "failed" result with the reason "not found" gives an
 * aggregation built with 0, and any other failure gives an error. Any value other than "ok" gives
 * the unfilled default object, while "ok" fills in the accessory id and the data entries. Invalid
 * JSON gives an error result.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.AccessoryAggregationData;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregationDataJsonParser extends JsonParser {


    @Override
    public AggregationDataQueryResult parse(InputStream inputStream) throws IOException, JsonParseException {
        // This default object is built with 30. It is returned unfilled when "result" is neither
        // "failed" nor "ok", and it stays empty when "aggregation_results" is missing.
        AccessoryAggregationData resultObject = new AccessoryAggregationData(30);
        StringBuilder buffer = new StringBuilder();
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while( (line = bReader.readLine()) != null ) {
            buffer.append(line);
        }

        try {
            JSONObject object = new JSONObject(buffer.toString());
            if(object.optString("result").equals("failed")) {
                String reason = object.optString("reason");
                if(reason.equals("not found")) {
                    return new AggregationDataQueryResult(new AccessoryAggregationData(0));
                }
                return new AggregationDataQueryResult(new IllegalArgumentException(reason));
            }

            // A missing "result" reads as an empty string, which is not "ok", so the unfilled
            // default object is returned.
            String result = object.optString("result");

            if(result == null || !result.equals("ok")) {
                return new AggregationDataQueryResult(resultObject);
            }

            JSONArray array = object.optJSONArray("aggregation_results");

            // optJSONArray gives null when the key is missing, and in that case accessory_id is
            // also left unset.
            if (array != null) {
                resultObject.accessory_id = object.optString("accessory_id");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.optJSONObject(i);
                    AccessoryAggregationData.AggregationData data = new AccessoryAggregationData.AggregationData();
                    // optDouble gives NaN for a missing or non-numeric key, while optLong gives 0
                    // for a missing "time".
                    data.setMin(jo.optDouble("min"));
                    data.setMax(jo.optDouble("max"));
                    data.setAvg(jo.optDouble("avg"));
                    data.setTime(jo.optLong("time"));

                    resultObject.addData(data);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return new AggregationDataQueryResult(e);
        } finally {
            // Runs after every return from the try block, including the early failure returns.
            inputStream.close();
        }
        return new AggregationDataQueryResult(resultObject);

    }

    public static class AggregationDataQueryResult extends Parser.ParserResult<AccessoryAggregationData> {
        public AggregationDataQueryResult(AccessoryAggregationData result) {
            super(result);
        }

        public AggregationDataQueryResult(Throwable throwable) {
            super(throwable);
        }
    }
}
