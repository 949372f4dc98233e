/*
 * Stand-in for com.baoyz.swipemenulistview (not served).
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
