/*
 * Translates between air-conditioner commands and MQTT traffic for an NDAirCon. On the way out,
 * createConfigWithPayload wraps a command's value as a JSON "value" payload, and getExecTopic
 * picks the topic suffix by looking the command up in the iid mapping that getConfigMapping
 * returns. On the way in, updateMessage reads the iid from the topic and maps it back to a command
 * name with the same mapping. It then parses the payload as a float, a JSON array or an int
 * according to the command and pushes it into the accessory. The "services" topic instead fills
 * the accessory's support list and marks its services ready.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.limited.aircon.NDAirCon;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.AirConConfig;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;

public class AirConNotifier extends BaseNotifier<NDAirCon> {
    /**
     * Package-private, so only code in this package creates instances.
     */
    AirConNotifier() {
        super();
    }

    @Override
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        // The case groups fix the Java type the payload must have: Integer, Float or JSONArray. A
        // payload of another type throws ClassCastException, and a null Integer or Float throws
        // NullPointerException on unboxing. For example, "temperature_in_cooling" with 26 gives
        // {"value":26}.
        switch (command) {
            case "operation_status":
            case "power_saving_operation_setting":
            case "aircon_operation_mode_setting":
            case "auto_temperature_ctrl":
            case "working_operation_mode_setting":
            case "set_cooling_threshold":
            case "relative_humidity_in_dehumidifying":
            case "temperature_in_cooling":
            case "temperature_in_heating":
            case "temperature_in_dehumidifying":
            case "air_flow_rate":
            case "air_flow_direction_setting":
            case "air_flow_auto_swing":
            case "air_flow_direction_vertical":
            case "air_flow_direction_horizontal":
            case "ventilation_setting":
            case "humidifier_setting":
            case "ventilation_air_flow_rate":
            case "humidification_degree":
            case "special_function_setting":
            case "thermostat_setting_override_function":
            case "air_purification_mode":
            case "buzzer":
            case "on_timer_based_reservation":
            case "off_timer_based_reservation": {
                return createConfigFromInt((Integer) payload);
            }
            case "relative_temperature_setting": {
                return createConfigFromFloat((Float) payload);
            }
            case "air_purifier_setting":
            case "air_refresher_setting":
            case "self_cleaning_setting":
            case "on_relative_timer_setting":
            case "on_timer_setting":
            case "off_relative_timer_setting":
            case "off_timer_setting": {
                return createConfigFromJSONArray((JSONArray) payload);
            }
        }

        // Commands not listed go to the base, which accepts only "command_name" with a String
        // payload and otherwise returns null.
        return super.createConfigWithPayload(command, payload);
    }

    @Override
    public String getExecTopic(String topic, String command) {
        long iid = accessoryCommandToIid(command);

        // The lookup returns -1 when the command is unknown or no mapping exists, and any iid that
        // is not positive yields null, so callers must handle a null topic. For example, topic
        // "ac1" with iid 123 gives "ac1/123".
        if (iid > 0) {
            return TopicGenerator.createTopic(topic, iid);
        }

        return null;
    }

    @Override
    public String[] getNecessaryTopics(String topic) {
        String[] topics;

        // These are the iid name topic and the "services" topic; updateMessage handles the latter
        // by building the accessory's support list.
        topics = new String [] {
            topic + "/" + AirConConfig.IID_NAME,
            topic + "/services"
        };

        return topics;
    }

    @Override
    public String[] getSensorDataTopics(String topic) {
        // One topic per characteristic iid, including read-only values such as current temperature
        // and consumption that createConfigWithPayload does not accept.
        String[] topics = new String[] {
                TopicGenerator.createTopic(topic, AirConConfig.IID_OPERATION_STATUS),
                TopicGenerator.createTopic(topic, AirConConfig.IID_POWER_SAVING_OPERATION_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIRCON_OPERATION_MODE_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AUTO_TEMPERATURE_CTRL),
                TopicGenerator.createTopic(topic, AirConConfig.IID_WORKING_OPERATION_MODE_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_SET_COOLING_THRESHOLD),
                TopicGenerator.createTopic(topic, AirConConfig.IID_CHAR_RELATIVE_HUMIDITY_IN_DEHUMIDIFYING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_TEMPERATURE_IN_COOLING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_TEMPERATURE_IN_HEATING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_TEMPERATURE_IN_DEHUMIDIFYING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_RATED_POWER_CONSUMPTION),
                TopicGenerator.createTopic(topic, AirConConfig.IID_CURRENT_CONSUMPTION),
                TopicGenerator.createTopic(topic, AirConConfig.IID_CURRENT_RELATIVE_HUMIDITY),
                TopicGenerator.createTopic(topic, AirConConfig.IID_CURRENT_TEMPERATURE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_TEMPERATURE_IN_USER_REMOTE_CTRL),
                TopicGenerator.createTopic(topic, AirConConfig.IID_MEASURED_COOLED_AIR_TEMPERATURE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_MEASURED_OUTDOOR_AIR_TEMPERATURE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_RELATIVE_TEMPERATURE_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_FLOW_RATE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_FLOW_DIRECTION_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_FLOW_AUTO_SWING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_FLOW_DIRECTION_VERTICAL),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_FLOW_DIRECTION_HORIZONTAL),
                TopicGenerator.createTopic(topic, AirConConfig.IID_SPECIAL_STATE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_NO_PRIORITY_STATE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_VENTILATION_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_HUMIDIFIER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_VENTILATION_AIR_FLOW_RATE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_HUMIDIFICATION_DEGREE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_MOUNTED_AIR_CLEANING_METHOD),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_PURIFIER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_MOUNTED_AIR_REFRESH_METHOD),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_REFRESHER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_MOUNTED_SELF_CLEANING_METHOD),
                TopicGenerator.createTopic(topic, AirConConfig.IID_SELF_CLEANING_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_SPECIAL_FUNCTION_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_COMPONENTS_OPERATION_MODE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_THERMOSTAT_SETTING_OVERRIDE_FUNCTION),
                TopicGenerator.createTopic(topic, AirConConfig.IID_AIR_PURIFICATION_MODE),
                TopicGenerator.createTopic(topic, AirConConfig.IID_ON_TIMER_BASED_RESERVATION),
                TopicGenerator.createTopic(topic, AirConConfig.IID_ON_RELATIVE_TIMER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_ON_TIMER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_OFF_TIMER_BASED_RESERVATION),
                TopicGenerator.createTopic(topic, AirConConfig.IID_OFF_RELATIVE_TIMER_SETTING),
                TopicGenerator.createTopic(topic, AirConConfig.IID_OFF_TIMER_SETTING)
        };

        return topics;
    }

    @Override
    public boolean updateMessage(NDAirCon accessory, String topic, MqttMessage message) throws JSONException {
        // Limit 2 splits only at the first slash, so segment 1 is everything after it. "ac1/123"
        // gives "123", but "home/ac1/123" gives "ac1/123", which fails to parse and ends in the
        // default case returning false. A topic with no slash throws
        // ArrayIndexOutOfBoundsException.
        String[] topicSegments = topic.split("/", 2);
        String command;
        int status;
        long iid;

        try {
            iid = Long.parseLong(topicSegments[1]);
        } catch (NumberFormatException e) {
            String lastTopic = topicSegments[1];
            // A non-numeric segment is a named topic; only "services" is handled, and every other
            // name returns false.
            switch (lastTopic) {
                case "services": {
                    // The payload is a JSON array of services, and their characteristic type
                    // strings become the support list; a payload that is not a JSON array throws
                    // JSONException.
                    List<String> charTypes = BaseNotifier.createSupportCharTypeList(message.toString());

                    // The support list and ready flag are both in place before onUpdate is called.
                    accessory.setSupportList(AirConConfig.genSupportList(charTypes));
                    accessory.setServiceReady(true);

                    accessory.onUpdate();
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        command = iidToAccessoryCommand(iid);

        // An iid missing from the mapping, or no mapping at all, gives null, and the message is
        // reported as unhandled.
        if (command == null) {
            return false;
        }

        // Maps the command to a payload category: 0 and 1 are numbers delivered as float, 2 to 9
        // are JSON arrays, and -1 (every other command) is an int. Only the category matters
        // below, not the individual code.
        switch (command) {
            case "current_consumption": {
                status = 0;
                break;
            }
            case "rated_power_consumption": {
                status = 2;
                break;
            }
            case "air_purifier_setting": {
                status = 3;
                break;
            }
            case "air_refresher_setting": {
                status = 4;
                break;
            }
            case "self_cleaning_setting": {
                status = 5;
                break;
            }
            case "on_relative_timer_setting": {
                status = 6;
                break;
            }
            case "on_timer_setting": {
                status = 7;
                break;
            }
            case "off_relative_timer_setting": {
                status = 8;
                break;
            }
            case "off_timer_setting": {
                status = 9;
                break;
            }
            case "relative_temperature_setting": {
                status = 1;
                break;
            }
            default: {
                status = -1;
            }
        }

        // Every branch returns true once a command was found; only a JSONException from a body
        // that is not a JSON object escapes.
        switch (status) {
            case 1: // fall through
            case 0: {
                // optDouble yields NaN when "value" is missing, and the double is narrowed to
                // float; for example, {"value":25.5} gives 25.5f.
                double payload = parseDouble(message);
                accessory.updateAccessoryWithPayload(command, (float) payload);
                return true;
            }
            case 2: // fall through
            case 3: // fall through
            case 4: // fall through
            case 5: // fall through
            case 6: // fall through
            case 7: // fall through
            case 8: // fall through
            case 9: {
                // optJSONArray yields null when "value" is missing or not an array, and that null
                // is passed to the accessory unchanged.
                JSONArray payload = parseArray(message);
                accessory.updateAccessoryWithPayload(command, payload);
                return true;
            }
            default: {
                // optInt yields 0 when "value" is missing or not numeric, so such a message still
                // updates the command with 0.
                int value = parseInt(message);
                accessory.updateAccessoryWithPayload(command, value);
                return true;
            }
        }
    }
}
