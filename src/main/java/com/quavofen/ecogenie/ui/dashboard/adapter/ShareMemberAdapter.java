/*
 * Displays sharing members as section headers, member rows and an empty placeholder, each chosen
 * by the item's view type. The adapter is every holder's listener. Binding stores the item in the
 * holder before running either a full bind or a payload update.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.quavofen.ecogenie.ui.dashboard.holder.BaseCardViewHolder;
import com.quavofen.ecogenie.ui.dashboard.holder.EmptyViewHolder;
import com.quavofen.ecogenie.ui.dashboard.holder.ShareItemViewHolder;
import com.quavofen.ecogenie.ui.dashboard.holder.ShareSectionViewHolder;
import com.quavofen.ecogenie.ui.dashboard.share.item.BaseShareItem;
import com.quavofen.ecogenie.widget.paging.DiffListController.DiffItem;
import com.quavofen.nextenergy.R;

import java.util.List;

public class ShareMemberAdapter extends BaseItemAdapter<BaseShareItem, BaseCardViewHolder> {

  public ShareMemberAdapter(List<BaseShareItem> items) {
    super(items);
  }

  @Override
  public int getItemViewType(int position) {
    return getItems().get(position).getViewType();
  }

  @Override
  public BaseCardViewHolder createViewHolder(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, int viewType) {
    View view;
    BaseCardViewHolder holder = null;
    // Types 1 and 2 share one holder class with different layouts, and 0 and any unknown type both
    // become a section holder with different layouts, so holder is never null here and
    // setClickListener needs no null check.
    switch (viewType) {
      case 1:
        view = inflater.inflate(ShareItemViewHolder.layoutItem1, parent, false);
        holder = new ShareItemViewHolder(view, this);
        break;
      case 2:
        view = inflater.inflate(ShareItemViewHolder.layoutItem2, parent, false);
        holder = new ShareItemViewHolder(view, this);
        break;
      case 3:
        view = inflater.inflate(R.layout.dashboard_manager_member_empty, parent, false);
        holder = new EmptyViewHolder(view, this);
        break;
      case 0:
        view = inflater.inflate(ShareSectionViewHolder.layoutSection, parent, false);
        holder = new ShareSectionViewHolder(view, this);
        break;
      default:
        view = inflater.inflate(R.layout.recyclerview_item_share_section, parent, false);
        holder = new ShareSectionViewHolder(view, this);
    }
    holder.setClickListener(this);
    return holder;
  }

  @Override
  public void bindViewHolder(@NonNull BaseCardViewHolder holder, int position,
      @NonNull List<Object> payloads) {
    holder.setData((DiffItem) getItems().get(position));
    // An empty payload list asks for a full bind through bind, and otherwise the raw payload list
    // goes to bindPayloads.
    if (payloads.isEmpty()) {
      holder.bind();
    } else {
      holder.bindPayloads((List) payloads);
    }
  }
}
