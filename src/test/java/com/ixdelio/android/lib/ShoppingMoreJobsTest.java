/*
 * Robolectric journeys from the shop's deals home, each opened from a new user's home with the
 * ShowShopping A/B value forced on. They cover four cases: a category search that filters the deal
 * list, a product shipped to an address and paid by card with the cashback it earns, a product
 * paid by boleto, and a city picked in the chooser that becomes the shop's city. Screens are
 * followed one at a time with AppHost.follow. The fake backend's request counts are read before
 * and after an action, so checks compare differences rather than absolute totals.
 */
package com.ixdelio.android.lib;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.activity.OfflinePaymentInstructionsActivity;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.ReceiptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop's other jobs from the deals the home opens: a category searched from the shopping
 * home, a product shipped to the buyer's address and paid by card, and a product paid by boleto.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingMoreJobsTest {
    /**
     * Request key counted on the backend to check that buying joined the shop account exactly
     * once.
     */
    private static final String JOIN = "POST /shop/api/v3.0/users/me/join-customer";

    @Test
    public void aCategoryChosenOnTheShoppingHomeListsItsDeals() throws Exception {
        Activity offers = shoppingHome();

        // pressText returns true only when it found and pressed a view with that text.
        assertTrue(AppHost.pressText(offers, "travel"));
        Activity list = AppHost.follow(offers);

        assertEquals(DealListActivity.class, list.getClass());
        List<String> shown = AppHost.visibleTexts(list);
        assertTrue(shown.toString(), shown.contains("Weekend at the beach"));
        // The other two deals must be absent, which shows the list is filtered to the category
        // rather than listing every deal.
        assertFalse(shown.toString(), shown.contains("Pizza for two") || shown.contains("Board game"));
    }

    @Test
    public void aProductIsShippedToTheAddressGivenAndPaidByCard() throws Exception {
        // Counted before the purchase, so the later check holds whatever earlier runs in the same
        // process already sent.
        int joins = AppHost.backend().requests(JOIN);
        Activity cart = cartOf(shoppingHome(), "Board game");

        // The zip code is typed before calculating. The delivery options must then include the
        // standard option at R$15.
        AppHost.type(cart, R.id.cep, "01310100");
        AppHost.press(cart, R.id.calculate_button);
        assertTrue(AppHost.visibleTexts(cart).toString(), AppHost.visibleTexts(cart).containsAll(Arrays.asList("Standard delivery", "R$15")));
        AppHost.press(cart, R.id.next_button);
        // The zip code typed for the estimate must be carried into the address form.
        assertEquals("01310100", ((TextView) cart.findViewById(R.id.delivery_zip_code)).getText().toString());
        AppHost.type(cart, R.id.delivery_first_name, "Ana");
        AppHost.type(cart, R.id.delivery_last_name, "Silva");
        AppHost.type(cart, R.id.delivery_phone, "11987654321");
        AppHost.type(cart, R.id.delivery_document, "52998224725");
        AppHost.type(cart, R.id.delivery_state, "SP");
        AppHost.type(cart, R.id.delivery_city, "São Paulo");
        AppHost.type(cart, R.id.delivery_town, "Bela Vista");
        AppHost.type(cart, R.id.delivery_street_name, "Avenida Paulista");
        AppHost.type(cart, R.id.delivery_street_number, "1000");
        // After the address form is filled, next leads to the choice of payment method.
        AppHost.press(cart, R.id.next_button);
        assertTrue(AppHost.pressText(cart, "Credit card"));

        // The card is added as in the grid journey: number typed, then the dialog's positive
        // button.
        AppHost.fillNewCard(cart, "5500000000000004");
        AppHost.press(cart, android.R.id.button1);
        List<String> shown = AppHost.visibleTexts(cart);
        // The cart must show the product, the delivery time of the chosen option, and the total.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Board game", "5 to 10 working days", "R$114")));
        AppHost.type(cart, R.id.shopping_cart_cvc, "123");
        AppHost.press(cart, R.id.shopping_cart_button_order);
        AppHost.waitFor(java.time.Duration.ofSeconds(4));

        Activity receipt = AppHost.follow(cart);
        assertEquals(ReceiptActivity.class, receipt.getClass());
        assertTrue(AppHost.visibleTexts(receipt).toString(), AppHost.visibleTexts(receipt).containsAll(Arrays.asList("Order approved", "Board game")));
        // The silent shop login joined the shop account to this user once, so the deal's cashback is theirs.
        assertEquals(joins + 1, AppHost.backend().requests(JOIN));
        // The balance is read through AppHost.outcome from a getBalance call with the REMOTE
        // strategy, then compared with the formatted cashback amount.
        BalanceSummary balance = (BalanceSummary) AppHost.outcome(AppHost.userService().getBalance(AbstractService.Strategy.REMOTE));
        assertEquals("R$ 5,00", balance.getCashbackBalance().getFormattedAmount());
    }

    @Test
    public void aProductPaidByBoletoShowsTheBoletoToPay() throws Exception {
        Activity cart = cartOf(shoppingHome(), "Board game");

        // The cart starts with store pickup offered. Pressing next here goes to the payment method
        // without an address form.
        assertTrue(AppHost.visibleTexts(cart).toString(), AppHost.visibleTexts(cart).contains("Pick up at the store"));
        AppHost.press(cart, R.id.next_button);
        assertTrue(AppHost.pressText(cart, "Boleto"));
        // With boleto chosen, no card or CVC is entered before ordering.
        AppHost.press(cart, R.id.shopping_cart_button_order);

        Activity instructions = AppHost.follow(cart);
        assertEquals(OfflinePaymentInstructionsActivity.class, instructions.getClass());
        List<String> shown = AppHost.visibleTexts(instructions);
        // The amount is searched inside the joined texts, so it may sit within a longer string.
        assertTrue(shown.toString(), shown.contains("Boleto number") && shown.toString().contains("94,05"));
    }

    @Test
    public void aCityChosenFromTheDealListBecomesTheShopsCityAndTheListFollowsIt() throws Exception {
        Activity offers = shoppingHome();
        // Search requests are counted before the city change, so the list reload can be told apart
        // by a higher count.
        int searches = AppHost.backend().requests("GET /shop/sites/br/search");

        Toolbar toolbar = (Toolbar) offers.findViewById(R.id.toolbar);
        // Fires the toolbar's city menu item as if it were selected. It returns true only when the
        // item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_choose_city, 0));
        AppHost.settle();
        // The started intent is captured before following, so the result can be delivered back
        // with the same intent.
        ShadowActivity.IntentForResult started = shadowOf(offers).getNextStartedActivityForResult();
        Activity chooser = AppHost.follow(offers);
        assertEquals(ChooseCityActivity.class, chooser.getClass());
        ListView cities = (ListView) chooser.findViewById(android.R.id.list);
        // Scans the list from position 0 until the item's text equals the city, and clicks that
        // position.
        int rio = 0;
        while (!"Rio de Janeiro".equals(cities.getItemAtPosition(rio).toString())) rio++;
        cities.performItemClick(null, rio, rio);
        AppHost.settle();
        // Robolectric does not route a finished activity's result to its caller, so the chooser's
        // code and intent are handed back by hand.
        shadowOf(offers).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.settle();
        // The router takes the result back to the deal list, rather than sending the user home.
        assertEquals(null, AppHost.follow(offers));

        // A fresh holder, injected with the shop module, reads the city that the shop preferences
        // now hold.
        RecargaApplication.IxdelioHolder shop = new RecargaApplication.IxdelioHolder();
        ((com.obvatia.android.util.Injector) AppHost.context()).inject(shop, ApplicationModule.class);
        assertEquals("Rio de Janeiro", shop.preferencesService.getCurrentCity().toString());
        assertTrue(AppHost.backend().requests("GET /shop/sites/br/search") > searches);
        // The reloaded list must show a deal offered in the new city.
        assertTrue(AppHost.visibleTexts(offers).toString(), AppHost.visibleTexts(offers).contains("Pizza for two"));
    }

    /**
     * Same launch as offers() in ShoppingJobTest, but it presses the button by its text and checks
     * that the screen is OffersActivity.
     */
    private static Activity shoppingHome() throws Exception {
        RecargaApplication app = (RecargaApplication) AppHost.context();
        app.getTrackingService();
        app.getPreferencesService().overrideAb("ShowShopping", true);
        Activity home = AppHost.startAsNewUser(text -> { });
        AppHost.pressText(home, home.getString(com.vellevo.recarga.R.string.home_see_offers_button_text));
        Activity offers = AppHost.follow(home);
        assertEquals(OffersActivity.class, offers.getClass());
        return offers;
    }

    /** Opens the deal from the grid and buys it: the cart screen it opens. */
    private static Activity cartOf(Activity offers, String deal) throws Exception {
        // Finds the tile by its exact label, then clicks its RecyclerView item, as tap does in
        // ShoppingJobTest.
        View view = find(offers.getWindow().getDecorView(), deal);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        AppHost.settle();
        Activity detail = AppHost.follow(offers);
        // The purchase button on the deal screen opens the cart. It is followed and its class is
        // checked before the cart is returned.
        AppHost.press(detail, R.id.deal_details_purchase_button);
        Activity cart = AppHost.follow(detail);
        assertEquals(ShoppingCartActivity.class, cart.getClass());
        return cart;
    }

    /**
     * Depth-first search. It returns the first TextView whose whole text equals the given string,
     * or null.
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
