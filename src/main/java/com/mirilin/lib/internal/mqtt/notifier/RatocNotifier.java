/*
 * Translates MQTT traffic for a Ratoc accessory through the IID-to-command table from
 * NDRatocConfig. updateMessage first reads the topic suffix as a numeric IID and maps it to a
 * command. When the suffix is not numeric it is treated as a named key, and the "devices" key
 * fills the accessory's simulated device list and marks it ready. getExecTopic goes the other way,
 * from command to IID to topic.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.ratoc.NDRatoc;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.NDRatocConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatocNotifier extends BaseNotifier<NDRatoc> {
    /**
     * Builds one SimulateDevice per element of the "devices" array. A payload without that array
     * gives an empty list, a missing field becomes an empty string, and a non-object element makes
     * getJSONObject throw JSONException.
     */
    private List<NDRatoc.SimulateDevice> createSimulateDeviceList(String payload) throws JSONException {
        List<NDRatoc.SimulateDevice> list = new ArrayList<>(0);
        JSONObject devices = new JSONObject(payload);
        JSONArray array = devices.optJSONArray("devices");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject elem = array.getJSONObject(i);
                NDRatoc.SimulateDevice device = new NDRatoc.SimulateDevice();
                device.setCategory(elem.optString("Category"));
                device.setMaker(elem.optString("Maker"));
                device.setModel(elem.optString("Model"));
                device.setPath(elem.optString("Path"));
                list.add(device);
            }
        }
        return list;
    }

    @Override
    public LongSparseArray<String> getConfigMapping() {
        return NDRatocConfig.getConfigMap();
    }

    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        long iid = accessoryCommandToIid(command);
        // A non-positive IID means the command has no topic, so null is returned.
        if (iid > 0) {
            topic = TopicGenerator.createTopic(clientId, iid);
        }
        return topic;
    }

    @Override
    public String[] getNecessaryTopics(String clientId) {
        // The "devices" topic has a non-numeric suffix, so updateMessage handles it in its
        // NumberFormatException branch.
        return new String[]{
                clientId + "/" + NDRatocConfig.IID_NAME,
                clientId + "/devices",
        };
    }

    @Override
    public String[] getSensorDataTopics(String clientId) {
        return new String[]{
                TopicGenerator.createTopic(clientId, NDRatocConfig.IID_RELATIVE_HUMIDITY),
                TopicGenerator.createTopic(clientId, NDRatocConfig.IID_TEMPERATURE),
                TopicGenerator.createTopic(clientId, NDRatocConfig.IID_AMBIENT_LIGHT),
                TopicGenerator.createTopic(clientId, NDRatocConfig.IID_LATEST_SENSING_DATA),
                TopicGenerator.createTopic(clientId, NDRatocConfig.IID_IRDA_DATA),
        };
    }

    @Override
    public boolean updateMessage(NDRatoc accessory, String topic, MqttMessage msg) throws JSONException {
        boolean hasUpdated = true;

        String[] parts = topic.split("/", 2);
        try {
            long iid = Long.parseLong(parts[1]);
            String command = iidToAccessoryCommand(iid);
            // Mapped commands other than "command_name" fall out of the switch and still return
            // true.
            if (command != null) {
                switch (command) {
                    case "command_name":
                        accessory.updateAccessoryWithPayload(command, parseString(msg));
                        break;
                }
            } else {
                hasUpdated = false;
            }
        } catch (NumberFormatException e) {
            // Non-numeric topic suffix, e.g. the device list
            String key = parts[1];
            switch (key) {
                case "devices":
                    // The list is set before the service is marked ready, so onUpdate already sees
                    // the devices.
                    accessory.setSimulateDevices(createSimulateDeviceList(msg.toString()));
                    accessory.setServiceReady(true);
                    accessory.onUpdate();
                    break;
                default:
                    hasUpdated = false;
            }
        }
        return hasUpdated;
    }
}
