/*
 * Narrows CardListAdapter to control cards by replacing the holder mapping with camera, beep and
 * empty cards, while the full and batched binding are inherited unchanged. Only view types 6, 5
 * and -3 produce a holder, and any other type returns null.
 */
package com.quavofen.ecogenie.ui.dashboard.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.ecogenie.ui.dashboard.holder.control.BeepCard;
import com.quavofen.ecogenie.ui.dashboard.holder.control.CameraCard;
import com.quavofen.ecogenie.ui.dashboard.holder.control.EmptyCard;
import com.quavofen.nextenergy.R;

public class ControlCardAdapter extends CardListAdapter {
  @Override
  public CardHolder<BaseCardData> inflateViewHolder(LayoutInflater inflater, ViewGroup parent,
                                                    int viewType) {
    View view;
    CardHolder holder = null;
    // No case falls back to super.inflateViewHolder, so the dashboard card types mapped in
    // CardListAdapter are not created by this adapter.
    switch (viewType) {
      case 6:
        view = inflater.inflate(R.layout.dashboard_control_card_camera, parent, false);
        holder = new CameraCard(view, this);
        break;
      case 5:
        view = inflater.inflate(R.layout.dashboard_control_card_beep, parent, false);
        holder = new BeepCard(view, this);
        break;
      case -3:
        view = inflater.inflate(R.layout.dashboard_control_card_empty, parent, false);
        holder = new EmptyCard(view, this);
        break;
    }
    // The empty placeholder card does not react to clicks
    if (holder != null && viewType != -3) {
      holder.setClickListener(this);
    }
    return holder;
  }
}
