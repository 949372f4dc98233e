package com.quavofen.ecogenie.ui.beep.cursor;

import java.util.Collections;
import java.util.List;

/**
 * Index over a list of integers, tagged with a key. The list is never null; null becomes an empty
 * list.
 */
public class ListCursor {

    private int index;
    private List<Integer> items;
    private Integer key;

    public ListCursor() {
        // The default cursor has key 0 and no items.
        this(0, null);
    }

    public void setItems(List<Integer> items) {
        this.items = items == null ? Collections.<Integer>emptyList() : items;
        // Replacing the items always moves the index back to 0.
        reset();
    }

    public int getIndex() {
        return index;
    }

    public Integer getKey() {
        return key;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int next() {
        // Returns the new index, or -1 at the last item. On -1 the index stays where it was.
        if (index < items.size() - 1) {
            return ++index;
        }
        return -1;
    }

    /**
     * Move index back one step
     * @return the new index if succeeded,
     *         -1 otherwise
     */
    public int previous() {
        if (index > 0) {
            --index;
        } else {
            return -1;
        }
        return index;
    }

    public void reset() {
        index = 0;
    }

    public int size() {
        return items.size();
    }

    public ListCursor(int key, List<Integer> items) {
        this.key = key;
        this.items = (items == null) ? Collections.<Integer>emptyList() : items;
    }

    /**
     * Move index to specific position
     * @param position target index
     * @return true if the position is within range, false otherwise
     */
    public boolean moveTo(int position) {
        if (position >= 0 && position < items.size()) {
            index = position;
            return true;
        }
        return false;
    }

    public int getCurrent() {
        // Throws on an empty list, since index 0 is then out of range.
        return items.get(index);
    }
}
