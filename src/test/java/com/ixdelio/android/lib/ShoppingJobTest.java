/*
 * Robolectric journeys through the shop. Each starts from a new user's home with the ShowShopping
 * A/B value forced on. The first walks from the grid to the deal, the cart, a new card and
 * payment, and ends on the receipt. The second checks that the delivery estimate can be pressed
 * again after a refused request. The third checks that a refused card leaves the cart window
 * accepting touches. Screens are followed one at a time with AppHost.follow. Grid tiles are tapped
 * by finding their label's TextView, climbing to the RecyclerView's child and clicking it. The
 * asserted names and prices depend on the data behind AppHost.backend().
 */
package com.ixdelio.android.lib;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.activity.OffersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user with the shop turned on opens the deals from home, opens one and buys it: with a new card
 * the cart shows the deal with the total the server computed, and paying it gives the receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingJobTest {
    @Test
    public void aUserBuysADealFromTheGridWithANewCard() throws Exception {
        RecargaApplication app = (RecargaApplication) AppHost.context();
        app.getTrackingService();
        // The override is set before startAsNewUser, because the offers button that find looks for
        // next must be on that home screen.
        app.getPreferencesService().overrideAb("ShowShopping", true);
        Activity home = AppHost.startAsNewUser(text -> { });

        // The label's own TextView is not clicked. tap climbs to the RecyclerView item that holds
        // it and clicks that.
        tap(find(home.getWindow().getDecorView(), home.getString(com.vellevo.recarga.R.string.home_see_offers_button_text)));
        Activity offers = AppHost.follow(home);
        assertEquals(OffersActivity.class, offers.getClass());
        List<String> grid = AppHost.visibleTexts(offers);
        // The grid must show every deal title and one deal's formatted price together. containsAll
        // passes in any order.
        assertTrue(grid.toString(), grid.containsAll(java.util.Arrays.asList("Pizza for two", "Weekend at the beach", "R$ 600,00", "Board game")));

        tap(find(offers.getWindow().getDecorView(), "Weekend at the beach"));
        Activity detail = AppHost.follow(offers);
        assertEquals(DealDetailActivity.class, detail.getClass());
        AppHost.press(detail, R.id.deal_details_purchase_button);
        Activity cart = AppHost.follow(detail);

        assertEquals(ShoppingCartActivity.class, cart.getClass());
        // The new card is typed in, then confirmed with android.R.id.button1, the platform
        // dialog's positive button id.
        AppHost.fillNewCard(cart, "5500000000000004");
        AppHost.press(cart, android.R.id.button1);
        List<String> shown = AppHost.visibleTexts(cart);
        // "Card ending in 0004" follows from the last four digits of the number typed above.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Weekend at the beach", "Total", "Card ending in 0004")));

        AppHost.type(cart, R.id.shopping_cart_cvc, "123");
        AppHost.press(cart, R.id.shopping_cart_button_order);
        // The order is given time to finish before the receipt screen is followed.
        AppHost.waitFor(java.time.Duration.ofSeconds(4));
        Activity receipt = AppHost.follow(cart);
        assertEquals(com.vellevo.recarga.activity.ReceiptActivity.class, receipt.getClass());
        assertTrue(AppHost.visibleTexts(receipt).toString(), AppHost.visibleTexts(receipt).containsAll(java.util.Arrays.asList("Order approved", "Weekend at the beach", "R$ 600,00")));
    }

    @Test
    public void aDeliveryEstimateRefusedOnceCanBeAskedForAgain() throws Exception {
        Activity detail = dealOf(offers(), "Board game");

        // The backend refuses only during the first press. finally turns refusal off even if that
        // press throws, so later requests are not refused.
        AppHost.backend().refuse(true);
        try {
            AppHost.press(detail, R.id.delivery_estimate);
        } finally {
            AppHost.backend().refuse(false);
        }
        // The second press must start the cart for a result with request code 1. The screen's
        // texts serve as the failure message.
        AppHost.press(detail, R.id.delivery_estimate);
        ShadowActivity.IntentForResult cart = shadowOf(detail).getNextStartedActivityForResult();
        assertTrue(AppHost.visibleTexts(detail).toString(), cart != null && cart.requestCode == 1);
    }

    @Test
    public void aNewCardTheServerRefusesLeavesTheCartUsable() throws Exception {
        Activity detail = dealOf(offers(), "Weekend at the beach");
        AppHost.press(detail, R.id.deal_details_purchase_button);
        Activity cart = AppHost.follow(detail);

        // This card number is the one the test expects the server to refuse.
        AppHost.fillNewCard(cart, "8000000000000003");
        AppHost.press(cart, android.R.id.button1);
        // The FLAG_NOT_TOUCHABLE bit must be clear after the refusal. For example, flags without
        // that bit give 0 after the AND, and the assertion passes.
        int flags = cart.getWindow().getAttributes().flags;
        assertEquals(AppHost.visibleTexts(cart).toString(), 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** From the launcher with the shop on, the deals home opens from home. */
    private static Activity offers() throws Exception {
        // Same setup as the first test: the A/B override is set before the home starts, then the
        // offers button is tapped.
        RecargaApplication app = (RecargaApplication) AppHost.context();
        app.getTrackingService();
        app.getPreferencesService().overrideAb("ShowShopping", true);
        Activity home = AppHost.startAsNewUser(text -> { });
        tap(find(home.getWindow().getDecorView(), home.getString(com.vellevo.recarga.R.string.home_see_offers_button_text)));
        return AppHost.follow(home);
    }

    /** The deal's screen, opened from its tile on the grid. */
    private static Activity dealOf(Activity offers, String deal) throws Exception {
        // Fails through find's null result if no tile carries exactly this text.
        tap(find(offers.getWindow().getDecorView(), deal));
        Activity detail = AppHost.follow(offers);
        assertEquals(DealDetailActivity.class, detail.getClass());
        return detail;
    }

    /** Taps the row or tile that holds the view, as a person would. */
    private static void tap(View view) throws InterruptedException {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // The click goes to the item that the RecyclerView holds, not to the inner text view.
        view.performClick();
        // Settling lets the started activity be recorded before the caller follows it.
        AppHost.settle();
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose whole text equals the
     * given string, or null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
