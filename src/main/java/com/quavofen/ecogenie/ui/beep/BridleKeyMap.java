package com.quavofen.ecogenie.ui.beep;

import com.mirilin.rulesengine.RuleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.log.AppLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** BridleKeyMap holds the bridle device id, model name, database version and key entries reported
 *  by the Beep device. */
public class BridleKeyMap {

    private String modelName;
    private String databaseVersion;
    private int bridleDeviceId;
    private List<Map<String, Object>> keyEntries = new ArrayList<Map<String, Object>>();

    /**
     * Private, so callers must use fromJson. A failed parse throws instead of returning a partly
     * filled map.
     */
    private BridleKeyMap(final String jsonMsg) throws JSONException {
        parseJson(jsonMsg);
    }

    public static BridleKeyMap fromJson(final String jsonMsg) throws JSONException {
        return new BridleKeyMap(jsonMsg);
    }

    /** The Bridle Device ID of the Beep device. */
    public int getBridleDeviceId() {
        return bridleDeviceId;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * Builds a new list on each call, empty when there are no entries. Each entry needs an Integer
     * "index", or unboxing throws.
     */
    final public List<BeepKey> buildKeyList() {
        List<BeepKey> keyList = new ArrayList<BeepKey>();
        if (keyEntries != null) {
            for (Map<String, Object> item : keyEntries) {
                BeepKey key = null;
                int index = (Integer) item.get("index");
                String name = (String) item.get("description");
                key = new BeepKey(index, name);
                keyList.add(key);
            }
        }
        return keyList;
    }

    public String getModelName() {
        return modelName;
    }

    public boolean isUnknownDevice() {
        return 65534 == bridleDeviceId;
    }

    public boolean hasNoKeys() {
        // True when the message had no "value" array or an empty one.
        return keyEntries == null || keyEntries != null && keyEntries.isEmpty();
    }

    public boolean isSpecialDevice() {
        return 21366 == bridleDeviceId;
    }

    /** Parse the json message with the key_map, retrieve the device model name and version. */
    private void parseJson(final String jsonMsg) throws JSONException {
        AppLog.debugTagged("Beep", "BridleKeyMap::parse(): " + jsonMsg);

        JSONObject jObj = new JSONObject(jsonMsg);
        // bridle_device_id and model_name are required and throw if missing. database_version and
        // value are optional.
        this.bridleDeviceId = jObj.getInt("bridle_device_id");
        this.modelName = jObj.getString("model_name");
        this.databaseVersion = jObj.optString("database_version");
        JSONArray jsonEntries = jObj.optJSONArray("value");

        if (jsonEntries != null) {
            for (int i = 0; i < jsonEntries.length(); i++) {
                // Each element must be a JSON object, or getJSONObject throws and the whole parse
                // fails.
                JSONObject jsonMap = jsonEntries.getJSONObject(i);
                // Converted to a plain map so buildKeyList and BeepAirConConfig can read "index",
                // "description" and "ac_config".
                Map<String, Object> map = RuleWrapper.toMap(jsonMap);
                keyEntries.add(map);
            }
        }
    }

    /** Returns the air-conditioner configuration of the first key entry that has one, or null. */
    public final BeepAirConConfig getAirConConfig() {
        // Every entry checked before the match must hold an Integer "index", because it is unboxed
        // before the ac_config test.
        AppLog.debugTagged("Beep", "getAirConConfig()");
        BeepAirConConfig airConfig = null;
        List<Map<String, Object>> keyList = keyEntries;

        if (keyList != null) {
            for (Map<String, Object> item : keyList) {
                int index = (Integer) item.get("index");
                String indexDescription = (String) item.get("description");
                AppLog.debugTagged("Beep", "getAirConConfig(): " + index);
                if (item.containsKey("ac_config")) {
                    airConfig = new BeepAirConConfig(item);
                    break;
                }
            }
        }
        return airConfig;
    }

}
