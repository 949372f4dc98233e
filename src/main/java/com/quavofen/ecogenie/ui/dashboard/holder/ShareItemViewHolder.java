/*
 * Draws one share list row: icon, title, subtitle, an action icon and an optional status badge.
 * setData uses the item's action to decide which view takes clicks. bind, which also runs for
 * every payload update, redraws all parts from the current item, so setData must run first because
 * every step reads getData(). Icons come from a drawable resource or from an app asset named by
 * the item's picture.
 */
package com.quavofen.ecogenie.ui.dashboard.holder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DimensionUtils;

import com.quavofen.ecogenie.ui.dashboard.share.item.ShareItem;
import com.quavofen.ecogenie.widget.BadgeView;
import com.quavofen.nextenergy.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ShareItemViewHolder extends BaseCardViewHolder<ShareItem> {

    /**
     * Layout resources for the two row variants.
     */
    public static int layoutItem1 = R.layout.recyclerview_item_share_item1;
    public static int layoutItem2 = R.layout.recyclerview_item_share_item2;

    protected TextView titleView;
    protected TextView subTitleView;
    protected ImageView iconView;
    protected ImageView optionIconView;
    protected BadgeView badgeView;
    private Drawable optionBackground;

    public ShareItemViewHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);
        titleView = itemView.findViewById(R.id.recyclerview_item_share_item_title);
        subTitleView = itemView.findViewById(R.id.recyclerview_item_share_item_sub_title);
        iconView = itemView.findViewById(R.id.recyclerview_item_share_share_item_icon);
        optionIconView = itemView.findViewById(R.id.recyclerview_item_share_share_item_option_icon);
        badgeView = itemView.findViewById(R.id.recyclerview_item_share_item_new_badgeview);

        // DimensionUtils.dp converts density units to pixels: 8 dp of horizontal and 4 dp of
        // vertical badge padding.
        int px8 = DimensionUtils.dp(8);
        int px4 = DimensionUtils.dp(4);
        if (badgeView != null) {
            badgeView.setPadding(px8, px4, px8, px4);
        }

        // The original background is kept so setData can restore it on a recycled holder after a
        // NEXT row cleared it.
        optionBackground = optionIconView.getBackground();
    }

    private void loadAssetIcon() {
        String path = getData().getPicture();
        if (path != null && path.startsWith("app://")) {
            path = path.substring("app://".length());

            InputStream ims = null;
            try {
                ims = itemView.getContext().getAssets().open(path);

                int px5 = DimensionUtils.dp(5);
                // Wrapping the image in a one-layer LayerDrawable lets it be inset by 5 dp on
                // every side.
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{Drawable.createFromStream(ims, null)});
                layerDrawable.setLayerInset(0, px5, px5, px5, px5);
                iconView.setImageDrawable(layerDrawable);
            } catch (IOException ex) {
                // A missing or unreadable asset clears the icon instead of leaving the previous
                // row's image.
                iconView.setImageDrawable(null);
            } finally {
                // The stream is closed whether decoding succeeded or not; an error while closing
                // is ignored.
                if (ims != null) {
                    try {
                        ims.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
        }
    }


    @Override
    public void bind() {
        bindIcon();
        bindTitle();
        bindSubTitle();
        bindOptionIcon();
        bindBadge();

    }

    public void bindBadge() {
        if (badgeView != null) {
            // Hidden and reset on every bind so a recycled row does not keep the last item's
            // badge; only the two statuses below show it again.
            badgeView.hide();
            badgeView.setBadgePosition(5);
            badgeView.setBackground(null);

            switch (getData().getStatus()) {

                // Each shown status sets its own label text and background colour before showing
                // the badge.
                case NEED_REPLY_NOT_READ:
                        badgeView.setText(R.string.str_share_cube_invite_new_label);
                        badgeView.setBadgeBackgroundColor(Color.rgb(0xFF, 0x69, 0x69));

                    badgeView.show();
                    break;
                case REJECT:
                    badgeView.setText(R.string.str_share_cube_invite_declined_label);
                    badgeView.setBadgeBackgroundColor(Color.rgb(0x5A, 0x60, 0x68));
                    badgeView.show();
                    break;
            }
        }
    }

    public void bindIcon() {
        // An empty picture means the icon is the drawable resource from getIconRes; otherwise the
        // picture is treated as an asset path.
        if (getData().getPicture().isEmpty()) {
            iconView.setImageResource(getData().getIconRes());
        } else {
            loadAssetIcon();
        }
    }

    public void bindTitle() {
        if (titleView != null) {
            titleView.setText(getData().getName());
        }
    }

    public void bindOptionIcon() {
        // The item must have an action, which is read here and in setData.
        optionIconView.setImageResource(getData().getAction().getIconRes());
    }

    public void bindSubTitle() {
        if (subTitleView != null) {
            subTitleView.setText(getData().getSubtitle());
        }
    }

    @Override
    public void setData(ShareItem data) {
        super.setData(data);

        // A NEXT row is clicked as a whole and its option icon becomes a plain image with no
        // background; any other action makes only the option icon clickable, with its saved
        // background restored.
        if (getData().getAction() == ShareItem.ItemAction.NEXT) {
            itemView.setOnClickListener(this);
            optionIconView.setOnClickListener(null);
            optionIconView.setBackground(null);
            optionIconView.setClickable(false);
        } else {
            itemView.setOnClickListener(null);
            optionIconView.setOnClickListener(this);
            optionIconView.setBackground(optionBackground);
            optionIconView.setClickable(true);
        }
    }

    @Override
    public void bindPayloads(List<Integer> payload) {
        // Payload codes are ignored, so any partial update redraws the whole row.
        bind();
    }
}
