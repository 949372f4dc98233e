/*
 * Edits one hour block of a ZEH schedule. It reads a start hour, a length and a status from the
 * fragment arguments, fills two hour pickers and an action picker, and takes the schedule
 * controller from ZEHScheduleManager using the accessory id. On save, the block's original range
 * is first reset to the model's standby code, and then the chosen range is written with the chosen
 * state. A failed call, lost permission, a change to this same schedule from elsewhere, and a
 * finished save all leave the page through onBackPressed.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.log.AppLog;
import app.log.DiagnosticsReport;

import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleManager;
import com.quavofen.ecogenie.widget.SpinnerEditTextV2;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;

import java.util.List;

public class ZehScheduleSettingFragment extends ZehScheduleBaseFragment {

  /**
   * The log tag
   */
  private String logTag = "ZEHScheduleSetting";
  /**
   * The str time format
   */
  private String timeFormat = "%02d:00";

  /**
   * The int startTime
   */
  private int startTime = 0;

  /**
   * The int endTime
   */
  private int endTime = 1;

  /**
   * The int status
   */
  private int status = -1;
  /**
   * The Spinner edit text
   */
  private SpinnerEditTextV2 startTimeSpinner, endTimeSpinner, actionSpinner;

  /**
   * Select action option.
   *
   * @param code the code
   */
  private void selectActionOption(int code) {
    // Options are built only when a controller exists, and only the "StgBattery" model adds any.
    // idx stays 0 when code matches no selectable state, so a status of -1 or 0 selects the first
    // option, which is STANDBY.
    if (getScheduleController() != null) {
      actionSpinner.clearOptions();
      int idx = 0;
      switch (getScheduleController().model) {
        case "StgBattery":
          int position = 0;
          for (ScheduleDeviceHelper.BatteryState state : ScheduleDeviceHelper.BatteryState.getSelectableStates()) {
            actionSpinner.addOption(ScheduleDeviceHelper.BatteryState.getStatusText(getContext(), state), state.getCode());
            if (code == state.getCode()) {
              // position counts the options added so far, so idx is the spinner index and not the
              // state code.
              idx = position;
            }
            position++;
          }
          break;
      }
      actionSpinner.setSelected(idx);
    }
  }

  @Override
  public String getServiceName() {
    return "ZEH_ScheduleSetting";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_dashboard_automation_schedule_setting;
  }

  @Override
  protected void onViewInflated(View v) {
    super.onViewInflated(v);
    startTimeSpinner = v.findViewById(R.id.fragment_dashboard_automation_schedule_setting_start_time_spinner);
    endTimeSpinner = v.findViewById(R.id.fragment_dashboard_automation_schedule_setting_end_time_spinner);
    actionSpinner = v.findViewById(R.id.fragment_dashboard_automation_schedule_setting_action_spinner);

    Bundle args = this.getArguments();
    if (args != null) {
      // The end hour is exclusive. For example, start_time 8 with time_length 3 gives endTime 11,
      // so the block covers hours 8, 9 and 10. A missing length counts as one hour.
      int timeLength = args.getInt("time_length", 1);
      startTime = args.getInt("start_time", 0);
      endTime = startTime + timeLength;
      // A missing status reads as 0, which matches no battery code, so the first option is
      // selected.
      status = args.getInt("status");
      setScheduleController(ZEHScheduleManager.getInstance().getSchedule(getAccessoryId()));

    }
    // The start picker offers hours 0 to 23 and the end picker offers 1 to 24. The end index is
    // endTime - 1 because that list starts at 1: endTime 11 gives index 10, which is "11:00".
    setupTimeSpinner(startTimeSpinner, 0, 24, startTime);
    setupTimeSpinner(endTimeSpinner, 1, 25, endTime - 1);
    selectActionOption(status);
  }

  @Override
  public int[] getMenuItemIds() {
    return new int[]{R.id.dashboard_menu_save};
  }

  @Override
  public void onScheduleUpdated(ZEHSchedule schedule) {
  }

  @Override
  public void onEntriesChanged(List<ScheduleEntry> items) {
  }

  @Override
  public void onError(Throwable e) {
    DiagnosticsReport.logError("ZEH_ScheduleSetting", e.getMessage());
    AppLog.errorTagged("ZEH_ScheduleSetting", e.getMessage());
    if (isAdded() && getActivity() != null) {
      getActivity().onBackPressed();
    }

  }

  @Override
  public void onEnabledChanged(boolean canControl) {
    if (!canControl && isAdded() && getActivity() != null) {//cancel : if has not permission, user leave schedule detail page and back to schedule main page
      DiagnosticsReport.logDebug(logTag, "received permission false, auto cancel the schedule edit behavior.");
      AppLog.debugTagged(logTag, "received permission false, auto cancel the schedule edit behavior.");
      getActivity().onBackPressed();
    }
  }

  /**
   * 功能被開啟或被關閉
   */
  @Override
  public void onAvailabilityChanged(NDGateway.Availability availability) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.dashboard_menu_save && getScheduleController() != null) {
      int newStartTime = this.startTimeSpinner.getSelectedRawData(),
          newEndTime = this.endTimeSpinner.getSelectedRawData(),
          newState = this.actionSpinner.getSelectedRawData();
      // An empty or reversed range consumes the menu click but saves nothing and stays on the
      // page.
      if (newEndTime <= newStartTime) {
        return true;
      }
      int standbyCode = ScheduleDeviceHelper.getStandbyCode(getScheduleController().model);
      // This resets the original startTime/endTime range, not the new one, so a block that was
      // moved or shrunk leaves no stale state behind. The reset must come before the new range is
      // filled, or overlapping hours would be overwritten with standby.
      getScheduleController().fillStates(startTime, endTime, standbyCode);
      getScheduleController().fillStates(newStartTime, newEndTime, newState);
      if (getActivity() != null) {
        getActivity().onBackPressed();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onScheduleChanged(String uuid) {
    if (getAccessoryId().equals(uuid)) {//current schedule change! need push back
      DiagnosticsReport.logInfo(logTag, "current Schedule has change! need give up current set and back to timeline.");
      AppLog.info(logTag, "current Schedule has change! need give up current set and back to timeline.");
      if (getActivity() != null) {
        getActivity().onBackPressed();
      }
    }
  }

  /**
   * Setup time spinner.
   *
   * @param spinner   the spinner
   * @param startTime the start time
   * @param endTime   the end time
   * @param selected  the selected
   */
  private void setupTimeSpinner(SpinnerEditTextV2 spinner, int startTime, int endTime, int selected) {
    // Each option shows the hour through timeFormat and carries the hour as its raw data, for
    // example 7 becomes "07:00". An empty or reversed range only logs and leaves the spinner
    // unchanged.
    if (startTime < endTime) {
      spinner.clearOptions();
      for (int i = startTime; i < endTime; i++) {
        spinner.addOption(String.format(timeFormat, i), i);
      }
      spinner.setSelected(selected);
    } else {
      AppLog.errorTagged("ZEH_ScheduleSetting", "time spinner option init error \"startTime\" > \"endTime\"");
    }
  }
}
