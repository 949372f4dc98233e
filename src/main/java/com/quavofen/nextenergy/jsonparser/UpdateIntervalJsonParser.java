/*
 * Maps the response straight onto an UpdateIntervalResponse with Gson, streaming from the reader,
 * and closes the stream in finally. Missing keys leave result null and update_interval 0;
 * malformed JSON propagates as a JsonParseException.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateIntervalJsonParser extends JsonParser{

    public static class UpdateIntervalResponse {
        public String result;
        public int update_interval;
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{

        try {
            Gson gson = new Gson();
            InputStreamReader disconn_reader = new InputStreamReader(hs);
            return gson.fromJson(new BufferedReader(disconn_reader), UpdateIntervalResponse.class);
        } finally {
            hs.close();
        }
    }
}
