/*
 * Reads the stream line by line into one string and copies status and message from the parsed JSON
 * into a GenericResponse. Its getData is overridden to return null, since this reply carries no
 * data.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a reply that carries only status and message. Unreadable JSON leaves status 0.
 */
public class GenericApiJsonParser extends JsonParser {

    public static class GenericResponse extends NDCloudResponse {
        @Override
        public <T> T getData() {
            return null;
        }
    }

    @Override
    public GenericResponse parse(InputStream hs) throws IOException, JsonParseException {
        GenericResponse response = new GenericResponse();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(sb.toString());
            // optInt and optString fall back to 0 and an empty string when a key is missing.
            response.status = json.optInt("status");
            response.message = json.optString("message");
        } catch (org.json.JSONException e) {
            // Parse errors are only logged, and status and message are left unset.
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not the text parsed.
            hs.close();
        }
        return response;
    }
}
