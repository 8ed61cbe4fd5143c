package com.jaltatec.cardstorage.interfaces;

import com.jaltatec.cardstorage.entities.Card;

/**
 * Simple listener interface to indicate when the set of cards in adapter has change.
 */
public interface CardSetChangeListener {
    /**
     * Listener method to be trigered when new card was created
     *
     * @param card - new created card
     */
    void onCardCreated(Card card);

    /**
     * Listener method to be triggered when an existing card was removed from the set.
     */
    void onCardDeleted(Card card);

    /**
     * Listener method to be triggered when an existing card was changed.
     */
    void onCardEdited(Card editedCard);
}
