/*
 * Placeholder card for an empty control list, using the raw CardHolder type with no style. On each
 * bind it looks up the description view and sets the fixed empty-list text. Nothing else on the
 * card changes.
 */
package com.quavofen.ecogenie.ui.dashboard.holder.control;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;

public class EmptyCard extends CardHolder {

    public EmptyCard(View itemView, RecyclerView.Adapter disconnectReason) {
        super(itemView, disconnectReason);
    }

    TextView emptyDescription;

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    @Override
    public void onBindCard() {
        emptyDescription = getItemView().findViewById(R.id.view_component_empty_tv_description);
        emptyDescription.setText(R.string.str_control_empty_entry_list);
    }
}
