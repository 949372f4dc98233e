/*
 * Turns view-type codes into item layouts and view holders for a list of event items, on top of
 * BaseRecyclerAdapter. Code 1 is a plain event, -1 the empty placeholder and 2 a motion event with
 * a thumbnail. Only thumbnail holders get the adapter as their click listener. Binding runs the
 * base bindItem before the holder draws its event.
 */
package com.quavofen.ecogenie.ui.notification.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavofen.ecogenie.ui.notification.event.base.EmptyEventViewHolder;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewHolder;
import com.quavofen.ecogenie.ui.notification.event.base.EventItem;
import com.quavofen.ecogenie.ui.notification.event.thumbnail.ThumbnailEventViewHolder;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.nextenergy.R;

public class EventListAdapter<DATA extends EventItem> extends BaseRecyclerAdapter<EventViewHolder<DATA>, DATA> {

    public EventListAdapter() {
    }

    @Override
    public EventViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        EventViewHolder viewHolder = null;
        View itemView;
        // Any code other than 1, -1 or 2 matches no case, leaves viewHolder null and returns null.
        switch (viewType) {
            case 1: // plain event
                itemView = inflater.inflate(R.layout.notification_event_item, parent, false);
                viewHolder = new EventViewHolder(itemView);
                break;
            case -1: // no events
                itemView = inflater.inflate(R.layout.notification_event_item_empty, parent, false);
                viewHolder = new EmptyEventViewHolder(itemView);
                break;
            case 2: // motion event with thumbnail
                itemView = inflater.inflate(R.layout.notification_event_item_motion, parent, false);
                viewHolder = new ThumbnailEventViewHolder(itemView);
                break;
        }
        // Plain and empty rows never get the listener, so only thumbnail rows report clicks
        // through this adapter.
        if (viewHolder != null && viewHolder instanceof ThumbnailEventViewHolder) {
            viewHolder.setClickListener(this);
        }
        return viewHolder;
    }


    @Override
    public void bindItem(EventViewHolder<DATA> holder, int position) {
        // The base bindItem runs before bindEvent, so whatever it sets on the holder for this
        // position is in place when the event is drawn.
        super.bindItem(holder, position);
        holder.bindEvent();
    }

}
