/*
 * Persists one ThresholdRule per hostId as Gson JSON in the private SaleEnergyAlertSetting
 * preferences file. saveSettings serializes the rule, and loadSettings parses it back through
 * ThresholdParser. clearSettings overwrites the entry with an empty JSON object instead of
 * removing the key, so an unknown host and a cleared host both load from {}.
 */
package com.quavofen.ecogenie.ui.dashboard.saleenergy.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.parser.ThresholdParser;

import com.google.gson.Gson;
import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleEnergyAlertStorage {
    public static void saveSettings(Context context, String hostId, ThresholdRule settings) {
        SharedPreferences prefs = context.getSharedPreferences("SaleEnergyAlertSetting", Context.MODE_PRIVATE);
        final String valueJson = new Gson().toJson(settings);
        prefs.edit().putString(hostId, valueJson).apply();
    }

    /**
     * Stored JSON that cannot be parsed is logged and replaced by a default-constructed
     * ThresholdRule.
     */
    public static ThresholdRule loadSettings(Context context, String hostId) {
        SharedPreferences prefs = context.getSharedPreferences("SaleEnergyAlertSetting", Context.MODE_PRIVATE);
        String valueJson = prefs.getString(hostId, "{}");
        try {
            JSONObject jsonObject = new JSONObject(valueJson);
            return new ThresholdParser().parseData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return new ThresholdRule();
        }
    }

    public static void clearSettings(Context context, String hostId) {
        context.getSharedPreferences("SaleEnergyAlertSetting", Context.MODE_PRIVATE)
                .edit().putString(hostId, "{}").apply();
    }
}
