/*
 * Routes MQTT messages for a smart meter accessory by the numeric IID after the first slash of the
 * topic. Instant energy and signal readings are parsed as ints, and the signal value is converted
 * from LQI to RSSI first. Cumulative energy is parsed as a double and delivered only when the
 * accessory is an NDExtendedSmartMeter. Only the name topic is required; the other three are
 * sensor topics.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.internal.accessory.device.smartmeter.NDExtendedSmartMeter;

import java.math.BigDecimal;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartMeterNotifier extends BaseNotifier<NDSmartMeter> {
    private final long IID_SMARTMETER_NAME = genIID("3e", "23");

    private final long IID_SMARTMETER_INSTANT_ENERGY = genIID("288", "88e7");
    private final long IID_SMARTMETER_RSSI = genIID("288", "88f3");
    private final long IID_SMARTMETER_CUMULATIVE_ENERGY = genIID("288", "88e0");

    /**
     * Linear conversion from LQI to RSSI in whole units. For example, lqi 200 gives about 55 -
     * 104.2 = -49.2, which is rounded to one decimal; intValue then drops the fraction, giving
     * -49. A non-positive lqi gives 0 rather than a negative reading.
     */
    private int calculateLQItoRSSI(int lqi) {
        double rssi = lqi > 0 ? lqi * 0.275 - 104.2 : 0;
        return new BigDecimal(rssi).setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
    }

    private void processDouble(NDSmartMeter accessory, long iid, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        double value = object.optDouble("value");
        // A plain NDSmartMeter has no cumulative energy callback, so the value is dropped, though
        // updateMessage still returns true.
        if (iid == IID_SMARTMETER_CUMULATIVE_ENERGY &&
                accessory instanceof NDExtendedSmartMeter) {
            ((NDExtendedSmartMeter)accessory).notifyCumulativeEnergyUsageUpdate(value);
        }
    }

    private void processInt(NDSmartMeter accessory, long iid, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        // optInt gives 0 when "value" is missing, and the RSSI conversion then also yields 0.
        int value = object.optInt("value");
        if (iid == IID_SMARTMETER_RSSI) {
            accessory.notifySignalStrengthUpdate(calculateLQItoRSSI(value));
        } else if (iid == IID_SMARTMETER_INSTANT_ENERGY) {
            accessory.notifyInstantElectricUsageUpdate(value);
        }
    }

    @Override
    public String getExecTopic(String clientId, String command) {
        String topic = null;
        switch (command) {
            case "command_name":
                topic = clientId + "/" + IID_SMARTMETER_NAME;
                break;
        }
        return topic;
    }

    @Override
    public String[] getNecessaryTopics(String clientId) {
        return new String[]{clientId + "/" + IID_SMARTMETER_NAME};
    }

    @Override
    public String[] getSensorDataTopics(String clientId) {
        return new String[]{
                clientId + "/" + IID_SMARTMETER_RSSI,
                clientId + "/" + IID_SMARTMETER_INSTANT_ENERGY,
                clientId + "/" + IID_SMARTMETER_CUMULATIVE_ENERGY,
        };
    }

    @Override
    public boolean updateMessage(NDSmartMeter accessory, String topic, MqttMessage msg) throws JSONException {
        boolean hasUpdated = true;

        long iid = Long.parseLong(topic.split("/", 2)[1]);
        // Each IID is tested for equality, so branch order does not affect routing; an unknown IID
        // returns false.
        if (iid == IID_SMARTMETER_INSTANT_ENERGY) {
            processInt(accessory, iid, msg.toString());
        } else if (iid == IID_SMARTMETER_NAME) {
            parseName(accessory, msg.toString());
        } else if (iid == IID_SMARTMETER_RSSI) {
            processInt(accessory, iid, msg.toString());
        } else if (iid == IID_SMARTMETER_CUMULATIVE_ENERGY) {
            processDouble(accessory, iid, msg.toString());
        } else {
            hasUpdated = false;
        }
        return hasUpdated;
    }
}
