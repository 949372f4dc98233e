/*
 * Shows a seek bar whose position is stored as the selected index of option list 0, with a preview
 * label below it. Each change of the bar writes the index back and calls refresh, which redraws
 * the label.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.navigation.component;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavofen.nextenergy.R;

/**
 * Slider component with a view and listener interface for
 * providing updates.
 */
public class SliderComponent extends ScheduleComponent implements SeekBar.OnSeekBarChangeListener {

    TextView preview;
    SeekBar seekBar;

    public SliderComponent(Context context, int id) {
        super(context, id, R.layout.view_component_beep_scheduler_config_seekbar);
        findViews();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (getItem(0) != null) {
            seekBar.setProgress(getItem(0).getSelectedIndex());
        }

        // A position of 0 shows the fixed "no" string; any other position shows the format text,
        // or the default text when no format is set.
        if (getSliderValue() > 0) {
            if (getText().equals("")) {
                preview.setText(this.getDefaultText());
            } else {
                // The provider's values fill the format; for example "%s min" with values {"15"}
                // shows "15 min".
                preview.setText(String.format(getText(), getValues()));
            }
        } else {
            preview.setText(preview.getContext().getResources().getString(R.string.str_control_beep_schedule_situation_config_cell_autoclose_always_no));
        }
    }

    public int getSliderValue() {
        return seekBar.getProgress();
    }

    void findViews() {
        this.preview = getView().findViewWithTag("preview");
        this.seekBar = getView().findViewWithTag("seekbar");
        this.seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // refresh then sets the bar to the value it already has, which reports no new change, so
        // the update stops there.
        if (getItem(0) != null) {
            getItem(0).setSelectedIndex(getSliderValue());
        }
        this.refresh();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
