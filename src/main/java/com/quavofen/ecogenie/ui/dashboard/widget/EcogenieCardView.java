/*
 * Inflates a base layout holding a CardView into this ConstraintLayout, then sends each child
 * added afterwards, such as those declared inside it in XML, into that CardView instead. All three
 * constructors end in inflateLayout, which must run first because addView checks whether cardView
 * is set yet. A hidden, clickable mask view, found again by its tag, can be shown over the card's
 * content.
 */
package com.quavofen.ecogenie.ui.dashboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavofen.nextenergy.R;

public class EcogenieCardView extends ConstraintLayout {

    CardView cardView;

    public EcogenieCardView(Context context) {
        super(context);
        init(context);
    }

    public EcogenieCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public EcogenieCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context, attrs, defStyleAttr);
    }

    private void init(Context context) {
        inflateLayout(context, null, -1);
    }

    /**
     * Sets full width and wrapped height, then inflates the base layout while cardView is still
     * null so its views land in this layout, and only then looks up the CardView.
     */
    private void inflateLayout(Context context, AttributeSet attrs, int defStyleAttr){
        setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.quavofen.nextenergy.R.layout.dashboard_card_base, this, true);

        this.cardView = findViewById(com.quavofen.nextenergy.R.id.dashboard_card_base_cardview);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        inflateLayout(context, attrs, R.attr.cardViewStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Null only during inflation; the ViewGroup addView overloads lead into this one, so once
        // the card is found each child goes inside it.
        if(cardView == null)
            super.addView(child, index, params);
        else
            cardView.addView(child, index, params);
    }

    /**
     * Returns the mask view of the card, creating it hidden if it does not exist yet.
     */
    private View getOrCreateMaskView() {
        View view = cardView.findViewWithTag("mask_view");

        if(view == null) {
            view = new View(getContext());

            view.setTag("mask_view");
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setBackgroundColor(Integer.MAX_VALUE);
            // Once visible, the clickable mask takes the taps meant for the views beneath it.
            view.setClickable(true);
            // Created hidden, so it shows only after setMaskViewEnabled(true).
            view.setVisibility(View.GONE);

            cardView.addView(view);
        }

        return view;
    }

    /**
     * Shows or hides the mask view over the card.
     *
     * @param enabled true to show the mask view
     */
    public void setMaskViewEnabled(boolean enabled) {
        View view = cardView.findViewWithTag("mask_view");

        if (enabled) {
            // A mask is created only when enabling; disabling a card that never had one creates
            // nothing.
            if (view == null)
                view = getOrCreateMaskView();

            view.setVisibility(View.VISIBLE);
        } else if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
