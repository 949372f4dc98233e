/*
 * Translates between electric water heater state and MQTT topics and payloads. Outgoing commands
 * are turned into JSON config strings by createConfigWithPayload and routed to a per-instance
 * topic by getExecTopic, which looks up the command's iid through the inherited
 * accessoryCommandToIid. Incoming messages go through updateMessage. It maps the numeric topic
 * suffix back to a command, decodes the payload into an int, string, minute count or value object,
 * and hands the result to the accessory. A non-numeric "services" suffix instead fills the
 * accessory's support list and marks it service-ready. getNecessaryTopics and getSensorDataTopics
 * list the topics under a type ID that carry these messages.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.ElecWaterHeaterConfig;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElecWaterHeaterNotifier extends BaseNotifier<NDElecWaterHeater> {

    /**
     * Supplies this device's config table, a LongSparseArray keyed by long iids with string
     * values, taken as is from ElecWaterHeaterConfig.
     */
    @Override
    public LongSparseArray<String> getConfigMapping() {
        return ElecWaterHeaterConfig.getConfigMap();
    }

    /**
     * Builds the outgoing JSON config for a command. Plain numeric commands are cast to int and
     * passed to the inherited createConfigFromInt, and relative-time commands become an
     * hours/minutes pair. Any command not listed here, and any relative time whose JSON building
     * fails, is left to the base implementation.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        switch (command) {
            case "operation_status":
            case "automatic_water_heating":
            case "automatic_water_temperature_control":
            case "tank_operation_mode":
            case "water_heating_temperature":
            case "manual_water_heating_stop_days":
            case "daytime_reheating_permission":
            case "supplied_water_temperature":
            case "bath_water_temperature":
            case "bath_water_volume":
            case "automatic_bath_water_heating_mode":
            case "manual_bath_reheating_operation":
            case "manual_bath_hot_water_addition":
            case "manual_lukewarm_water_temperature_lower":
            case "bath_water_volume_setting1":
            case "bath_water_volume_setting2":
            case "bath_water_volume_setting3":
            case "bath_water_volume_setting4":
            case "on_timer_reservation":
            case "volume_setting":
            case "mute_setting":
            case "surplus_ee_prediction_value":
            case "participation_in_energy_shift":
            case "daytime_heating_shift_time1":
            case "daytime_heating_shift_time2":
                // The cast requires payload to be an Integer: another boxed type throws
                // ClassCastException and null throws NullPointerException, and neither is caught
                // here.
                return createConfigFromInt((int) payload);
            case "manual_water_heating_off_relative_time":
            case "keep_bath_temperature_relative_time":
            case "on_timer_setting":
                // Relative times are sent as [hours, minutes]
                try {
                    // The same cast rule applies here; the catch below only covers JSONException,
                    // so a wrong payload type still escapes.
                    int value = (int) payload;
                    JSONObject json = new JSONObject();
                    JSONArray list = new JSONArray();
                    json.put("value", list);
                    // The payload is a total of minutes, so 135 gives {"value":[2,15]}. Java
                    // division truncates toward zero, so a negative count such as -75 gives
                    // [-1,-15].
                    list.put(0, value / 60);
                    list.put(1, value % 60);
                    return json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Leaving the switch here hands the command to the base class instead of returning
                // nothing.
                break;
        }
        return super.createConfigWithPayload(command, payload);
    }

    @Override
    public String getExecTopic(String accessoryId, String command) {
        // A zero or negative iid is treated as no mapping for the command, so the caller gets null
        // and has no topic to publish to.
        long iid = accessoryCommandToIid(command);
        if (iid > 0) {
            return TopicGenerator.createTopic(accessoryId, iid);
        }
        return null;
    }

    /**
     * The name topic plus the literal "services" topic; the latter has a non-numeric suffix and is
     * answered in the NumberFormatException branch of updateMessage.
     */
    @Override
    public String[] getNecessaryTopics(String typeID) {
        return new String[] {
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_NAME),
                TopicGenerator.createTopic(typeID, "services")
        };
    }

    /**
     * Each entry joins the type ID with one ElecWaterHeaterConfig iid through
     * TopicGenerator.createTopic; nothing in this class depends on their order.
     */
    @Override
    public String[] getSensorDataTopics(String typeID) {
        return new String[] {
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_OPERATION_STATUS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_AUTOMATIC_WATER_HEATING_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_AUTOMATIC_WATER_TEMPERATURE_CONTROL_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_WATER_HEATER_STATUS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_WATER_HEATING_TEMPERATURE_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MANUAL_WATER_HEATING_STOP_DAYS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MANUAL_WATER_HEATING_OFF_RELATIVE_TIME),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_TANK_OPERATION_MODE),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_DAYTIME_REHEAT_PERMISSION),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MEASURED_TEMPERATURE_IN_WATER_HEATER),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_ALARM_STATUS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_HOT_WATER_SUPPLY_STATUS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_KEEP_BATH_TEMPERATURE_RELATIVE_TIME),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_SUPPLIED_WATER_TEMPERATURE),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_TEMPERATURE),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_REMAINING_IN_TANK_MEASURED_AMOUNT),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_TANK_CAPACITY),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_AUTOMATIC_BATH_WATER_HEATING_MODE),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATHROOM_PRIORITY),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_OPERATION_STATUS),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MANUAL_BATH_REHEATING_OPERATION),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MANUAL_BATH_HOT_WATER_ADDITION),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MANUAL_LUKEWARM_WATER_TEMPERATURE_LOWER),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME_SETTING1),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME_SETTING2),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME_SETTING3),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME_SETTING4),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_BATH_WATER_VOLUME_SETTING4_MAXIMUM),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_ON_TIMER_RESERVATION),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_ON_TIMER_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_VOLUME_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_MUTE_SETTING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_REMAINING_HOT_WATER_VOLUME),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_SURPLUS_EE_PREDICTION_VALUE),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_RATED_POWER_CONSUMPTION_IN_WINTER),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_RATED_POWER_CONSUMPTION_IN_BETWEEN),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_RATED_POWER_CONSUMPTION_IN_SUMMER),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_PARTICIPATION_IN_ENERGY_SHIFT),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_STANDARD_TIME_TO_START_HEATING),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_ENERGY_SHIFTS_NUMBER),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_DAYTIME_HEATING_SHIFT_TIME1),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME1),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_CONSUMPTION_OF_EE_PER_HOUR1),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_DAYTIME_HEATING_SHIFT_TIME2),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_EXPECTED_EE_DAYTIME_HEATING_SHIFT_TIME2),
                TopicGenerator.createTopic(typeID, ElecWaterHeaterConfig.IID_CONSUMPTION_OF_EE_PER_HOUR2)
        };
    }

    /**
     * Applies one incoming message to the accessory and reports whether the topic was recognised.
     * Returns false when the suffix maps to no command, or when it is a non-numeric suffix other
     * than "services". Returns true after any handled update.
     */
    @Override
    public boolean updateMessage(NDElecWaterHeater accessory, String topic, MqttMessage message) throws JSONException {
        // Splitting with limit 2 keeps everything after the first slash together, so "abc/123"
        // yields the suffix "123" and "abc/x/y" yields "x/y".
        String[] all = topic.split("/", 2);
        try {
            // A numeric suffix is an iid; a non-numeric one such as "services" makes parseLong
            // throw and jumps to the catch block.
            String command = iidToAccessoryCommand(Long.parseLong(all[1]));
            // An iid absent from the mapping yields null, and the message is ignored with false
            // rather than forwarded under an unknown name.
            if (command == null) {
                return false;
            }
            switch (command) {
                case "command_name":
                    accessory.updateAccessoryWithPayload(command, parseString(message));
                    break;
                case "operation_status":
                    accessory.updateAccessoryWithPayload(command, parseInt(message));
                    break;
                case "expected_energy_daytime_heating_shift_time1": {
                    // optInt reads missing keys as 0, so a partial object still produces a full
                    // value object with zeros in the gaps. When parseObject gives null, no update
                    // is made, yet the method still returns true.
                    JSONObject body = parseObject(message);
                    if (body != null) {
                        NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime1 expectedEnergyDaytimeHeatingShiftTime1 = new NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime1();
                        expectedEnergyDaytimeHeatingShiftTime1.setShiftTime10(body.optInt("CB10"));
                        expectedEnergyDaytimeHeatingShiftTime1.setShiftTime13(body.optInt("CB13"));
                        expectedEnergyDaytimeHeatingShiftTime1.setShiftTime15(body.optInt("CB15"));
                        expectedEnergyDaytimeHeatingShiftTime1.setShiftTime17(body.optInt("CB17"));
                        accessory.updateAccessoryWithPayload(command, expectedEnergyDaytimeHeatingShiftTime1);
                    }
                    break;
                }
                case "expected_energy_daytime_heating_shift_time2": {
                    JSONObject body = parseObject(message);
                    if (body != null) {
                        NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime2 expectedEnergyDaytimeHeatingShiftTime2 = new NDElecWaterHeater.ExpectedEnergyDaytimeHeatingShiftTime2();
                        // This object carries only the 13, 15 and 17 keys, unlike the time1
                        // variant, which also reads CB10; the consumption2 case below is limited
                        // the same way.
                        expectedEnergyDaytimeHeatingShiftTime2.setShiftTime13(body.optInt("CE13"));
                        expectedEnergyDaytimeHeatingShiftTime2.setShiftTime15(body.optInt("CE15"));
                        expectedEnergyDaytimeHeatingShiftTime2.setShiftTime17(body.optInt("CE17"));
                        accessory.updateAccessoryWithPayload(command, expectedEnergyDaytimeHeatingShiftTime2);
                    }
                    break;
                }
                case "consumption_of_electric_energy_per_hour1": {
                    JSONObject body = parseObject(message);
                    if (body != null) {
                        NDElecWaterHeater.ElectricEnergyConsumption1 electricEnergyConsumption1 = new NDElecWaterHeater.ElectricEnergyConsumption1();
                        electricEnergyConsumption1.setConsumption10(body.optInt("CC10"));
                        electricEnergyConsumption1.setConsumption13(body.optInt("CC13"));
                        electricEnergyConsumption1.setConsumption15(body.optInt("CC15"));
                        electricEnergyConsumption1.setConsumption17(body.optInt("CC17"));
                        accessory.updateAccessoryWithPayload(command, electricEnergyConsumption1);
                    }
                    break;
                }
                case "consumption_of_electric_energy_per_hour2": {
                    JSONObject body = parseObject(message);
                    if (body != null) {
                        NDElecWaterHeater.ElectricEnergyConsumption2 electricEnergyConsumption2 = new NDElecWaterHeater.ElectricEnergyConsumption2();
                        electricEnergyConsumption2.setConsumption13(body.optInt("CF13"));
                        electricEnergyConsumption2.setConsumption15(body.optInt("CF15"));
                        electricEnergyConsumption2.setConsumption17(body.optInt("CF17"));
                        accessory.updateAccessoryWithPayload(command, electricEnergyConsumption2);
                    }
                    break;
                }
                case "manual_water_heating_off_relative_time":
                case "keep_bath_temperature_relative_time":
                case "on_timer_setting": {
                    // [hours, minutes] converted to total minutes
                    JSONArray body = parseArray(message);
                    if (body != null) {
                        // Inverse of the outgoing [hours, minutes] form: [2,15] becomes 2*60+15 =
                        // 135. An array with fewer than two elements, or with non-numeric entries,
                        // makes getInt throw JSONException, which passes out of this method to the
                        // caller.
                        accessory.updateAccessoryWithPayload(command, body.getInt(0) * 60 + body.getInt(1));
                    }
                    break;
                }
                default:
                    // Every other mapped command is taken to carry a single integer payload.
                    accessory.updateAccessoryWithPayload(command, parseInt(message));
                    break;
            }
            // Reached after any handled case, including those whose body was null.
            return true;
        } catch (NumberFormatException e) {
            switch (all[1]) {
                case "services":
                    // The raw message text becomes a characteristic type list, is mapped to a
                    // support list and stored before the ready flag is set, so onUpdate runs only
                    // after both are in place.
                    accessory.setSupportList(ElecWaterHeaterConfig.genSupportList(createSupportCharTypeList(message.toString())));
                    accessory.setServiceReady(true);
                    accessory.onUpdate();
                    return true;
                default:
                    return false;
            }
        }
    }
}
