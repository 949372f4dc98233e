/*
 * Shows the device list by pairing each DashboardItem's view type with a device holder layout and
 * binding the item on every pass. Holders get the adapter as their listener, so their actions go
 * to BaseItemAdapter.onItemAction and on to any external listener. Each bind sets the item data
 * first, then either applies the offline state or passes the payloads on.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.quavofen.ecogenie.ui.dashboard.device.AccessoryItemHolder;
import com.quavofen.ecogenie.ui.dashboard.device.CubeItemHolder;
import com.quavofen.ecogenie.ui.dashboard.device.DeviceItemHolder;
import com.quavofen.ecogenie.ui.dashboard.device.EmptyItemHolder;
import com.quavofen.ecogenie.ui.dashboard.device.SectionItemHolder;
import com.quavofen.ecogenie.ui.dashboard.item.DashboardItem;
import com.quavofen.ecogenie.widget.paging.DiffListController.DiffItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class DeviceListAdapter extends BaseItemAdapter<DashboardItem, DeviceItemHolder> {

  public DeviceListAdapter(List<DashboardItem> items) {
    super(items);
  }

  @Override
  public DeviceItemHolder createViewHolder(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, int viewType) {
    View view;
    DeviceItemHolder holder = null;
    // Types 0 to 3 map to the empty, section, cube and accessory holders, and any other type
    // returns null without a listener.
    switch (viewType) {
      case 0:
        view = inflater.inflate(R.layout.dashboard_manager_member_empty, parent, false);
        holder = new EmptyItemHolder(view, this);
        break;
      case 1:
        view = inflater.inflate(SectionItemHolder.layoutId, parent, false);
        holder = new SectionItemHolder(view, this);
        break;
      case 2:
        view = inflater.inflate(R.layout.device_list_item_cube, parent, false);
        holder = new CubeItemHolder(view, this);
        break;
      case 3:
        view = inflater.inflate(R.layout.device_list_item_accessory, parent, false);
        holder = new AccessoryItemHolder(view, this);
        break;
    }

    if(holder != null){
      holder.setClickListener(this);
    }

    return holder;
  }

  @Override
  public void bindViewHolder(@NonNull DeviceItemHolder holder, int position, @NonNull List<Object> payloads) {
    // Data is bound before the branch, so showOfflineState and onPayloadChanged both see the item
    // at this position, and a full bind with no payloads always ends with showOfflineState.
    holder.bindData((DiffItem) getItems().get(position));
    if(payloads.isEmpty()){
      holder.showOfflineState();
    } else {
      holder.onPayloadChanged((List) payloads);
    }
  }
}
