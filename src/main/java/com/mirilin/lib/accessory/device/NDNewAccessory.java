/*
 * Record parsed from a JSON string describing a newly found accessory, stamped with its creation
 * time so isTimeout can report when it is more than 30 seconds old.
 */
package com.mirilin.lib.accessory.device;

import org.json.JSONException;
import org.json.JSONObject;

public class NDNewAccessory
{
    public String uuid;
    public String name;
    public String transport;
    public String protocol;
    public int signalStrength;
    public int deviceId;
    public boolean connected = false;

    public final long timestamp;

    private final static String UUID = "uuid";
    private final static String NAME = "name";
    private final static String TRANSPORT = "transport";
    private final static String PROTOCOL = "protocol";
    private final static String SIGNAL_STRENGTH = "signalStrength";
    private final static String DEVICE_ID = "deviceId";

    public NDNewAccessory(String jsonString) throws JSONException
    {
        JSONObject json = new JSONObject(jsonString);
        // getString and getInt throw JSONException when a key is missing or cannot be converted,
        // so construction fails as a whole.
        this.uuid = json.getString(UUID);
        this.name = json.getString(NAME);
        this.transport = json.getString(TRANSPORT);
        this.protocol = json.getString(PROTOCOL);
        this.signalStrength = json.getInt(SIGNAL_STRENGTH);
        // Unlike the other keys, a missing deviceId does not throw; optInt yields 0.
        this.deviceId = json.optInt(DEVICE_ID);

        this.timestamp = System.currentTimeMillis();
    }

    public boolean isTimeout()
    {
        return System.currentTimeMillis() - timestamp > 30000;
    }
}
