/*
 * Decodes MQTT messages from a motion-sensing Pixi device and builds the motion-sensitivity
 * command. Topics are a base topic plus a numeric interface id; updateMessage recovers that id
 * from the topic, reads the JSON payload and calls the matching notify method on the device, while
 * battery, button and name handling come from PixiNotifier. Commands other than sensitivity fall
 * through to the parent class.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * MotionPixi를 위한 노티파이어 클래스
 */
public final class MotionPixiNotifier extends PixiNotifier<NDMotionPixi> {

    /**
     * Ids from BaseNotifier.genIID are appended to topics in decimal and compared with the number
     * parsed back from an incoming topic.
     */
    private final long IID_PIXI_MOTION = BaseNotifier.genIID("ff01", "22");
    private final long IID_PIXI_MOTION_SENSITIVITY = BaseNotifier.genIID("ff01", "fe01");

    /**
     * 모션 감지 여부를 파싱
     */
    private boolean parseMotion(String payload) throws JSONException {
        // An absent value field gives false, so no motion is reported.
        JSONObject value = new JSONObject(payload);
        return value.optBoolean("value");
    }

    /**
     * 모션 감지 민감도를 파싱
     */
    private int parseSensitivity(String payload) throws JSONException {
        // An absent value field gives 0.
        JSONObject value = new JSONObject(payload);
        return value.optInt("value");
    }

    @Override
    public String createConfigWithPayload(String initiator, Object payload) throws JSONException {
        switch (initiator) {
            case "command_motion_sensitivity":
                // For a Sensitivity payload the body is {"value":code}, e.g. code 2 gives
                // {"value":2}; Locale.ROOT keeps the digits ASCII. Any other initiator or payload
                // type goes to PixiNotifier.
                if (payload instanceof NDMotionPixi.Sensitivity) {
                    return String.format(Locale.ROOT, "{\"value\":%d}", ((NDMotionPixi.Sensitivity) payload).getCode());
                }
                break;
        }
        return super.createConfigWithPayload(initiator, payload);
    }

    @Override
    public String getExecTopic(String baseTopic, String initiator) {
        switch (initiator) {
            case "command_motion_sensitivity":
                return baseTopic + "/" + IID_PIXI_MOTION_SENSITIVITY;
        }
        return super.getExecTopic(baseTopic, initiator);
    }

    @Override
    public String[] getNecessaryTopics(String baseTopic) {
        return new String[] {
                baseTopic + "/" + IID_PIXI_NAME,
        };
    }

    @Override
    public String[] getSensorDataTopics(String baseTopic) {
        return new String[] {
                baseTopic + "/" + IID_PIXI_BATTERY,
                baseTopic + "/" + IID_PIXI_MOTION,
                baseTopic + "/" + IID_PIXI_BUTTON,
                baseTopic + "/" + IID_PIXI_MOTION_SENSITIVITY,
        };
    }

    @Override
    public boolean updateMessage(NDMotionPixi device, String topic, MqttMessage message) throws JSONException {
        // Limit 2 splits at the first slash only, so "base/123" gives id 123, but "a/b/123" makes
        // Long.parseLong throw NumberFormatException and a topic without a slash fails on index 1.
        // The timestamp is read once before dispatch.
        String[] topicParts = topic.split("/", 2);
        long iid = Long.parseLong(topicParts[1]);
        long timeStamp = getTimestamp(message.toString());

        if (iid == IID_PIXI_BATTERY) {
            int battery = parseBatteryLevel(message.toString());
            device.notifyBatteryLevelChanged(battery);
        } else if (iid == IID_PIXI_BUTTON) {
            if (parseButtonClick(message.toString())) {
                device.notifyButtonClick(timeStamp);
            }
        } else if (iid == IID_PIXI_MOTION) {
            // A false motion value is still counted as handled.
            if (parseMotion(message.toString())) {
                device.notifyMotionDetected(timeStamp);
            }
        } else if (iid == IID_PIXI_NAME) {
            parseName(device, message.toString());
        } else if (iid == IID_PIXI_MOTION_SENSITIVITY) {
            int sensitivity = parseSensitivity(message.toString());
            device.notifySensitivityUpdated(sensitivity);
        } else {
            return false;
        }
        return true;
    }
}
