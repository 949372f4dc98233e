/*
 * Callbacks that report a card's flag change by position, and a card's selection by view holder.
 */
package com.quavofen.ecogenie.ui.cardedit.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface CardActionListener {
    void onCardStateChanged(int position, boolean newFlag);
    void onCardSelected(RecyclerView.ViewHolder holder);
}
