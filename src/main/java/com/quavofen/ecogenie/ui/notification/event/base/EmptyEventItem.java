/*
 * Placeholder row for a list with nothing to show: it has no event data, view type -1 and
 * timestamp 0.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.content.Context;

public class EmptyEventItem extends EventItem {
    public EmptyEventItem(Context context){
        super(context);
    }

    @Override
    public int getViewType(){
        return -1;
    }
    @Override
    protected long getTimestamp(){
        return 0;
    }
}
