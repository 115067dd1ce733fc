/*
 * Holds an order request made of a shopping cart, a credit card, a security code, an installment
 * and an upsell mode. The object setters keep the object in a field but pass only its id to the
 * inherited set.
 */
package com.vellevo.recarga.entities;

import com.vellevo.payments.android.model.Installment;

public class NewOrder extends JsonModel {

	private static final long serialVersionUID = 6353760227926056482L;
	private ShoppingCart shoppingCart;
	private CreditCard creditcard;
	private String cvc;
	private String upsellMode;

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	public void setShoppingCart(ShoppingCart shoppingCart) {
		set("shopping_cart_id", shoppingCart.getId());
		this.shoppingCart = shoppingCart;
	}

	public CreditCard getCreditCard() {
		return creditcard;
	}

	public void setCreditCard(CreditCard creditcard) {
		set("creditcard_id", creditcard.getId());
		this.creditcard = creditcard;
	}

	public String getCvc() {
		return cvc;
	}

	/**
	 * The code is sent under the key "csc", while the field and accessors are named cvc.
	 */
	public void setCvc(String cvc) {
		set("csc", cvc);
		this.cvc = cvc;
	}

	/**
	 * Only the installment id is recorded. No field keeps the installment, so it has no getter.
	 */
	public void setInstallment(Installment installment) {
		set("installment_id", installment.getId());
	}

	public String getUpsellMode() {
		return upsellMode;
	}

	public void setUpsellMode(String upsellMode) {
		set("upsell_mode", upsellMode);
		this.upsellMode = upsellMode;
	}

	/**
	 * True only when a cart is set and that cart's getNewShoppingCart() is non-null.
	 */
	public boolean hasAnActiveShoppingCart() {
		return getShoppingCart() != null && getShoppingCart().getNewShoppingCart() != null;
	}
}
