/*
 * List controller for thumbnail rows: it subscribes through the view model's since query instead
 * of the range query, and turns each message into a ThumbnailEventItem. Otherwise it follows the
 * base flow. Because this override sets the same eventsLiveData field, unobserve and observeRange
 * still work.
 */
package com.quavofen.ecogenie.ui.notification.event.thumbnail;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.quavofen.ecogenie.ui.notification.event.base.EmptyEventItem;
import com.quavofen.ecogenie.ui.notification.event.base.EventListController;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewModel;

import app.model.EventMessage;

import java.util.List;

public class ThumbnailEventListController extends EventListController {
    public ThumbnailEventListController(Context context, String deviceId) {
        super(context, deviceId);
    }

    @Override
    public void observe(Fragment fragment, long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.viewModel = ViewModelProviders.of(fragment)
                .get(EventViewModel.class);
        // Takes the same window arguments as the base class but uses a different repository query;
        // the observer is still the shared eventsObserver, so the list is rebuilt the same way.
        eventsLiveData = viewModel.getEventsSince(deviceId, startTime, endTime);
        eventsLiveData.observe(fragment, eventsObserver);
    }

    @Override
    public void onEventDataChange(List<EventMessage> eventDataList) {

        // An empty emission gets one placeholder row, as in the plain controller.
        if(eventDataList.size() > 0){
            for(EventMessage eventData: eventDataList) {
                final ThumbnailEventItem item = new ThumbnailEventItem(getContext());
                item.setEventData(eventData);
                getItems().add(item);
            }
        }
        else {
            EmptyEventItem itemData = new EmptyEventItem(getContext());
            getItems().add(itemData);
        }
    }

}
