/*
 * Shared base for device notifiers, generic over the accessory type. It wraps outgoing values and
 * reads incoming ones under a single JSON key "value", and translates between command names and
 * numeric iids through the table getConfigMapping returns. It also extracts message ids,
 * timestamps and supported characteristic types from payloads. Subclasses supply the topic lists,
 * the publish topic for each command and the handling of each received message through the
 * abstract methods.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public abstract class BaseNotifier<T> {
    /**
     * Key used by every create and parse helper, so outgoing and incoming payloads share the
     * {"value": ...} shape.
     */
    private final String TAG_VALUE = "value";

    /**
     * The base knows only "command_name"; a non-String payload for it, or any other command,
     * returns null.
     */
    public String createConfigWithPayload(String command, Object payload) throws JSONException {
        switch (command) {
            case "command_name": {
                if (payload instanceof String) {
                    return createConfigFromString((String) payload);
                }
            }
        }

        return null;
    }

    BaseNotifier() {
    }

    /**
     * Each parse helper reads the whole body as a JSON object and takes the field with an opt
     * getter. A missing or mistyped field gives a default (false, NaN, 0 or null) instead of an
     * exception; only a body that is not a JSON object throws JSONException.
     */
    boolean parseBoolean(MqttMessage message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message.toString());

        return jsonObject.optBoolean(TAG_VALUE);
    }

    double parseDouble(MqttMessage message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message.toString());

        return jsonObject.optDouble(TAG_VALUE);
    }

    int parseInt(MqttMessage message) throws JSONException {
        JSONObject jobj = new JSONObject(message.toString());
        return jobj.optInt(TAG_VALUE);
    }

    JSONArray parseArray(MqttMessage message) throws JSONException {
        JSONObject jobj = new JSONObject(message.toString());
        return jobj.optJSONArray(TAG_VALUE);
    }

    JSONObject parseObject(MqttMessage message) throws JSONException {
        JSONObject jobj = new JSONObject(message.toString());
        return jobj.optJSONObject(TAG_VALUE);
    }

    String parseString(String key, MqttMessage message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message.toString());

        return jsonObject.optString(key);
    }

    String parseString(MqttMessage message) throws JSONException {
        return parseString(TAG_VALUE, message);
    }

    /**
     * Linear scan of the mapping's values. LongSparseArray keeps keys in ascending order, so if
     * two iids map to the same command the smaller one is returned; -1 means not found or no
     * mapping.
     */
    long accessoryCommandToIid(String command) {
        if (getConfigMapping() != null) {
            for (int i = 0; i < getConfigMapping().size(); i++) {
                String s = getConfigMapping().valueAt(i);

                if (s.equals(command)) {
                    return getConfigMapping().keyAt(i);
                }
            }
        }

        return -1;
    }

    String iidToAccessoryCommand(long iid) {
        if (getConfigMapping() != null) {
            return getConfigMapping().get(iid);
        }

        return null;
    }

    /**
     * The default has no table, which makes both lookups report not found; subclasses override it
     * to supply the iid-to-command table.
     */
    public LongSparseArray<String> getConfigMapping() {
        return null;
    }

    String createConfigFromBoolean(boolean config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_VALUE, config);
        return jsonObject.toString();
    }

    @SuppressLint("DefaultLocale")
    String createConfigFromInt(int config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_VALUE, config);
        return jsonObject.toString();
    }

    @SuppressLint("DefaultLocale")
    String createConfigFromFloat(float config) throws JSONException {
        // new BigDecimal(float) takes the exact binary value, which is then rounded half-up to two
        // decimals; for example, 0.125f gives 0.13. NaN or infinite input throws
        // NumberFormatException.
        BigDecimal value = new BigDecimal(config).setScale(2, RoundingMode.HALF_UP);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_VALUE, value.doubleValue());
        return jsonObject.toString();
    }

    String createConfigFromString(String config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_VALUE, config);
        return jsonObject.toString();
    }


    String createConfigFromJSONArray(JSONArray config) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TAG_VALUE, config);
        return jsonObject.toString();
    }

    long getTimestamp(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Falls back to the current time when "timestamp" is absent or the message is not a
            // JSON object.
            return jsonObject.optLong("timestamp", System.currentTimeMillis());

        } catch (Exception exception) {
            return System.currentTimeMillis();
        }
    }


    void parseName(NDAccessory accessory, String message) throws JSONException {
        long msgID = getMsgId(message);

        // A name is applied only when the message carries a non-negative msg_id; without one the
        // message is ignored.
        if (msgID >= 0) {
            String name = new JSONObject(message).optString(TAG_VALUE);
            accessory.updateAccessoryWithPayload("command_name", name);
        }
    }

    /**
     * This method will find 'msg_id' field from itemString
     *
     * @param itemString : String for find msgID
     * @return msgID
     */
    long getMsgId(String itemString) {
        long msgID = -1;
        try {
            // Missing, non-numeric or unparseable input leaves -1, which callers such as parseName
            // treat as no id.
            msgID = (new JSONObject(itemString)).optLong("msg_id", -1);
        } catch (Exception e) {
            // NOTE: Do nothing here.
        }
        return msgID;
    }

    /**
     * Expects a JSON array of service objects, each possibly holding a "characteristics" array of
     * objects with a "type". Entries without those keys are skipped, and the types are returned in
     * input order with duplicates kept.
     */
    public static List<String> createSupportCharTypeList(String inputJSonString) throws JSONException {
        List<String> array = new ArrayList<>();
        JSONArray jArray = new JSONArray(inputJSonString);

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = jArray.optJSONObject(i);

            if (!jObj.has("characteristics")) {
                continue;
            }

            JSONArray charArray = jObj.optJSONArray("characteristics");

            for (int j = 0; j < charArray.length(); j++) {
                JSONObject cObj = charArray.optJSONObject(j);

                if (!cObj.has("type")) {
                    continue;
                }

                String characteristic = cObj.optString("type");

                array.add(characteristic);
            }
        }

        return array;
    }

    /**
     * This method will generate iid by service id and characteristic.
     * The characteristic is padded to a multiple of four hex digits, appended to the service id,
     * and the result is parsed as base16(hex) into a long.
     *
     * @param serviceId      : Service Id
     * @param characteristic : characteristic
     * @return iid
     */
    @Deprecated
    static long genIID(String serviceId, String characteristic) {
        return TopicGenerator.genIID(serviceId, characteristic);
    }

    /**
     * Implementations in this package return null for a command they cannot route to a topic.
     */
    public abstract String getExecTopic(String topic, String command);

    public abstract String[] getNecessaryTopics(String topic);

    public abstract String[] getSensorDataTopics(String topic);

    public abstract boolean updateMessage(T accessory, String topic, MqttMessage message) throws JSONException;
}
