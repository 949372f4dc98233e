/*
 * Adds a thumbnail image, loaded through a shared Picasso instance, to the event row. After the
 * base binding it either shows the image and shifts the message text right, or hides the image and
 * removes the row click. A load that throws IllegalArgumentException is logged, and the image is
 * cleared.
 */
package com.quavofen.ecogenie.ui.notification.event.thumbnail;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DimensionUtils;
import app.util.PicassoHolder;
import app.log.DiagnosticsReport;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.quavofen.ecogenie.ui.notification.event.base.EventViewHolder;
import com.quavofen.nextenergy.R;

public class ThumbnailEventViewHolder extends EventViewHolder<ThumbnailEventItem> {
    private ImageView thumbnailView;
    private Picasso picasso;
    public ThumbnailEventViewHolder(View itemView){
        super(itemView);
        thumbnailView = itemView.findViewById(R.id.notification_event_item_thumbnail_iv);
        picasso = PicassoHolder.getPicasso(getContext());
    }

    /**
     * A zero or negative dp value gives no margin; positive values are converted to pixels by
     * DimensionUtils. The message view's existing layout params are changed in place.
     */
    private void setThumbnailMargin(int thumbnailMarginDp){
        int margin = 0;
        if(thumbnailMarginDp > 0){
            margin = DimensionUtils.dpToPx(thumbnailMarginDp);
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)  messageView.getLayoutParams();
        lp.setMargins(margin, 0, 0, 0);
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        if(getData().hasThumbnail()){
            // Makes room beside the message for the visible thumbnail.
            setThumbnailMargin(14);
            thumbnailView.setVisibility(View.VISIBLE);
            try {
                if (picasso != null) {
                    // fit() sizes the image to the view's bounds. When no Picasso instance was
                    // found the load is skipped, but the click listeners are still set.
                    RequestCreator request = picasso.load(getData().getThumbnailUrl());
                    request.fit();
                    request.into(thumbnailView);
                }
                thumbnailView.setOnClickListener(this);
                itemView.setOnClickListener(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                DiagnosticsReport.logError("picasso", "IllegalArgumentException: " + e.getMessage());
                picasso.cancelRequest(thumbnailView);
                thumbnailView.setImageDrawable(null);
                thumbnailView.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

        }
        else {
            setThumbnailMargin(0);
            thumbnailView.setVisibility(View.GONE);
            // Rows without a thumbnail lose their root click listener.
            itemView.setOnClickListener(null);
        }
    }


}
