/*
 * Converts a radio gateway config to and from a flat JSON object with snake_case keys. Eight
 * scalar fields map one to one; the upload times list goes through a helper that turns a string
 * list into a JSON array and back. Reading uses optString and optInt, so missing keys give empty
 * strings or 0 rather than errors.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDLoraGateway;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoraConfigConverter implements ConfigConverter<NDLoraGateway.LoraConfig> {

    @Override
    public JSONObject fromConfig(NDLoraGateway.LoraConfig config) throws Exception {
        JSONObject root = new JSONObject();

        root.put("gateway_pid", config.gatewayPID);
        root.put("lora_id", config.loraId);
        root.put("lora_panid", config.loraPanId);
        root.put("lora_channel", config.loraChannel);
        root.put("lora_role", config.loraRole);
        root.put("master_id", config.masterId);
        root.put("slave_data_upload_interval", config.slaveDataUploadInterval);
        root.put("iis_domain", config.iisDomain);
        // The upload times are stored as a JSON array built by the helper, matching how toConfig
        // reads them back.
        root.put("upload_time", StringJsonArrayHelper.fromList(config.uploadTime));

        return root;
    }

    @Override
    public NDLoraGateway.LoraConfig toConfig(JSONObject root) throws Exception {
        NDLoraGateway.LoraConfig config = new NDLoraGateway.LoraConfig();

        config.gatewayPID = root.optString("gateway_pid");
        config.loraId = root.optString("lora_id");
        config.loraPanId = root.optString("lora_panid");
        config.loraChannel = root.optString("lora_channel");
        config.loraRole = root.optString("lora_role");
        config.masterId = root.optString("master_id");
        // The upload interval is the only integer field here; a missing or non-numeric value reads
        // as 0.
        config.slaveDataUploadInterval = root.optInt("slave_data_upload_interval");
        config.iisDomain = root.optString("iis_domain");

        // optJSONArray yields null when the key is absent or not an array, and that value goes to
        // the helper unchanged.
        JSONArray uploadTimeArray = root.optJSONArray("upload_time");

        // The times are appended to the list the new config already holds, so that list must exist
        // before this line.
        config.uploadTime.addAll(StringJsonArrayHelper.toList(uploadTimeArray));

        return config;
    }
}
