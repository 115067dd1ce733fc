/*
 * Holds a request to add an item to a shopping cart, carrying the price, cart item, cell number
 * and discount coupon. Setters store the field and pass the value to the inherited set under a
 * key.
 */
package com.vellevo.recarga.entities;

public class NewShoppingCartItem extends JsonModel{
	
	private static final long serialVersionUID = 8984531431674978949L;
	private Price price;
	private ShoppingCart shoppingCart;
	private ShoppingCart.Item item;
	private String cellNumber;
	private String discountCoupon;

	public Price getPrice() {
		return price;
	}
	/**
	 * setPrice and setItem both write "price_id", so whichever runs last decides the recorded
	 * price. setPrice sends the id as a string.
	 */
	public void setPrice(Price price) {
		set("price_id", price.getPriceId().toString());
		this.price = price;
	}
	public void setItem(ShoppingCart.Item pitem) {
		set("price_id", pitem.getPriceId());
		this.item = pitem;
	}
	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}
	/**
	 * The cart is kept only in the field; no key is recorded for it.
	 */
	public void setShoppingCart(ShoppingCart shoppingCart) {
		this.shoppingCart = shoppingCart;
	}
	public ShoppingCart.Item getItem() {
		return item;
	}
	public String getCellNumber() {
		return cellNumber;
	}
	public void setCellNumber(final String cellNumber) {
		set("cell_number", cellNumber);
		this.cellNumber = cellNumber;
	}
	public String getDiscountCoupon() {
		return discountCoupon;
	}
	public void setDiscountCoupon(final String discountCoupon) {
		set("discount_coupon", discountCoupon);
		this.discountCoupon = discountCoupon;
	}

}
