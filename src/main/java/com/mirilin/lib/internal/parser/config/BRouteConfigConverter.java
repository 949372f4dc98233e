/*
 * Maps a meter-credential config to JSON and back, keeping the user id and password inside a
 * nested "meter" object while the interval sits at the top level. Reading falls back to defaults
 * instead of failing when keys are missing.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDLoraGateway;

import org.json.JSONObject;

public class BRouteConfigConverter implements ConfigConverter<NDLoraGateway.LoraBRouteSettingConfig> {

    @Override
    public JSONObject fromConfig(NDLoraGateway.LoraBRouteSettingConfig config) throws Exception{
        JSONObject root = new JSONObject();
        // The credentials are grouped under "meter", so toConfig has to read them from that nested
        // object.
        JSONObject meterObj = new JSONObject();
        meterObj.put("user_id", config.bRouteId);
        meterObj.put("password",config.bRoutePassword);
        root.put("meter", meterObj);
        root.put("interval_time",config.intervalTime);

        return root;
    }

    @Override
    public NDLoraGateway.LoraBRouteSettingConfig toConfig(JSONObject root) throws Exception{
        NDLoraGateway.LoraBRouteSettingConfig config =
                new NDLoraGateway.LoraBRouteSettingConfig();
        // A missing interval reads as 0.
        config.intervalTime = root.optInt("interval_time");
        JSONObject obj = root.optJSONObject("meter");
        // Without a "meter" object both credential fields keep whatever values the new config
        // starts with.
        if (obj != null) {
            config.bRouteId = obj.optString("user_id");
            config.bRoutePassword = obj.optString("password");
        }
        return config;

    }
}
