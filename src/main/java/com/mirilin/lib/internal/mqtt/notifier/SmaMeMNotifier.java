/*
 * Translates MQTT traffic for a smart meter accessory through the SmaMeMConfig IID-to-command
 * table. updateMessage maps the numeric topic suffix to a command and passes the parsed payload to
 * updateAccessoryWithPayload: a string for the name and a double for the two cumulative energy
 * readings. The connection type topic, requested in getNecessaryTopics, is the message that marks
 * the accessory ready and triggers onUpdate.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.limited.smame.NDSmaMeM;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.SmaMeMConfig;
import com.mirilin.lib.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;

public class SmaMeMNotifier extends BaseNotifier<NDSmaMeM> {
    /**
     * JSON key passed to parseString to read the connection type payload.
     */
    private final String TAG_CONN_TYPE = "conn_type";

    @Override
    public LongSparseArray<String> getConfigMapping() {
        return SmaMeMConfig.getConfigMap();
    }

    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        switch (command) {
            case "command_name":
                topic = clientId + "/" + SmaMeMConfig.IID_NAME;
                break;
        }
        return topic;
    }

    /**
     * Both topics are requested, but only the connection type message completes setup.
     */
    @Override
    public String[] getNecessaryTopics(String clientId) {
        return new String[]{
                TopicGenerator.createTopic(clientId, SmaMeMConfig.IID_NAME),
                TopicGenerator.createTopic(clientId, SmaMeMConfig.IID_CHAR_CONNECTION_TYPE),
        };
    }

    @Override
    public String[] getSensorDataTopics(String clientId) {
        return new String[]{
                TopicGenerator.createTopic(clientId, SmaMeMConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL),
                TopicGenerator.createTopic(clientId, SmaMeMConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE),
        };
    }

    @Override
    public boolean updateMessage(NDSmaMeM accessory, String topic, MqttMessage msg) throws JSONException {
        boolean hasUpdated = true;

        String key = topic.split("/", 2)[1];
        // A non-numeric suffix throws NumberFormatException out of this method, unlike
        // RatocNotifier, which catches it.
        long iid = Long.parseLong(key);
        String command = iidToAccessoryCommand(iid);
        if (command != null) {
            switch (command) {
                case "command_name":
                    accessory.updateAccessoryWithPayload(command, parseString(msg));
                    break;
                case "smart-meter.cumulative-amount-electric-energy-n":
                case "smart-meter.cumulative-amount-electric-energy-r":
                    accessory.updateAccessoryWithPayload(command, parseDouble(msg));
                    break;
                case "connection_type":
                    // A null result leaves the accessory not ready and only logs a warning; the
                    // method still returns true.
                    String connType = parseString(TAG_CONN_TYPE, msg);
                    if (connType != null) {
                        accessory.updateAccessoryWithPayload(command, connType);
                        accessory.setServiceReady(true);
                        accessory.onUpdate();
                    } else {
                        LogUtil.LOGW("SmaMeMNotifier", "can't parse connType from [" + msg.toString() + "]");
                    }
                    break;
                // Mapped commands with no case here are accepted without effect and still count as
                // updated.
                default:
                    break;
            }
        } else {
            hasUpdated = false;
        }
        return hasUpdated;
    }
}
