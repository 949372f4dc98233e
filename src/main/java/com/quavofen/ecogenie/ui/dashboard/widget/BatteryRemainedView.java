/*
 * Battery level bar: it inflates a layout containing a progress bar, and setRemainedValue tints
 * that bar by level and sets its progress. The bar is looked up again on each call rather than
 * kept in a field.
 */
package com.quavofen.ecogenie.ui.dashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavofen.nextenergy.R;

public class BatteryRemainedView extends FrameLayout {

    public BatteryRemainedView(@NonNull Context context) {
        this(context, null, 0);
    }

    public BatteryRemainedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryRemainedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot as true adds the inflated children to this FrameLayout, which is
        // where findViewById later finds the progress bar.
        inflater.inflate(R.layout.widget_battery_remained, this, true);
    }

    public void setRemainedValue(int value){
        // Make sure progress value in range (0-100)
        int correctValue = value;
        // Out-of-range input is reset to 0 rather than moved to the nearest bound: 120 and -3 both
        // display as 0, while 0 and 100 pass through unchanged.
        if (value < 0 || value > 100){
            correctValue = 0;
        }
        ProgressBar progressBar = findViewById(R.id.progress_battery);
        Drawable progressDrawable = progressBar.getProgressDrawable();
        // Set color filter for progress bar
        if (progressBar != null) {
            // The tint is chosen from the value as given: 21 gets the first colour, while 20 and
            // below get the second. SRC_IN keeps the drawable's shape and alpha but replaces its
            // colour.
            if (value > 20){
                String progressColor = "#7dc1d0";
                progressDrawable.setColorFilter( Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
            }else{
                String progressColor = "#d96c40";
                progressDrawable.setColorFilter( Color.parseColor(progressColor), PorterDuff.Mode.SRC_IN);
            }
            // Set progress
            progressBar.setProgress(correctValue);
        }
    }
}
