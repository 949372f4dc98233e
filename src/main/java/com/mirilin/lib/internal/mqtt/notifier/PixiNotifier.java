/*
 * Shared base for Pixi notifiers: holds the name, battery and button IIDs and parses their JSON
 * "value" payloads, leaving subscriptions and message routing to subclasses.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PixiNotifier<T> extends BaseNotifier<T> {
    final long IID_PIXI_NAME = genIID("3e", "23");
    final long IID_PIXI_BATTERY = genIID("ff01", "68");
    final long IID_PIXI_BUTTON = genIID("ff01", "25");

    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        switch (command) {
            case "command_name":
                topic = clientId + "/" + IID_PIXI_NAME;
                break;
        }
        return topic;
    }

    /**
     * A missing or non-numeric "value" gives 0 here, and false in parseButtonClick.
     */
    int parseBatteryLevel(String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        return object.optInt("value");
    }

    boolean parseButtonClick(String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        return object.optBoolean("value");
    }
}
