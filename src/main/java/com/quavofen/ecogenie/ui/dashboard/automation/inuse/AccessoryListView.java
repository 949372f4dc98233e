/*
 * Keeps a TableLayout with one row per ScheduleEntry, and stores each entry in its row's tag so
 * rows can be found by key. Subclasses build rows in addRow and must set that tag. All list
 * changes run under one lock object, which getLock also hands to package code.
 */
package com.quavofen.ecogenie.ui.dashboard.automation.inuse;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;

import java.util.List;

public abstract class AccessoryListView {
  private final Object lock = new Object();
  TableLayout tableLayout;
  Context context;
  View maskView;
  private String label;

  AccessoryListView(Context context) {
    this.context = context;
  }

  private void clearItems() {
    this.tableLayout.removeAllViews();
  }

  public void setItems(List<ScheduleEntry> items) {
    synchronized (this.lock) {
      this.clearItems();
      for (ScheduleEntry item : items) {
        this.addRow(this.tableLayout, item);
      }
    }
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void removeItem(ScheduleEntry item) {
    synchronized (this.lock) {
      int index = this.indexOfKey(item.key);
      // A key that is not present is ignored.
      if (index != -1) {
        this.tableLayout.removeViewAt(index);
      }
    }
  }

  public void addItem(ScheduleEntry item) {
    synchronized (this.lock) {
      // A duplicate key is skipped, so each key appears at most once.
      if (this.indexOfKey(item.key) == -1) {
        this.addRow(this.tableLayout, item);
      }
    }
  }

  public void setMaskVisible(boolean visible) {
    if (this.maskView != null) {
      if (visible) {
        this.maskView.setVisibility(View.GONE);
      } else {
        this.maskView.setVisibility(View.VISIBLE);
      }
    }
  }

  protected abstract void addRow(TableLayout layout, ScheduleEntry item);

  /**
   * The lock is reentrant, so this can be called from removeItem and addItem while they already
   * hold it.
   */
  int indexOfKey(String key) {
    synchronized (this.lock) {
      for (int i = 0; i < this.tableLayout.getChildCount(); i++) {
        View rowView = this.tableLayout.getChildAt(i);
        // Every child row must carry a ScheduleEntry tag, or this cast and the key lookup fail.
        ScheduleEntry item = (ScheduleEntry) rowView.getTag();
        if (item.key.equals(key)) {
          return i;
        }
      }

      return -1;
    }
  }

  Object getLock() {
    return lock;
  }
}
