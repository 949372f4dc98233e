/*
 * Converts a gateway config of four fields to and from a flat JSON object whose keys match the
 * field names. Reading never fails on missing keys: strings default to empty and the interval to
 * 0.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDAlligateGateway;

import org.json.JSONObject;

public class AlligateConfigConverter implements ConfigConverter<NDAlligateGateway.AlligateConfig>{

    @Override
    public JSONObject fromConfig(NDAlligateGateway.AlligateConfig config) throws Exception{
        JSONObject root = new JSONObject();

        // In org.json, putting a null value removes the key, so a null field is simply left out of
        // the JSON.
        root.put("ownerId", config.ownerId);
        root.put("userId", config.userId);
        root.put("password",config.password);
        root.put("interval", config.interval);


        return root;
    }

    @Override
    public NDAlligateGateway.AlligateConfig toConfig(JSONObject root) throws Exception{
        NDAlligateGateway.AlligateConfig config =
                new NDAlligateGateway.AlligateConfig();

        // A key left out while writing comes back as an empty string, so a null ownerId
        // round-trips to "".
        config.ownerId = root.optString("ownerId");
        config.userId = root.optString("userId");
        config.password = root.optString("password");
        // optInt gives 0 for a missing or unparseable interval.
        config.interval = root.optInt("interval");

        return config;

    }
}
