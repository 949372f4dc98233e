/*
 * Holds the JSON form of an accessory profile for Gson. Each @SerializedName ties a field to its
 * snake_case key. The free-form attributes map starts out null and is created on the first
 * putAttribute.
 */
package com.quavofen.ecogenie.cloudapi.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A java representation of The JSON object for accessory profile
 */
public class AccessoryProfile {
    @SerializedName("accessory_uuid")
    public String accessoryUuid;

    @SerializedName("device_uuid")
    public String deviceUuid;

    @SerializedName("accessory_name")
    public String accessoryName;

    @SerializedName("profile_type")
    public String profileType;

    @SerializedName("created_time")
    public String createdTime;

    @SerializedName("modified_time")
    public String modifiedTime;

    /**
     * Null until JSON supplies an attributes object or putAttribute is called.
     */
    @SerializedName("attributes")
    public Map<String, String> attributes;

    public AccessoryProfile() {
    }

    /**
     * Creates the map on first use. Putting a key that already exists overwrites its earlier
     * value.
     */
    public void putAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }
}
