/*
 * Helpers that color views at runtime from shared drawable resources: a rounded badge background
 * with optional text, and an oval icon placed left of a TextView's text.
 */
package com.quavofen.ecogenie.widget;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.DimensionUtils;

import com.quavofen.nextenergy.R;

public class ViewStyler {
    public void styleBadge(View view, String text, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        // newDrawable().mutate() gives this view its own copy, so setColor does not recolor other
        // views using bg_rounded_text; the cast requires that resource to be a GradientDrawable.
        GradientDrawable gradientDrawable = (GradientDrawable) view.getContext().getResources().getDrawable(R.drawable.bg_rounded_text).getConstantState().newDrawable().mutate();
        gradientDrawable.setColor(color);
        view.setBackground(gradientDrawable);
    }

    public void setIconDrawable(TextView textView, int color, int left, int top, int right, int bottom) {
        GradientDrawable oval = (GradientDrawable) ContextCompat.getDrawable(textView.getContext(), R.drawable.ic_oval).getConstantState().newDrawable().mutate();
        // setCompoundDrawables uses these bounds as given, so they set the oval's size and offset;
        // the copy is made the same way as in styleBadge.
        oval.setBounds(left, top, right, bottom);
        oval.setColor(color);
        textView.setCompoundDrawables(oval, null, null, null);
        // A 10 dp gap between icon and text, converted to pixels.
        textView.setCompoundDrawablePadding(DimensionUtils.dpToPx(10));
    }
}
