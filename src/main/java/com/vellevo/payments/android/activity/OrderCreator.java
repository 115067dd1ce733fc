package com.vellevo.payments.android.activity;

import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;

/**
 * A screen that pays a cart: it holds the card selector and the installments, and places the order.
 */
public interface OrderCreator {

    /**
     * Reloads the cart shown by the screen.
     */
    void loadData();

    CardAndSecurityCodeSelector getCardAndSecurityCodeSelector();

    AbstractInstallmentsFragment getInstallmentsFragment();

    /**
     * Places the order with the given card, or with the selector's card when it is null.
     */
    void done(CardAndSecurityCode cardAndSecurityCode, boolean finishFlow);

    /**
     * Takes the user back to change the card's data.
     */
    void onChangeCardData();
}
