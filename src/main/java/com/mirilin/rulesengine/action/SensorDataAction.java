/*
 * Action driven by sensor data that adds an override_mode string to the inherited type and params.
 * The mode can be set from an enum or from a raw string.
 */
package com.mirilin.rulesengine.action;

import com.google.gson.annotations.SerializedName;
import com.mirilin.rulesengine.RuleSchema;
import com.mirilin.rulesengine.RuleWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorDataAction
        extends NDAction {

    @SerializedName("override_mode")
    public String override_mode;

    public SensorDataAction(String m_type) {
        super(m_type);
    }

    public void putParam(String key, Object value) {
        this.params.put(key, value);
    }

    /**
     * A value matching none of the three branches, including null, leaves the current mode
     * unchanged.
     */
    public void setOverrideMode(RuleSchema.OVERRIDE_MODES _mode) {
        if (RuleSchema.OVERRIDE_MODES.IN_STATE == _mode) {
            this.override_mode = "in-state";
        } else if (RuleSchema.OVERRIDE_MODES.ALWAYE == _mode) {
            this.override_mode = "always";
        } else if (RuleSchema.OVERRIDE_MODES.ONCE == _mode) {
            this.override_mode = "once";
        }
    }

    /**
     * Stores the string without checking it against the three known modes.
     */
    public void setOverrideMode(String override_mode) {
        this.override_mode = override_mode;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {

        // The output holds the params plus type; override_mode is not written here, and a param
        // named "type" is replaced by the action type.
        JSONObject object = RuleWrapper.mapToJSON(this.params);

        // set action 'type'
        object.put("type", this.type);

        return object;
    }

    @Override
    public String toJSONString() {

        return null;
    }

    private void parseContent(JSONObject content) throws JSONException {

    }

    /**
     * [TODO]: complete constructor for from JSONObject
     */
    public SensorDataAction(String m_type, JSONObject content)     {
        super(m_type);
        // A JSONException from parsing is printed and not passed on to the caller.
        try {
            this.parseContent(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
