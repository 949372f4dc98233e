/*
 * Handles a thermo pixi's MQTT traffic, reusing PixiNotifier's battery, button and name IIDs and
 * adding temperature and humidity IIDs. updateMessage turns the numeric subtopic into an IID and
 * routes the payload to the matching notify call, with processTH decoding the JSON for temperature
 * and humidity.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThermoPixiNotifier extends PixiNotifier<NDThermoPixi> {
    /**
     * Computed per instance by genIID; updateMessage matches incoming IIDs against these values
     * with ==.
     */
    private final long IID_PIXI_TEMPERATURE = genIID("ff01", "11");
    private final long IID_PIXI_HUMIDITY = genIID("ff01", "10");
    private final long IID_PIXI_TEMPERATURE_SD = genIID("ff01", "fe02");
    private final long IID_PIXI_HUMIDITY_SD = genIID("ff01", "fe03");

    /**
     * A payload that is not JSON throws JSONException; a missing key gives NaN or false. Any id
     * other than humidity or temperature is ignored.
     */
    private void processTH(NDThermoPixi accessory, long id, String msg) throws JSONException {
        JSONObject obj = new JSONObject(msg);
        double value = obj.optDouble("value");
        boolean triggered = obj.optBoolean("triggered");

        if (id == IID_PIXI_HUMIDITY) {
            accessory.notifyHumidityUpdate(triggered, value);
        } else if (id == IID_PIXI_TEMPERATURE) {
            accessory.notifyTemperatureUpdate(triggered, value);
        }
    }

    @Override
    public String[] getNecessaryTopics(String uid) {
        return new String[] {
                uid + "/" + IID_PIXI_NAME
        };
    }

    @Override
    public String[] getSensorDataTopics(String uid) {
        return new String[] {
                uid + "/" + IID_PIXI_BATTERY,
                uid + "/" + IID_PIXI_TEMPERATURE,
                uid + "/" + IID_PIXI_HUMIDITY,
                uid + "/" + IID_PIXI_BUTTON
        };
    }

    @Override
    public boolean updateMessage(NDThermoPixi accessory, String topic, MqttMessage message) throws JSONException {
        String[] path = topic.split("/", 2);
        final String subtopic = path[1];
        // Nothing catches here, so a non-numeric subtopic throws NumberFormatException to the
        // caller.
        final long iid = Long.parseLong(subtopic);
        long ts = getTimestamp(message.toString());

        if (iid == IID_PIXI_BATTERY) {
            accessory.notifyBatteryLevelChanged(parseBatteryLevel(message.toString()));
        } else if (iid == IID_PIXI_BUTTON) {
            // A button message that parseButtonClick rejects still returns true.
            if (parseButtonClick(message.toString()))
                accessory.notifyButtonClick(ts);
        } else if ((iid == IID_PIXI_HUMIDITY) || (iid == IID_PIXI_TEMPERATURE)) {
            processTH(accessory, iid, message.toString());
        } else if (iid == IID_PIXI_NAME) {
            parseName(accessory, message.toString());
        } else {
            return false;
        }
        return true;
    }
}
