/*
 * Declares a data observer that reports move events through onRangeChanged, plus an abstract
 * onRefresh hook.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemRangeObserver extends RecyclerView.AdapterDataObserver {

  public abstract void onRefresh();

  @Override
  public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
    // itemCount is discarded: moving 2 items from position 0 to 5 calls onRangeChanged(0, 5).
    onRangeChanged(fromPosition, toPosition);
  }

  public abstract void onRangeChanged(int fromPosition, int toPosition);
}
