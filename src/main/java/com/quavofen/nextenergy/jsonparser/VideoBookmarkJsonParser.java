/*
 * Reports whether a bookmark request succeeded as a Boolean that is true only when the response's
 * "result" equals "ok". A missing key, any other value or malformed JSON gives false, with the
 * JSON error printed rather than thrown.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VideoBookmarkJsonParser extends JsonParser {

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        boolean bookmark_ok = false;
        StringBuilder sb = new StringBuilder(8192);
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));
        String nextLine = null;

        while ((nextLine = in.readLine()) != null) {
            sb.append(nextLine);
        }

        try {
            org.json.JSONObject root = new org.json.JSONObject(sb.toString());
            // optString returns an empty string for a missing key, so equals never sees null here.
            bookmark_ok = root.optString("result").equals("ok");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        // Autoboxed to Boolean to fit the Object return type.
        return bookmark_ok;
    }
}
