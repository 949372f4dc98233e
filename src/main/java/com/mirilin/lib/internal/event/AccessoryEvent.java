/*
 * Holds one event that an accessory reported through a gateway, as public fields set by the
 * constructor. It also carries a trigger flag and text, which start as false and null and change
 * only together through setTriggered.
 */
package com.mirilin.lib.internal.event;

public class AccessoryEvent {
    public long event_id;
    public String accessory_uid;
    public String gateway_uid;
    public String srv_type;
    public String char_type;
    public String msg_value;
    public long timestamp;
    public boolean bookmark;
    public boolean triggered = false;
    public String trigger = null;

    public AccessoryEvent(long event_id, String accessory_uid, String gateway_uid, String srv_type, String char_type, String msg_value, long timestamp, boolean bookmark) {
        this.event_id = event_id;
        this.accessory_uid = accessory_uid;
        this.gateway_uid = gateway_uid;
        this.srv_type = srv_type;
        this.char_type = char_type;
        this.msg_value = msg_value;
        this.timestamp = timestamp;
        this.bookmark = bookmark;
    }

    public String getTriggeredString() {
        return trigger;
    }

    public boolean isTriggered() {
        return triggered;
    }

    /**
     * Replaces both the flag and the text in one call, so getTriggeredString returns content even
     * when triggered is passed as false.
     */
    public void setTriggered(boolean triggered, String content) {
        this.triggered = triggered;
        trigger = content;
    }
}
