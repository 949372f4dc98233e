/*
 * Adds left and right padding around RecyclerView items so that the outer edges get the full
 * spacing and each gap between neighbours gets half from either side, adding up to the full
 * spacing. Top and bottom offsets are never set. With spanCount 1, a VERTICAL list pads both sides
 * fully, while HORIZONTAL or NONE spreads the spacing along the row. With more spans, the column
 * comes from position % spanCount.
 */
package com.quavofen.ecogenie.ui.dashboard.spacing;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DimensionUtils;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL,
        NONE
    }

    /**
     * The spacing is converted from dp to px once. halfSpacing uses integer division, so an odd
     * value loses a pixel: 5 px gives 2, and an inner gap of 4.
     */
    int edgeSpacing;
    int halfSpacing;
    Orientation orientation;
    int spanCount = 1;

    /**
     * spanCount is still its initializer value 1 here, so this constructor always builds the
     * single-line layout.
     */
    public GridSpacingDecoration(int space, Orientation orientation) {
        init(space, spanCount, orientation);
    }

    private void init(int space, int spanCount, Orientation orientation) {
        this.orientation = orientation;
        this.spanCount = spanCount;
        this.edgeSpacing = DimensionUtils.dpToPx(space);
        this.halfSpacing = edgeSpacing / 2;
    }

    /**
     * The orientation is fixed to VERTICAL, and the grid branch below does not read it.
     */
    public GridSpacingDecoration(int space, int spanCount) {
        init(space, spanCount, Orientation.VERTICAL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        if (spanCount == 1) { // linear layout
            if (orientation.equals(Orientation.VERTICAL)) {
                outRect.left = edgeSpacing;
                outRect.right = edgeSpacing;
            } else {
                // With a single item, position 0 is also the last one, but the first-item branch
                // wins, so its right side gets only halfSpacing.
                int lineCount = parent.getAdapter().getItemCount();
                if (position == 0) { // first item
                    outRect.left = edgeSpacing;
                    outRect.right = halfSpacing;
                } else if (position == (lineCount - 1)) { // last item
                    outRect.left = halfSpacing;
                    outRect.right = edgeSpacing;
                } else {
                    outRect.left = halfSpacing;
                    outRect.right = halfSpacing;
                }
            }
        } else { // grid layout
            int row = position / 3;
            // Example with spanCount 3: positions 0, 1 and 2 fall in columns 0, 1 and 2, and get
            // left/right offsets of edge/half, half/half and half/edge.
            int column = position % spanCount;

            if (column == 0) {
                outRect.left = edgeSpacing;
                outRect.right = halfSpacing;
            } else if (column == spanCount - 1) {
                outRect.left = halfSpacing;
                outRect.right = edgeSpacing;
            } else {

                outRect.left = halfSpacing;
                outRect.right = halfSpacing;
            }
        }
    }
}
