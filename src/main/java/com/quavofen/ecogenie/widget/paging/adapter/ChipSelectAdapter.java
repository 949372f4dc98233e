/*
 * Shows selectable chips as plain TextViews whose background follows their state, keeping one chip
 * marked selected by index. A click marks the item selected and disables its view, then the
 * adapter clears the previous item, rebinds its position and informs an optional listener with the
 * holder's label and both positions. Binding reapplies the enabled state from the item's selected
 * flag, so a selected chip shows the selected background and, being disabled, does not receive
 * clicks.
 */
package com.quavofen.ecogenie.widget.paging.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DimensionUtils;

import com.quavofen.ecogenie.widget.paging.BindableViewHolder;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chip item data cannot change after it is assigned to the adapter.
 */
public abstract class ChipSelectAdapter<T extends ChipSelectAdapter.ChipViewHolder<K>, K extends ChipSelectAdapter
        .ChipItem> extends BaseRecyclerAdapter<T, K> {

    private Context context;
    /**
     * Only returned by getChips; what is displayed comes from the differ's list filled through
     * submitItems.
     */
    private List<K> chips;
    /**
     * Starts at 0, so the first chip is treated as the selected one until another is clicked.
     */
    private int selectedPosition = 0;
    private ChipSelectListener selectListener;

    public ChipSelectAdapter(Context context, List<K> chips) {
        this.context = context;
        this.chips = chips;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        bindChip(holder, position);
    }

    protected List<K> getChips() {
        return chips;
    }

    protected void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    private void selectChip(T holder, int position) {
        // Clicking the chip already at selectedPosition changes nothing here. Only the previous
        // position is rebound, so its view is re-enabled; the new one updated itself in onClick.
        if (selectedPosition != position) {
            int oldPosition = selectedPosition;
            getItems().get(selectedPosition).setSelected(false);
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            getItems().get(selectedPosition).setSelected(true);
            if (selectListener != null) {
                selectListener.onChipSelectionChanged(holder, holder.getLabel(), oldPosition, selectedPosition);
            }
        }
    }

    public ChipSelectAdapter(Context context) {
        this.context = context;
        this.chips = new ArrayList<>(0);
    }

    public void bindChip(T holder, int position) {
        super.bindItem(holder, position);
        // Refreshing after binding makes the enabled state match the newly stored item's selected
        // flag.
        holder.refresh();
    }

    public void setSelectListener(ChipSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public abstract T createChipView(View view, int viewType);

    @Override
    public T inflateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        StateListDrawable selector = new StateListDrawable();

        int normalColor = 0xfff2f2f2;
        int selectedColor = 0xffffd60b;

        // Each drawable is a mutated copy of the constant state, so setting its color does not
        // affect the other copy or other users of the resource.
        GradientDrawable normalDrawable = (GradientDrawable) (context.getResources().getDrawable(R.drawable
                .bg_base_flow_next_btn_normal)
                .getConstantState()
                .newDrawable()
                .mutate());
        normalDrawable.setColor(normalColor);

        GradientDrawable selectedDrawable = (GradientDrawable) (context.getResources().getDrawable(R.drawable
                .bg_base_flow_next_btn_normal)
                .getConstantState()
                .newDrawable()
                .mutate());
        selectedDrawable.setColor(selectedColor);

        // A StateListDrawable uses the first matching entry, so the empty state set, which matches
        // everything, must come last; disabled (selected) and pressed chips both get the selected
        // color.
        selector.addState(new int[]{-android.R.attr.state_enabled}, selectedDrawable);
        selector.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        selector.addState(new int[]{}, normalDrawable);

        TextView view = new TextView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        // Min width 99 dp, padding 10 dp horizontal and 3 dp vertical, each converted with
        // DimensionUtils.dpToPx.
        view.setMinWidth(DimensionUtils.dpToPx(99));
        view.setGravity(Gravity.CENTER);
        int padding = DimensionUtils.dpToPx(10);
        int paddingVertical = DimensionUtils.dpToPx(3);
        view.setBackground(selector);
        view.setPadding(padding, paddingVertical, padding, paddingVertical);
        return this.createChipView(view, viewType);
    }

    public static class ChipViewHolder<K extends ChipItem> extends BindableViewHolder<K> implements View
            .OnClickListener {

        private ChipSelectAdapter adapter;
        private String label;
        protected TextView textView;

        public ChipViewHolder(View itemView, ChipSelectAdapter adapter) {
            super(itemView);
            // The item view must be the TextView built by inflateViewHolder, or this cast fails.
            this.textView = (TextView) itemView;
            textView.setOnClickListener(this);
            this.adapter = adapter;

        }

        public String getLabel() {
            return label;
        }

        public void refresh() {
            updateEnabled();

        }

        void updateEnabled() {
            if (getData() != null) {
                if (getData().isSelected()) {
                    textView.setEnabled(false);
                }
                else {
                    textView.setEnabled(true);
                }
            }

        }

        public void setLabel(String label) {
            this.label = label;
            textView.setText(label);
        }

        /**
         * Called when the bound item notifies its listener, which is this holder only while
         * attached.
         */
        @Override
        public void onPositionChanged(int newPosition) {
            refresh();
        }

        @Override
        public void onClick(View v) {

            // The item is marked and its view disabled before the adapter clears the old
            // selection, so the tapped chip shows selected at once.
            getData().setSelected(true);
            updateEnabled();

            adapter.selectChip(this, getAdapterPosition());

        }

        @Override
        protected void onAttachedChanged(boolean isAttach) {

        }
    }

    /**
     * Wraps an arbitrary data value with a mutable selected flag; every chip reports view type 0,
     * so one holder type serves all.
     */
    public abstract static class ChipItem<K extends ChipItem, T> extends ListItem<K> {

        private boolean selected = false;
        private T data;

        public ChipItem(T data) {
            this.data = data;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public T getData() {
            return data;
        }

        public boolean isSelected() {
            return selected;
        }

        @Override
        public int getViewType() {
            return 0;
        }
    }

    public interface ChipSelectListener<T extends ChipViewHolder> {

        public void onChipSelectionChanged(T holder, String label, int oldPosition, int newPosition);
    }
}
