package com.quavofen.nextenergy.notification;

/**
 * Hex codes of the service and event types carried in a push message category.
 */
public class EventCodes {

    /**
     * Event types of cloud messages: Invite, InviteReply and LocalAssociate.
     */
    public enum EventType {

        /**
         * Codes are stored normalized, so "0001" is kept as "1".
         */
        INVITE("0001"),

        INVITE_REPLY("0002"),

        LOCAL_ASSOCIATE("0003");

        String eventType;

        EventType(String eventTypeCode) {
            eventType = normalizeHexCode(eventTypeCode);
        }

        public int toCode() {
            return Integer.parseInt(eventType, 16);
        }
    }

    /**
     * List of Service Type
     *
     */
    public enum ServiceType {

        /**
         * Normalized to lower case without leading zeros: "CD01" is stored as "cd01".
         */
        CLOUD_MESSAGE("CD01");

        String serviceType;

        ServiceType(String serviceTypeCode) {
            serviceType = normalizeHexCode(serviceTypeCode);
        }

        public int toCode() {
            return Integer.parseInt(serviceType, 16);
        }

    }

    /**
     * Round-trips through a long to drop leading zeros and lower the case. Null, empty or non-hex
     * input is returned unchanged, and toCode would then throw on it.
     */
    private static String normalizeHexCode(String hexCode) {
        try {
            if (hexCode != null && !hexCode.isEmpty()) {
                long value = Long.valueOf(hexCode, 16);
                hexCode = Long.toHexString(value);
            }
        } catch (NumberFormatException ignored) {}
        return hexCode;
    }
}
