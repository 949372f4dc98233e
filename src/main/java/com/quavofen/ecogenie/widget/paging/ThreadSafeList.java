/*
 * Wraps a list with a private lock around add, clear and reads; reads return a de-duplicated,
 * read-only copy, and copyTo appends that copy into another instance.
 */
package com.quavofen.ecogenie.widget.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadSafeList<T> {

    private final Object lock = new Object();
    public List<T> items;

    public ThreadSafeList() {
        items = new ArrayList<>(0);
    }

    public void add(T item) {
        synchronized (lock) {
            items.add(item);
        }
    }

    /**
     * Reads under the lock and returns a read-only snapshot with equals() duplicates dropped,
     * keeping first occurrences in order; the work grows quadratically with size.
     */
    public List<T> getItems() {
        synchronized (lock) {
            return toUniqueList(items);
        }
    }

    public void copyTo(ThreadSafeList<T> threadSafeList) {
        synchronized (lock) {
            // getItems takes the same lock again, which Java monitors allow; the target's add then
            // takes the target's lock while this one is still held.
            List<T> items = getItems();
            for (T item : items) {
                threadSafeList.add(item);
            }
        }
    }

    private List<T> toUniqueList(List<T> items) {
        List<T> uniqueList = new ArrayList<>(0);
        // contains uses equals, so [a, b, a] yields [a, b]; a null item is kept once.
        for (T item : items) {
            if (!uniqueList.contains(item)) {
                uniqueList.add(item);
            }
        }
        return Collections.unmodifiableList(uniqueList);
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
    }
}
