/*
 * Chip view holder for HelpTag items that lets the parent set the raw label text, then replaces
 * the shown text with a string resource when the text is one of six known keys.
 */
package com.quavofen.ecogenie.ui.dashboard.omron;

import android.view.View;

import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.quavofen.nextenergy.R;

public class OmronLabelHolder extends ChipSelectAdapter.ChipViewHolder<HelpTag> {

    /**
     * View.NO_ID is negative, so the check below skips setText until some key has matched.
     */
    private int labelResId = View.NO_ID;

    OmronLabelHolder(View itemView, ChipSelectAdapter<OmronLabelHolder, HelpTag> adapter) {
        super(itemView, adapter);
    }

    @Override
    public void setLabel(String text) {
        super.setLabel(text);

        // Text outside these cases leaves labelResId as it was.
        switch (text) {
            case "fe16":
                labelResId = R.string.str_dashboard_fragment_omron_rbt_card_eco2_title;
                break;
            case "fe15":
                labelResId = R.string.str_dashboard_fragment_omron_rbt_card_etvoc_title;
                break;
            case "fe13":
                labelResId = R.string.lab_val_dcf;
                break;
            case "fe14":
                labelResId = R.string.lab_val_hsr;
                break;
            case "fe12":
                labelResId = R.string.lab_val_n;
                break;
            case "fe11":
                labelResId = R.string.uv;
                break;
        }

        if (labelResId > 0) {
            textView.setText(labelResId);
        }
    }
}
