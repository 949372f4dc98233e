package com.quavofen.ecogenie.widget;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.DimensionUtils;

import com.quavofen.nextenergy.R;

public class ViewStyler {
    public void styleBadge(View view, String str, int i) {
        if (view instanceof TextView) {
            ((TextView) view).setText(str);
        }
        // newDrawable().mutate() gives this view its own copy, so setColor does not recolor other
        // users of the resource. The cast requires bg_rounded_text to be a shape drawable.
        GradientDrawable gradientDrawable = (GradientDrawable) view.getContext().getResources().getDrawable(R.drawable.bg_rounded_text).getConstantState().newDrawable().mutate();
        gradientDrawable.setColor(i);
        view.setBackground(gradientDrawable);
    }

    public void setIconDrawable(TextView textView, int i, int i2, int i3, int i4, int i5) {
        GradientDrawable mutate = (GradientDrawable) ContextCompat.getDrawable(textView.getContext(), R.drawable.ic_oval).getConstantState().newDrawable().mutate();
        // setCompoundDrawables uses these bounds as given (left, top, right, bottom in px);
        // without bounds the icon would not show. The text starts 10dp after the icon.
        mutate.setBounds(i2, i3, i4, i5);
        mutate.setColor(i);
        textView.setCompoundDrawables(mutate, null, null, null);
        textView.setCompoundDrawablePadding(DimensionUtils.dpToPx(10));
    }
}
