/*
 * Event list item whose sensor type comes from the event's message id: "11" is temperature, "10"
 * is humidity, and anything else is unknown.
 */
package com.quavofen.ecogenie.ui.notification.threshold;

import android.content.Context;

import com.quavofen.ecogenie.ui.notification.event.base.EventItem;

public class SensorTypeItem extends EventItem {
	public SensorType getSensorType() {
		// Comparing from the literal side makes a null messageId come out as UNKNOWN.
		if ("11".equals(getEventData().messageId)) {
			return SensorType.TEMPERATURE;
		} else if ("10".equals(getEventData().messageId)) {
			return SensorType.HUMIDITY;
		} else {
			return SensorType.UNKNOWN;
		}
	}

	public SensorTypeItem(Context context) {
		super(context);
	}

	public enum SensorType {
		TEMPERATURE, HUMIDITY, UNKNOWN
	}
}
