/*
 * Describes the condition side of a rule: the sensor, service and characteristic it watches, a
 * list of single-key comparison values, and an extra map. Setters write operator, reason, mode and
 * disable_default into extra, and the matching getters read them back. toJSON emits all parts as
 * one object, and valuesToMap flattens the value list into a single map for lookups by comparison
 * key.
 */
package com.mirilin.rulesengine;

import app.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {

    @SerializedName("service_type")
    private String service_type;
    @SerializedName("charact_type")
    private String charact_type;
    @SerializedName("sensor_id")
    private String sensor_id;

    @SerializedName("value")
    private List<TriggerValue> value = new ArrayList<>();

    @SerializedName("extra")
    private Map<String, Object> extra = new HashMap<>();

    /**
     * service_type and charact_type are stored upper-cased, so both must be non-null.
     */
    public Trigger(String sensor_id, String service_type, String charact_type) {
        this.sensor_id = sensor_id;
        this.service_type = service_type.toUpperCase();
        this.charact_type = charact_type.toUpperCase();
    }

    /**
     * Appends in argument order; a call with no arguments adds nothing.
     */
    public void addValue(TriggerValue... sva) {
        if (sva.length > 0) {
            for (int i = 0; i < sva.length; i++) {
                value.add(sva[i]);
            }
        }
    }

    public String getCharactType() {
        return charact_type;
    }

    /**
     * Returns null until setOperator has been called.
     */
    public String getOperator(){
        return (String)extra.get("operator");
    }

    public String getReason(){
        return (String)extra.get("trigger_reason");
    }

    public String getSensorId() {
        return sensor_id;
    }

    public String getServiceType() {
        return service_type;
    }

    public List<TriggerValue> getValue() {
        return value;
    }

    public void setDisableDefault(boolean disable_default) {
        extra.put("disable_default", disable_default);
    }

    /**
     * A mode matching none of these three branches, including null, leaves any earlier mode in
     * extra unchanged.
     */
    public void setMode(RuleSchema.TRIGGER_MODES mode) {
        if (RuleSchema.TRIGGER_MODES.ONCE == mode) {
            extra.put("mode", new TriggerMode("once"));
        } else if (RuleSchema.TRIGGER_MODES.IN_STATE == mode) {
            extra.put("mode", new TriggerMode("in-state"));
        } else if (RuleSchema.TRIGGER_MODES.ALWAYE == mode) {
            extra.put("mode", new TriggerMode("always"));
        }
    }

    public void setOperator(String operator) {
        extra.put("operator", operator);
    }

    public void setReason(String reason) {
        extra.put("trigger_reason", reason);
    }

    public JSONObject toJSON() throws JSONException{

        Gson gson = new Gson();
        JSONObject rooObj = new JSONObject();
        rooObj.put("sensor_id", this.sensor_id);
        rooObj.put("service_type", this.service_type);
        rooObj.put("charact_type", this.charact_type);

        JSONArray valArray = new JSONArray();
        for(TriggerValue val : value) {
            // Each value goes through Gson and back into an org.json object so the array holds
            // objects rather than strings.
            String json = gson.toJson(val);
            JSONObject jsonObj = new JSONObject(json);
            valArray.put(jsonObj);
        }
        rooObj.put("value", valArray);

        JSONObject extraObj = RuleWrapper.mapToJSON(extra);

        rooObj.put("extra", extraObj);

        return rooObj;
    }

    /**
     * Returns null for an empty list; otherwise merges every entry, so [{LT:18},{GT:30}] becomes
     * {LT=18, GT=30} and a repeated key keeps its last value.
     */
    public Map<String, Object> valuesToMap() {
        Map<String, Object> values = null;
        if (value != null && !value.isEmpty()) {
            AppLog.debugTagged("Debug", value.toString() + "");
            values = new HashMap<>();
            for (int i = 0; i < value.size(); i++) {
                Map<String, Object> vo = value.get(i);
                for (String key :
                        vo.keySet()) {
                    values.put(key, vo.get(key));
                }
            }
        }
        return values;

    }
}
