/*
 * Drives drag-to-reorder for a card RecyclerView through ItemTouchHelper and passes the results to
 * a CardMoveListener. Each drag step goes through onMove, which asks the listener to move the card
 * and notes in the moved flag whether any step was accepted. clearView runs when the gesture ends;
 * it sends one onOrderChanged and resets the flag. View holders that implement CardSwipeListener
 * are told when a gesture starts and when their card is released.
 */
package com.quavofen.ecogenie.ui.cardedit.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CardTouchCallback extends ItemTouchHelper.Callback {
    private final CardMoveListener listener;
    /**
     * Set by any accepted onMove step and cleared in clearView, so it covers one gesture.
     */
    private boolean moved = false;

    public CardTouchCallback(CardMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder,
                                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            //set opacity based on dX, so it will fade away while swiping
            final float opacity = 1f - Math.abs(dX) / viewHolder.itemView.getWidth();
            // Example: for a card 400 px wide and a dX of -100, opacity is 1 - 100/400 = 0.75. At
            // a full-width offset it reaches 0, and clearView sets it back to 1.
            viewHolder.itemView.setAlpha(opacity);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drag and idle states keep the default drawing, which shifts the view by dX and dY.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // only move between items of the same view type
        if (source.getItemViewType() != target.getItemViewType())
            return false;

        // A step refused by onCardMoved is reported as not moved; moved delays the single
        // order-change event to clearView.
        if (!listener.onCardMoved(source.getAdapterPosition(), target.getAdapterPosition()))
            return false;
        moved = true;
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        int dragFlags;
        // No swipe directions are granted; only drag flags are set.
        int swipeFlags = 0;
        // A grid can reorder across rows and columns, so all four directions are allowed; other
        // layouts reorder only vertically.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags =  ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onCardSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state counts as a start, drag as well as swipe. The idle call is passed on
        // without a notice.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof CardSwipeListener)
                ((CardSwipeListener) viewHolder).onCardSwipeStarted();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Undoes the fade from onChildDraw, so the view holder is drawn fully opaque again.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof CardSwipeListener) {
            ((CardSwipeListener) viewHolder).onCardReleased();
        }
        // The new order is reported only after a gesture with at least one accepted move, and only
        // once per gesture rather than once per step.
        if (moved) {
            listener.onOrderChanged();
            moved = false;
        }
    }

}
