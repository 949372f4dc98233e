/*
 * Inflates a sensor card layout into this ConstraintLayout, binds its title, value, state and icon
 * views, and fills the title and icon from XML attributes. Every constructor ends in the
 * three-argument initAttrs, so the views are bound before any setter can be called. Setters write
 * straight into the bound text views, and a click listener set on this card is attached to the
 * inner CardView and reports this card as the clicked view.
 */
package com.quavofen.ecogenie.ui.dashboard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;


import com.quavofen.nextenergy.R;

public class OmronSensorDataCard extends ConstraintLayout {

    private TextView titleView;
    private TextView valueView;
    private TextView stateView;
    private ImageView iconView;
    private CardView cardView;

    protected View.OnClickListener clickListener = null;

    public OmronSensorDataCard(Context context) {
        super(context);
        init(context);
    }

    public OmronSensorDataCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public OmronSensorDataCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
    }

    private void init(Context context) {
        initAttrs(context, null, -1);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        initAttrs(context, attrs, -1);
    }

    /**
     * Inflation must come first, since the findViewById lookups below only find views inside the
     * layout just attached to this card.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_omron_sensor_data_card, this, true);

        cardView = findViewById(R.id.cardView);
        titleView = findViewById(com.quavofen.nextenergy.R.id.title);
        valueView = findViewById(R.id.value);
        iconView = findViewById(com.quavofen.nextenergy.R.id.icon);
        stateView = findViewById(R.id.state);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OmronSensorDataCard, 0 , 0);
        try {
            // A title resource wins over a literal string.
            int titleResId = styledAttributes.getResourceId(R.styleable.OmronSensorDataCard_title, 0);
            // A plain string has no resource id, so getResourceId returns the default 0 and the
            // getString branch runs; with neither attribute set, the title keeps the layout's
            // text.
            if(titleResId > 0)
                titleView.setText(titleResId);
            else {
                String value = styledAttributes.getString(R.styleable.OmronSensorDataCard_title);
                if(value != null)
                    titleView.setText(value);
            }

            int iconResId = styledAttributes.getResourceId(R.styleable.OmronSensorDataCard_icon, 0);
            // Without an icon attribute the image from the layout stays as it is.
            if(iconResId > 0)
                iconView.setImageResource(iconResId);
        } finally {
            // Runs in finally so the TypedArray is recycled even if setting the text or image
            // throws.
            styledAttributes.recycle();
        }
    }

    /**
     * Exposed for callers because the class has no setter for the state text.
     */
    public TextView getStateView() {
        return stateView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The listener is not registered on this layout itself, so only taps on the inner card reach
     * it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // Clicks on the inner card are forwarded with this card as the source. The field is read
        // at click time, so a click arriving after it has been cleared is ignored.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener listener = OmronSensorDataCard.this.clickListener;
                if (listener != null)
                    listener.onClick(OmronSensorDataCard.this);
            }
        });
    }

    /**
     * Overwrites any title applied from XML attributes.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /**
     * The Spanned overload keeps the value's styling spans, which the String overload cannot
     * carry.
     */
    public void setValue(Spanned value) {
        valueView.setText(value);
    }

}
