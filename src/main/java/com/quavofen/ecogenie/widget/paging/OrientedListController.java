/*
 * Extends the diff controller with a LinearLayoutManager of a chosen orientation and an optional
 * saved layout state that is restored whenever a RecyclerView is attached.
 */
package com.quavofen.ecogenie.widget.paging;

import android.content.Context;
import android.os.Parcelable;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.dashboard.adapter.BaseItemAdapter;

import java.util.List;

@Deprecated
public abstract class OrientedListController<M extends BaseItemAdapter<T, K>, T extends DiffListController.DiffItem,
        K extends RecyclerView.ViewHolder>
        extends DiffListController<M, T, K> {

    /**
     * Constructors set this after the superclass constructor has already built the adapter; it is
     * read only when attachRecyclerView creates the layout manager.
     */
    private int orientation = LinearLayoutManager.VERTICAL;
    private Parcelable savedState;

    public OrientedListController(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
    }

    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, orientation, false);
    }

    public OrientedListController(Context context, int orientation, List<T> items) {
        super(context, items);
        setOrientation(orientation);

    }

    @Override
    public void attachRecyclerView(RecyclerView recyclerView) {
        super.attachRecyclerView(recyclerView);
        // A new, non-reversed layout manager is created on every attach; saved state is restored
        // after the adapter is set and is kept, so each later attach restores it again until
        // replaced.
        LinearLayoutManager layout = createLayoutManager(getContext());
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(getAdapter());
        if(savedState != null){
            layout.onRestoreInstanceState(savedState);
        }
    }

    public void setSavedState(Parcelable savedState) {
        this.savedState = savedState;
    }
}
