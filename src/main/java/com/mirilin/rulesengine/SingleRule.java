/*
 * Holds one rule: an id, a trigger and an ordered list of actions, which toJSON writes out as a
 * JSON object under the keys id, trigger and action.
 */
package com.mirilin.rulesengine;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.mirilin.rulesengine.action.NDAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleRule {

    @SerializedName("id")
    private String id = null;

    @SerializedName("trigger")
    private Trigger trigger;

    @SerializedName("action")
    private ArrayList<NDAction> action = new ArrayList<>();

    public void addAction(NDAction action) {
        this.action.add(action);
    }

    public String getRuleId() {
        return id;
    }

    /**
     * Requires a trigger to have been set, since it delegates to it.
     */
    public String getSensorId() {
        return trigger.getSensorId();
    }

    public Trigger getTrigger() {
        return trigger;
    }

    /**
     * Null and empty ids throw an IllegalArgumentException and leave the previous id in place.
     */
    public void setRuleId(String rule_id) throws IllegalArgumentException {
        if (rule_id != null && !rule_id.isEmpty()) {
            this.id = rule_id;
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public JSONObject toJSON() throws JSONException {
        Gson gson = new Gson();

        JSONObject rootObj = new JSONObject();
        rootObj.put("id", this.id);

        JSONObject triggerObj = this.trigger.toJSON();
        rootObj.put("trigger", triggerObj);

        JSONArray jsonArray = new JSONArray();
        // Gson serializes each action by its runtime class, so subclass fields such as
        // override_mode are included; the string is then reparsed into an org.json object.
        for(NDAction act : action) {
            String json = gson.toJson(act);
            JSONObject jsonObj = new JSONObject(json);
            jsonArray.put(jsonObj);

        }
        rootObj.put("action", jsonArray);

        return rootObj;
    }
}
