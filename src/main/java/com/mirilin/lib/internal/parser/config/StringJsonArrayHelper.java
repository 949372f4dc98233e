package com.mirilin.lib.internal.parser.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Converts between string lists of the gateway configs and JSON arrays of strings.
 */
class StringJsonArrayHelper {

    static JSONArray fromList(List<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }
        return array;
    }

    /** An absent array reads back as an empty list. */
    static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
