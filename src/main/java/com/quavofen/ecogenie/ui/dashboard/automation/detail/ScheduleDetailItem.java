package com.quavofen.ecogenie.ui.dashboard.automation.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleThemes;
import com.quavofen.nextenergy.R;

/**
 * One block of a storage battery's day schedule: the hours from startHour for durationHours in one
 * state (repeatMask holds the state code). Its background carries the item as tag, so a click
 * hands the block to the editor.
 */
public class ScheduleDetailItem {

    public int startHour = -1;
    public int durationHours = -1;
    public int repeatMask = -1;

    private final Context context;
    private final String title;
    private final ScheduleThemes.ScheduleThemeColors colors;
    private final View view;
    private final View contentBackground;

    public ScheduleDetailItem(Context context, String title, ScheduleThemes.ScheduleThemeColors colors) {
        this.context = context;
        this.title = title;
        this.colors = colors;
        view = LayoutInflater.from(context).inflate(R.layout.zeh_schedule_detail_item_body, null);
        contentBackground = view.findViewById(R.id.zeh_schedule_detail_item_body_schedule_content_bg);
        contentBackground.setTag(this);
    }

    public void setSchedule(int startHour, int durationHours, int status) {
        this.startHour = startHour;
        this.durationHours = durationHours;
        this.repeatMask = status;
        ((TextView) view.findViewById(R.id.zeh_schedule_detail_item_body_time_tv)).setText(
                String.format("%02d:00 - %02d:00", startHour, startHour + durationHours));
        ((TextView) view.findViewById(R.id.zeh_schedule_detail_item_body_title_tv)).setText(title);
        ((TextView) view.findViewById(R.id.zeh_schedule_detail_item_body_status_tv)).setText(
                ScheduleDeviceHelper.getStatusText(context, "StgBattery", status));
    }

    public View getView() {
        return view;
    }

    public void setClickListener(View.OnClickListener listener) {
        contentBackground.setOnClickListener(listener);
    }

    /** An active block is drawn in the editor colour and can be clicked. */
    public void setActive(boolean active) {
        contentBackground.setClickable(active);
        contentBackground.setBackgroundColor(active ? colors.getGeneralEditorColor(context) : colors.getMasterColor(context));
    }
}
