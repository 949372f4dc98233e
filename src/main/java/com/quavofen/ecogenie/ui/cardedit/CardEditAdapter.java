/*
 * Binds editable dashboard cards to RecyclerView rows and lets the user toggle each card's
 * visibility and reorder or remove cards. Through CardMoveListener, onCardMoved reorders the items
 * list by adjacent swaps, onCardSwiped removes one card, and onOrderChanged tells every registered
 * ItemRangeObserver to refresh. Observers are kept in two places: registration is intercepted so
 * ItemRangeObserver instances also join a private CardObservable. Clicks on the visibility icon
 * change the CardItem in place and report the new state to the CardActionListener. A down touch on
 * the drag handle asks that listener to start a drag.
 */
package com.quavofen.ecogenie.ui.cardedit;

import android.content.Context;
import android.database.Observable;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.HtmlUtil;

import com.quavofen.ecogenie.ui.cardedit.touch.CardActionListener;
import com.quavofen.ecogenie.ui.cardedit.touch.CardMoveListener;
import com.quavofen.ecogenie.ui.cardedit.touch.CardSwipeListener;
import com.quavofen.ecogenie.ui.dashboard.adapter.ItemRangeObserver;
import com.quavofen.nextenergy.R;

import java.util.Collections;
import java.util.List;

public class CardEditAdapter extends RecyclerView.Adapter<CardEditAdapter.CardViewHolder> implements CardMoveListener {

    /**
     * type together with deviceId identifies a card when CardEditFragment matches it against saved
     * PositionItem entries.
     */
    public static class CardItem {
        private boolean visible;
        private String deviceId;
        private int type;
        private String title;
        private String gatewayName;

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * The gateway name is first formatted into the linked-gateway string. The title and that
         * result then fill the visible or the invisible template, and the text is parsed as HTML,
         * so the label changes with the card's state.
         */
        public Spanned buildLabel(Context context) {
            String gateway = String.format(context.getResources().getString(R.string.str_dashboard_card_linked_gateway), gatewayName);
            String strTitle;
            if (visible) {
                strTitle = String.format(context.getString(R.string.cdata_card_edit_visible_content), title, gateway);
            } else {
                strTitle = String.format(context.getString(R.string.cdata_card_edit_invisible_content), title, gateway);
            }
            return HtmlUtil.fromHtml(strTitle);
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setTitleAndGateway(String title, String gateway) {
            this.title = title;
            gatewayName = gateway;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    static class CardObservable extends Observable<ItemRangeObserver> {
        public void notifyMoveFinished() {
            // Goes backwards, as Android's Observable subclasses do, so an observer that
            // unregisters during its callback does not shift the ones still to be called.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onRefresh();
            }
        }
    }

    /**
     * Holds only the ItemRangeObserver instances, which are the only observers that onOrderChanged
     * reaches.
     */
    private final CardObservable observable = new CardObservable();

    public static class CardViewHolder extends RecyclerView.ViewHolder implements CardSwipeListener {

        public final ImageView dragHandle;
        public final TextView titleView;
        public final ImageView visibilityToggle;

        public CardViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(com.quavofen.nextenergy.R.id.text);
            dragHandle = itemView.findViewById(R.id.drag);
            visibilityToggle = itemView.findViewById(R.id.show);
        }

        /**
         * Releasing clears the gray highlight that onCardSwipeStarted sets.
         */
        @Override
        public void onCardReleased() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onCardSwipeStarted() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    private final CardActionListener listener;
    private final List<CardItem> items;

    public CardEditAdapter(List<CardItem> items, CardActionListener listener) {
        this.listener = listener;
        // The list is held by reference and shared with the caller, so moves and removals here
        // also change the caller's list.
        this.items = items;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        if (observer instanceof ItemRangeObserver) {
            observable.registerObserver((ItemRangeObserver) observer);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_edit_list_item, parent, false);
        return new CardViewHolder(contactView);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        if (observer instanceof ItemRangeObserver) {
            observable.unregisterObserver((ItemRangeObserver) observer);
        }
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        final CardItem item = items.get(position);

        TextView textView = holder.titleView;
        textView.setText(item.buildLabel(textView.getContext()));

        // Icons are chosen from the item's state at bind time; the click handler below redraws
        // them when that state flips.
        if (item.isVisible()) {
            holder.visibilityToggle.setImageResource(R.drawable.ic_card_visible);
            holder.dragHandle.setImageResource(R.drawable.ic_card_drag_visible);
        } else {
            holder.visibilityToggle.setImageResource(R.drawable.ic_card_invisible);
            holder.dragHandle.setImageResource(R.drawable.ic_card_drag_invisible);
        }

        // Flips the item's visibility, reports it, then redraws the icons and label in place
        // without notifying the adapter.
        holder.visibilityToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isVisible()) {
                    item.setVisible(false);
                    // getAdapterPosition gives the row's current place, which may differ from the
                    // bind-time position after a drag.
                    listener.onCardStateChanged(holder.getAdapterPosition(), false);
                    holder.visibilityToggle.setImageResource(R.drawable.ic_card_invisible);
                    holder.dragHandle.setImageResource(R.drawable.ic_card_drag_invisible);
                    TextView textView = holder.titleView;
                    textView.setText(item.buildLabel(textView.getContext()));
                } else {
                    item.setVisible(true);
                    listener.onCardStateChanged(holder.getAdapterPosition(), true);
                    holder.visibilityToggle.setImageResource(R.drawable.ic_card_visible);
                    holder.dragHandle.setImageResource(R.drawable.ic_card_drag_visible);
                    TextView textView = holder.titleView;
                    textView.setText(item.buildLabel(textView.getContext()));
                }
            }
        });

        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial down touch starts a drag, and returning false leaves the event
                // for other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onCardSelected(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean onCardMoved(int fromPosition, int toPosition) {

        // Moving one step at a time keeps the other items in order: moving 1 to 3 swaps (1,2) and
        // then (2,3), so the card ends at 3 and the cards formerly at 2 and 3 each shift up by
        // one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // One move notification fits, because the swaps amount to a single item being relocated.
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onCardSwiped(int position) {
        // The card is removed from the shared list as well, so the caller's list loses it too.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onOrderChanged() {
        // Called when a move is over; only observers registered as ItemRangeObserver hear it.
        observable.notifyMoveFinished();
    }
}
