/*
 * Collects what is needed to place an order: the shopping cart plus either the boleto method or a
 * card with its security code. The installment plan and method can be changed after construction.
 */
package com.ixdelio.android.lib.entities;

import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.Installment;

public class NewOrder {
    /**
     * The cart-only constructor reads this value at the time of construction.
     */
    public static String METHOD_BOLETO = "boleto";

    private ShoppingCart shoppingCart;
    private Card card;
    private String securityCode;
    private Installment installment;
    private String method;

    /**
     * A boleto order has no card or security code, so both stay null.
     */
    public NewOrder(ShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
        this.method = METHOD_BOLETO;
    }

    /**
     * This constructor leaves the method null until setMethod is called. Installment is also null
     * until set.
     */
    public NewOrder(ShoppingCart shoppingCart, Card card, String securityCode) {
        this.shoppingCart = shoppingCart;
        this.card = card;
        this.securityCode = securityCode;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public Card getCard() {
        return card;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public Installment getInstallment() {
        return installment;
    }

    public void setInstallment(Installment installment) {
        this.installment = installment;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

}
