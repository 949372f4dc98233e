/*
 * Holder for the placeholder row; the inherited binding stops early because its item has no event
 * data.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.view.View;

public class EmptyEventViewHolder extends  EventViewHolder {
    public EmptyEventViewHolder(View itemView){
        super(itemView);
    }
}
