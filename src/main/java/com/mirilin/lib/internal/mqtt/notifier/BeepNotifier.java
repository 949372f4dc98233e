/*
 * Routes MQTT traffic for a beep device. Its iids are derived once, at class load, from fixed
 * service and characteristic hex pairs. Topics are the device topic plus a slash and an iid,
 * except control commands, which go to a "controllers" suffix. Incoming messages are dispatched by
 * iid to battery, humidity/temperature or name handling, and any other iid is forwarded raw to the
 * device.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.internal.accessory.device.beep.NDBeep;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class BeepNotifier extends BaseNotifier<NDBeep> {
    private static final long IID_BEEP_NAME = BaseNotifier.genIID("3e", "23");
    private static final long IID_BEEP_IDENTIFY = BaseNotifier.genIID("7501", "fe05");
    private static final long IID_BEEP_KEY_MAP = BaseNotifier.genIID("7501", "fe08");
    public static final long IID_BEEP_COMMUNICATION = BaseNotifier.genIID("7501", "fe09");
    /**
     * For example, "7501" and "10" pad to "75010010", which is parsed as hex to 1962999824, so
     * humidity arrives on topic suffix "/1962999824".
     */
    private static final long IID_BEEP_HUMIDITY = BaseNotifier.genIID("7501", "10");
    private static final long IID_BEEP_TEMPERATURE = BaseNotifier.genIID("7501", "11");
    private static final long IID_BEEP_BATTERY = BaseNotifier.genIID("7501", "68");

    /**
     * Reads "value" as a double (NaN when absent) and passes it to the matching notify method;
     * other iids are ignored.
     */
    private void processTH(NDBeep beep, long iid, String message) throws JSONException {
        JSONObject obj = new JSONObject(message);
        String msgId = String.valueOf(obj.optLong("msg_id"));
        double thValue = obj.optDouble("value");
        String mStatus = String.valueOf(thValue);
        boolean exception = obj.optBoolean("triggered");

        if (iid == IID_BEEP_HUMIDITY) {
            beep.notifyHumidityUpdate(thValue);
        } else if (iid == IID_BEEP_TEMPERATURE) {
            beep.notifyTemperatureUpdate(thValue);
        }
    }

    @Override
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        switch (command) {
            // A String payload is returned as is, without the "value" wrapper; any other payload
            // falls through into default, where the base returns null for this command.
            case "command_beep_control": {
                if (payload instanceof String) {
                    return (String) payload;
                }
            }
            default: {
                return super.createConfigWithPayload(command, payload);
            }
        }
    }

    @Override
    public String getExecTopic(String topic, String command) {
        switch (command) {
            case "command_name": {
                return topic + "/" + IID_BEEP_NAME;
            }
            case "command_beep_control": {
                return topic + "/controllers";
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String[] getNecessaryTopics(String topic) {
        return new String[]{
                topic + "/" + BeepNotifier.IID_BEEP_NAME,
        };
    }

    @Override
    public String[] getSensorDataTopics(String topic) {
        // Identify, key map and communication have no dedicated handler, so updateMessage forwards
        // them raw.
        return new String[]{
                topic + "/" + BeepNotifier.IID_BEEP_HUMIDITY,
                topic + "/" + BeepNotifier.IID_BEEP_TEMPERATURE,
                topic + "/" + BeepNotifier.IID_BEEP_BATTERY,
                topic + "/" + BeepNotifier.IID_BEEP_IDENTIFY,
                topic + "/" + BeepNotifier.IID_BEEP_KEY_MAP,
                topic + "/" + BeepNotifier.IID_BEEP_COMMUNICATION,
        };
    }

    int parseBatteryLevel(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        // optInt gives 0 when "value" is missing or not numeric.
        return jsonObject.optInt("value");
    }

    @Override
    public boolean updateMessage(NDBeep accessory, String topic, MqttMessage message) throws JSONException {
        String[] topicSegments = topic.split("/", 2);
        // Everything after the first slash must be a decimal iid; otherwise Long.parseLong throws
        // NumberFormatException to the caller.
        long iid = Long.parseLong(topicSegments[1]);

        if (iid == BeepNotifier.IID_BEEP_BATTERY) {
            int batteryLevel = parseBatteryLevel(message.toString());
            accessory.notifyBatteryLevelChanged(batteryLevel);
        } else if ((iid == BeepNotifier.IID_BEEP_HUMIDITY) || (iid == BeepNotifier.IID_BEEP_TEMPERATURE)) {
            processTH(accessory, iid, message.toString());
        } else if (iid == BeepNotifier.IID_BEEP_NAME) {
            parseName(accessory, message.toString());
        } else {
            accessory.notifyRawMessageUpdate(topic, message);
        }
        // Returns true for every message, including those only forwarded raw.
        return true;
    }
}
