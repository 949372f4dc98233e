/*
 * List-row model that wraps one event message and answers the adapter's identity, content and
 * view-type questions. A list controller creates the items, attaches messages with setEventData
 * and stamps the gateway availability on each item before every submit. View holders then read the
 * message, timestamp and availability while binding.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.content.Context;

import app.gateway.manager.GatewayManager;
import app.model.EventMessage;

import com.quavofen.ecogenie.widget.paging.ListItem;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

/**
 * One list row backed by a EventMessage. Subclasses change the view type and add extra data. Event
 * data may be null, and every getter here allows for that.
 */
public class EventItem extends ListItem<EventItem>  {

    /**
     * Copied from the controller on each refresh; package-private, so only classes in this package
     * can set it.
     */
    private NDGateway.Availability availability;
    private EventMessage eventData = null;
    private Context context;
    public EventItem(Context context){
        this.context = context;
    }
    protected Context getContext(){
        return  context;
    }
    NDGateway.Availability getAvailability(){
        return availability;
    }
    protected EventMessage getEventData(){
        return eventData;
    }

    String getMessage(){
        if(getEventData() != null) {
            return getEventData().getSummary();
        }
        return "";
    }
    /**
     * Looks up the sending gateway through GatewayManager by the message sender, and returns null
     * when no message is attached. The result is cast, so the manager must return a
     * GenericNDGateway for that sender.
     */
    public GenericNDGateway getGateway(){
        if(getEventData() == null){
            return null;
        }
        return (GenericNDGateway) GatewayManager.getInstance(getContext())
                .getNDGateway(getEventData().sender);
    }
    protected long getTimestamp(){
        if(getEventData() != null) {
            return getEventData().createdAt;
        }
        else return 0;
    }

    public void setEventData(EventMessage eventData) {
        this.eventData = eventData;
    }

    @Override
    public boolean areItemsTheSame(EventItem item1, EventItem item2) {
        // Returns false for every pair of items.
        return false;
    }

    @Override
    public boolean areContentsTheSame(EventItem item1, EventItem item2) {
        // Rows count as unchanged when their creation timestamps match; an item without data
        // reports 0, so two placeholders compare equal.
        return item1.getTimestamp() == item2.getTimestamp();
    }
    @Override
    public int getViewType(){
        return 1;
    }

    void setAvailability(NDGateway.Availability availability) {
        this.availability = availability;
    }
}
