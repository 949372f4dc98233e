/*
 * Wraps a trigger mode name so Gson writes it as an object with a type key.
 */
package com.mirilin.rulesengine;

import com.google.gson.annotations.SerializedName;

public class TriggerMode {

    @SerializedName("type")
    public String type;

    public TriggerMode(String type) {
        this.type = type;
    }
}
