/*
 * Displays a list of BeepKey entries behind a fixed leading row. updateTable builds the inner
 * adapter on its first call and afterwards swaps the adapter's backing list, then notifies the
 * list in both cases. The adapter shifts every key position by one to make room for the leading
 * row, serves two view types, and caches each key row's TextViews in a holder kept in that row's
 * tag.
 */
package com.quavofen.ecogenie.ui.beep.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.log.AppLog;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ecogenie.ui.beep.BeepKey;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipe-menu list showing an "add key" row followed by one row per BeepKey. Rows are rebuilt
 * through updateTable.
 */
public class BeepKeyListView extends SwipeMenuListView {

    public interface Callback {

    }

    private Context context;
    /**
     * Stays null until the first updateTable call, which creates it and attaches it with
     * setAdapter.
     */
    private KeyListAdapter adapter;


    // Position 0 is the "add key" row; the key items follow it.
    private class KeyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Holds the caller's list by reference, so later changes to that list appear after the
         * next notifyDataSetChanged.
         */
        private List<BeepKey> items;

        public KeyListAdapter(Context context, List<BeepKey> items) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            refreshItems(items);
        }

        /**
         * Swaps the backing list but does not notify the list view itself; updateTable does that
         * afterwards.
         */
        public void refreshItems(List<BeepKey> items) {
            AppLog.debugTagged("Beep", "refreshItem(): " + items.size());
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            AppLog.debugTagged("Beep", "MyAdapter::getCount(): " + (items.size() + 1));
            // One row per key plus the add row, so 3 keys give 4 rows and an empty list gives 1.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return null;
            } else {
                // Row positions are one ahead of list indexes, so row 1 maps to items[0].
                return items.get(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            if (position == 0) {
                // The add row has no BeepKey, so it gets -1 instead of an index.
                return -1;
            } else {
                // The id is the key's own getIndex value, not its row or list position.
                return items.get(position-1).getIndex();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The add row is a static layout with nothing to bind, so it is only inflated.
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_ir_add_key, null);
                }
            } else {
                KeyViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_ir_key, null);
                    holder = new KeyViewHolder(convertView);
                    // The holder rides in the tag so a recycled key row reuses its looked-up
                    // TextViews; since there are two view types, an add-row view is never handed
                    // back here and the cast below only sees key rows.
                    convertView.setTag(holder);
                } else {
                    holder = (KeyViewHolder) convertView.getTag();
                }
                BeepKey item = items.get(position-1);
                holder.getNameView().setText(item.getDescription());
                // Cleared on every bind so a recycled row never keeps text from an earlier key.
                holder.getDescView().setText("");
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values getItemViewType returns, 0 and 1, so each layout is recycled
            // only into rows of its own kind.
            return 2;
        }

        /**
         * Each TextView is looked up on first access and then kept, so repeated binds skip
         * findViewById.
         */
        private class KeyViewHolder {
            private View rootView;
            private TextView nameView;
            private TextView descView;

            public KeyViewHolder(View rootView) {
                this.rootView = rootView;
            }

            public TextView getDescView() {
                if (descView == null) {
                    descView = rootView.findViewById(R.id.textview_key_desc);
                }

                return descView;
            }

            public TextView getNameView() {
                if (nameView == null) {
                    nameView = rootView.findViewById(R.id.textview_key_name);
                }

                return nameView;
            }
        }
    }

    protected BeepKeyListView() {
        super(null);
    }

    public void setCallBack(Callback callBack) {

    }

    public void updateTable(List<BeepKey> items) {
        AppLog.debugTagged("Beep", "updateTable(): "
                + items.size());

        // The first call creates and attaches the adapter; later calls reuse it and only replace
        // its data.
        if (adapter == null) {
            AppLog.debugTagged("Beep", "updateTable(): create adapter");
            adapter = new KeyListAdapter(context, items);
            setAdapter(adapter);
        } else {
            AppLog.debugTagged("Beep", "updateTable(): update adapter");
            adapter.refreshItems(items);
        }
        // Needed in both branches because refreshItems does not notify on its own.
        adapter.notifyDataSetChanged();
    }
}
