/*
 * Image view that lays itself out as a square whose side equals the width it measured.
 */
package com.quavofen.ecogenie.ui.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView{

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets ImageView measure first, then forces the height to that width. For example, 120 px
        // wide gives 120 by 120, whatever the height spec asked for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //Snap to width
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
