/*
 * Image view that tints its drawable with a color state list from the TintableImageView styleable.
 * The list is read once in the constructors that take attributes. Each drawable state change then
 * picks the color matching the view's current state and applies it as a color filter.
 */
package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.quavofen.nextenergy.R;

public class TintableImageView extends AppCompatImageView {
    /**
     * Null when the view is built from code alone or the attribute is absent, in which case no
     * tint is applied.
     */
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
        // Index 0 is the first attribute of the TintableImageView styleable; the array is recycled
        // right after this read.
        this.tintList = typedArray.getColorStateList(0);
        typedArray.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only state changes call applyTint, so a list that is not stateful is never applied here.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        // 0 is the fallback when no entry matches the current drawable state.
        setColorFilter(this.tintList.getColorForState(getDrawableState(), 0));
    }
}
