/*
 * Keeps a list of DiffItem and the adapter built over it, and pushes list changes to that adapter
 * as DiffUtil updates. Subclasses supply the adapter through createAdapter, which runs from the
 * constructor; applyDiff diffs two lists on the calling thread, dispatches the result, then
 * overwrites the old list with the new contents.
 */
package com.quavofen.ecogenie.widget.paging;

import android.content.Context;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.adapter.BaseItemAdapter;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class DiffListController<M extends BaseItemAdapter<T, K>, T extends DiffListController.DiffItem,
        K extends RecyclerView.ViewHolder> {

    private Context context;
    private List<T> items;
    private M adapter;

    public DiffListController(Context context) {
        this.context = context.getApplicationContext();
        items = new ArrayList<>();
        // createAdapter runs from this constructor, before any subclass constructor body, so
        // subclass fields are not yet set when it is called.
        initAdapter();
    }

    private void initAdapter() {
        adapter = createAdapter(items);
    }

    public M getAdapter() {
        return adapter;
    }

    protected Context getContext() {
        return context;
    }

    public abstract M createAdapter(List<T> items);

    public void attachRecyclerView(RecyclerView recyclerView) {
    }

    public static abstract class DiffItem {

        private PositionListener listener;

        public abstract int getViewType();

        public abstract int getChangeFlags(DiffItem otherItem);

        /**
         * DiffCallback calls this and isSameContent on the old item with the new-list item as
         * argument, whatever the parameter name says.
         */
        public abstract boolean isSameItem(DiffItem oldItem);

        public abstract boolean isSameContent(DiffItem oldItem);

        public PositionListener getListener() {
            return listener;
        }

        public void setListener(PositionListener listener) {
            this.listener = listener;
        }

        public interface PositionListener {

            public void onPositionChanged(int newPosition);

        }

    }

    public List<T> getItems() {
        return items;
    }

    protected void updateItems(List<T> oldItems, List<T> newItems) {
        applyDiff(oldItems, newItems, true);

    }

    protected void applyDiff(List<T> oldItems, List<T> newItems, boolean isDetectMove) {
        DiffUtil.DiffResult diff = calculateDiff(oldItems, newItems, isDetectMove);
        // Updates are dispatched while oldItems still holds the previous contents; copying
        // afterwards leaves oldItems equal to what the adapter was just told.
        diff.dispatchUpdatesTo(getAdapter());

        oldItems.clear();
        oldItems.addAll(newItems);

    }

    protected DiffUtil.DiffResult calculateDiff(List<T> oldItems, List<T> newItems, boolean isDetectMove) {
        return DiffUtil.calculateDiff(new DiffCallback(oldItems, newItems), isDetectMove);
    }

    /**
     * Unlike the other constructor, stores the context as given instead of its application
     * context, and keeps the caller's list instead of a new one.
     */
    public DiffListController(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        initAdapter();
    }

}
