/*
 * List controller for threshold events that turns each incoming event message into a
 * SensorTypeItem, or adds one placeholder item when a batch is empty.
 */
package com.quavofen.ecogenie.ui.notification.threshold;

import android.content.Context;

import app.model.EventMessage;

import com.quavofen.ecogenie.ui.notification.event.base.EmptyEventItem;
import com.quavofen.ecogenie.ui.notification.event.base.EventListController;
import com.quavofen.ecogenie.ui.notification.event.base.EventItem;

import java.util.List;

public class ThresholdList extends EventListController {
	public ThresholdList(Context context, String accessoryId) {
		super(context, accessoryId);
	}

	@Override
	public void onEventDataChange(List<EventMessage> data) {
		// Items are appended to the existing list and nothing here clears it, so repeated
		// callbacks add to earlier items.
		if(data.size() > 0) {
			for(EventMessage item : data) {
				EventItem newItem = new SensorTypeItem(getContext());
				newItem.setEventData(item);
				getItems().add(newItem);
			}
		} else {
			EmptyEventItem guideItem = new EmptyEventItem(getContext());
			getItems().add(guideItem);
		}
	}
}
