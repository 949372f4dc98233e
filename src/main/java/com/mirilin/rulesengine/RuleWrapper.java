package com.mirilin.rulesengine;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts rule and schedule JSON to plain maps and lists and back.
 */
public class RuleWrapper {

    /** JSON null (JSONObject.NULL) gives an empty map. */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (json != JSONObject.NULL) {
            map = toMap(json);
        }
        return map;
    }

    /** Nested objects become maps and nested arrays lists, at every depth. */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }

    /**
     * Values may be maps, lists, numbers, strings or the rule objects (TriggerMode, TriggerValue),
     * which are written with their field names.
     */
    public static JSONObject mapToJSON(Map<String, Object> map) throws JSONException {
        return new JSONObject(new Gson().toJson(map));
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }
}
