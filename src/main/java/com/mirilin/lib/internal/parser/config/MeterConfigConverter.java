/*
 * Converts a gateway metering config to and from JSON. The config holds an upload URL, a time zone
 * and three settings blocks of the same shape, for electric, water and gas meters, stored under
 * "smart_meter", "water_meter" and "gas_meter". The two private helpers map one settings block
 * each way and are shared by all three meter types. On writing, each block also gets a fixed
 * "protocol_type" string, which toConfig does not read.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDMeterGateway;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeterConfigConverter implements ConfigConverter<NDMeterGateway.MeterConfig> {

    /**
     * A null object, which happens when a meter section is missing, gives a default-constructed
     * setting, so the config never holds null settings after toConfig.
     */
    private NDMeterGateway.MeterSetting createSetting(JSONObject object) {
        NDMeterGateway.MeterSetting setting = new NDMeterGateway.MeterSetting();
        if (object != null) {
            // Integer fields default to 0 and string fields to empty when absent.
            setting.uploadInterval = object.optInt("upload_interval");
            setting.delayReadTime = object.optInt("delay_read_time");
            setting.timeout = object.optInt("timeout");
            setting.retryTime = object.optInt("retry_time");
            setting.failDelayTime = object.optInt("fail_delay_time");
            setting.alignmentTime = object.optString("alignment_time");
            setting.syncTime = object.optString("sync_time");

            JSONArray meterListArray = object.optJSONArray("meter_list");
            // The list is appended to the one the new setting already holds; an absent array is
            // passed to the helper as null.
            setting.meterList.addAll(StringJsonArrayHelper.toList(meterListArray));
        }
        return setting;
    }

    /**
     * Writes the same keys that createSetting reads, so a block round-trips, except that
     * protocol_type is added by the caller.
     */
    private JSONObject createSettingJson(NDMeterGateway.MeterSetting setting) throws Exception{
        JSONObject settingObject = new JSONObject();
        settingObject.put("upload_interval", setting.uploadInterval);
        settingObject.put("delay_read_time", setting.delayReadTime);
        settingObject.put("timeout", setting.timeout);
        settingObject.put("retry_time", setting.retryTime);
        settingObject.put("fail_delay_time",setting.failDelayTime);
        settingObject.put("alignment_time",setting.alignmentTime);
        settingObject.put("sync_time", setting.syncTime);
        settingObject.put("meter_list",StringJsonArrayHelper.fromList(setting.meterList));
        return settingObject;
    }


    @Override
    public JSONObject fromConfig(NDMeterGateway.MeterConfig config) throws Exception{

        JSONObject root = new JSONObject();

        root.put("upload_url", config.uploadUrl);
        root.put("timezone",config.timezone);

        // The electric meter block is tagged "rs485", and the water and gas blocks below "ubus";
        // these tags are fixed and not taken from the config.
        JSONObject smObj = createSettingJson(config.elecMeterSetting);
        smObj.put("protocol_type", "rs485");
        root.put("smart_meter",smObj);

        JSONObject wmObj = createSettingJson(config.waterMeterSetting);
        wmObj.put("protocol_type","ubus");
        root.put("water_meter", wmObj);

        JSONObject gmObj = createSettingJson(config.gasMeterSetting);
        gmObj.put("protocol_type","ubus");
        root.put("gas_meter",gmObj);

        return root;
    }

    @Override
    public NDMeterGateway.MeterConfig toConfig(JSONObject root) throws Exception{
        NDMeterGateway.MeterConfig config = new NDMeterGateway.MeterConfig();

        JSONObject smObj = root.optJSONObject("smart_meter");
        JSONObject wmObj = root.optJSONObject("water_meter");
        JSONObject gmObj = root.optJSONObject("gas_meter");


        // The explicit "" default is the same one optString uses for a missing key.
        config.uploadUrl = root.optString("upload_url","");
        config.timezone=root.optString("timezone");

        // Each missing section still yields a setting, because createSetting handles null.
        config.elecMeterSetting = createSetting(smObj);
        config.waterMeterSetting = createSetting(wmObj);
        config.gasMeterSetting = createSetting(gmObj);

        return config;
    }
}
