/*
 * Event row that may carry a thumbnail, keyed by the message detail field; its view type 2 sets it
 * apart from plain rows.
 */
package com.quavofen.ecogenie.ui.notification.event.thumbnail;

import android.content.Context;

import app.model.AssociationManager;
import app.model.Booking;

import com.quavofen.ecogenie.ui.notification.event.base.EventItem;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class ThumbnailEventItem extends EventItem {
    public ThumbnailEventItem(Context context){
        super(context);
    }

    /**
     * Builds the URL from the gateway for the message detail, and returns an empty string when
     * there is no detail or no gateway.
     */
    public String getThumbnailUrl(){
        GenericNDGateway gateway = getGateway();
        if(hasThumbnail() && gateway != null) {
            return gateway.getThumbnailURL(getEventData().detail);
        }
        return "";
    }
    /**
     * Reads the booking status synchronously from the repository, keyed by sender and detail;
     * returns null when there is no detail.
     */
    public Booking getThumbnail(){
        if(hasThumbnail()) {
            AssociationManager manager = AssociationManager.initialize(getContext());
            return manager.getCubeStatus(getEventData().sender, getEventData().detail);
        }
        return null;
    }

    /**
     * Precondition: event data must be set. An empty detail string means there is no thumbnail.
     */
    public boolean hasThumbnail(){
        return !getEventData().detail.isEmpty();
    }

    @Override
    public int getViewType(){
        return 2;
    }
}
