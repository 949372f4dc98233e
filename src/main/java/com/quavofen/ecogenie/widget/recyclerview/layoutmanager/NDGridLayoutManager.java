/*
 * Builds a GridLayoutManager whose span count starts at 2, and replaces the manager each time the
 * count changes.
 */
package com.quavofen.ecogenie.widget.recyclerview.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class NDGridLayoutManager extends NDLayoutManager<GridLayoutManager> {

    private int spanCount;

    public NDGridLayoutManager(Context context) {
        super(context);
    }

    @Override
    void initDefaults() {
        // Runs inside the base constructor, before this class's field initializers. spanCount has
        // none, so the 2 written here survives.
        setSpanCount(2);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        if (this.spanCount != spanCount) {
            this.spanCount = spanCount;
            refreshLayoutManager();
        }
    }

    @Override
    public GridLayoutManager createLayoutManager() {
        return new GridLayoutManager(getContext(), spanCount);
    }
}
