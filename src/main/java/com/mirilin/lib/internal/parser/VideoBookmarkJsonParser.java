/*
 * Reads a whole response stream as text, parses it as a JSON object and returns true only when its
 * "result" field is the string "ok". Any JSON syntax error is printed and turned into false rather
 * than thrown, so callers only see exceptions from reading the stream.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBookmarkJsonParser extends JsonParser {

    @Override
    public Boolean parse(InputStream is) throws IOException, JsonParseException {
        StringBuilder sb = new StringBuilder(8 * 1024);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        // Lines are joined with their breaks dropped, which is harmless for JSON because line
        // breaks can only appear as whitespace between tokens.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        boolean result = false;
        try {
            JSONObject obj = new JSONObject(sb.toString());
            // optString gives an empty string for a missing key, so a body without "result" yields
            // false rather than a null pointer.
            String ret = obj.optString("result");
            result = ret.equals("ok");
        } catch (JSONException e) {
            // Malformed JSON ends here, leaving result at its initial false.
            e.printStackTrace();
        }
        return result;
    }

}
