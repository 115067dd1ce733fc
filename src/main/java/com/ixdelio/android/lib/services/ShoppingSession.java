package com.ixdelio.android.lib.services;

import android.text.TextUtils;

import javax.inject.Inject;

import com.android.volley.ServerError;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingCart;

import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ShoppingSession {
    @Inject PreferencesService preferencesService;
    @Inject OrdersService ordersService;

    /**
     * Stored ids are found by this exact key string. Changing it leaves ids already saved on
     * devices unreachable.
     */
    private static final String PENDING_SHOPPING_CART_ID = "pneding_shopping_cart_id";

    /**
     * @return a promise that resolves to the pending shopping cart to be completed by this user,
     * or null if there is none. The promise is rejected if the server is unable to process the
     * query.
     */
    public Promise<ShoppingCart, Throwable, Void> getPendingShoppingCart(final Item item) {
        final Deferred<ShoppingCart, Throwable, Void> deferred = new DeferredObject<>();
        String id = preferencesService.getSharedPreferences()
                .getString(PENDING_SHOPPING_CART_ID, "");

        // A missing key reads as "" through the default, so both cases resolve to null without a
        // server call.
        if (TextUtils.isEmpty(id)) {
            // No pending shopping cart, we're done
            deferred.resolve(null);
        } else {
            // Check with the server that the pending cart still exists
            ordersService.getShoppingCart(id)
                    .done(new DoneCallback<ShoppingCart>() {
                        @Override
                        public void onDone(ShoppingCart result) {
                            // The cart only counts if its first item is the given item
                            List<ShoppingCart.Item> items = result.getItems();
                            // A null or empty item list resolves to null rather than rejecting.
                            // Only the first item's type id is compared, so item and its id must
                            // be non-null.
                            if (items == null || items.size() == 0 ||
                                    !item.getId().equals(items.get(0).getType_id())) {
                                deferred.resolve(null);
                            } else {
                                deferred.resolve(result);
                            }
                        }
                    })
                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            // A 404 means the stored cart no longer exists on the server, so it
                            // resolves to null like having no cart. Any other failure rejects,
                            // including a ServerError without a response. The stored id is not
                            // cleared here.
                            if (result instanceof ServerError &&
                                    ((ServerError) result).networkResponse != null &&
                                    ((ServerError) result).networkResponse.statusCode == 404) {
                                deferred.resolve(null);
                            } else {
                                deferred.reject(result);
                            }
                        }
                    });
        }
        return deferred.promise();
    }

    /**
     * Mark this shopping cart as pending.
     */
    public void setPendingShoppingCart(ShoppingCart shoppingCart) {
        List<ShoppingCart.Item> items = shoppingCart.getItems();
        // Carts without items are never stored, and any id stored earlier stays in place.
        if (items != null && items.size() != 0) {
            preferencesService.getSharedPreferences()
                    .edit()
                    .putString(PENDING_SHOPPING_CART_ID, shoppingCart.getId())
                    .apply();
        }
    }

    public void clearPendingShoppingCart() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferencesService.getSharedPreferences()
                .edit()
                .remove(PENDING_SHOPPING_CART_ID)
                .apply();

    }
}
