package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Prices a provider offers in some area codes, under one card. A null or empty area code list
 * means every area.
 */
public class PriceGroup {

    private Long cardId;
    private List<Long> areaCodes;
    private List<Price> prices;

    public Long getCardId() {
        return cardId;
    }

    public void setCardId(Long cardId) {
        this.cardId = cardId;
    }

    public List<Long> getAreaCodes() {
        return areaCodes;
    }

    public void setAreaCodes(List<Long> areaCodes) {
        this.areaCodes = areaCodes;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }
}
