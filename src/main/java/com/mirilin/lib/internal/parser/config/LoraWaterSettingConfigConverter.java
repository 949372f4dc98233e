/*
 * Converts a water-meter settings config to and from JSON, holding only a "meter" array where each
 * element carries a sequence number and an id. Unlike the gas converter there is no interval;
 * writing and reading touch only these two keys per meter.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDLoraGateway;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoraWaterSettingConfigConverter implements ConfigConverter<NDLoraGateway.LoraWaterMeterSettingConfig> {

    @Override
    public JSONObject fromConfig(NDLoraGateway.LoraWaterMeterSettingConfig config) throws Exception{
        JSONObject root = new JSONObject();


        JSONArray array = new JSONArray();

        // Only seq and Id are written for each meter, so any other data on a meter is not saved.
        for (NDLoraGateway.LoraMeterSetting meter : config.meters) {
            JSONObject meterObj = new JSONObject();
            meterObj.put("seq",meter.seq);
            meterObj.put("id",meter.Id);
            array.put(meterObj);
        }
        // The array is written even when empty, so the key is always there.
        root.put("meter",array);

        return root;
    }

    @Override
    public NDLoraGateway.LoraWaterMeterSettingConfig toConfig(JSONObject root) throws Exception{
        NDLoraGateway.LoraWaterMeterSettingConfig config =
                new NDLoraGateway.LoraWaterMeterSettingConfig();

        JSONArray array = root.optJSONArray("meter");

        // An absent array leaves the meters list empty.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws JSONException and stops the conversion.
                JSONObject meterObj = array.getJSONObject(i);

                NDLoraGateway.LoraWaterMeterSetting setting =
                        new NDLoraGateway.LoraWaterMeterSetting();

                // A missing seq reads as 0 and a missing id as an empty string.
                setting.seq = meterObj.optInt("seq");
                setting.Id = meterObj.optString("id");

                config.meters.add(setting);
            }
        }

        return config;
    }
}
