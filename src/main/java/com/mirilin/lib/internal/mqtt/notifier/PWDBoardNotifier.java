/*
 * Builds the MQTT topic lists for one board uuid, turns outgoing command payloads into config
 * strings, and applies incoming MQTT messages to an NDPWDBoard accessory. For an incoming message,
 * updateMessage takes the topic suffix after the first '/', parses it as a long id and looks up
 * the command name. Depending on that command, it reads the body as a string, an int, a float or a
 * JSON object, and passes the result to updateAccessoryWithPayload. JSON bodies for phase and
 * measurement-channel commands go through parsePhrase and parseChannelInfo, which read fields by
 * appending fixed suffixes to the command name. A "services" suffix is not numeric, so it takes a
 * separate route: it installs the support list, marks the service ready and triggers onUpdate.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.internal.mqtt.TopicGenerator;
import com.mirilin.lib.internal.mqtt.notifier.iid.PWDBoardConfig;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電灯盤関係のデータを扱う想定のクラス。
 */
public class PWDBoardNotifier extends BaseNotifier<NDPWDBoard> {

    /**
     * Builds one channel record from a JSON object whose keys are the property name plus a fixed
     * suffix. For "measurement_channel_7" the id becomes 7, and the values come from
     * "measurement_channel_7C0", "measurement_channel_7C7" and "measurement_channel_7F7".
     */
    private NDPWDBoard.ChannelInfo parseChannelInfo(String propertyName, JSONObject payload){

        NDPWDBoard.ChannelInfo channelInfo = new NDPWDBoard.ChannelInfo();
        // Only the exact names "measurement_channel_1" through "measurement_channel_32" set an id.
        // Any other name skips setId and leaves the id as the ChannelInfo constructor left it,
        // while the value reads below still run.
        switch(propertyName){
            case "measurement_channel_1":
                channelInfo.setId(1);
                break;
            case "measurement_channel_2":
                channelInfo.setId(2);
                break;
            case "measurement_channel_3":
                channelInfo.setId(3);
                break;
            case "measurement_channel_4":
                channelInfo.setId(4);
                break;
            case "measurement_channel_5":
                channelInfo.setId(5);
                break;
            case "measurement_channel_6":
                channelInfo.setId(6);
                break;
            case "measurement_channel_7":
                channelInfo.setId(7);
                break;
            case "measurement_channel_8":
                channelInfo.setId(8);
                break;
            case "measurement_channel_9":
                channelInfo.setId(9);
                break;
            case "measurement_channel_10":
                channelInfo.setId(10);
                break;
            case "measurement_channel_11":
                channelInfo.setId(11);
                break;
            case "measurement_channel_12":
                channelInfo.setId(12);
                break;
            case "measurement_channel_13":
                channelInfo.setId(13);
                break;
            case "measurement_channel_14":
                channelInfo.setId(14);
                break;
            case "measurement_channel_15":
                channelInfo.setId(15);
                break;
            case "measurement_channel_16":
                channelInfo.setId(16);
                break;
            case "measurement_channel_17":
                channelInfo.setId(17);
                break;
            case "measurement_channel_18":
                channelInfo.setId(18);
                break;
            case "measurement_channel_19":
                channelInfo.setId(19);
                break;
            case "measurement_channel_20":
                channelInfo.setId(20);
                break;
            case "measurement_channel_21":
                channelInfo.setId(21);
                break;
            case "measurement_channel_22":
                channelInfo.setId(22);
                break;
            case "measurement_channel_23":
                channelInfo.setId(23);
                break;
            case "measurement_channel_24":
                channelInfo.setId(24);
                break;
            case "measurement_channel_25":
                channelInfo.setId(25);
                break;
            case "measurement_channel_26":
                channelInfo.setId(26);
                break;
            case "measurement_channel_27":
                channelInfo.setId(27);
                break;
            case "measurement_channel_28":
                channelInfo.setId(28);
                break;
            case "measurement_channel_29":
                channelInfo.setId(29);
                break;
            case "measurement_channel_30":
                channelInfo.setId(30);
                break;
            case "measurement_channel_31":
                channelInfo.setId(31);
                break;
            case "measurement_channel_32":
                channelInfo.setId(32);
                break;
        }

        // optInt and optDouble do not throw on a missing key. The energy falls back to 0 and each
        // current to NaN, which stays NaN after the float cast, so a partial payload still yields
        // a record.
        channelInfo.setCumulativeEnergy(payload.optInt(propertyName + "C0"));
        channelInfo.setInstantCurrentR((float) payload.optDouble(propertyName + "C7"));
        channelInfo.setInstantCurrentT((float) payload.optDouble(propertyName + "F7"));
        return channelInfo;
    }

    /**
     * Reads the two phase values from keys formed by appending "AA" and "BB" to the property name.
     * updateMessage passes the command name, so for the current command the keys are
     * "command_instant_current_phraseAA" and "command_instant_current_phraseBB"; a missing key
     * gives NaN.
     */
    private NDPWDBoard.Phrase parsePhrase(String propertyName, JSONObject payload){

        NDPWDBoard.Phrase phrase = new NDPWDBoard.Phrase();
        phrase.setPhraseR((float) payload.optDouble(propertyName + "AA"));
        phrase.setPhraseT((float) payload.optDouble(propertyName + "BB"));
        return phrase;
    }

    /**
     * Converts an outgoing command payload into its config string. The status, history-day and
     * channel-range commands listed below expect an Integer payload and go through
     * createConfigFromInt, and the cast throws ClassCastException if the caller passes any other
     * type. Every other command is passed on to the base class unchanged.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String createConfigWithPayload(String accessoryCommand, Object payload)
            throws JSONException {

        switch(accessoryCommand){

            case "command_operation_status":
            case "command_day_of_cumulative_electric_energy_history":
            case "command_cum_ee_simplex_channels_range":
            case "command_instant_ec_simplex_channels_range":
            case "command_cum_ee_duplex_channels_range":
            case "command_instant_ec_duplex_channels_range":
            case "command_instant_ee_duplex_channels_range":
            case "command_instant_ee_simplex_channels_range":
                return createConfigFromInt((Integer) payload);
        }
        return super.createConfigWithPayload(accessoryCommand, payload);
    }

    /**
     * Returns the board's table from PWDBoardConfig, held in a LongSparseArray keyed by long id.
     */
    @Override
    public LongSparseArray<String> getConfigMapping() {
        return PWDBoardConfig.getConfigMap();
    }

    @Override
    public String getExecTopic(String uuid, String accessoryCommand) {

        // The command name is turned into a numeric id, which becomes the topic suffix under the
        // given uuid.
        long iid = accessoryCommandToIid(accessoryCommand);
        // An id of 0 or less is treated as "no such command", so the method returns null. Callers
        // must handle null for commands the board does not map.
        if(iid > 0){
            return TopicGenerator.createTopic(uuid, iid);
        }

        return null;
    }

    /**
     * Topics needed before any sensor data: the name property id and the literal "services"
     * suffix. Messages on the "services" topic cannot be parsed as a long, so updateMessage
     * handles them in its NumberFormatException branch.
     */
    @Override
    public String[] getNecessaryTopics(String uuid) {
        return new String[]{
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_NAME),
                TopicGenerator.createTopic(uuid, "services")
        };
    }

    /**
     * Lists the topic for each readable board property, followed by one topic per measurement
     * channel from 1 to 32, all under the same uuid.
     */
    @Override
    public String[] getSensorDataTopics(String uuid) {

        return new String[] {
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_OPERATION_STATUS),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_ELECTRIC_ENERGY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_CURRENT_PHRASE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_VOLTAGE_PHRASE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MASTER_RATED_CAPACITY),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_SIMPLEX_MEASURED_CHANNELS_NUMBER),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUM_EE_SIMPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUM_EE_SIMPLEX_CONSUMPTION_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EC_SIMPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EC_SIMPLEX_CURRENT_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EE_SIMPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_DUPLEX_MEASURED_CHANNELS_NUMBER),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUM_EE_DUPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_CUM_EE_DUPLEX_CONSUMPTION_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EC_DUPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EC_DUPLEX_CONSUMPTION_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EE_DUPLEX_CHANNELS_RANGE),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_INSTANT_EE_DUPLEX_CONSUMPTION_LIST),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_1),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_2),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_3),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_4),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_5),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_6),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_7),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_8),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_9),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_10),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_11),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_12),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_13),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_14),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_15),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_16),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_17),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_18),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_19),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_20),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_21),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_22),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_23),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_24),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_25),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_26),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_27),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_28),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_29),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_30),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_31),
                TopicGenerator.createTopic(uuid, PWDBoardConfig.IID_MEASUREMENT_CHANNEL_32)
        };
    }

    /**
     * Applies one incoming message to the accessory and reports whether the topic was recognised.
     * Returns true for an id that maps to a command, and true for the "services" suffix. Returns
     * false for an id with no command and for any other non-numeric suffix.
     */
    @Override
    public boolean updateMessage(NDPWDBoard accessory, String topic, MqttMessage message)
            throws JSONException {
        // The limit of 2 splits only at the first '/', so "uuid/123" gives ["uuid", "123"] and
        // "uuid/a/b" gives ["uuid", "a/b"]. The topic must contain a '/' for index 1 to exist.
        String[] splitTopic = topic.split("/", 2);
        try {

            // A non-numeric suffix such as "services" makes parseLong throw NumberFormatException.
            // That moves control to the catch block, which is the only route for non-id topics.
            long iid = Long.parseLong(splitTopic[1]);
            String command = iidToAccessoryCommand(iid);
            // A null command means the id has no mapped command; control leaves the try block and
            // the method returns false.
            if(command != null){
                switch(command){

                    case "command_name":
                        // The name is the one command whose body is taken as plain text rather
                        // than a number or JSON.
                        accessory.updateAccessoryWithPayload(command, parseString(message));
                        return true;

                    case "command_operation_status":
                    case "command_cumulative_electric_energy_normal":
                    case "command_cumulative_electric_energy_reverse":
                    case "command_instant_electric_energy":
                    case "command_master_rated_capacity":
                    case "command_simplex_measured_channels_number":
                    case "command_cum_ee_simplex_channels_range":
                    case "command_instant_ec_simplex_channels_range":
                    case "command_instant_ee_simplex_channels_range":
                    case "command_duplex_measured_channels_number":
                    case "command_cum_ee_duplex_channels_range":
                    case "command_instant_ec_duplex_channels_range":
                    case "command_instant_ee_duplex_channels_range":
                        // Each of these commands carries a single integer body.
                        accessory.updateAccessoryWithPayload(command, parseInt(message));
                        return true;

                    case "command_unit_of_cumulative_electric_energy":
                        // The parsed double is narrowed to float before it is stored, so precision
                        // beyond float is dropped.
                        accessory.updateAccessoryWithPayload(command, (float) parseDouble(message));
                        return true;

                    case "command_instant_current_phrase":
                    case "command_instant_voltage_phrase":
                        // The body is parsed as JSON here. Malformed JSON throws JSONException,
                        // which the NumberFormatException handler does not catch, so it propagates
                        // to the caller.
                        accessory.updateAccessoryWithPayload(command, parsePhrase(command, new JSONObject(message.toString())));
                        return true;

                    case "measurement_channel_1":
                    case "measurement_channel_2":
                    case "measurement_channel_3":
                    case "measurement_channel_4":
                    case "measurement_channel_5":
                    case "measurement_channel_6":
                    case "measurement_channel_7":
                    case "measurement_channel_8":
                    case "measurement_channel_9":
                    case "measurement_channel_10":
                    case "measurement_channel_11":
                    case "measurement_channel_12":
                    case "measurement_channel_13":
                    case "measurement_channel_14":
                    case "measurement_channel_15":
                    case "measurement_channel_16":
                    case "measurement_channel_17":
                    case "measurement_channel_18":
                    case "measurement_channel_19":
                    case "measurement_channel_20":
                    case "measurement_channel_21":
                    case "measurement_channel_22":
                    case "measurement_channel_23":
                    case "measurement_channel_24":
                    case "measurement_channel_25":
                    case "measurement_channel_26":
                    case "measurement_channel_27":
                    case "measurement_channel_28":
                    case "measurement_channel_29":
                    case "measurement_channel_30":
                    case "measurement_channel_31":
                    case "measurement_channel_32":
                        // The command name is used twice: parseChannelInfo takes it as the prefix
                        // of the JSON keys and as the source of the channel id, e.g.
                        // "measurement_channel_12" gives id 12.
                        accessory.updateAccessoryWithPayload(command, parseChannelInfo(command, new JSONObject(message.toString())));
                        return true;
                }
                // A known command is handled even if it carries no payload update here
                return true;
            }
        }catch(NumberFormatException e){

            // Among non-numeric suffixes only "services" is accepted; anything else, such as "a/b"
            // from a deeper topic, falls through to return false.
            switch(splitTopic[1]){
                case "services":
                    // The message text is first turned into a list by the base class helper, then
                    // converted to the board's support list by PWDBoardConfig.
                    accessory.setSupportList(
                            PWDBoardConfig.genSupportList(
                                    BaseNotifier.createSupportCharTypeList(message.toString())));
                    accessory.setServiceReady(true);
                    // onUpdate runs last, after both the support list and the ready flag are set,
                    // so the update sees the new state.
                    accessory.onUpdate();
                    return true;
            }
        }
        // Reached only for an id with no command, or a non-numeric suffix other than "services".
        return false;
    }
}
