/*
 * Parses one smart meter's settings from a response with "status", "message" and a "data" object,
 * and returns them in a CloudApiResponse with the status and message. The body is read into a
 * builder held as a field, logged, then read with get accessors only. The stream is closed in
 * finally on every path.
 */
package com.quavofen.nextenergy.jsonparser;

import app.log.AppLog;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;

/**
 * Unlike its siblings, this parser lets a JSON error propagate (as JsonParseException), and every
 * field is required.
 */
public class SmartMeterJsonParser extends JsonParser {

    /**
     * Per-call working state stored on the instance; each parse overwrites status, message and
     * response and reuses sb.
     */
    private final String TAG = "SMJsonParser";
    private String response;
    private int status;
    private String message;
    private String line = "";
    private StringBuilder sb = new StringBuilder();

    /**
     * SerializedName keys match the JSON, though parse fills these fields by hand with org.json.
     */
    public static class SmartMeterSettings {
        @SerializedName("device_uuid")
        public String device_uuid;

        @SerializedName("smart_meter_uuid")
        public String smart_meter_uuid;

        @SerializedName("smart_meter_name")
        public String smart_meter_name;

        @SerializedName("electricity_plan_id")
        public int electricity_plan_id;

        @SerializedName("service_address")
        public String service_address;

        @SerializedName("created_time")
        public String created_time;
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        // The settings object is attached through setResponse only after every field has been
        // read.
        CloudApiResponse response_json = new CloudApiResponse<SmartMeterSettings>();

        try {

            BufferedReader in = new BufferedReader(new InputStreamReader(hs));
            // Clearing the shared builder keeps text from an earlier call out of this parse.
            sb.setLength(0);
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            response = sb.toString();
            AppLog.info(TAG, "parse(): " + response);
            org.json.JSONObject rootJson = new org.json.JSONObject(response);

            // status and message are required even for an error status, and data is read
            // regardless of status, so an error body without data throws.
            this.status = rootJson.getInt("status");
            this.message = rootJson.getString("message");

            // parse json
            org.json.JSONObject data = rootJson.getJSONObject("data");
            SmartMeterSettings smartMeterSettings = new SmartMeterSettings();
            smartMeterSettings.device_uuid = data.getString("device_uuid");
            smartMeterSettings.smart_meter_uuid = data.getString("smart_meter_uuid");
            smartMeterSettings.smart_meter_name = data.getString("smart_meter_name");
            // getInt fails on a non-numeric value, which fails the whole parse.
            smartMeterSettings.electricity_plan_id = data.getInt("electricity_plan_id");
            smartMeterSettings.service_address = data.getString("service_address");
            smartMeterSettings.created_time = data.getString("created_time");

            //set the response object
            response_json.setResponse(status, message, smartMeterSettings);

        } catch (JSONException e) {
            // Wrapping keeps to the declared exception types, with the org.json error as its
            // cause.
            throw new JsonParseException(e);
        } finally {
            hs.close();
        }

        return response_json;
    }

}
