/*
 * List controller for plain text rows: each emitted message becomes a base event item with view
 * type 1, and an empty result yields a single placeholder row.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.content.Context;

import app.model.EventMessage;

import java.util.List;

public class PlainEventListController extends EventListController {
    public PlainEventListController(Context context, String deviceId){
        super(context, deviceId);
    }

    @Override
    public void onEventDataChange(List<EventMessage> eventDataList) {
        // An empty emission still adds one row, so the adapter shows the placeholder instead of an
        // empty list.
        if(eventDataList.size() > 0){
            for(EventMessage eventData: eventDataList){
                EventItem itemData = new EventItem(getContext());
                itemData.setEventData(eventData);
                getItems().add(itemData);
            }

        }
        else {
            EmptyEventItem itemData = new EmptyEventItem(getContext());
            getItems().add(itemData);
        }


    }


}
