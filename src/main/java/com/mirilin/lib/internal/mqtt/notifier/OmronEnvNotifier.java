/*
 * Decodes MQTT messages from an Omron environment sensor and forwards each reading to the device.
 * Topics are the base topic plus a numeric interface id; the name id is subscribed as necessary
 * and ten reading ids as sensor data. updateMessage recovers the id from the topic, handles the
 * name directly, and otherwise sorts the id into a double-valued or int-valued group whose
 * processor reads the JSON value field and calls the matching notify method.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Omron 환경 센서를 위한 노티파이어 클래스
 */
public class OmronEnvNotifier extends BaseNotifier<NDOmronEnvSensor> {

    /**
     * Each id is a long from genIID, appended to topics in decimal and compared with the number
     * parsed back from an incoming topic.
     */
    private static final long IID_OMRON_NAME = genIID("3e", "23");
    private static final long IID_OMRON_HUMIDITY = genIID("ef01", "10");
    private static final long IID_OMRON_TEMPERATURE = genIID("ef01", "11");
    private static final long IID_OMRON_AMBIEMT_LIGHT = genIID("ef01", "fe10");
    private static final long IID_OMRON_UV = genIID("ef01", "fe11");
    private static final long IID_OMRON_AIR_PRESSURE = genIID("ef01", "de13");
    private static final long IID_OMRON_SOUND_NOISE = genIID("ef01", "fe12");
    private static final long IID_OMRON_DISCOMFORT_INDEX = genIID("ef01", "fe13");
    private static final long IID_OMRON_HEATSTROKE_RISK = genIID("ef01", "fe14");
    private static final long IID_OMRON_RAW_DATA = genIID("ef01", "fe20");
    private static final long IID_OMRON_ERROR_STATUS = genIID("ef01", "fe21");
    private static final long IID_OMRON_BATTERY = genIID("ef01", "68");

    // double 값으로 전달되는 IID 목록
    private boolean formatDouble(long iid) {
        // Together with formatInt this splits the handled reading ids into two disjoint groups; an
        // id in neither group makes updateMessage return false.
        return  iid == IID_OMRON_HUMIDITY ||
                iid == IID_OMRON_TEMPERATURE ||
                iid == IID_OMRON_UV ||
                iid == IID_OMRON_AIR_PRESSURE ||
                iid == IID_OMRON_SOUND_NOISE ||
                iid == IID_OMRON_DISCOMFORT_INDEX ||
                iid == IID_OMRON_HEATSTROKE_RISK;
    }
    private boolean formatInt(long iid) {
        return  iid == IID_OMRON_ERROR_STATUS ||
                iid == IID_OMRON_AMBIEMT_LIGHT ||
                iid == IID_OMRON_BATTERY;
    }

    private void processDouble(NDOmronEnvSensor device, long iid, String payload) throws JSONException {
        JSONObject value = new JSONObject(payload);

        // A missing value field gives NaN, which is forwarded as is; e.g. {"value":23.5} on the
        // temperature topic calls notifyTemperatureUpdate(23.5).
        double result = value.optDouble("value");

        if (iid == IID_OMRON_HUMIDITY) {

            device.notifyHumidityUpdate(result);

        } else if (iid == IID_OMRON_TEMPERATURE) {

            device.notifyTemperatureUpdate(result);

        } else if (iid == IID_OMRON_UV) {

            device.notifyUVUpdate(result);

        } else if (iid == IID_OMRON_AIR_PRESSURE) {

            device.notifyAtmosphericPressureUpdate(result);

        } else if (iid == IID_OMRON_SOUND_NOISE) {

            device.notifySoundNoiseUpdate(result);

        } else if (iid == IID_OMRON_DISCOMFORT_INDEX) {

            device.notifyDiscomfortIndexUpdate(result);

        } else if (iid == IID_OMRON_HEATSTROKE_RISK) {

            device.notifyHeatstrokeRiskUpdate(result);
        }
    }

    private void processInt(NDOmronEnvSensor device, long iid, String payload) throws JSONException {
        JSONObject value = new JSONObject(payload);
        // A missing value field gives 0, which is forwarded like a real reading.
        int result = value.optInt("value");

        if (iid == IID_OMRON_ERROR_STATUS) {

            device.notifyErrorStatusUpdate(result);

        } else if (iid == IID_OMRON_AMBIEMT_LIGHT) {

            device.notifyAmbientLightUpdate(result);

        } else if (iid == IID_OMRON_BATTERY) {

            device.notifyBatteryLevelChanged(result);
        }
    }



    @Override
    public String[] getNecessaryTopics(String baseTopic) {
        return new String[] {
                baseTopic + "/" + IID_OMRON_NAME,
        };
    }

    @Override
    public String getExecTopic(String baseTopic, String initiator) {
        // Only the rename command has a topic; every other initiator gets null.
        switch (initiator) {
            case "command_name":
                return baseTopic + "/" + IID_OMRON_NAME;
        }
        return null;
    }

    @Override
    public String[] getSensorDataTopics(String baseTopic) {
        return new String[] {
            baseTopic + "/" + IID_OMRON_HUMIDITY,
            baseTopic + "/" + IID_OMRON_TEMPERATURE,
            baseTopic + "/" + IID_OMRON_AMBIEMT_LIGHT,
            baseTopic + "/" + IID_OMRON_UV,
            baseTopic + "/" + IID_OMRON_AIR_PRESSURE,
            baseTopic + "/" + IID_OMRON_SOUND_NOISE,
            baseTopic + "/" + IID_OMRON_DISCOMFORT_INDEX,
            baseTopic + "/" + IID_OMRON_HEATSTROKE_RISK,
            baseTopic + "/" + IID_OMRON_ERROR_STATUS,
            baseTopic + "/" + IID_OMRON_BATTERY
        };
    }

    @Override
    public boolean updateMessage(NDOmronEnvSensor device, String topic, MqttMessage message)
            throws JSONException {
        // Splitting at the first slash only turns "base/123" into id 123; a base topic with its
        // own slash leaves "b/123", which Long.parseLong rejects with NumberFormatException.
        String[] topicParts = topic.split("/", 2);
        long iid = Long.parseLong(topicParts[1]);

        if (iid == IID_OMRON_NAME) {

            parseName(device, message.toString());
            return true;

        } else if (formatDouble(iid)) {

            processDouble(device, iid, message.toString());

        } else if (formatInt(iid)) {

            processInt(device, iid, message.toString());

        } else {

            return false;
        }
        return true;
    }
}
