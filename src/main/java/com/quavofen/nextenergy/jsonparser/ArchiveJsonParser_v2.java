/*
 * parse reads the stream line by line into one string, dropping the line breaks, and parses it
 * with org.json. It fills a CloudApiResponse with the status and message, plus an ArchiveResponse
 * when the status is 200 and a data object is present. The stream is closed once the text has been
 * parsed or rejected.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the OTA archive reply {status, message, data:{name, version, size, url}} into a
 * CloudApiResponse of ArchiveResponse. The data is set only for status 200.
 */
public class ArchiveJsonParser_v2 extends JsonParser {

    public static class ArchiveResponse {
        public String name;
        public String version;
        public String size;
        public String url;
    }

    @Override
    public CloudApiResponse<ArchiveResponse> parse(InputStream hs) throws IOException, JsonParseException {
        CloudApiResponse<ArchiveResponse> response = new CloudApiResponse<>();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(sb.toString());
            ArchiveResponse archive = null;
            org.json.JSONObject data = json.optJSONObject("data");
            // Any other status, or a missing data object, leaves data null. optInt gives 0 when
            // status is missing.
            if (json.optInt("status") == 200 && data != null) {
                archive = new ArchiveResponse();
                archive.name = data.optString("name");
                archive.version = data.optString("version");
                archive.size = data.optString("size");
                archive.url = data.optString("url");
            }
            // Status and message are set even when data is null, so a failed reply still carries
            // its message.
            response.setResponse(json.optInt("status"), json.optString("message"), archive);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } finally {
            hs.close();
        }
        return response;
    }
}
