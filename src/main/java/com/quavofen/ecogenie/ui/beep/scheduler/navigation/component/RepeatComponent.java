/*
 * Shows a repeat switch above a row of seven day toggles and keeps the day choices in the
 * WeekdaySelection stored as item 0. Turning the switch slides and fades the day row in or out.
 * Tapping a day, or passing a bit mask to setDaysMask, updates its selected state, its background,
 * its scale animation and the model together.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.navigation.component;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.beep.scheduler.model.WeekdaySelection;
import com.quavofen.nextenergy.R;

/**
 * A weekday selection component containing a toggle and a weekly
 * toggle component.
 */
public class RepeatComponent extends ScheduleComponent implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    Switch toggle;
    LinearLayout dayContainer;
    /**
     * Slot i holds the view tagged "day" followed by i+1 and stands for bit i of the mask and day
     * i of the model.
     */
    TextView[] dayViews = { null, null, null, null, null, null, null};
    Animation shrinkAnimation;
    Animation growAnimation;

    /**
     * Constructor
     * @param context context used to to create the repeat component
     * @param id associated id
     */
    public RepeatComponent(Context context, int id) {
        super(context, id, R.layout.view_component_beep_scheduler_config_repeat);
        initViews();
    }

    /**
     * CompoundButton notifies its listener only when the state actually changes, so the day row is
     * animated only if this call changes the switch.
     */
    public void setSwitchChecked(boolean aChecked) {
        toggle.setChecked(aChecked);
    }

    /**
     * Updates the day container with updated selections.
     * @param selectionData bit-value representation of the weekday selections
     */
    public void setDaysMask(int selectionData) {

        // Item 0 must be a WeekdaySelection and must be added before this is called, or getItem
        // fails.
        WeekdaySelection weekdaySelection = (WeekdaySelection)getItem(0);

        for (int i=0; i<7; i++) {
            // Isolates bit i of the mask; for example mask 5 (binary 101) selects days 0 and 2 and
            // clears the other five.
            boolean isSelected = ((((1 << i) & selectionData) >> i) == 1);

            dayViews[i].setSelected(isSelected);

            // Each bit updates the background, the animation and the selection model.
            if (isSelected) {
                dayViews[i].setBackgroundResource(R.drawable.beep_scheduler_config_repeat_day_bg_on);
                dayViews[i].startAnimation(growAnimation);
                weekdaySelection.setDay(i, true);
            } else {
                dayViews[i].setBackgroundResource(R.drawable.beep_scheduler_config_repeat_day_bg_off);
                dayViews[i].startAnimation(shrinkAnimation);
                weekdaySelection.setDay(i, false);
            }
        }
    }

    /**
     * @return true if day-selection container is visible.
     */
    public boolean isDayListVisible() {
        return (this.dayContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Looks up repeat subviews and initializes.
     */
    void initViews() {

        // All day views share these two animations, and setFillAfter keeps their final scale, so
        // unselected days stay at 90% size and selected days at full size.
        shrinkAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(50);
        shrinkAnimation.setFillAfter(true);
        growAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        growAnimation.setDuration(50);
        growAnimation.setFillAfter(true);

        this.toggle = getView().findViewWithTag("switch");
        this.dayContainer = getView().findViewWithTag("daylayout");

        for (int i=0; i<7; i++) {
            dayViews[i] = getView().findViewWithTag("day" + Integer.toString(i+1));
            dayViews[i].setOnClickListener(this);
            dayViews[i].setAnimation(shrinkAnimation);
        }

        this.toggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        if (isChecked) {
            dayContainer.animate().translationY(0).alpha(1.0f).setDuration(300);
        }
        else {
            // Slides the row up by the switch's height while fading it out.
            dayContainer.animate().translationY(-buttonView.getHeight()).alpha(0.0f).setDuration(300);
        }

        // Visibility changes only at the edges of the animation: the row becomes visible as it
        // starts to appear and is removed from layout once it has faded out. Each toggle replaces
        // the listener.
        dayContainer.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isChecked) {
                    dayContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isChecked) {
                    dayContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.isSelected()) {
            v.setSelected(false);
            v.setBackgroundResource(R.drawable.beep_scheduler_config_repeat_day_bg_off);
            v.startAnimation(shrinkAnimation);
        } else {
            v.setSelected(true);
            v.setBackgroundResource(R.drawable.beep_scheduler_config_repeat_day_bg_on);
            v.startAnimation(growAnimation);
        }

        // Takes the number after the "day" prefix; for tag "day3" this gives "3" and day index 2.
        String tagStr = v.getTag().toString().substring(3);
        int dayIndex = Integer.parseInt(tagStr) - 1;
        ((WeekdaySelection)getItem(0)).setDay(dayIndex, v.isSelected());
    }

}
