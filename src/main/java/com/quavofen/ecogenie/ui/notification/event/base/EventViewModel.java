/*
 * Fragment-scoped view model that exposes the association repository's message queries as
 * LiveData. Each method makes one pass-through call, so filtering by device, time window, status
 * or type happens in the repository. The plain controller uses the range query and the thumbnail
 * controller uses the since query.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.model.AssociationManager;
import app.model.EventMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventViewModel extends AndroidViewModel {
    private AssociationManager repository;
    public EventViewModel(Application application) {
        super(application);
        this.repository = AssociationManager.initialize(application);
    }

    public LiveData<List<EventMessage>> getEventsInRange(String sensorId,long startTime, long endTime){
        return repository.observeMessagesRange(sensorId, startTime, endTime);
    }

    public LiveData<List<EventMessage>> getEventsSince(String deviceId, long startTime, long endTime) {
        return repository.observeMessages(deviceId, startTime, endTime);
    }

    /**
     * Copies the varargs into a list, e.g. (NOT_READ, HAVE_READ_DETAIL) becomes a two-element
     * list; passing no arguments gives an empty list.
     */
    public LiveData<Integer> countByStatus(EventMessage.MessageStatus... status) {
        List<EventMessage.MessageStatus> statusList = new ArrayList<>(status.length);
        statusList.addAll(Arrays.asList(status));
        return repository.observeMessageCount(statusList);
    }

    public LiveData<Integer> getUnreadCount() {
        return repository.observeUnreadCount();
    }

    public LiveData<List<EventMessage>> getEventsForDevice(String sender, String eventType){
        return repository.observeMessagesByType(sender, eventType);
    }
}
