/*
 * Drives the phone top-up flow end to end through AppHost and checks what each screen shows. The
 * private helpers chain the screens: toCart goes from a new user's home, through a rejected and
 * then a valid phone number, to the cart. topUpWithNewCard continues from that cart through the
 * payment methods and a new credit card to the screen after paying. Every screen passed through
 * show is recorded in the shared shown list, which serves as the message of a failing assertion
 * and, in some checks, is what the check looks at.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user tops up a phone from home: number, provider, price, cart, a new card, then the receipt
 * and the order history, each computed by the app from the backend stand-in's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpJobTest {
    /**
     * Texts of every screen passed through show, each screen headed by "== " and its class name.
     * JUnit gives each test a fresh instance, so the list starts empty per test. A check such as
     * contains("R$ 10,00") passes if any recorded screen showed that text.
     */
    private final List<String> shown = new ArrayList<String>();

    @Test
    public void aUserTopsUpAPhoneWithANewCard() throws Exception {
        Activity receipt = topUpWithNewCard("5500000000000004");

        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());
        // The price picked in toCart, so it shows on a screen along the way; which screen it shows
        // on is not checked.
        assertTrue(shown.toString(), shown.contains("R$ 10,00"));
        // The payment methods screen must have listed all three ways, though only Credit card is
        // then chosen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("== PaymentMethodsActivity", "Credit card", "Debit card", "Boleto")));
        List<String> texts = AppHost.visibleTexts(receipt);
        // The receipt for this order offers buying again and asks for no identity confirmation.
        assertTrue(texts.toString(), texts.contains("Buy again") && !texts.contains("Confirm my identity"));
        assertTrue(AppHost.pressText(receipt, "Buy again"));
        // follow takes the screen started from the receipt; Buy again must lead back to home.
        assertEquals(HomeActivity.class, AppHost.follow(receipt).getClass());
    }

    @Test
    public void aRefusedCardShowsTheRefusal() throws Exception {
        // Same path as the successful top-up, with a card number this test expects to be refused.
        // Only the recorded texts are checked, so the refusal may show on the filled card screen
        // or on the one after it, and show lets a null next screen through.
        topUpWithNewCard("4000000000000002");

        assertTrue(shown.toString(), shown.contains("The card was refused by its issuer"));
    }

    @Test
    public void theOrderAppearsInTheHistoryWithItsAmountAndDetail() throws Exception {
        topUpWithNewCard("5500000000000004");
        // The order list opens from the app's deep link, not through the UI. Its row pairs the
        // amount with the card brand and the last four digits of the number paid with.
        Activity orders = show(AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/user/orders"))));
        assertTrue(shown.toString(), AppHost.visibleTexts(orders).contains("R$ 10,00 - Mastercard **** 0004"));
        // The result of choose is not asserted; the class check below catches a row that did not
        // open the detail.
        AppHost.choose(orders, "Vivo top-up");
        Activity detail = show(AppHost.follow(orders));

        assertEquals(shown.toString(), OrderDetailActivity.class, detail.getClass());
    }

    @Test
    public void otherWaysToPayOfferTheCardAndTheWallet() throws Exception {
        Activity cart = toCart();
        ((RecargaApplication) AppHost.context()).getPreferencesService().overrideAb("AlternativePayments", true);
        // The A/B override is set after the cart is open and before its button is pressed, and the
        // button then has to lead to the alternative payments screen.
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity ways = show(AppHost.follow(cart));

        assertEquals(shown.toString(), AlternativePaymentsActivity.class, ways.getClass());
        // Both choices are made on the ways screen itself, each checked by following the screen it
        // started.
        assertTrue(shown.toString(), AppHost.choose(ways, "Wallet credit"));
        assertEquals(shown.toString(), OfflinePaymentMethodsActivity.class, show(AppHost.follow(ways)).getClass());
        assertTrue(shown.toString(), AppHost.choose(ways, "Credit card"));
        assertEquals(shown.toString(), CreditCardActivity.class, show(AppHost.follow(ways)).getClass());
    }

    @Test
    public void aBoletoPickedAmongTheWaysToPayGivesTheCartsInstructions() throws Exception {
        Activity cart = toCart();
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity methods = show(AppHost.follow(cart));
        assertTrue(shown.toString(), AppHost.choose(methods, "Boleto"));
        Activity next = show(AppHost.follow(methods));
        // The cart's total comes first among the amounts; the boleto's form goes on to its instructions.
        assertTrue(shown.toString(), next instanceof PricesActivity && AppHost.choose(next, "R$ 10,00"));
        Activity form = show(AppHost.follow(next));
        // The boleto form is submitted with nothing typed into it.
        AppHost.press(form, R.id.offline_continue_button);
        next = show(AppHost.follow(form));

        assertTrue(shown.toString(), next instanceof OfflinePaymentInstructionsActivity && AppHost.visibleTexts(next).contains("Boleto number"));
    }

    @Test
    public void aStoppedReceiptGivenTheNextOrderShowsThatOrder() throws Exception {
        // The first order is paid before the receipt is built by hand from that receipt's intent,
        // which gives a controller the test can stop and later resume.
        Activity home = AppHost.startAsNewUser(s -> { });
        Activity first = AppHost.payWithNewCard(AppHost.topUpCart(home, "R$ 10,00"), "5500000000000004");
        ActivityController<ReceiptActivity> receipt = Robolectric.buildActivity(ReceiptActivity.class, first.getIntent()).setup();
        AppHost.settle();
        // Stopped but not destroyed, so the newIntent below reaches this same instance.
        receipt.pause().stop();
        // The user tops up the same phone again with the saved card, and the receipt comes back.
        AppHost.press(home, R.id.home_floating_button);
        Activity recent = show(AppHost.follow(home));
        // The phone of the first order is listed on the recent screen, so no number is typed this
        // time.
        AppHost.choose(recent, "(11) 98765-4321");
        Activity prices = show(AppHost.follow(recent));
        AppHost.choose(prices, "R$ 15,00");
        Activity cart = show(AppHost.follow(prices));
        // Only the CVC is typed, because the card saved by the first payment is used.
        AppHost.type(cart, R.id.shopping_cart_cvc, "123");
        AppHost.choose(cart, "Order");
        AppHost.waitFor(Duration.ofSeconds(6));
        Activity offers = show(AppHost.follow(cart));
        AppHost.choose(offers, "No thanks, show my receipt");
        // The intent the offers screen started is handed to the stopped receipt, then restart,
        // start and resume bring it back to the foreground.
        receipt.newIntent(shadowOf(offers).getNextStartedActivity()).restart().start().resume();
        AppHost.settle();

        List<String> texts = AppHost.visibleTexts(receipt.get());
        // The receipt must show the second order of R$ 15,00, not the R$ 10,00 order it was first
        // started with.
        assertTrue(texts.toString(), texts.contains("Paid R$ 15,00: Vivo top-up"));
    }

    /**
     * Returns the screen after paying; this can be null if the card screen started none.
     */
    private Activity topUpWithNewCard(String cardNumber) throws Exception {
        Activity cart = toCart();
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity methods = show(AppHost.follow(cart));
        AppHost.choose(methods, "Credit card");
        Activity card = show(AppHost.follow(methods));
        AppHost.fillNewCard(card, cardNumber);
        // Records the filled card screen before it is submitted, so an error it shows lands in
        // shown.
        show(card);
        AppHost.press(card, R.id.credit_card_finish_button);
        // Gives the payment six seconds before the next screen is followed.
        AppHost.waitFor(Duration.ofSeconds(6));
        return show(AppHost.follow(card));
    }

    private Activity toCart() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> { });
        AppHost.press(home, R.id.home_floating_button);
        Activity phone = show(AppHost.follow(home));
        // A number too short to be valid comes first. The phone screen must show its message and
        // start no screen before the valid number is typed.
        AppHost.type(phone, R.id.phone_area_code, "21");
        AppHost.type(phone, R.id.phone_number, "99887");
        AppHost.press(phone, R.id.phone_continue);
        assertTrue(AppHost.visibleTexts(phone).toString(), AppHost.visibleTexts(phone).contains("Enter the area code and the number"));
        assertNull(AppHost.follow(phone));
        AppHost.type(phone, R.id.phone_area_code, "11");
        AppHost.type(phone, R.id.phone_number, "987654321");
        AppHost.press(phone, R.id.phone_continue);
        // A valid number leads on to providers, then Vivo at R$ 10,00, then the cart.
        Activity providers = show(AppHost.follow(phone));
        AppHost.choose(providers, "Vivo");
        Activity prices = show(AppHost.follow(providers));
        AppHost.choose(prices, "R$ 10,00");
        return show(AppHost.follow(prices));
    }

    /** Keeps what the screen shows, for the assertions' messages. */
    private Activity show(Activity activity) {
        // Lets null through unrecorded, so a flow that opened no screen fails at a later assertion
        // instead of here.
        if (activity == null) return null;
        shown.add("== " + activity.getClass().getSimpleName());
        shown.addAll(AppHost.visibleTexts(activity));
        return activity;
    }
}
