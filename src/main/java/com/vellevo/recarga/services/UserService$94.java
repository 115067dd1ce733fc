package com.vellevo.recarga.services;

import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShoppingCart;

/**
 * Reports a placed order's cart to the tracking services once the general context (currency and
 * attribution rules) is loaded; TrackShoppingCartCallback does the reporting.
 */
class UserService$94 implements Runnable {

    final UserService this$0;
    final ShoppingCart val$cart;
    final Order val$order;

    UserService$94(UserService this$0, ShoppingCart cart, Order order) {
        this.this$0 = this$0;
        this.val$cart = cart;
        this.val$order = order;
    }

    @Override
    public void run() {
        if (val$cart != null) {
            this$0.contextService.getGeneralContext().then(new TrackShoppingCartCallback(this));
        }
    }
}
