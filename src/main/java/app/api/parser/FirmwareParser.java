/*
 * Maps the data object of a firmware query onto a GatewayFirmwareInfo, or returns null when the
 * object is empty.
 */
package app.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;

/**
 * This class is the parser for querying firmware information.
 */
public class FirmwareParser extends ApiResultParser<GatewayFirmwareInfo> {

    @Override
    public GatewayFirmwareInfo parseData(JSONObject json) throws JSONException {
        GatewayFirmwareInfo fi = null;
        if (json.length() > 0) {
            fi = new GatewayFirmwareInfo();
            // The first four keys are required and throw JSONException when absent; only customer
            // is optional.
            fi.setNote(json.getString("name"));
            fi.setFirmwareVersion(json.getString("version"));
            fi.setName(json.getString("size"));
            fi.setUuid(json.getString("url"));
            if (json.has("customer")) {
                fi.setAlias(json.getString("customer"));
            }
        }
        return fi;
    }
}
