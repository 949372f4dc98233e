/*
 * Implemented by view holders that need to know when a touch gesture on them starts and when it
 * ends.
 */
package com.quavofen.ecogenie.ui.cardedit.touch;

public interface CardSwipeListener {
    void onCardSwipeStarted();
    void onCardReleased();
}
