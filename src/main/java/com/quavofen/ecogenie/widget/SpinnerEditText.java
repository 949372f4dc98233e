package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A read-only field that shows the value chosen in a picker; tapping it goes to its click
 * listener, which opens the picker.
 */
public class SpinnerEditText extends AppCompatTextView {

    public SpinnerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setDisplayText(String text) {
        setText(text);
    }
}
