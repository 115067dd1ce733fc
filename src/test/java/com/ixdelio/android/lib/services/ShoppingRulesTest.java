/*
 * Checks, under Robolectric, which fragment the shopping cart screen opens on for a deal, and how
 * the pending cart is kept for each deal. Each test first starts the app as a new user through
 * AppHost and injects the holder's services. It then drives the router, orders and preferences
 * services through promises that the private await settles by running the app. firstStep turns any
 * cart intent into the class of the cart activity's main fragment, so the assertions compare
 * fragment classes.
 */
package com.ixdelio.android.lib.services;

import android.app.Activity;
import android.content.Intent;

import com.ixdelio.android.lib.ShoppingCartActivity;
import com.ixdelio.android.lib.ShoppingCartDeliveryAddressFragment;
import com.ixdelio.android.lib.ShoppingCartDeliveryItemsFragment;
import com.ixdelio.android.lib.ShoppingCartFragment;
import com.ixdelio.android.lib.entities.DeliveryAddress;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.ixdelio.IxdelioApplicationModule;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The cart rules the buying job rests on, against the server stand-in: the first checkout step
 * and the pending cart.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingRulesTest {
    /**
     * Its preferencesService, ordersService and routerService are filled by the inject call in
     * startAsNewUser, which must run before any test touches them.
     */
    private final RecargaApplication.IxdelioHolder shop = new RecargaApplication.IxdelioHolder();
    private Activity home;

    /**
     * The screen where the new user's start stops becomes home, the activity the router builds
     * cart intents from; the consumer drops the screen texts the start writes.
     */
    @Before
    public void startAsNewUser() throws Exception {
        home = AppHost.startAsNewUser(text -> { });
        ((RecargaApplication) AppHost.context()).inject(shop, IxdelioApplicationModule.class);
    }

    @Test
    public void theCartOpensOnTheDeliveryStepItStillNeeds() throws Exception {
        // Nothing to ship: the coupon's delivery is already chosen, so the cart itself shows.
        assertEquals(ShoppingCartFragment.class, firstStep(cartIntent(deal("1010"))));
        // A product with no delivery chosen yet opens the delivery options.
        Intent product = cartIntent(deal("1020"));
        // The cart carried by this same intent is parsed back below, so this deal must offer
        // delivery options to pick from.
        assertEquals(ShoppingCartDeliveryItemsFragment.class, firstStep(product));

        // The router carries the cart as JSON under the ShoppingCart class name; parsing it back
        // gives an object the orders service can update.
        ShoppingCart cart = shop.preferencesService.fromJson(product.getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);
        DeliveryAddress zip = new DeliveryAddress();
        zip.setZipCode("01310100");
        // Each update yields the updated cart through its promise; reassigning cart keeps the next
        // step working on the returned version.
        cart = await(shop.ordersService.updateShoppingCartDeliveryAddress(cart, zip));
        // Takes the first delivery option; the assertion below counts it as a home delivery, so
        // the address step follows.
        cart = await(shop.ordersService.setShoppingCartDeliveryItem(cart, cart.getDeliveryOptions().get(0)));
        // A home delivery chosen: the address comes next; asked for the delivery estimate, the options again.
        assertEquals(ShoppingCartDeliveryAddressFragment.class, firstStep(await(shop.routerService.getShoppingCartIntent(home, cart, null))));
        // Passing 1 as the last argument, instead of null, leads back to the delivery options
        // although one is already chosen.
        assertEquals(ShoppingCartDeliveryItemsFragment.class, firstStep(await(shop.routerService.getShoppingCartIntent(home, cart, 1))));
    }

    @Test
    public void thePendingCartIsReusedForItsDealAndAGoneCartCountsAsNone() throws Exception {
        // The session is injected from the lib's own ApplicationModule, while the holder takes the
        // app's IxdelioApplicationModule.
        ShoppingSession session = new ShoppingSession();
        ((RecargaApplication) AppHost.context()).inject(session, com.ixdelio.android.lib.ApplicationModule.class);
        // A cart for deal 1010, built by the router and read back from its intent extra.
        ShoppingCart cart = shop.preferencesService.fromJson(cartIntent(deal("1010")).getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);

        // The pending cart is looked up by deal, so asking with deal 1020 yields null.
        session.setPendingShoppingCart(cart);
        assertEquals(cart.getId(), await(session.getPendingShoppingCart(deal("1010"))).getId());
        assertNull(await(session.getPendingShoppingCart(deal("1020"))));

        // Once the cart is deleted through the orders service, the session reports none for its
        // deal, with no new call to setPendingShoppingCart.
        await(shop.ordersService.deleteShoppingCart(cart.getId()));
        assertNull(await(session.getPendingShoppingCart(deal("1010"))));
    }

    /**
     * Builds an Item with only its id, by parsing a one-field JSON object; deal("1010") parses
     * {"id":"1010"}.
     */
    private Item deal(String id) {
        return shop.preferencesService.fromJson("{\"id\":\"" + id + "\"}", Item.class);
    }

    /**
     * The cart intent for a single item, with null as the last argument.
     */
    private Intent cartIntent(Item item) throws Exception {
        return await(shop.routerService.getShoppingCartIntent(home, item, null));
    }

    /**
     * Retargets the intent at ShoppingCartActivity, whatever component the router set. It then
     * starts it through AppHost, which also settles the app.
     */
    private static Class<?> firstStep(Intent intent) throws Exception {
        intent.setClass(AppHost.context(), ShoppingCartActivity.class);
        return ((ShoppingCartActivity) AppHost.start(intent)).getMainFragment().getClass();
    }

    /**
     * Runs AppHost.settle at most three times while the promise is pending. outcome[0] takes the
     * result and outcome[1] the error. A rejection fails the test with the error as its cause, and
     * a promise still pending fails the RESOLVED check.
     */
    private static <T> T await(Promise<T, Throwable, Void> promise) throws Exception {
        final Object[] outcome = new Object[2];
        promise.done(result -> outcome[0] = result).fail(error -> outcome[1] = error);
        for (int i = 0; i < 3 && promise.isPending(); i++) AppHost.settle();
        if (outcome[1] != null) throw new AssertionError(outcome[1]);
        assertEquals(Promise.State.RESOLVED, promise.state());
        @SuppressWarnings("unchecked") T result = (T) outcome[0];
        return result;
    }
}
