/*
 * Feeds a list of schedule groups to an Android list view, one card per group. For each row,
 * getView picks a background from two things: whether the group is enabled and whether its type is
 * the air-conditioner power-on type. It fills the title, description and time summary, and for
 * power-on groups with an action it shows temperature, mode and fan icons read from the action's
 * parameters. Rows are recycled through a ViewHolder kept in the view's tag, so each visibility
 * and listener set here is set again on every bind.
 */
package com.quavofen.ecogenie.ui.beep;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.nextenergy.R;
import com.mirilin.scheduler.NDSchedule;
import com.mirilin.scheduler.ScheduleAction;
import com.mirilin.scheduler.ScheduleTime;

import java.util.Collections;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * The constructor replaces this with the caller's list, which is kept by reference rather than
     * copied.
     */
    private List<ScheduleGroup> items = Collections.emptyList();

    public ScheduleAdapter(Context context, List<ScheduleGroup> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Builds the row's description in one of three ways: the close title for power-off; the open
     * title for power-on; and for a grouped power-on, also the gap between its first and second
     * schedules in whole hours after a slash. A null model gives an empty string.
     */
    private String describeSchedule (boolean isPower, ScheduleGroup model) {
        StringBuilder buffer = new StringBuilder();
        if (model != null) {
            if (isPower) {
                buffer.append(context.getString(R.string.str_control_beep_schedule_select_situation_openac_title));
                if (model.isGroup()) {
                    // isGroup means at least two schedules, so both indices are in range and
                    // neither lookup returns null.
                    NDSchedule schedule1st = model.getScheduleAt(0);
                    NDSchedule schedule2nd = model.getScheduleAt(1);
                    ScheduleTime time1 = schedule1st.getSchedule();
                    ScheduleTime time2 = schedule2nd.getSchedule();
                    // Integer division drops the remainder, so 5,400,000 ms (1.5 h) between the
                    // two timestamps gives 1, and a second schedule earlier than the first gives a
                    // negative count.
                    long durationMs = time2.getTimestamp() - time1.getTimestamp();
                    long durationHour = durationMs / 3600000;

                    // The resource string is used as a format pattern that takes the hour count.
                    String plural = context.getResources().getString(R.string.str_control_beep_schedule_openAnHour);
                    buffer.append("/").append(String.format(plural, durationHour));
                }
            } else {
                buffer.append(context.getString(R.string.str_control_beep_schedule_select_situation_closeac_title));
            }
        }
        return buffer.toString();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell groups apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A row is inflated only when the list offers no recycled view; otherwise the cached
        // ViewHolder saves repeating the child lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_schedule, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        boolean enable = items.get(position).getEnabled();
        // Only this exact type string counts as power-on; any other type is treated as power-off
        // for background, description and controls.
        boolean isPowerOn = items.get(position).getType().equals("control-ir100-air-conditioner|power-on");

        // The two flags pick one of four backgrounds, e.g. a disabled power-on group gets the
        // power-on disabled drawable.
        int backgroundResId = 0;
        if (enable) {
            if (isPowerOn)
                backgroundResId = R.drawable.bg_schedule_power_on_normal;
            else
                backgroundResId = R.drawable.bg_schedule_power_off_normal;
        } else {
            if (isPowerOn)
                backgroundResId = R.drawable.bg_schedule_power_on_disabled;
            else
                backgroundResId = R.drawable.bg_schedule_power_off_disabled;
        }
        holder.getRoot().setBackgroundResource(backgroundResId);

        holder.getTitleView().setText(items.get(position).getTitle());
        holder.getDescriptionView().setText(describeSchedule(isPowerOn, items.get(position)));
        holder.getDatetimeView().setText(items.get(position).getScheduleSummary());

        if (isPowerOn) {
            ScheduleAction action = items.get(position).getAction();
            if (action != null) {
                // The parameters are cast and unboxed directly, so a power-on action must carry
                // integer temperature, mode and volume values.
                int temperature = (Integer)action.getParam("temperature");
                int mode = (Integer)action.getParam("mode");
                int volume = (Integer)action.getParam("volume");

                holder.getControlSection().setVisibility(View.VISIBLE);
                holder.getTemperatureView().setText(String.valueOf(temperature) + "\u00B0");
                // Made visible again before the switch because a recycled row may still have the
                // icon hidden from an earlier unmatched mode.
                holder.getModeView().setVisibility(View.VISIBLE);
                // Mode codes 0 to 4 each select an icon; any other value hides the icon.
                switch (mode) {
                    case 0:
                        holder.getModeView().setImageResource(R.drawable.ic_aircon_auto_small);
                        break;
                    case 1:
                        holder.getModeView().setImageResource(R.drawable.ic_aircon_cooling_small);
                        break;
                    case 2:
                        holder.getModeView().setImageResource(R.drawable.ic_aircon_heating_small);
                        break;
                    case 3:
                        holder.getModeView().setImageResource(R.drawable.ic_aircon_dry_small);
                        break;
                    case 4:
                        holder.getModeView().setImageResource(R.drawable.ic_aircon_wind_small);
                        break;
                    default:
                        holder.getModeView().setVisibility(View.GONE);
                        break;
                }
                holder.getVolumeView().setVisibility(View.VISIBLE);
                // Only fan codes 0, 3, 5 and 8 have icons; e.g. a volume of 4 hides the fan icon.
                switch (volume) {
                    case 0:
                        holder.getVolumeView().setImageResource(R.drawable.ic_fan_auto_small);
                        break;
                    case 3:
                        holder.getVolumeView().setImageResource(R.drawable.ic_fan_low_small);
                        break;
                    case 5:
                        holder.getVolumeView().setImageResource(R.drawable.ic_fan_medium_small);
                        break;
                    case 8:
                        holder.getVolumeView().setImageResource(R.drawable.ic_fan_high_small);
                        break;
                    default:
                        holder.getVolumeView().setVisibility(View.GONE);
                        break;
                }
            } else {
                // INVISIBLE rather than GONE keeps the section's space, so cards keep the same
                // layout with or without controls.
                holder.getControlSection().setVisibility(View.INVISIBLE);
            }

        } else {
            holder.getControlSection().setVisibility(View.INVISIBLE);
        }

        // The group rides on the switch's tag so the shared activity listener can tell which card
        // was toggled.
        holder.getCardSwitch().setTag(items.get(position));
        // Clearing the listener before setChecked stops the recycled row's binding from firing a
        // change event as if the user had toggled it.
        holder.getCardSwitch().setOnCheckedChangeListener(null);
        holder.getCardSwitch().setChecked(items.get(position).getEnabled());
        // The context given to the constructor must be an HTIRActivityV2, otherwise this cast
        // throws on the first bind.
        holder.getCardSwitch().setOnCheckedChangeListener((HTIRActivityV2)context);

        return convertView;
    }

    /**
     * Holds one row's root view and looks up each child the first time its getter is called,
     * caching it so later binds reuse the reference.
     */
    class ViewHolder {

        View root;

        LinearLayout controlSection;
        ImageView modeView;
        ImageView volumeView;
        TextView datetimeView;
        TextView descriptionView;
        Switch cardSwitch;
        TextView temperatureView;
        TextView titleView;

        public ViewHolder (View view) {
            root = view;
        }

        public View getRoot() {
            return root;
        }

        public LinearLayout getControlSection () {
            if (controlSection == null) {
                controlSection = root.findViewById(R.id.section_control);
            }
            return controlSection;
        }

        public TextView getDatetimeView() {
            if (datetimeView == null) {
                datetimeView = root.findViewById(R.id.textview_datetime);
            }
            return datetimeView;
        }

        public TextView getDescriptionView() {
            if (descriptionView == null) {
                descriptionView = root.findViewById(R.id.textview_description);
            }
            return descriptionView;
        }

        public ImageView getModeView () {
            if (modeView == null) {
                modeView = root.findViewById(R.id.imageview_mode);
            }
            return modeView;
        }

        public Switch getCardSwitch () {
            if (cardSwitch == null) {
                cardSwitch = root.findViewById(R.id.switch_card);
            }
            return cardSwitch;
        }

        public TextView getTemperatureView () {
            if (temperatureView == null) {
                temperatureView = root.findViewById(R.id.textview_temperature);
            }
            return temperatureView;
        }

        public TextView getTitleView () {
            if (titleView == null) {
                titleView = root.findViewById(R.id.textview_title);
            }
            return titleView;
        }

        public ImageView getVolumeView () {
            if (volumeView == null) {
                volumeView = root.findViewById(R.id.imageview_volume);
            }
            return volumeView;
        }
    }
}
