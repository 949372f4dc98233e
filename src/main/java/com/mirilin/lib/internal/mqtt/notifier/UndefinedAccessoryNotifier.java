/*
 * Handles an accessory whose only topic is its name. The command topic for "command_name" and the
 * single subscribed topic are both the hardware address, a slash and IID_NAME. An incoming message
 * is applied only when its topic's number matches IID_NAME.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.internal.accessory.device.NDUndefinedAccessory;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;

public final class UndefinedAccessoryNotifier extends BaseNotifier<NDUndefinedAccessory> {
    private final long IID_NAME = BaseNotifier.genIID("3e", "23");

    @Override
    public String getExecTopic(String hardwareAddress, String commandName) {
        switch (commandName) {
            case "command_name":
                return hardwareAddress + "/" + IID_NAME;
            default:
                return null;
        }
    }


    @Override
    public String[] getNecessaryTopics(String hardwareAddress) {
        return new String[]{
                hardwareAddress + "/" + IID_NAME,
        };
    }

    @Override
    public boolean updateMessage(NDUndefinedAccessory accessory, String topic, MqttMessage message) throws JSONException {
        // Limit 2 keeps all text after the first slash. A topic with no slash throws
        // ArrayIndexOutOfBoundsException, and a remainder that is not a plain decimal number, such
        // as "123/x", throws NumberFormatException.
        String secondTopic = topic.split("/", 2)[1];
        long iid = Long.parseLong(secondTopic);

        if (iid == IID_NAME) {
            parseName(accessory, message.toString());
            return true;
        }
        return false;
    }

    @Override
    public String[] getSensorDataTopics(String hardwareAddress) {
        return new String[]{};
    }
}
