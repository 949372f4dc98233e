/*
 * Builds a vertical, non-reversed linear layout manager and rebuilds it when the orientation
 * changes.
 */
package com.quavofen.ecogenie.widget.recyclerview.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NDLinearLayoutManager extends NDLayoutManager<NoPredictiveAnimLinearLayoutManager> {

    private int orientation;

    public NDLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    void initDefaults() {
        // orientation starts at 0, which is LinearLayoutManager.HORIZONTAL, so setting VERTICAL
        // (1) differs and triggers a rebuild. The base constructor then rebuilds once more.
        setOrientation(LinearLayoutManager.VERTICAL);
    }

    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            refreshLayoutManager();
        }
    }

    @Override
    NoPredictiveAnimLinearLayoutManager createLayoutManager() {
        return new NoPredictiveAnimLinearLayoutManager(getContext(), orientation,
                false);
    }
}
