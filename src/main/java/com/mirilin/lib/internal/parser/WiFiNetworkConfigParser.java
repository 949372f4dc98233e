/*
 * Turns a JSON response body into a Wi-Fi network configuration wrapped in a result object that
 * carries either the parsed value or the error. The stream is read fully into one string, parsed
 * once, and closed before returning. A body without a "network" key yields an empty configuration
 * rather than an error. Only JSON errors become error results; read failures are thrown to the
 * caller.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiNetworkConfigParser extends JsonParser {

    @Override
    public WiFiNetworkConfigResult parse(InputStream is) throws IOException, JsonParseException {
        WiFiNetworkConfigResult ret;
        StringBuilder sb = new StringBuilder();
        BufferedReader br =
                new BufferedReader(new InputStreamReader(is));
        String tmp;
        while ((tmp = br.readLine()) != null) sb.append(tmp);
        try {
            JSONObject root = new JSONObject(sb.toString());

            // The "network" key decides whether the body holds a configuration; the other fields
            // are read only when it is present.
            if (root.has("network")) {
                List<String> dns = new ArrayList<>();
                // An absent or non-array "dns" leaves the list empty instead of failing, so a
                // config without DNS servers still parses.
                JSONArray dns_json = root.optJSONArray("dns");
                if (dns_json != null) {
                    for (int i = 0; i < dns_json.length(); i++) {
                        dns.add(dns_json.getString(i));
                    }
                }

                // Every string field uses optString, so each missing key becomes an empty string
                // rather than null.
                Result.WiFiNetworkConfig result =
                        new Result.WiFiNetworkConfig(root.optString("ssid"),
                                root.optString("security"),
                                root.optString("passphrase"),
                                root.optString("ip"),
                                root.optString("subnet"),
                                root.optString("broadcast"),
                                root.optString("router"),
                                dns,
                                root.optString("network"));
                ret = new WiFiNetworkConfigResult(result);
            } else {
                // No "network" key gives a success result holding a default-constructed config,
                // not an error result.
                ret = new WiFiNetworkConfigResult(new Result.WiFiNetworkConfig());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The JSON exception becomes the error of the returned result, so callers check the
            // result instead of catching it.
            ret = new WiFiNetworkConfigResult(e);
        } finally {
            // Closing in finally releases the stream on both the success and error paths; an
            // IOException from close itself is thrown.
            is.close();
        }
        return ret;
    }

    /**
     * Pairs the two ways the parser ends: one constructor carries a parsed config, the other the
     * failure that stopped parsing.
     */
    public static class WiFiNetworkConfigResult extends Parser.ParserResult<Result.WiFiNetworkConfig> {

        public WiFiNetworkConfigResult(Result.WiFiNetworkConfig result) {
            super(result);
        }

        public WiFiNetworkConfigResult(Throwable error) {
            super(error);
        }
    }
}
