/*
 * Binds a card's table, mask and mode label from a given view, fills one clickable row per
 * schedule entry through the inherited row-adding path, and sets the mode label either directly or
 * from an incoming schedule whose mode string matches one of the helper's modes. The listener is
 * read at click time, so it can be set before or after rows are added.
 */
package com.quavofen.ecogenie.ui.dashboard.automation.inuse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;

/**
 * Card of the "in use" page: the selected gateway's schedule mode and the accessories it runs;
 * a tapped accessory is handed to the listener (which opens its schedule detail).
 */
public class ScheduleInUseCard extends AccessoryListView {

  public interface OnAccessoryClickListener {
    void onAccessoryClick(ScheduleEntry item);
  }

  /**
   * Label for the schedule mode; only applyMode writes it.
   */
  private final TextView modeView;
  private OnAccessoryClickListener listener;

  public ScheduleInUseCard(Context context, View view) {
    super(context);
    tableLayout = (TableLayout) view.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_accessory_tablelayout);
    maskView = view.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_mask_view);
    modeView = view.findViewById(R.id.fragment_dashboard_automation_tab_inuse_card_mode_tv);
  }

  public void setListener(OnAccessoryClickListener listener) {
    this.listener = listener;
  }

  /** A connected gateway hides the mask over the card. */
  public void setConnected(boolean connected) {
    setMaskVisible(connected);
  }

  /**
   * Sets the label text for the three handled modes; any other mode value leaves the text as it
   * was.
   */
  public void applyMode(ScheduleDeviceHelper.ScheduleMode mode) {
    switch (mode) {
      case AUTO:
        modeView.setText(R.string.str_general_automation_schedule_hems_one_tap);
        break;
      case MANUAL:
        modeView.setText(R.string.str_automation_schedule_manual_mode);
        break;
      case IIJ:
        modeView.setText(R.string.str_automation_schedule_hems_non_ecogenie_service_title);
        break;
    }
  }

  /** Shows the mode of a schedule that arrived for the gateway on the card. */
  public void updateSchedule(String gatewayId, ZEHSchedule schedule) {
    // Ignores schedules for other gateways. The gateway id must equal the card's label, so a null
    // label or a different id drops the update.
    if (schedule == null || gatewayId == null || !gatewayId.equals(getLabel())) {
      return;
    }
    for (ScheduleDeviceHelper.ScheduleMode mode : ScheduleDeviceHelper.ScheduleMode.values()) {
      // Compares each known mode's string with the schedule's mode; a mode string that matches
      // none leaves the label unchanged.
      if (mode.getMode().equals(schedule.getMode())) {
        applyMode(mode);
      }
    }
  }

  @Override
  protected void addRow(TableLayout layout, final ScheduleEntry item) {
    // Inflated with no parent. The label goes into the row's second child, so the item layout must
    // keep its text view at index 1.
    TableRow row = (TableRow) LayoutInflater.from(this.context).inflate(R.layout.zeh_schedule_all_device_accessory_item, null);
    ((TextView) row.getChildAt(1)).setText(item.label);
    row.setTag(item);
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if (listener != null) {
          listener.onAccessoryClick(item);
        }
      }
    });
    layout.addView(row);
  }
}
