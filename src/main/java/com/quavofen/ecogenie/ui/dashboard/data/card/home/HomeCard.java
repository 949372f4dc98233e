/*
 * Holds the dashboard's home card, whose only state of its own is a CardSize. The list-diff
 * callbacks compare two home cards by size for item identity and by view type for content. The
 * change payload is a one-element list whose value depends only on the new card's size.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.home;

import android.content.Context;
import android.os.Handler;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.mirilin.lib.accessory.device.NDAccessory;

public class HomeCard extends BaseCardData {
    /**
     * Stays Small until setSize is called; HomeCardsManager sets it each time it rebuilds the
     * shown list.
     */
    private CardSize size = CardSize.Small;

    public HomeCard(Context context) {
        super(context, -1, null, null);
    }

    @Override
    public boolean areItemsTheSame(Object oldCard, Object newCard) {
        // Identity depends on size alone, so two home cards of different view types with equal
        // sizes still count as the same item.
        return sameSize((HomeCard) oldCard, (HomeCard) newCard);
    }

    @Override
    public boolean areContentsTheSame(Object oldCard, Object newCard) {
        return sameType((HomeCard) oldCard, (HomeCard) newCard);
    }

    @Override
    public Object getChangePayload(Object oldCard, Object newCard) {
        // Only newCard's size reaches the payload; oldCard is passed through but never read by
        // buildSizeIndicator.
        return buildSizeIndicator((HomeCard) oldCard, (HomeCard) newCard);
    }

    public CardSize getSize() {
        return size;
    }

    /**
     * check if both cards are of the same card type
     *
     * @param oldCard the old card
     * @param newCard newCard or updated card data
     * @return true if both have the same card type
     */
    @Override
    public boolean isSameCard(BaseCardData oldCard, BaseCardData newCard) {
        return sameType((HomeCard)oldCard, (HomeCard)newCard);
    }

    public static enum CardSize {
        Small,
        FullScreen,
        FullScreenWithEdit,
        None
    }

    public boolean sameType(HomeCard oldCard, HomeCard newCard) {
        return oldCard.getViewType() == newCard.getViewType();
    }

    /**
     * Maps the new card's size to a single list entry: Small gives 203, FullScreen 202,
     * FullScreenWithEdit 201, and None or anything else 65535.
     */
    public Object buildSizeIndicator(HomeCard oldCard, HomeCard newCard) {
        ThreadSafeList<Integer> list = new ThreadSafeList<>();
        CardSize newSize = newCard.getSize();
        switch (newSize) {
            case Small:
                list.add(Integer.valueOf(203));
                break;
            case FullScreen:
                list.add(Integer.valueOf(202));
                break;
            case FullScreenWithEdit:
                list.add(Integer.valueOf(201));
                break;
            default:
                list.add(Integer.valueOf(65535));
                break;
        }
        return list;
    }

    public boolean sameSize(HomeCard oldCard, HomeCard newCard) {
        // Throws if either card's size was set to null, since equals is called on oldCard's value.
        return oldCard.getSize().equals(newCard.getSize());
    }

    @Override
    public void onAccessoryDetached(NDAccessory accessory) {
        // do nothing
    }

    @Override
    public void onAccessoryAttached(NDAccessory accessory, Handler handler) {
        // do nothing
    }

    public void setSize(CardSize size) {
        this.size = size;
    }
}
