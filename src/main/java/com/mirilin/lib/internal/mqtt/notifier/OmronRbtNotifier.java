/*
 * Routes MQTT messages for an Omron environment sensor accessory. Each topic is the client id, a
 * slash and a decimal IID, and updateMessage parses that IID and dispatches on its value.
 * formatDouble and formatInt decide whether the JSON reading is read as a double or an int, and
 * processDouble or processInt then call the matching notify method on the accessory. The
 * subscription lists are built from the same constants, so a new reading needs its constant in
 * getSensorDataTopics, one format check and one process branch.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class OmronRbtNotifier extends BaseNotifier<NDOmronRbtSensor> {
    /**
     * IIDs are compared by value in updateMessage and the process methods, so if two constants
     * were equal the first matching branch would win.
     */
    private static final long IID_OMRON_RBT_NAME = genIID("3e", "23");

    private static final long IID_OMRON_RBT_HUMIDITY = genIID("ef02", "10");
    private static final long IID_OMRON_RBT_TEMPERATURE = genIID("ef02", "11");
    private static final long IID_OMRON_RBT_AMBIEMT_LIGHT = genIID("ef02", "fe10");
    private static final long IID_OMRON_RBT_AIR_PRESSURE = genIID("ef02", "de13");
    private static final long IID_OMRON_RBT_SOUND_NOISE = genIID("ef02", "fe12");
    private static final long IID_OMRON_RBT_DISCOMFORT_INDEX = genIID("ef02", "fe13");
    private static final long IID_OMRON_RBT_HEATSTROKE_RISK = genIID("ef02", "fe14");
    private static final long IID_OMRON_RBT_ERROR_STATUS = genIID("ef02", "fe21");
    private static final long IID_OMRON_RBT_ETVOC = genIID("ef02", "fe15");
    private static final long IID_OMRON_RBT_ECO2 = genIID("ef02", "fe16");

    /**
     * updateMessage checks this set before formatInt, so an IID in both sets would be handled as a
     * double.
     */
    private boolean formatDouble(long iid) {
        return iid == IID_OMRON_RBT_HUMIDITY ||
                iid == IID_OMRON_RBT_TEMPERATURE ||
                iid == IID_OMRON_RBT_AIR_PRESSURE ||
                iid == IID_OMRON_RBT_SOUND_NOISE ||
                iid == IID_OMRON_RBT_DISCOMFORT_INDEX ||
                iid == IID_OMRON_RBT_HEATSTROKE_RISK;
    }

    private boolean formatInt(long iid) {
        return iid == IID_OMRON_RBT_ERROR_STATUS ||
                iid == IID_OMRON_RBT_AMBIEMT_LIGHT ||
                iid == IID_OMRON_RBT_ETVOC ||
                iid == IID_OMRON_RBT_ECO2;
    }

    /**
     * optDouble yields NaN when the payload has no numeric "value", and that NaN is passed to the
     * accessory unchanged.
     */
    private void processDouble(NDOmronRbtSensor accessory, long iid, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        double value = object.optDouble("value");
        if (iid == IID_OMRON_RBT_HUMIDITY) {
            accessory.notifyHumidityUpdate(value);
        } else if (iid == IID_OMRON_RBT_TEMPERATURE) {
            accessory.notifyTemperatureUpdate(value);
        } else if (iid == IID_OMRON_RBT_AIR_PRESSURE) {
            accessory.notifyAtmosphericPressureUpdate(value);
        } else if (iid == IID_OMRON_RBT_SOUND_NOISE) {
            accessory.notifySoundNoiseUpdate(value);
        } else if (iid == IID_OMRON_RBT_DISCOMFORT_INDEX) {
            accessory.notifyDiscomfortIndexUpdate(value);
        } else if (iid == IID_OMRON_RBT_HEATSTROKE_RISK) {
            accessory.notifyHeatstrokeRiskUpdate(value);
        }
    }

    /**
     * optInt yields 0 when "value" is missing or not numeric, so a missing reading reaches the
     * accessory as 0.
     */
    private void processInt(NDOmronRbtSensor accessory, long iid, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        int value = object.optInt("value");
        long msgId = object.optLong("msg_id", -1);
        if (iid == IID_OMRON_RBT_ERROR_STATUS) {
            accessory.notifyErrorStatusUpdate(value);
        } else if (iid == IID_OMRON_RBT_AMBIEMT_LIGHT) {
            accessory.notifyAmbientLightUpdate(value);
        } else if (iid == IID_OMRON_RBT_ETVOC) {
            accessory.notifyETVOCValueUpdate(value);
        } else if (iid == IID_OMRON_RBT_ECO2) {
            accessory.notifyECO2ValueUpdate(value);
        }
    }

    /**
     * Only "command_name" maps to a topic and any other command returns null; a null command
     * throws from the string switch.
     */
    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        switch (command) {
            case "command_name":
                topic = clientId + "/" + IID_OMRON_RBT_NAME;
                break;
        }
        return topic;
    }

    @Override
    public String[] getNecessaryTopics(String clientId) {
        return new String[]{clientId + "/" + IID_OMRON_RBT_NAME};
    }

    /**
     * One topic per constant accepted by formatDouble or formatInt; the name topic comes from
     * getNecessaryTopics.
     */
    @Override
    public String[] getSensorDataTopics(String clientId) {
        return new String[]{
                clientId + "/" + IID_OMRON_RBT_HUMIDITY,
                clientId + "/" + IID_OMRON_RBT_TEMPERATURE,
                clientId + "/" + IID_OMRON_RBT_AMBIEMT_LIGHT,
                clientId + "/" + IID_OMRON_RBT_AIR_PRESSURE,
                clientId + "/" + IID_OMRON_RBT_SOUND_NOISE,
                clientId + "/" + IID_OMRON_RBT_DISCOMFORT_INDEX,
                clientId + "/" + IID_OMRON_RBT_HEATSTROKE_RISK,
                clientId + "/" + IID_OMRON_RBT_ERROR_STATUS,
                clientId + "/" + IID_OMRON_RBT_ETVOC,
                clientId + "/" + IID_OMRON_RBT_ECO2,
        };
    }

    /**
     * Returns true for any recognised IID and false otherwise. The text after the first slash must
     * be a decimal long: "abc/1234" parses 1234, while a non-numeric suffix throws
     * NumberFormatException to the caller.
     */
    @Override
    public boolean updateMessage(NDOmronRbtSensor accessory, String topic, MqttMessage msg) throws JSONException {
        boolean hasUpdated = true;

        long iid = Long.parseLong(topic.split("/", 2)[1]);
        if (iid == IID_OMRON_RBT_NAME) {
            parseName(accessory, msg.toString());
        } else if (formatDouble(iid)) {
            processDouble(accessory, iid, msg.toString());
        } else if (formatInt(iid)) {
            processInt(accessory, iid, msg.toString());
        } else {
            hasUpdated = false;
        }
        return hasUpdated;
    }
}
