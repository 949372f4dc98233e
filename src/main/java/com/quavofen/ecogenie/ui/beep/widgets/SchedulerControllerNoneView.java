/*
 * An empty-state view for the scheduler. It sets match-parent layout params on itself and inflates
 * its layout attached to itself, so the layout's root gets this view as parent and keeps its
 * layout parameters.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quavofen.nextenergy.R;

public class SchedulerControllerNoneView extends LinearLayout{
    public SchedulerControllerNoneView(Context context) {
        this(context, null, 0);
    }

    public SchedulerControllerNoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        li.inflate(R.layout.scheduler_controller_none, this);
    }

}
