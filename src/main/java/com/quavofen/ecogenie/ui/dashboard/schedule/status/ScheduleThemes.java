/*
 * Maps a theme index to a pair of master and slave color resources and resolves them to color ints
 * against a Context.
 */
package com.quavofen.ecogenie.ui.dashboard.schedule.status;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.quavofen.nextenergy.R;

public class ScheduleThemes {

  public static ScheduleThemeColors getThemeByIndex(int index) {
    // Index 0 and 1 pick themes one and two. Any other value, including negatives and 2 or higher,
    // falls back to theme three.
    switch (index) {
      case 0:
        return new ScheduleThemeColors(R.color.zeh_schedule_theme1_master, R.color.zeh_schedule_theme1_slave);
      case 1:
        return new ScheduleThemeColors(R.color.zeh_schedule_theme2_master, R.color.zeh_schedule_theme2_slave);
      default:
        return new ScheduleThemeColors(R.color.zeh_schedule_theme3_master, R.color.zeh_schedule_theme3_slave);
    }
  }


  public static class ScheduleThemeColors {
    public final int masterColorRes;
    public final int slaveColorRes;

    public ScheduleThemeColors(int masterColorRes, int slaveColorRes) {
      this.masterColorRes = masterColorRes;
      this.slaveColorRes = slaveColorRes;
    }

    public int getMasterColor(Context context) {
      return ContextCompat.getColor(context, masterColorRes);
    }

    public int getSlaveColor(Context context) {
      return ContextCompat.getColor(context, slaveColorRes);
    }

    /**
     * The editor color is the same resource for every theme and does not depend on the pair.
     */
    public int getGeneralEditorColor(Context context) {
      return ContextCompat.getColor(context, R.color.zeh_schedule_theme_general_editor);
    }
  }
}
