/*
 * Parses a response into a Result.ArchiveResponse holding the name, version, url and size strings
 * from its "data" object. Any "status" other than 200 becomes an error carrying "message", and
 * that includes a missing status, which optInt reads as 0. A missing "data" object becomes an
 * "empty data" error. Invalid JSON also becomes an error result, and the stream is closed in
 * finally.
 */
package com.mirilin.lib.internal.parser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveJsonParser extends JsonParser {

    @Override
    public ArchiveJsonParser.ArchiveJsonParserParserResult parse(InputStream inputStream) throws IOException, JsonParseException {
        StringBuilder buffer = new StringBuilder();

        BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while( (line = bReader.readLine()) != null ) {
            buffer.append(line);
        }

        try {
            JSONObject rootObj = new JSONObject(buffer.toString());

            if(rootObj.optInt("status") != 200) {
                String reason = rootObj.optString("message");
                return new ArchiveJsonParser.ArchiveJsonParserParserResult(new IllegalArgumentException(reason));
            }

            JSONObject jo = rootObj.optJSONObject("data");

            if (jo == null) {
                return new ArchiveJsonParserParserResult(new IllegalArgumentException("empty data"));
            }

            // All four fields are read with optString, so absent keys give empty strings rather
            // than errors, and size stays a string.
            Result.ArchiveResponse response = new Result.ArchiveResponse();
            response.name = jo.optString("name");
            response.version = jo.optString("version");
            response.url = jo.optString("url");
            response.size = jo.optString("size");
            return new ArchiveJsonParserParserResult(response);

        } catch (JSONException e) {
            e.printStackTrace();
            return new ArchiveJsonParserParserResult(e);
        } finally {
            inputStream.close();
        }
    }

    /**
     * This is a non-static inner class, unlike the static result types in most of the other
     * parsers, so each instance is tied to an ArchiveJsonParser instance; parse can create it
     * directly, but outside code would need an enclosing parser.
     */
    public class ArchiveJsonParserParserResult extends Parser.ParserResult<Result.ArchiveResponse> {
        public ArchiveJsonParserParserResult(Result.ArchiveResponse result) {
            super(result);
        }

        public ArchiveJsonParserParserResult(Throwable throwable) {
            super(throwable);
        }
    }

}
