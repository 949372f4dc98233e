/*
 * Chip item that holds a string label for the help tag list; the list diff counts two items as the
 * same, and as unchanged, exactly when their label strings are equal.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;

public class HelpTag extends ChipSelectAdapter.ChipItem<HelpTag, String> {

    public HelpTag(String label) {
        super(label);
    }

    @Override
    public boolean areItemsTheSame(HelpTag oldItem, HelpTag newItem) {
        return oldItem.getData().equals(newItem.getData());
    }

    @Override
    public boolean areContentsTheSame(HelpTag oldItem, HelpTag newItem) {
        return oldItem.getData().equals(newItem.getData());
    }
}
