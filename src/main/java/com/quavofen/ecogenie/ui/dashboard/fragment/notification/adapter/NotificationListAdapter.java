package com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.cardedit.touch.CardSwipeListener;
import com.quavofen.ecogenie.widget.BadgeView;
import com.quavofen.nextenergy.R;

import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<NotificationItem> items;
    private final OnItemClickListener listener;

    public NotificationListAdapter(List<NotificationItem> items, OnItemClickListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch(type) {
            case -1:
                View emptyView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_entry_list_empty_item, viewGroup, false);
                return new EmptyViewHolder(emptyView);
            case 0:
                View normalView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_entry_list_unread_item, viewGroup, false);
                return new ItemViewHolder(normalView);
            case 1:
                View unreadView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_entry_list_unread_item, viewGroup, false);
                return new UnreadItemViewHolder(unreadView);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            return -1;
        }

        if (items.get(position).getUnreadCount() >= 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NotificationItem item = items.get(position);

        switch (viewHolder.getItemViewType()) {
            case -1:
                break;
            case 0: {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.title.setText(item.getNormalText(holder.title.getContext()));
                holder.setIcon(item.getIconRes());
                break;
            }
            case 1: {
                UnreadItemViewHolder holder = (UnreadItemViewHolder) viewHolder;
                holder.title.setText(item.getNormalText(holder.title.getContext()));
                holder.text.setText(item.getUnreadText(holder.title.getContext()));
                holder.setIcon(item.getIconRes());

                if (item.getUnreadCount() > 0) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setText(String.valueOf(item.getUnreadCount()));
                } else {
                    holder.badge.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements CardSwipeListener, View.OnClickListener {

        public final TextView title;
        private final ImageView icon;
        public final BadgeView badge;
        public final CardView card;

        public ItemViewHolder(View view) {
            super(view);
            view.findViewById(getContainerId());
            this.title = view.findViewById(R.id.text);
            this.icon = view.findViewById(R.id.icon);
            badge = view.findViewById(R.id.unread);
            badge.setVisibility(View.GONE);
            this.card = view.findViewById(R.id.card_view);
            view.setOnClickListener(this);
        }

        @Override
        public void onCardSwipeStarted() {
            itemView.setBackgroundColor(0xFFCCCCCC);
        }

        @Override
        public void onCardReleased() {
            itemView.setBackgroundColor(0);
        }

        public int getContainerId() {
            return R.id.item_container;
        }

        public void setIcon(int icon) {
            if (icon > 0) {
                this.icon.setImageResource(icon);
                this.icon.setVisibility(View.VISIBLE);
            } else {
                this.icon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(this, this.getAdapterPosition());
        }
    }

    public class UnreadItemViewHolder extends ItemViewHolder implements CardSwipeListener {

        public final TextView text;

        public UnreadItemViewHolder(View view) {
            super(view);
            this.text = view.findViewById(R.id.text_card);
            this.badge.setVisibility(View.VISIBLE);
            card.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCardSwipeStarted() {
            itemView.setBackgroundColor(0xFFCCCCCC);
        }

        @Override
        public void onCardReleased() {
            itemView.setBackgroundColor(0);
        }

        @Override
        public int getContainerId() {
            return R.id.unread_item_container;
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
