/*
 * Keeps one mutable item list for a single device's events and feeds it to an adapter it owns. A
 * fragment calls observe, or observeRange to switch windows, to subscribe to a view-model query.
 * Each emission clears the list, lets the subclass refill it through onEventDataChange, then
 * stamps the current availability on every item and resubmits. setAvailability repeats the
 * stamping without new data. The list starts with one placeholder, so the adapter has a row before
 * the first emission.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AssociationManager;
import app.model.EventMessage;

import com.quavofen.ecogenie.ui.notification.adapter.EventListAdapter;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class EventListController {
    private Context context;
    private EventListAdapter<EventItem> adapter;
    /**
     * This list instance lasts as long as the controller; subclasses append to it through
     * getItems, and the adapter receives it on every submit.
     */
    private ArrayList<EventItem> items;
    protected EventViewModel viewModel;
    protected String deviceId;
    private Calendar calendar = Calendar.getInstance();
    protected LiveData<List<EventMessage>> eventsLiveData;
    private NDGateway.Availability availability = NDGateway.Availability.NOT_AVAILABLE;

    protected long startTime = -1;
    protected long endTime = -1;

    public EventListController(Context context, String deviceId){
        // The application context is kept so the controller does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        items = new ArrayList<>();
        items.add(new EmptyEventItem(context));
        this.deviceId = deviceId;
        adapter = new EventListAdapter<>();
        adapter.submitItems(items);

    }
    // Rebuilds the item list whenever the observed events change.
    protected Observer<List<EventMessage>> eventsObserver = new Observer<List<EventMessage>>() {
        @Override
        public void onChanged(List<EventMessage>list) {
            // The list is cleared first so subclasses only need to append; without this, rows from
            // the previous emission would remain.
            items.clear();
            onEventDataChange(list);
            refreshItems();

        }
    };

    /**
     * Availability is written into every item before submit because holders read it from the item
     * when deciding whether to mask the card.
     */
    private void refreshItems() {
        for(EventItem item : items){
            item.setAvailability(availability);
        }
        adapter.submitItems(items);
    }
    protected abstract void onEventDataChange(List<EventMessage> events);
    public List<EventItem> getItems(){
        return items;
    }
    public void markAllAsRead(){
        AssociationManager.initialize(context).updateMessageStatus(deviceId,
                EventMessage.MessageStatus.NOT_READ, EventMessage.MessageStatus.HAVE_READ_DETAIL);
    }
    public EventListAdapter<EventItem> getAdapter(){
        return adapter;
    }
    public Context getContext(){
        return context;
    }
    public void attachRecyclerView(RecyclerView recyclerView){
        recyclerView.setAdapter(adapter);
    }
    /**
     * Stores the window, gets the fragment-scoped view model and subscribes with the fragment as
     * lifecycle owner; unobserve has nothing to remove until this has run.
     */
    public void observe(final Fragment fragment, long startTime, long endTime){
        this.startTime = startTime;
        this.endTime = endTime;
        this.viewModel = ViewModelProviders.of(fragment)
                .get(EventViewModel.class);
        eventsLiveData = viewModel.getEventsInRange(deviceId, startTime, endTime);
        eventsLiveData.observe(fragment, eventsObserver);
    }
    public void unobserve(Fragment fragment) {
        if(eventsLiveData != null){
            eventsLiveData.removeObservers(fragment);
        }
    }
    /**
     * Detaches from the previous LiveData before subscribing to the new window, so only the latest
     * range feeds the list.
     */
    public void observeRange(Fragment fragment, long startTime, long endTime){
        this.startTime = startTime;
        this.endTime = endTime;
        unobserve(fragment);
        this.observe(fragment, this.startTime, this.endTime);
    }

    /**
     * Returns -1 when the position is past the adapter's items, e.g. position 3 with 3 items; a
     * placeholder row returns 0.
     */
    public long getTimestampAt(int position) {
        if(adapter.getItems().size() > 0 && adapter.getItems().size() > position) {
            return adapter.getItem(position).getTimestamp();
        }
        else return  -1;
    }

    public void setAvailability(NDGateway.Availability availability) {
        this.availability = availability;
        refreshItems();
    }
}
