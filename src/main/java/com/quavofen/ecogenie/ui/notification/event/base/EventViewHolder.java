/*
 * Binds an event row: the time, the summary text, a grey mask when the gateway is not ready, and a
 * coloured badge for sensor items. A position change triggers bindEvent, which reads the item's
 * event data, availability and message. Rows without event data are left untouched.
 */
package com.quavofen.ecogenie.ui.notification.event.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavofen.ecogenie.ui.dashboard.widget.EcogenieCardView;
import com.quavofen.ecogenie.ui.notification.threshold.SensorTypeItem;
import com.quavofen.ecogenie.widget.ViewStyler;
import com.quavofen.ecogenie.widget.paging.BindableViewHolder;
import com.quavofen.ecogenie.widget.listener.ItemListener;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Binds a EventItem to the shared event row layout. Clicks on the root view go to the
 * listener along with the position and item.
 */
public class EventViewHolder<DATA extends EventItem> extends BindableViewHolder<DATA> implements View.OnClickListener {

    private ItemListener<DATA> clickListener;
    protected TextView timeView;
    protected TextView messageView;
    protected TextView typeView;
    /**
     * Twelve-hour clock with an AM/PM marker, e.g. a createdAt of 14:05 local time shows as 02:05
     * PM.
     */
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Reused on every bind to turn createdAt milliseconds into a Date in the default time zone.
     */
    private Calendar calendar = Calendar.getInstance();
    private Context context;
    public EventViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        timeView = itemView.findViewById(R.id.notification_event_item_time_tv);
        messageView = itemView.findViewById(R.id.notification_event_item_message_tv);
        typeView = itemView.findViewById(R.id.notification_event_item_type_tv);
        itemView.setOnClickListener(this);
    }
    public Context getContext(){
        return  context;
    }

    public void bindEvent() {
        // Placeholder rows carry no data, so binding stops here and leaves the views as they are.
        if(getData().getEventData() == null){
            return;
        }
        // The mask applies only when the row root is the custom card; any availability other than
        // READY_TO_USE, including null, turns the mask on.
        if(itemView instanceof EcogenieCardView) {
            if(getData().getAvailability() == NDGateway.Availability.READY_TO_USE) {
                ((EcogenieCardView) itemView).setMaskViewEnabled(false);
            }
            else {
                ((EcogenieCardView) itemView).setMaskViewEnabled(true);
            }
        }
        calendar.setTimeInMillis(getData().getEventData().createdAt);
        timeView.setText(timeFormat.format(calendar.getTime()));
        messageView.setText(getData().getMessage());
        String typeCaption = "";
        int typeColor = 0;

        // Visibility is reset on each bind because holders are reused; the badge is shown again
        // only for a recognised sensor type.
        messageView.setVisibility(View.VISIBLE);
        typeView.setVisibility(View.GONE);

        // Only sensor items get a badge: temperature uses the red background and humidity the blue
        // one, while any other sensor type returns with the badge hidden.
        if(getData() instanceof SensorTypeItem) {
            SensorTypeItem sensorItem = (SensorTypeItem) getData();
            switch (sensorItem.getSensorType()) {
                case TEMPERATURE:
                    typeCaption = context.getString(R.string.str_general_temperature);
                    typeColor = ContextCompat.getColor(context, R.color.round_rect_red_bg);
                    break;
                case HUMIDITY:
                    typeCaption = context.getString(R.string.str_general_humidity);
                    typeColor = ContextCompat.getColor(context, R.color.round_rect_blue_bg);
                    break;
                default:
                    typeView.setVisibility(View.GONE);
                    return;
            }


            typeView.setVisibility(View.VISIBLE);
            new ViewStyler().styleBadge(typeView, typeCaption, typeColor);
        }
    }
    public void setClickListener(ItemListener<DATA> listener){
        clickListener = listener;
    }

    @Override
    public void onPositionChanged(int position) {
        bindEvent();
    }

    @Override
    protected void onAttachedChanged(boolean visible) {
        //empty implements
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set.
        if(clickListener != null){
            clickListener.onItemAction(getAdapterPosition(), getData(), v);
        }
    }
}
