/*
 * Handles MQTT traffic for smart lock accessories, generic over NDSmartLock subtypes so one
 * notifier serves all of them. Both directions go through the NDSmartLockConfig mapping:
 * getExecTopic turns a command into a topic, and updateMessage turns a topic back into a command
 * and passes a parsed string or int to the accessory. createConfigWithPayload builds outgoing lock
 * control payloads.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.NDSmartLockConfig;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;

public class SmartLockNotifier<T extends NDSmartLock> extends BaseNotifier<T> {
    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        long iid = accessoryCommandToIid(command);
        // A non-positive IID from the mapping yields a null topic.
        if (iid > 0) {
            topic = TopicGenerator.createTopic(clientId, iid);
        }
        return topic;
    }

    @Override
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        switch (command) {
            case "command_control_lock":
            case "command_raw_control_lock":
                // A String or Integer payload for either lock control command gets its own
                // builder. Any other payload type for these commands reaches the default branch,
                // where the base class handles it.
                if (payload instanceof String) {
                    return createConfigFromString((String)payload);
                }

                if (payload instanceof Integer) {
                    return createConfigFromInt((Integer)payload);
                }
                // fall through
            default:
                return super.createConfigWithPayload(command, payload);

        }
    }

    @Override
    public LongSparseArray<String> getConfigMapping() {
        return NDSmartLockConfig.getConfigMap();
    }

    @Override
    public String[] getNecessaryTopics(String clientId) {
        return new String[] {
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_NAME),
        };
    }

    @Override
    public String[] getSensorDataTopics(String clientId) {
        return new String[]{
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_SMART_LOCK_CONTROL),
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_SMART_LOCK_BATTERY_MONITOR),
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_SMART_LOCK_STATE),
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_SMART_LOCK_EXTRA),
                TopicGenerator.createTopic(clientId, NDSmartLockConfig.IID_SMART_LOCK_RAW_CONTROL),
        };
    }

    @Override
    public boolean updateMessage(T accessory, String topic, MqttMessage msg) throws JSONException {
        boolean hasUpdated = true;

        // The suffix must parse as a long, or NumberFormatException leaves this method.
        String key = topic.split("/", 2)[1];
        long iid = Long.parseLong(key);
        String command = iidToAccessoryCommand(iid);
        if (command != null) {
            switch (command) {
                case "command_name":
                    accessory.updateAccessoryWithPayload(command, parseString(msg));
                    break;
                // These three readings arrive as integers. Any mapped command not listed here,
                // such as those for the subscribed control topics, reaches default without
                // changing the accessory.
                case "command_lock_battery_level":
                case "command_lock_state":
                case "command_lock_extra":
                    accessory.updateAccessoryWithPayload(command, parseInt(msg));
                    break;
                default:
                    break;
            }
        } else {
            hasUpdated = false;
        }
        return hasUpdated;
    }
}
