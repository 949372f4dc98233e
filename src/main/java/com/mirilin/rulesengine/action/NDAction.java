/*
 * Base of all rule actions: a type string plus a params map, named "type" and "params" for Gson,
 * with subclasses supplying the JSON conversions.
 */
package com.mirilin.rulesengine.action;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NDAction {

    @SerializedName("type")
    protected String type;

    @SerializedName("params")
    protected Map<String, Object> params = new HashMap<>();

    public NDAction(String type) {
        this.type = type;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void putParams(String key, Object value) {
        this.params.put(key, value);
    }

    public abstract JSONObject toJSONObject() throws JSONException;

    public abstract String toJSONString();
}
