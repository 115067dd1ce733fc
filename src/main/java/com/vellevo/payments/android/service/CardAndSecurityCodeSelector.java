package com.vellevo.payments.android.service;

import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;

import org.jdeferred.Promise;

/**
 * Selects the card and CVC security code used for payment.
 */
public interface CardAndSecurityCodeSelector {

    void handleError(Throwable e);

    /**
     * @return the card and security code to use in the payment.
     */
    Promise<CardAndSecurityCode, Throwable, Void> getCardAndSecurityCode();


    /**
     * onCardChanged returns a promise so the listener can finish asynchronous work caused by the
     * change before the caller goes on.
     */
    interface Callback {

        /**
         * Called when a card and security code have been selected.
         */
        void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode);

        void onFatalError(Throwable t);

        /**
         * Hides/shows the action button.
         */
        void onActionVisibilityChange(boolean visible);

        /**
         * Called when the selected card may have changed.
         *
         * @param selected The selected card, if any
         */
        Promise<Void, Throwable, Void> onCardChanged(Card selected);

    }
}
