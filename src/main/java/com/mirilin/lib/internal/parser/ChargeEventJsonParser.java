/*
 * Parses an electricity plan response into ChargeEventData, which holds a time interval unit plus
 * a list of ChargeData charge periods, each with its cost entries and fee level. The full response
 * is read, logged in fixed-size pieces and parsed, and a "failed" result becomes an error carrying
 * its reason. Under "elePlan", the optional "timeIntervalUnit" string is mapped to the enum, and
 * each "charges" element becomes a ChargeData whose "costInfos" become CostInfo objects. An empty
 * charge list and any JSON error both give error results, so a successful result always holds at
 * least one charge.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.internal.event.ChargeData;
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

public class ChargeEventJsonParser extends JsonParser {

    /**
     * Holder returned on success; both fields are set only by the constructor and there are no
     * setters.
     */
    public static class ChargeEventData {
        private TimeIntervalUnit timeIntervalUnit;
        private List<ChargeData> chargeDataList;

        public static enum TimeIntervalUnit {
            DAY("day"),
            WEEK("week"),
            MONTH("month"),
            UNKNOWN("unknown");

            /**
             * _unit stores each constant's text, but toUnit matches string literals rather than
             * this field.
             */
            private String _unit;
            private TimeIntervalUnit(String unit) {
                this._unit = unit;
            }

            /**
             * Only the exact lowercase strings "day", "week" and "month" map to constants;
             * anything else, including other letter case, gives UNKNOWN, and a null argument
             * throws NullPointerException from the string switch.
             */
            public static TimeIntervalUnit toUnit(String unit) {
                switch (unit) {
                    case "day":
                        return DAY;
                    case "week":
                        return WEEK;
                    case "month":
                        return MONTH;
                    default:
                        return UNKNOWN;
                }
            }
        }

        public ChargeEventData(TimeIntervalUnit timeIntervalUnit, List<ChargeData> chargeDataList) {
            this.timeIntervalUnit = timeIntervalUnit;
            this.chargeDataList = chargeDataList;
        }

        public List<ChargeData> getChargeDataList() {
            return chargeDataList;
        }

        public TimeIntervalUnit getTimeIntervalUnit() {
            return timeIntervalUnit;
        }
    }

    @Override
    public ChargeEventParserResult parse(InputStream inputStream) throws IOException, JsonParseException {
        StringBuilder buffer = new StringBuilder(8 * 1024);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));


        String line;
        while( (line = bReader.readLine()) != null ) {
            buffer.append(line);
        }

        List<ChargeData> resultList = new ArrayList<>(0);
        // This stays UNKNOWN when "elePlan" has no "timeIntervalUnit" key.
        ChargeEventData.TimeIntervalUnit timeIntervalUnit = ChargeEventData.TimeIntervalUnit.UNKNOWN;

        try {
            // For example, an 800-character response is logged as pieces of 350, 350 and 100
            // characters: the first two passes cut off 350 each, and the last logs the remainder
            // and empties msg.
            int CHUNK_SIZE = 350;

            // Log the response in chunks of CHUNK_SIZE characters
            String msg = buffer.toString();
            while(msg.length() > 0) {
                if(msg.length() > CHUNK_SIZE) {
                    LogUtil.LOGD("ChargeEventResult", msg.substring(0, CHUNK_SIZE));
                    msg =  msg.substring(CHUNK_SIZE);
                } else {
                    LogUtil.LOGD("ChargeEventResult", msg);
                    msg = "";
                }
            }

            JSONObject object = new JSONObject(buffer.toString());
            // Here every "failed" response becomes an error, including one with a "not found"
            // reason, which the other list parsers return as empty data.
            if(object.optString("result").equals("failed")) {
                String reason = object.optString("reason");
                return new ChargeEventParserResult(new IllegalArgumentException(reason));
            }

            // getJSONObject, and the getJSONArray calls for "charges" and "costInfos", throw
            // JSONException when the key is missing, so a plan or charge that lacks one fails the
            // whole parse.
            JSONObject elePlanJsonObject = object.getJSONObject("elePlan");

            if(elePlanJsonObject.has("timeIntervalUnit")) {
                timeIntervalUnit = ChargeEventData.TimeIntervalUnit.toUnit(elePlanJsonObject.getString("timeIntervalUnit"));
            }

            JSONArray chargeJsonArray = elePlanJsonObject.getJSONArray("charges");
            for(int i = 0; i < chargeJsonArray.length(); i++) {
                JSONObject chargeJsonObject = chargeJsonArray.optJSONObject(i);

                ChargeData chargeData = new ChargeData();
                chargeData.setStartTime(chargeJsonObject.optLong("start"));
                chargeData.setEndTime(chargeJsonObject.optLong("end"));

                JSONArray costInfosJsonArray = chargeJsonObject.getJSONArray("costInfos");
                for(int j = 0; j < costInfosJsonArray.length(); j++) {
                    JSONObject costInfoJsonObject = costInfosJsonArray.optJSONObject(j);
                    ChargeData.CostInfo costInfo = new ChargeData.CostInfo();
                    costInfo.start = costInfoJsonObject.optLong("start");
                    costInfo.end = costInfoJsonObject.optLong("end");
                    // If "degree" or "cost" is absent, the value reads as the most negative double
                    // or float rather than 0.
                    costInfo.degree = costInfoJsonObject.optDouble("degree", -Double.MAX_VALUE);
                    costInfo.cost = (float)costInfoJsonObject.optDouble("cost", -Float.MAX_VALUE);

                    JSONObject feeJsonObject = costInfoJsonObject.optJSONObject("fee");
                    // A missing "fee" object is replaced by an empty one, so a FeeLevel is still
                    // created, with NaN for lower, upper and price and an empty unit.
                    if(feeJsonObject == null) {
                        feeJsonObject = new JSONObject();
                    }
                    ChargeData.CostInfo.FeeLevel feeLevel = new ChargeData.CostInfo.FeeLevel();
                    feeLevel.lower = (float)feeJsonObject.optDouble("lower");
                    feeLevel.upper = (float)feeJsonObject.optDouble("upper");
                    feeLevel.unit = feeJsonObject.optString("unit");
                    feeLevel.price = (float)feeJsonObject.optDouble("price");

                    costInfo.setFeeLevel(feeLevel);
                    chargeData.addCostInfo(costInfo);
                }

                resultList.add(chargeData);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            resultList.clear();
            return new ChargeEventParserResult(e1);
        } finally {
            inputStream.close();
        }

        // A plan with an empty "charges" array reaches this point with no entries and is reported
        // as an error rather than as an empty result.
        if(resultList.size() > 0) {
            return new ChargeEventParserResult(new ChargeEventData(timeIntervalUnit, resultList));
        }

        return new ChargeEventParserResult(new IllegalArgumentException("charge data list is empty"));
    }

    /**
     * This is a non-static inner class, so each instance belongs to a ChargeEventJsonParser
     * instance.
     */
    public class ChargeEventParserResult extends Parser.ParserResult<ChargeEventData> {
        public ChargeEventParserResult(ChargeEventData result) {
            super(result);
        }

        public ChargeEventParserResult(Throwable throwable) {
            super(throwable);
        }
    }
}
