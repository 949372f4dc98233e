/*
 * Builds MQTT topic strings by joining a base topic and an id with a slash, and turns a hex
 * service id plus a hex characteristic into one numeric iid.
 */
package com.mirilin.lib.internal.mqtt;

public final class TopicGenerator {
    public static String createTopic(String topic, long id) {
        return topic + "/" + id;
    }

    public static String createTopic(String topic, String raw) {
        return topic + "/" + raw;
    }

    /**
     * Example: "3e" and "23" pad to "3e0023", which is parsed as hex to 4063267; non-hex input
     * throws NumberFormatException.
     */
    public static long genIID(String serviceId, String characteristic) {
        String charPadding = get4Hex(characteristic);
        return Long.parseLong(serviceId + charPadding, 16);
    }

    public static String get4Hex(String characteristic) {
        switch (characteristic.length() % 4) {
            case 1:
                return "000" + characteristic;
            case 2:
                return "00" + characteristic;
            case 3:
                return "0" + characteristic;
            default:
                return characteristic;
        }
    }
}
