package com.vellevo.recarga.services;

import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShoppingCart;

/**
 * Reports a placed order's cart to the tracking services once the general context (currency and
 * attribution rules) is loaded; TrackShoppingCartCallback does the reporting.
 */
class TrackOrderTask implements Runnable {

    final UserService userService;
    final ShoppingCart cart;
    final Order order;

    TrackOrderTask(UserService userService, ShoppingCart cart, Order order) {
        this.userService = userService;
        this.cart = cart;
        this.order = order;
    }

    @Override
    public void run() {
        if (cart != null) {
            userService.contextService.getGeneralContext().then(new TrackShoppingCartCallback(this));
        }
    }
}
