package com.vellevo.recarga.entities;

/**
 * Card (price group) found for a cell number; cardId is null when none was found.
 */
public class CardId {

    private Long cardId;

    public Long getCardId() {
        return cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }
}
