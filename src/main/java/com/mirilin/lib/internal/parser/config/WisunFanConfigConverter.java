/*
 * Converts a Wi-SUN FAN config to and from JSON: three top-level strings, a nested "chan" object
 * with the channel range bounds, and an "allow" array of strings. Reading always creates a new
 * range and fills its bounds and the allow list only when the matching keys exist.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDMeterGateway;

import org.json.JSONArray;
import org.json.JSONObject;

public class WisunFanConfigConverter implements ConfigConverter<NDMeterGateway.WisunFanConfig> {

    @Override
    public JSONObject fromConfig(NDMeterGateway.WisunFanConfig config) throws Exception {
        JSONObject root = new JSONObject();
        root.put("role", config.role);
        root.put("mode", config.mode);
        root.put("rssi", config.rssi);
        // The channel bounds are nested under "chan", so toConfig reads them from that object.
        JSONObject chanObj = new JSONObject();
        chanObj.put("low",config.range.low);
        chanObj.put("high",config.range.high);
        root.put("chan", chanObj);
        // The allow list goes through the same string-list helper used by toConfig.
        root.put("allow", StringJsonArrayHelper.fromList(config.allow));

        return root;
    }

    @Override
    public NDMeterGateway.WisunFanConfig toConfig(JSONObject rootObj) throws Exception {

        NDMeterGateway.WisunFanConfig config = new NDMeterGateway.WisunFanConfig();
        config.role = rootObj.optString("role");
        config.mode = rootObj.optString("mode");
        config.rssi = rootObj.optString("rssi");

        // A range is always created, so config.range is never null after reading, even without
        // "chan".
        config.range = new NDMeterGateway.WisunChannelRange();

        // Without "chan" the bounds keep the new range's initial values.
        if (rootObj.has("chan")) {
            config.range.low = (rootObj.optJSONObject("chan").optString("low"));
            config.range.high = (rootObj.optJSONObject("chan").optString("high"));
        }

        // The allow strings are appended to the list the new config already holds; without "allow"
        // it keeps its initial contents.
        if (rootObj.has("allow")) {
            JSONArray array = rootObj.optJSONArray("allow");
            config.allow.addAll(StringJsonArrayHelper.toList(array));
        }

        return config;
    }
}
