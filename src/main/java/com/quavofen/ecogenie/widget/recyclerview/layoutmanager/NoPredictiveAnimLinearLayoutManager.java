/*
 * Linear layout manager that reports no support for predictive item animations, so RecyclerView
 * runs none with it. The four-argument constructor is the one RecyclerView uses when a layout
 * manager is named in XML.
 */
package com.quavofen.ecogenie.widget.recyclerview.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NoPredictiveAnimLinearLayoutManager extends LinearLayoutManager {


    public NoPredictiveAnimLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public NoPredictiveAnimLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
