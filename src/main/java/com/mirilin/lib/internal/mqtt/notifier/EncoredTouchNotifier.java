/*
 * Decodes MQTT messages from a touch sensor and passes each reading to the matching
 * NDEncoredTouchSensor notify method. Topics are the type or accessory ID joined by "/" with the
 * decimal form of a long iid from genIID. updateMessage parses the suffix back to an iid and sends
 * the name iid to parseName. Otherwise it picks a double, int or Base64 binary decoder through the
 * three format checks. Only the name can be written, through getExecTopic.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.util.Base64;

import com.mirilin.lib.accessory.device.encored.NDEncoredTouchSensor;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class EncoredTouchNotifier extends BaseNotifier<NDEncoredTouchSensor> {

    private static final long IID_ENCORED_TOUCH_ACCELEROMETER = genIID("ff01", "fe24");
    private static final long IID_ENCORED_TOUCH_BATTERY = genIID("ff01", "68");
    private static final long IID_ENCORED_TOUCH_HUMIDITY = genIID("ff01", "10");
    private static final long IID_ENCORED_TOUCH_LIGHT = genIID("ff01", "fe23");
    private static final long IID_ENCORED_TOUCH_TEMPERATURE = genIID("ff01", "11");

    private static final long IID_ENCORED_TOUCH_NAME = genIID("3e", "23");

    private boolean formatBinary(long iid) {
        return iid == IID_ENCORED_TOUCH_ACCELEROMETER;
    }

    private boolean formatDouble(long iid) {
        return iid == IID_ENCORED_TOUCH_HUMIDITY || iid == IID_ENCORED_TOUCH_TEMPERATURE;
    }

    private boolean formatInt(long iid) {
        return iid == IID_ENCORED_TOUCH_LIGHT || iid == IID_ENCORED_TOUCH_BATTERY;
    }

    private void parseBinary(NDEncoredTouchSensor accessory, long iid, String message) throws JSONException {
        JSONObject body = new JSONObject(message);
        String payload = body.optString("value");
        long msgID = body.optLong("msg_id", -1);
        if (iid == IID_ENCORED_TOUCH_ACCELEROMETER) {
            byte[] values = Base64.decode(payload, Base64.NO_WRAP);
            // Three big-endian 16-bit axis values
            if (values.length == 6) {
                // The high byte keeps its sign through the shift while the low byte is masked to
                // 0..255, so each axis is a signed value from -32768 to 32767. For example, bytes
                // 0xFF,0xFE give -2 and 0x01,0x00 give 256. Any other decoded length is ignored
                // without notifying.
                int x = (values[0] << 8) | (values[1] & 0xFF);
                int y = (values[2] << 8) | (values[3] & 0xFF);
                int z = (values[4] << 8) | (values[5] & 0xFF);
                accessory.notifyAccelerometerUpdate(x, y, z);
            }
        }
    }

    private void processDouble(NDEncoredTouchSensor accessory, long iid, String message) throws JSONException {
        JSONObject body = new JSONObject(message);
        // optDouble yields NaN when "value" is missing or not numeric, and that NaN is still
        // passed on.
        double data = body.optDouble("value");
        if (iid == IID_ENCORED_TOUCH_HUMIDITY) {
            accessory.notifyHumidityUpdate(data);
        } else if (iid == IID_ENCORED_TOUCH_TEMPERATURE) {
            accessory.notifyTemperatureUpdate(data);
        }
    }

    private void processInt(NDEncoredTouchSensor accessory, long iid, String message) throws JSONException {
        JSONObject body = new JSONObject(message);
        // A missing or non-numeric "value" reads as 0 and is reported like a real reading.
        int data = body.optInt("value");

        if (iid == IID_ENCORED_TOUCH_LIGHT) {
            accessory.notifyAmbientLightUpdate(data);
        } else if (iid == IID_ENCORED_TOUCH_BATTERY) {
            accessory.notifyBatteryLevelChanged(data);
        }
    }

    @Override
    public String getExecTopic(String accessoryId, String command) {
        // Only the name is writable; every other command returns null, meaning no topic.
        switch (command) {
            case "command_name":
                return accessoryId + "/" + IID_ENCORED_TOUCH_NAME;
            default:
                return null;
        }
    }

    @Override
    public String[] getNecessaryTopics(String typeID) {
        return new String[] { typeID + "/" + IID_ENCORED_TOUCH_NAME };
    }

    @Override
    public String[] getSensorDataTopics(String typeID) {
        return new String[] {
                typeID + "/" + IID_ENCORED_TOUCH_HUMIDITY,
                typeID + "/" + IID_ENCORED_TOUCH_TEMPERATURE,
                typeID + "/" + IID_ENCORED_TOUCH_LIGHT,
                typeID + "/" + IID_ENCORED_TOUCH_ACCELEROMETER,
                typeID + "/" + IID_ENCORED_TOUCH_BATTERY };
    }

    @Override
    public boolean updateMessage(NDEncoredTouchSensor accessory, String topic, MqttMessage message) throws JSONException {
        String[] all = topic.split("/", 2);

        // A non-numeric suffix makes parseLong throw NumberFormatException, which is not caught
        // here and reaches the caller.
        long iid = Long.parseLong(all[1]);
        if (iid == IID_ENCORED_TOUCH_NAME) {
            parseName(accessory, message.toString());
            return true;
        }

        // The three format checks share no iid, so their order only decides which test runs first;
        // an iid matching none of them returns false.
        if (formatDouble(iid)) {
            processDouble(accessory, iid, message.toString());
            return true;
        }

        if (formatInt(iid)) {
            processInt(accessory, iid, message.toString());
            return true;
        }

        if (formatBinary(iid)) {
            parseBinary(accessory, iid, message.toString());
            return true;
        }

        return false;
    }
}
