package com.vellevo.payments.android.service;

import com.obvatia.android.services.AbstractService;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.CardInfo;
import com.vellevo.payments.android.model.NewCard;

import java.util.List;

import org.jdeferred.Promise;

/**
 * Every remote operation returns a promise that resolves with the result or rejects with a
 * Throwable, and reports no progress. Only the local security code methods return synchronously.
 */
public interface CardsService {

    /**
     * Returns the user's credit cards
     */
    Promise<List<Card>, Throwable, Void> getCards(AbstractService.Strategy strategy);

    /**
     * Provides greater detail relative to a particular card by means of its customerCardId.
     */
    Promise<CardInfo, Throwable, Void> getCardInfo(String customerCardId);

    /**
     * Deletes the provided card
     */
    Promise<Void, Throwable, Void> deleteCard(Card card);

    /**
     * Saves a card in the user's account.
     */
    Promise<Card, Throwable, Void> saveCard(CardAndSecurityCode cardAndSecurityCode);

    /**
     * Saves a card in the user's account.
     */
    Promise<Card, Throwable, Void> saveCard(NewCard newCard);

    /**
     * Updates the card's expiration date
     */
    Promise<Card, Throwable, Void> updateCardExpiration(Card card, String expirationMonth, String expirationYear);


    /**
     * Saves the local security code for a given card.
     */
    void setLocalSecurityCode(Card card, String securityCode);

    /**
     * Retrieves the stored local security code for a given card.
     */
    String getLocalSecurityCode(Card card);

}
