package com.quavofen.ecogenie.ui.dashboard.data.card;

/**
 * Connection state saved by a card
 */
public class CardState {
  BaseCardData.ConnectionState connectionState;

  /**
   * cardType is accepted but not stored; the connection state is kept by reference, not copied.
   */
  CardState(BaseCardData.ConnectionState connectionState, int cardType) {
    this.connectionState = connectionState;
  }
}
