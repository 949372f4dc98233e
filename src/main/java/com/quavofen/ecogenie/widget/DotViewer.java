/*
 * setDots replaces all children with count square dot views of 8 dp, with 4 dp margins on each
 * side, then reapplies the stored current index so the selection survives a rebuild. setCurrentDot
 * repaints every dot with a new oval drawable and marks only the matching dot as selected. The
 * other two setters delegate to it.
 */
package com.quavofen.ecogenie.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of step dots: setDots makes the dots, the current (selected) dot is drawn dark and the
 * others light.
 */
public class DotViewer extends LinearLayout {
    private static final int COLOR_CURRENT = Color.rgb(0x21, 0x96, 0xF3);
    private static final int COLOR_OTHER = Color.rgb(0xCF, 0xD8, 0xDC);

    private int current = 0;

    public DotViewer(Context context) {
        this(context, null);
    }

    public DotViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDots(int count) {
        removeAllViews();
        // 8 dp converted to pixels and truncated. At a density of 2.75 this gives 22 px, with 11
        // px margins on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            addView(dot);
        }
        // The stored index may be past the new count. In that case no dot is drawn as current.
        setCurrentDot(current);
    }

    public int getCurrentDot() {
        return current;
    }

    /**
     * Any index is accepted and stored. An index outside 0..count-1 leaves every dot in
     * COLOR_OTHER, and getCurrentDot still returns it.
     */
    public void setCurrentDot(int index) {
        current = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable, so changing one dot's colour does not touch the
            // others.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == index ? COLOR_CURRENT : COLOR_OTHER);
            getChildAt(i).setBackground(shape);
            getChildAt(i).setSelected(i == index);
        }
    }

    public void setCurrentDot(int index, boolean animate) {
        setCurrentDot(index);
    }

    public void setSelectedDot(int index) {
        setCurrentDot(index);
    }
}
