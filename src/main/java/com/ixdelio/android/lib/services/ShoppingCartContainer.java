/*
 * Contract for an object that holds the current shopping cart and its item, and moves to the next
 * step for a target type.
 */
package com.ixdelio.android.lib.services;

import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingCart;

public interface ShoppingCartContainer {

	public void setShoppingCart(ShoppingCart shoppingCart);

	public ShoppingCart getShoppingCart();

	public void nextStep(String targetType);
	
	public Item getItem();
}
