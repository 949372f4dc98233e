/*
 * Converts a gas-meter settings config, an interval plus a list of meters, to and from JSON where
 * the meters form a "meter" array of objects. Each meter object carries five keys; fromConfig
 * writes them in list order and toConfig rebuilds the list in array order.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDLoraGateway;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoraGasSettingConfigConverter implements ConfigConverter<NDLoraGateway.LoraGasMeterSettingConfig>{

    @Override
    public JSONObject fromConfig(NDLoraGateway.LoraGasMeterSettingConfig config) throws Exception {
        JSONObject root = new JSONObject();

        // The interval is written beside the array, so it is restored separately from the meters.
        root.put("interval_time", config.intervalTime);

        JSONArray array = new JSONArray();

        // Each meter becomes one object in the array, so list order is kept; an empty list writes
        // an empty array.
        for (NDLoraGateway.LoraGasMeterSetting meter : config.meters) {
            JSONObject meterObj = new JSONObject();
            meterObj.put("seq",meter.seq);
            // The field Id is written under the lowercase key "id", which toConfig reads back.
            meterObj.put("id",meter.Id);
            meterObj.put("panid",meter.panId);
            meterObj.put("channel",meter.channel);
            meterObj.put("daddr",meter.daddr);
            array.put(meterObj);
        }
        root.put("meter",array);

        return root;
    }

    @Override
    public NDLoraGateway.LoraGasMeterSettingConfig toConfig(JSONObject root) throws Exception {
        NDLoraGateway.LoraGasMeterSettingConfig config =
                new NDLoraGateway.LoraGasMeterSettingConfig();

        // A missing interval reads as 0.
        config.intervalTime=root.optInt("interval_time");

        JSONArray array = root.optJSONArray("meter");

        // A missing "meter" array leaves the meters list empty without error.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // ends the whole conversion.
                JSONObject meterObj = array.getJSONObject(i);

                NDLoraGateway.LoraGasMeterSetting setting =
                        new NDLoraGateway.LoraGasMeterSetting();

                setting.seq = meterObj.optInt("seq");
                setting.Id = meterObj.optString("id");
                setting.panId = meterObj.optString("panid");
                setting.channel = meterObj.optString("channel");
                setting.daddr = meterObj.optString("daddr");

                // Meters are appended in array order, so a meter at index 2 stays third in the
                // list.
                config.meters.add(setting);
            }
        }

        return config;
    }
}
