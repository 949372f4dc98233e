/*
 * Converts between storage battery commands and the MQTT topics and payloads that carry them, in
 * the same way as SolarPowerNotifier but with more payload types. For writes,
 * createConfigWithPayload picks an integer, float or JSON-array encoder by command name, and
 * getExecTopic builds the uid/IID topic. For reads, updateMessage maps the numeric subtopic back
 * to a command through the inherited IID lookup and decodes the payload as a string, int, float,
 * JSON array or a max/min pair read from a JSON object before handing it to the battery. The
 * non-numeric "services" subtopic instead installs the support list and marks the service ready.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.StgBatteryConfig;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageBatteryNotifier extends BaseNotifier<NDStorageBattery> {

    /**
     * Package-private, so only classes in this package can construct this notifier.
     */
    StorageBatteryNotifier() {}

    /**
     * The command name selects the encoder, and each branch casts payload to the type that encoder
     * takes; passing an Integer for charging_current_setting, for example, throws
     * ClassCastException. Names not listed fall through to the base implementation.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String createConfigWithPayload(String command, Object payload) throws JSONException {

        switch (command) {
            case "operation_status":
            case "ac_charge_upper_limit_setting":
            case "ac_discharge_lower_limit_setting":
            case "ac_charge_amount_setting_value":
            case "ac_discharge_amount_setting_value":
            case "reinterconnection_permission_setting":
            case "operation_permission_setting":
            case "independent_operation_permission_setting":
            case "cumulative_discharging_electric_energy_reset":
            case "measured_cumulative_charging_electric_energy_reset":
            case "operation_mode_setting":
            case "charging_discharging_amount_setting1":
            case "charging_amount_setting1":
            case "discharging_amount_setting1":
            case "charging_electric_power_setting":
            case "discharging_electric_power_setting": {
                return createConfigFromInt((Integer) payload);
            }
            // Time and date are sent as a JSONArray, and updateMessage reads the same two commands
            // back with parseArray.
            case "current_time_setting":
            case "current_date_setting": {
                return createConfigFromJSONArray((JSONArray) payload);
            }
            // These five settings are encoded from Float, and the same names take the float branch
            // in updateMessage, so a value written and later reported back keeps the same boxed
            // type.
            case "charging_discharging_amount_setting2":
            case "charging_amount_setting2":
            case "discharging_amount_setting2":
            case "charging_current_setting":
            case "discharging_current_setting": {
                return createConfigFromFloat((Float) payload);
            }
            default: {
                return super.createConfigWithPayload(command, payload);
            }
        }
    }

    @Override
    public LongSparseArray<String> getConfigMapping() {
        // Supplies the base class with StgBatteryConfig's command table, keyed by IID as a long.
        return StgBatteryConfig.getConfigMap();
    }

    @Override
    public String getExecTopic(String uid, String command) {
        final long iid = accessoryCommandToIid(command);
        // Only a positive IID yields a topic; zero or a negative value gives null, which callers
        // must handle.
        return iid > 0 ? TopicGenerator.createTopic(uid, iid) : null;
    }

    @Override
    public String[] getNecessaryTopics(String uid) {
        // Topics here are joined by plain concatenation as uid/IID; the "services" reply is
        // consumed by updateMessage's catch branch.
        return new String[] {
                uid + "/" + StgBatteryConfig.IID_NAME,
                uid + "/services"
        };
    }

    /**
     * One topic per battery reading or setting; the name IID appears here as well as in
     * getNecessaryTopics. Each entry returns to updateMessage as a numeric subtopic.
     */
    @Override
    public String[] getSensorDataTopics(String uid) {
        return new String[] {
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_NAME),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_OPERATION_STATUS),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CURRENT_TIME_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CURRENT_DATE_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_EFFECTIVE_CAPACITY_CHARGING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_EFFECTIVE_CAPACITY_DISCHARGING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CHARGEABLE_CAPACITY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_DISCHARGEABLE_CAPACITY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CHARGEABLE_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_DISCHARGEABLE_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CHARGE_UPPER_LIMIT_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_DISCHARGE_LOWER_LIMIT_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CUMULATIVE_CHARGING_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_CHARGE_AMOUNT_SETTING_VALUE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_DISCHARGE_AMOUNT_SETTING_VALUE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_CHARGING_ELECTRIC_POWER),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_DISCHARGING_ELECTRIC_POWER),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_CHARGING_CURRENT),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_DISCHARGING_CURRENT),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_REINTERCONNECTION_PERMISSION_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_OPERATION_PERMISSION_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_INDEPENDENT_OPERATION_PERMISSION_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_WORKING_OPERATION_STATUS),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_AC_RATED_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_RATED_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_RATED_CAPACITY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_RATED_VOLTAGE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_INSTANT_CHARGING_DISCHARGING_ELECTRIC_POWER),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_INSTANT_CHARGING_DISCHARGING_CURRENT),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_INSTANT_CHARGING_DISCHARGING_VOLTAGE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CUMULATIVE_DISCHARGING_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CUMULATIVE_CHARGING_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_OPERATION_MODE_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_SYSTEM_INTERCONNECTED_TYPE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_INDEPENDENT_CHARGING_ELECTRIC_POWER),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_INDEPENDENT_DISCHARGING_ELECTRIC_POWER),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_INDEPENDENT_CHARGING_CURRENT),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_MAX_MIN_INDEPENDENT_DISCHARGING_CURRENT),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_DISCHARGING_AMOUNT_SETTING1),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_DISCHARGING_AMOUNT_SETTING2),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_REMAINING_STORED_ELECTRICITY1),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_REMAINING_STORED_ELECTRICITY2),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_REMAINING_STORED_ELECTRICITY3),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_BATTERY_STATE_OF_HEALTH),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_BATTERY_TYPE),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_AMOUNT_SETTING1),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_DISCHARGING_AMOUNT_SETTING1),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_AMOUNT_SETTING2),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_DISCHARGING_AMOUNT_SETTING2),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_ELECTRIC_POWER_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_DISCHARGING_ELECTRIC_POWER_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_CHARGING_CURRENT_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_DISCHARGING_CURRENT_SETTING),
                TopicGenerator.createTopic(uid, StgBatteryConfig.IID_INDEPENDENT_RATED_VOLTAGE)
        };
    }

    @Override
    public boolean updateMessage(NDStorageBattery accessory, String topic, MqttMessage message) throws JSONException {
        // With limit 2 only the first slash separates uid from subtopic, so "uid/123" gives "123".
        // path[1] is read without a length check, so a topic without a slash throws
        // ArrayIndexOutOfBoundsException.
        String[] path = topic.split("/", 2);
        final String subtopic = path[1];

        try {
            final long iid = Long.parseLong(subtopic);
            final String accessoryCmd = iidToAccessoryCommand(iid);

            // An IID with no entry in the command table is reported as unhandled rather than
            // pushed to the battery.
            if (accessoryCmd == null) {
                return false;
            }

            switch (accessoryCmd) {
                case "command_name": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseString(message));
                    break;
                }
                // Decoded as arrays, matching the JSONArray encoding used when these two are set.
                case "current_time_setting":
                case "current_date_setting": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseArray(message));
                    break;
                }
                // These readings and settings are parsed as double and narrowed to float. A float
                // holds whole numbers exactly only up to 16,777,216, so larger cumulative totals
                // are rounded.
                case "ac_measured_cumulative_charging_electric_energy":
                case "ac_measured_cumulative_discharging_electric_energy":
                case "rated_capacity":
                case "measured_instantaneous_charging_discharging_current":
                case "measured_cumulative_discharging_electric_energy":
                case "measured_cumulative_charging_electric_energy":
                case "remaining_stored_electricity2":
                case "charging_discharging_amount_setting2":
                case "charging_amount_setting2":
                case "discharging_amount_setting2":
                case "charging_current_setting":
                case "discharging_current_setting": {
                    accessory.updateAccessoryWithPayload(accessoryCmd, (float) parseDouble(message));
                    break;
                }
                // Each max/min payload is a JSON object: the key ending in 02 becomes the first
                // MaxMinValue argument and the key ending in 01 the second, so swapping them swaps
                // the pair. optInt gives 0 for a missing or non-numeric key, so a partial object
                // still yields a pair, with zeros.
                case "max_min_charging_electric_power": {
                    JSONObject obj = parseObject(message);
                    // When parseObject returns null nothing is pushed, yet the method still
                    // returns true after the switch.
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<Integer>(
                                        obj.optInt("C802"),
                                        obj.optInt("C801")));
                    }
                    break;
                }
                // Same order with C902 first and C901 second; the diamond infers Integer from
                // optInt.
                case "max_min_discharging_electric_power": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<>(
                                        obj.optInt("C902"),
                                        obj.optInt("C901")));
                    }
                    break;
                }
                // Current limits use optDouble, which gives NaN for a missing key; the float casts
                // make the pair's type Float.
                case "max_min_charging_current": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<>(
                                        (float) obj.optDouble("CA02"),
                                        (float) obj.optDouble("CA01")));
                    }
                    break;
                }
                case "max_min_discharging_current": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<>(
                                        (float) obj.optDouble("CB02"),
                                        (float) obj.optDouble("CB01")));
                    }
                    break;
                }
                // The independent limits keep the 02-first, 01-second order: DC and DD keys are
                // read as ints, DE and DF keys below as floats.
                case "max_min_independent_charging_electric_power": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<Integer>(
                                        obj.optInt("DC02"),
                                        obj.optInt("DC01")));
                    }
                    break;
                }
                case "max_min_independent_discharging_electric_power": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<Integer>(
                                        obj.optInt("DD02"),
                                        obj.optInt("DD01")));
                    }
                    break;
                }
                // Like the two current limits above, optDouble plus the float casts make this pair
                // Float, and a missing key becomes NaN.
                case "max_min_independent_charging_current": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<>(
                                        (float) obj.optDouble("DE02"),
                                        (float) obj.optDouble("DE01")));
                    }
                    break;
                }
                case "max_min_independent_discharging_current": {
                    JSONObject obj = parseObject(message);
                    if (obj != null) {
                        accessory.updateAccessoryWithPayload(accessoryCmd,
                                new NDStorageBattery.MaxMinValue<>(
                                        (float) obj.optDouble("DF02"),
                                        (float) obj.optDouble("DF01")));
                    }
                    break;
                }
                // Any mapped command not matched above, such as operation_status, is parsed as
                // int.
                default: {
                    accessory.updateAccessoryWithPayload(accessoryCmd, parseInt(message));
                    break;
                }
            }
            return true;

        } catch (NumberFormatException e) {
            // Non-numeric subtopic, e.g. the list of supported services
            switch (subtopic) {
                // Reached when Long.parseLong rejects the subtopic. A NumberFormatException from a
                // payload parser inside the try would also land here, with the numeric subtopic
                // matching no case.
                case "services": {
                    // The list is stored before the ready flag and before onUpdate, so the battery
                    // already holds it when onUpdate runs.
                    accessory.setSupportList(StgBatteryConfig.genSupportList(createSupportCharTypeList(message.toString())));
                    accessory.setServiceReady(true);
                    accessory.onUpdate();
                    return true;
                }
                default: {
                    // Any other non-numeric or multi-segment subtopic, such as "a/b", is not
                    // handled.
                    return false;
                }
            }
        }
    }
}
