/*
 * Pairs a lookup key with the label that is displayed for it.
 */
package com.quavofen.ecogenie.ui.dashboard.schedule.model;

public class ScheduleEntry {
  public String key;
  public String label;

  public ScheduleEntry(String key, String label) {
    this.key = key;
    this.label = label;
  }
}
