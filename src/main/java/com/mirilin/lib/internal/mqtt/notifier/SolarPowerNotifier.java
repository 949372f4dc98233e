/*
 * Translates between solar power panel commands and the MQTT topics and payloads that carry them.
 * For writes, createConfigWithPayload encodes an Integer payload for the listed commands, and
 * getExecTopic builds the uid/IID topic for a command. For reads, updateMessage maps the numeric
 * subtopic back to a command through the inherited IID lookup and decodes the payload as a string,
 * int or float before pushing it to the panel. The non-numeric "services" subtopic instead
 * installs the support list and marks the service ready.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.SolarPowerConfig;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;

public class SolarPowerNotifier extends BaseNotifier<NDSolarPowerPanel> {

    /**
     * Every listed command takes the same integer encoder, so the cast throws ClassCastException
     * if a caller passes, say, a Float for an output limit. Unlisted commands go to the base
     * implementation.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        switch (command) {
            case "command_solar_power_operation_status": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_reset_cumulative_electric_energy": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_reset_cumulative_electric_energy_sold": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_output_limit_setting1": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_output_limit_setting2": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_limit_electricity_sold": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_rated_power_output_system_interconnected": {
                return createConfigFromInt((Integer) payload);
            }
            case "command_solar_power_char_rated_power_output_independent": {
                return createConfigFromInt((Integer) payload);
            }
            default: {
                return super.createConfigWithPayload(command, payload);
            }
        }
    }

    /**
     * Supplies the base class with SolarPowerConfig's command table, keyed by IID as a long.
     */
    @Override
    public LongSparseArray<String> getConfigMapping() {
        return SolarPowerConfig.getConfigMap();
    }

    @Override
    public String getExecTopic(String uid, String command) {
        final long iid = accessoryCommandToIid(command);
        // Only a positive IID yields a topic; for zero or a negative value the method returns
        // null, which callers must handle.
        return iid > 0 ? TopicGenerator.createTopic(uid, iid) : null;
    }

    /**
     * The "services" topic listed here is the one whose reply updateMessage's catch branch turns
     * into the support list.
     */
    @Override
    public String[] getNecessaryTopics(String uid) {
        return new String[] {
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_NAME),
                TopicGenerator.createTopic(uid, "services")
        };
    }

    /**
     * Each IID listed here comes back to updateMessage as a numeric subtopic.
     */
    @Override
    public String[] getSensorDataTopics(String uid) {
        return new String[] {
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_OPERATION_STATUS),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_INTERCONNECTED_TYPE),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_INSTANT_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_OUTPUT_LIMIT_SETTING1),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_OUTPUT_LIMIT_SETTING2),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_LIMIT_ELECTRICITY_SOLD),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED),
                TopicGenerator.createTopic(uid, SolarPowerConfig.IID_CHAR_RATED_POWER_OUTPUT_INDEPENDENT)
        };
    }

    @Override
    public boolean updateMessage(NDSolarPowerPanel accessory, String topic, MqttMessage message) throws JSONException {
        // With limit 2 only the first slash splits, so "uid/123" gives subtopic "123" and
        // "uid/a/b" gives "a/b". path[1] is read without a length check, so a topic with no slash
        // throws ArrayIndexOutOfBoundsException.
        String[] path = topic.split("/", 2);
        final String subtopic = path[1];

        try {
            final long iid = Long.parseLong(subtopic);
            final String accessoryCmd = iidToAccessoryCommand(iid);

            // An IID with no entry in the command table is reported as unhandled instead of being
            // pushed to the panel.
            if (accessoryCmd == null) {
                return false;
            }

            switch (accessoryCmd) {
                case "command_name": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseString(message));
                    break;
                }
                case "command_solar_power_operation_status": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseInt(message));
                    break;
                }
                // Both cumulative energy readings are parsed as double and narrowed to float; any
                // other mapped IID, such as the output limits, takes the default int parse.
                case "command_solar_power_char_cumulative_electric_energy":
                case "command_solar_power_char_cumulative_electric_energy_sold": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, (float) parseDouble(message));
                    break;
                }
                default: {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseInt(message));
                    break;
                }
            }
            return true;

        } catch (NumberFormatException e) {
            // Non-numeric subtopic, e.g. the list of supported services
            switch (subtopic) {
                case "services": {
                    // The list is stored before the ready flag is set and before onUpdate runs, so
                    // the panel already holds it when onUpdate fires.
                    accessory.setSupportList(SolarPowerConfig.genSupportList(createSupportCharTypeList(message.toString())));
                    accessory.setServiceReady(true);
                    accessory.onUpdate();
                    return true;
                }
                default: {
                    // Any other non-numeric subtopic, such as "a/b", is unhandled. A
                    // NumberFormatException from a payload parser inside the try also ends here,
                    // where its numeric subtopic matches no case.
                    return false;
                }
            }
        }
    }
}
