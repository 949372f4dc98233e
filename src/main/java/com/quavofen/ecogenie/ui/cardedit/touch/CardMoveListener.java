/*
 * Receives card swipes and moves by adapter position, plus a notice that the order changed.
 */
package com.quavofen.ecogenie.ui.cardedit.touch;

public interface CardMoveListener {
    void onCardSwiped(int position);
    boolean onCardMoved(int from, int to);
    void onOrderChanged();
}
