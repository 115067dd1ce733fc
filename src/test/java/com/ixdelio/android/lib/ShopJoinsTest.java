/*
 * Robolectric tests that drive the shop screens through the AppHost helpers, starting from a new
 * user's home. One test sends a coupon through the router and reads the texts of the screen it
 * opens. The other presses the delivery estimate on a deal and feeds a cart back as the result of
 * the screen it started. Shop services come from a holder that shop() builds and injects with the
 * shop module on each call, so each call gets its own holder.
 */
package com.ixdelio.android.lib;

import android.app.Activity;
import android.content.Intent;

import com.ixdelio.android.lib.entities.Coupon;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop's screens get what its router sends them and what the screens they open answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopJoinsTest {

    /**
     * The holder's fields are filled by the application's injector using ApplicationModule. The
     * tests read preferencesService from it so they parse and write JSON with the same Gson the
     * app uses.
     */
    private static RecargaApplication.IxdelioHolder shop() {
        RecargaApplication.IxdelioHolder shop = new RecargaApplication.IxdelioHolder();
        ((RecargaApplication) AppHost.context()).inject(shop, ApplicationModule.class);
        return shop;
    }

    @Test
    public void aCouponOpenedFromMyCouponsShowsItsDetails() throws Exception {
        Activity home = AppHost.startAsNewUser(text -> { });
        RecargaApplication.IxdelioHolder shop = shop();
        // The coupon is built from JSON with the app's Gson, so the field names must match the
        // entity's mapping. The opened screen is expected to show the delivery code and the
        // owner's first and last name joined by a single space.
        Coupon coupon = shop.preferencesService.getGson().fromJson("{\"id\": 7, \"deal\": {\"id\": 1001, \"title\": \"Pizza for two\"},"
                + " \"couponText\": \"Two large pizzas and two drinks\", \"deliveryCode\": \"PZ-4821\","
                + " \"owner\": {\"firstName\": \"Ana\", \"lastName\": \"Silva\"}, \"validTo\": 1893456000}", Coupon.class);

        // Although the router method is named for deal details, passing a coupon is expected to
        // open CouponDetailsActivity, which the assertion below checks.
        shop.routerService.startDealDetailActivity(home, coupon);
        Activity details = AppHost.follow(home);

        assertEquals(CouponDetailsActivity.class, details.getClass());
        List<String> texts = AppHost.visibleTexts(details);
        assertTrue(texts.toString(), texts.contains("PZ-4821") && texts.contains("Ana Silva"));
    }

    @Test
    public void theDeliveryEstimateOfADealShowsTheDeliveryTheCartAnswers() throws Exception {
        Activity home = AppHost.startAsNewUser(text -> { });
        // The deal id is passed as a string extra under this key, so the deal screen is opened
        // directly rather than from the grid.
        Activity deal = AppHost.start(new Intent(home, DealDetailActivity.class).putExtra("com.ixdelio.android.DEAL_ID", "1020"));

        AppHost.press(deal, R.id.delivery_estimate);
        // The press must have started the cart for a result. Request code 1 is what the assertion
        // requires.
        ShadowActivity.IntentForResult cart = shadowOf(deal).getNextStartedActivityForResult();
        assertEquals(1, cart.requestCode);
        // The answer holds only a currency and a selected delivery item. Its title and description
        // are what the deal screen must then show.
        ShoppingCart answer = shop().preferencesService.getGson().fromJson("{\"currency\": \"BRL\", \"selectedDeliveryItem\":"
                + " {\"id\": \"pickup\", \"title\": \"Pick up at the store\", \"description\": \"Ready in 2 days\", \"totalPrice\": 0}}", ShoppingCart.class);
        // The cart goes back as JSON under the class's full name as the extra key, written with
        // the app's own toJson.
        shadowOf(deal).receiveResult(cart.intent, Activity.RESULT_OK,
                new Intent().putExtra(ShoppingCart.class.getName(), shop().preferencesService.toJson(answer)));
        // Lets the work posted after the result run before the texts are read.
        AppHost.settle();

        List<String> texts = AppHost.visibleTexts(deal);
        assertTrue(texts.toString(), texts.contains("Pick up at the store") && texts.contains("Ready in 2 days"));
    }
}
