/*
 * Reads the whole stream and returns it parsed as one JSONObject, checking no fields and leaving
 * their meaning to the caller. Text that is not a JSON object, such as a JSON array or empty
 * input, becomes an error result holding the JSONException. The stream is closed in finally after
 * either outcome.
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

public class GenericJsonObjectParser extends JsonParser {

    @Override
    public JsonObjectResult parse(InputStream inputStream) throws IOException, JsonParseException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while( (line = bReader.readLine()) != null ) {
            buffer.append(line);
        }

        try {
            JSONObject resultObject = new JSONObject(buffer.toString());
            return new JsonObjectResult(resultObject);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return new JsonObjectResult(e1);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Wraps either the parsed JSONObject or the Throwable raised while parsing it.
     */
    public static class JsonObjectResult extends Parser.ParserResult<JSONObject> {
        public JsonObjectResult(JSONObject result) {
            super(result);
        }

        public JsonObjectResult(Throwable throwable) {
            super(throwable);
        }
    }
}
