/*
 * Serves as a generic RecyclerView adapter over a private copy of a list of DiffItem values,
 * leaving holder creation and payload-aware binding to subclasses through createViewHolder and
 * bindViewHolder. RecyclerView's creation call passes a LayoutInflater built from the parent's
 * context, and each item's own getViewType picks the holder type. The adapter is also the item
 * listener handed to holders and forwards their actions to one optional external listener.
 * Observers that are ItemRangeObserver instances are recorded in a second registry whenever
 * RecyclerView registers or unregisters them.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import android.database.Observable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.widget.paging.DiffListController.DiffItem;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class BaseItemAdapter<T extends DiffItem, K extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<K>
    implements LegacyItemListener<T> {

  private List<T> items;
  private LegacyItemListener<T> itemClickListener;
  private final ArrayList<ItemRangeObserver> observerArrayList = new ArrayList<>();
  // Keeps track of registered ItemRangeObserver instances alongside RecyclerView's own registry
  private final ItemObservable observers = new ItemObservable();

  public BaseItemAdapter(List<T> items){
    // Copying means later changes to the caller's list do not reach the adapter, but getItems
    // returns this internal copy, so edits made through it do.
    this.items = new ArrayList<>(items);
  }

  public void setItemClickListener(LegacyItemListener<T> itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  @NonNull
  @Override
  public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return createViewHolder(inflater, parent, viewType);
  }

  /**
   * Left empty because binding happens in the payload overload below, which RecyclerView calls
   * with an empty payload list for a full bind.
   */
  @Override
  public void onBindViewHolder(@NonNull K holder, int position) {
  }

  public abstract K createViewHolder(@NonNull LayoutInflater inflater,
                                     @NonNull ViewGroup parent,
                                     int viewType);

  @Override
  public int getItemViewType(int position) {
    return items.get(position).getViewType();
  }

  public List<T> getItems() {
    return items;
  }

  @Override
  public void onBindViewHolder(@NonNull K holder, int position, @NonNull List<Object> payloads) {
    bindViewHolder(holder, position, payloads);
  }

  public abstract void bindViewHolder(@NonNull K holder,
                                      int position,
                                      @NonNull List<Object> payloads);

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onItemAction(int position, T item, View actorView) {
    // With no listener set, the action is dropped without error.
    if (itemClickListener != null) {
      itemClickListener.onItemAction(position, item, actorView);
    }
  }

  @Override
  public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
    super.unregisterAdapterDataObserver(observer);
    if (observer instanceof ItemRangeObserver) {
      observers.unregisterObserver((ItemRangeObserver) observer);
    }
  }

  @Override
  public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
    // super runs first, so a duplicate observer makes RecyclerView's own
    // android.database.Observable registry throw IllegalStateException before this mirror is
    // touched; unregistering follows the same order.
    super.registerAdapterDataObserver(observer);
    if (observer instanceof ItemRangeObserver) {
      observers.registerObserver((ItemRangeObserver) observer);
    }
  }

  static class ItemObservable extends Observable<ItemRangeObserver> {

  }
}
