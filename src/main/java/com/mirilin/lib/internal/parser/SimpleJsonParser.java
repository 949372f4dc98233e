/*
 * Checks one status field of a JSON response by comparing the field named by key with the success
 * text given at construction, ignoring case. A match gives a true result. Any other value becomes
 * an error whose message is that value, and invalid JSON becomes an error holding the
 * JSONException.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJsonParser extends JsonParser {

    /**
     * Both are set once by the constructor: key names the JSON field, and success is the value
     * counted as success.
     */
    final String key, success;
    public SimpleJsonParser(String key, String successStatus) {
        this.key = key;
        success = successStatus;
    }

    @Override
    public SimpleJsonResult parse(InputStream inputStream) throws IOException, JsonParseException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while( (line = bReader.readLine()) != null ) {
            buffer.append(line);
        }

        try {
            JSONObject object = new JSONObject(buffer.toString());
            // optString reads a missing field as an empty string instead of throwing.
            String status = object.optString(key);
            // equalsIgnoreCase treats values such as "OK" and "ok" as the same.
            if(status.equalsIgnoreCase(success)) {
                return new SimpleJsonResult(true);
            }
            // The failure is a plain Exception whose message is the status value that was
            // received.
            return new SimpleJsonResult(new Exception(status));
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new SimpleJsonResult(e1);
        } finally {
            inputStream.close();
        }
    }

    /**
     * parse only builds this result with true or with a Throwable, never with false.
     */
    public static class SimpleJsonResult extends Parser.ParserResult<Boolean> {
        public SimpleJsonResult(Boolean result) {
            super(result);
        }

        public SimpleJsonResult(Throwable throwable) {
            super(throwable);
        }
    }
}
