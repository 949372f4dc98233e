package com.quavofen.ecogenie.ui.beep.scheduler.navigation;

import android.view.View;

import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;

/**
 * A variation of the Page class, designed to accept a reference to an
 * instance of HTIRScheduleActivityV2.
 */
public class ActivityPage extends Page {

    /**
     * Set only in the constructor, so a page stays bound to one activity for its lifetime.
     */
    private HTIRScheduleActivityV2 activity;

    /**
     * Constructor
     * @param activity the parent activity
     * @param view root view for this page
     */
    public ActivityPage(HTIRScheduleActivityV2 activity, View view) {
        super(view);
        this.activity = activity;
    }

    /**
     * @return parent activity
     */
    public HTIRScheduleActivityV2 getActivity() {
        return this.activity;
    }

}
