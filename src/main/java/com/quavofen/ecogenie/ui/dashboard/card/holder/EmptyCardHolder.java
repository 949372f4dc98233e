/*
 * Shows a placeholder card whose layout follows the HomeCard's size. refreshFull maps the size to
 * a message code, and refreshWithPayload applies that code: it shows or hides the icon, the
 * description and the edit button, and sets the card view's height. onBindCard must run before
 * either refresh method, because it fills the three view fields they use and routes edit-button
 * clicks to this holder.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCard;
import com.quavofen.ecogenie.ui.dashboard.holder.CardHolder;
import com.quavofen.nextenergy.R;

/**
 * Card holder for a HomeCard that has three layouts, chosen by the value getSize returns:
 * full screen, full screen with the edit button, or a small strip with only the edit button.
 */
public class EmptyCardHolder extends CardHolder<HomeCard> {

    /**
     * These three fields are null until onBindCard looks them up, so calling refreshWithPayload
     * before a bind throws a NullPointerException.
     */
    ImageView iconView;
    TextView descriptionView;
    TextView editButton;

    public EmptyCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
    }

    @Override
    public CardStyle getCardStyle() {
        return null;
    }

    /**
     * Connection changes leave this card exactly as it is, in both directions.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onBindCard() {
        // The views are looked up on every bind. refreshWithPayload reads them, so onBindCard
        // must run before it.
        iconView = getItemView().findViewById(R.id.view_component_empty_iv_icon);
        descriptionView = getItemView().findViewById(R.id.view_component_empty_tv_description);

        editButton = getItemView().findViewById(R.id.dashboard_card_editor_button);
        // Passing the holder itself means its own onClick handles taps on the edit button.
        editButton.setOnClickListener(this);
    }

    @Override
    public void refreshFull() {

        // FullScreen maps to 202, FullScreenWithEdit to 201 and Small to 203. Any other size
        // leaves the views as they were. A null size makes the enum switch throw a
        // NullPointerException.
        switch (getData().getSize()) {
            case FullScreen:
                refreshWithPayload(202);
                break;
            case FullScreenWithEdit:
                refreshWithPayload(201);
                break;
            case Small:
                refreshWithPayload(203);
                break;
        }
    }

    @Override
    public void refreshWithPayload(int message) {
        View view;
        // Codes other than 201, 202 and 203 change nothing.
        switch (message) {
            // full screen with edit button
            case 201:
                iconView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                // New LinearLayout params replace the card view's existing ones, so any margins or
                // weight set in the layout file are dropped. Both dimensions fill the parent.
                view = getItemView().findViewById(R.id.dashboard_card_editor_cardview);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            // full screen without edit button
            case 202:
                iconView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                view = getItemView().findViewById(R.id.dashboard_card_editor_cardview);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            // small size, only the edit button
            case 203:
                editButton.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                view = getItemView().findViewById(R.id.dashboard_card_editor_cardview);
                // WRAP_CONTENT lets the strip shrink to the height of the edit button, which is
                // the only child still visible.
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

    }
}
