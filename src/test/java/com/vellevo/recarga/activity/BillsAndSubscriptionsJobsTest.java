/*
 * Walks four flows end to end in Robolectric: paying a bill from its typed bar code, the utilities
 * waiting list, the invite blocker, and the subscription offer. Each test starts the app as a new
 * user and moves by pressing, choosing and following screens, passing each screen it reaches
 * through show so the shown list becomes the message of every failed assertion. homeWith reaches
 * home through a link that turns on named experiments, and payWithNewCard completes a card form
 * and waits six seconds before taking the next screen.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying a bill by its typed bar code, the utilities waiting list, the invite blocker and the
 * subscription offer, each from where the app offers it to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class BillsAndSubscriptionsJobsTest {
    /** The typed line of a water bill (segment 2) of R$ 87,90: four blocks, each with its check digit. */
    private static final String BILL_LINE = "826700000001879000100021024011500006000000012344";

    /**
     * Grows with each screen passed to show, a header line per screen followed by its texts; JUnit
     * makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> shown = new ArrayList<String>();

    @Test
    public void aBillWhoseBarCodeIsTypedIsPaidWithANewCard() throws Exception {
        // Both Utilities1 and Utilities are on, so Pay bills leads to the bar-code flow; with
        // Utilities1 alone the waiting list opens instead, as the next test expects.
        Activity home = homeWith("Utilities1,Utilities");
        assertTrue(shown.toString(), AppHost.pressText(home, "Pay bills"));
        Activity intro = show(AppHost.follow(home));
        AppHost.press(intro, R.id.utilities_continue_button);
        Activity methods = show(AppHost.follow(intro));
        assertTrue(shown.toString(), AppHost.pressText(methods, "Type the bar code"));
        Activity typing = show(AppHost.follow(methods));
        // Pasted into the first field, the line spreads over the eight fields.
        AppHost.type(typing, R.id.bar_code_1, BILL_LINE);
        AppHost.press(typing, R.id.continue_button);
        Activity bill = show(AppHost.follow(typing));
        assertTrue(shown.toString(), AppHost.visibleTexts(bill).contains("Water") && AppHost.visibleTexts(bill).contains("R$ 87,90"));

        // The same shopping-cart label is chosen twice: first on the bill screen, then on the cart
        // to go on to payment.
        AppHost.choose(bill, bill.getString(R.string.shopping_cart_button_label));
        Activity cart = show(AppHost.follow(bill));
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity receipt = payWithNewCard(show(AppHost.follow(cart)));

        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());
        assertTrue(shown.toString(), AppHost.visibleTexts(receipt).contains("Paid R$ 87,90: Bill payment"));
        assertTrue(shown.toString(), AppHost.pressText(receipt, "Send the receipt"));
        // Sending the receipt starts a chooser, and the text sent lies in the intent held as its
        // EXTRA_INTENT.
        Intent share = shadowOf(receipt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Water bill paid: R$ 87,90"));
    }

    @Test
    public void aUserOnTheUtilitiesWaitingListSharesIt() throws Exception {
        Activity home = homeWith("Utilities1");
        AppHost.pressText(home, "Pay bills");
        Activity list = show(AppHost.follow(home));
        assertEquals(shown.toString(), UtilitiesWaitingListActivity.class, list.getClass());

        AppHost.press(list, R.id.utilities_waiting_list_request);
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains("Bill payments are coming soon"));
        // Counts the stats POSTs before sharing, so the assertion below checks that sharing adds
        // exactly one.
        int stats = AppHost.backend().requests("POST /api/users/me/stats");
        AppHost.press(list, R.id.utilities_waiting_list_share);

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("/share/waiting-list?ref=AMIGO"));
        assertEquals(stats + 1, AppHost.backend().requests("POST /api/users/me/stats"));
    }

    @Test
    public void theInviteBlockerHoldsTheAppUntilThreeSharesUnlockIt() throws Exception {
        AppHost.startAsNewUser(s -> { });
        // A cart left with a coupon: the blocker is only for users who have one.
        Activity providers = link("/topup/prices?cell_number=11987654321&topup_mode=default&discount_coupon=BEMVINDO");
        // The operator and price are chosen to leave a cart holding the coupon from the link.
        AppHost.choose(providers, "Vivo");
        Activity prices = AppHost.follow(providers);
        AppHost.choose(prices, "R$ 10,00");
        AbstractRecargaActivity cart = (AbstractRecargaActivity) AppHost.follow(prices);
        // The blocker's link comes later, once the answers the app keeps for some minutes have run out.
        AppHost.outcome(cart.userService.clearCache());
        // blocker_delay is 3600000 ms, one hour, so the cancel timer reads 01:00:00 or a few
        // seconds less when it is read.
        Activity blocker = show(link("/block/discounts?blocker_delay=3600000"));
        assertEquals(shown.toString(), WinCreditBlockerActivity.class, blocker.getClass());
        String timer = ((TextView) blocker.findViewById(R.id.cancel_timer)).getText().toString();
        assertTrue(timer, timer.matches("01:00:00|00:59:\\d\\d"));

        // Three shares, each expected to start a chooser, are what the test expects to unlock the
        // blocker.
        for (int share = 0; share < 3; share++) {
            AppHost.press(blocker, R.id.wincredit_blocker_share_other);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(blocker).getNextStartedActivity().getAction());
        }
        // The person comes back to the app, which opens on the blocker while it holds.
        Activity back = show(AppHost.follow(AppHost.launch()));
        assertEquals(shown.toString(), WinCreditBlockerActivity.class, back.getClass());
        assertTrue(shown.toString(), AppHost.visibleTexts(back).contains(back.getString(R.string.win_credit_raf_unlocked)));
        // Accepting the dialog takes the user from the blocker to home, and a further launch is
        // expected to open home directly.
        AppHost.acceptDialog();
        Activity unlocked = show(AppHost.follow(back));
        Activity again = show(AppHost.follow(AppHost.launch()));

        assertEquals(shown.toString(), HomeActivity.class, unlocked.getClass());
        assertEquals(shown.toString(), HomeActivity.class, again.getClass());
    }

    @Test
    public void theProOfferIsSubscribedAndTheSubscriptionShowsItsDetail() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> { });
        // The Pro menu item on home opens the offer; the click is made on the shadow, so settle
        // runs before follow.
        shadowOf(home).clickMenuItem(R.id.action_pro);
        AppHost.settle();
        Activity offer = show(AppHost.follow(home));
        assertEquals(shown.toString(), RecargaProOfferActivity.class, offer.getClass());
        assertTrue(shown.toString(), AppHost.visibleTexts(offer).contains("Cancel any time"));

        AppHost.press(offer, R.id.accept_btn);
        Activity cart = show(AppHost.follow(offer));
        assertTrue(shown.toString(), AppHost.visibleTexts(cart).contains("Vivo R$ 100 every month"));
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity receipt = payWithNewCard(show(AppHost.follow(cart)));
        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());

        Activity subscriptions = show(link("/user/subscriptions"));
        assertTrue(shown.toString(), AppHost.visibleTexts(subscriptions).contains("Vivo R$ 100 every month"));
        ListView rows = (ListView) subscriptions.findViewById(R.id.subscriptions_list);
        // The first row of the subscriptions list is the subscription just bought; clicking it
        // needs a settle before the detail screen is followed.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppHost.settle();
        Activity subscription = show(AppHost.follow(subscriptions));
        assertEquals(shown.toString(), SubscriptionActivity.class, subscription.getClass());
        // The subscription button shows card, price and period; Mastercard (0004) matches the last
        // four digits of 5500000000000004 used in payWithNewCard.
        AppHost.press(subscription, R.id.subscription_product_button_subscription);
        assertTrue(AppHost.visibleTexts(subscription).toString(), AppHost.visibleTexts(subscription).containsAll(Arrays.asList("Mastercard (0004)", "R$ 100,00", "monthly")));
    }

    /** The home screen, once the app has started, with the given experiments on. */
    private Activity homeWith(String experiments) throws Exception {
        AppHost.startAsNewUser(s -> { });
        // The enable-experiment extra carries a comma-separated list of experiment names on the
        // home link.
        return show(AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/home"))
                .putExtra("enable-experiment", experiments)));
    }

    private Activity payWithNewCard(Activity card) throws Exception {
        // Fills the card form with the given number, finishes it and waits six seconds before
        // taking the screen the form opened.
        AppHost.fillNewCard(card, "5500000000000004");
        AppHost.press(card, R.id.credit_card_finish_button);
        AppHost.waitFor(Duration.ofSeconds(6));
        return show(AppHost.follow(card));
    }

    private static Activity link(String path) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app" + path)));
    }

    /** Keeps what the screen shows, for the assertions' messages. */
    private Activity show(Activity activity) {
        // A null screen is passed through without recording, so it fails at the caller's assertion
        // with the screens shown so far.
        if (activity == null) return null;
        shown.add("== " + activity.getClass().getSimpleName());
        shown.addAll(AppHost.visibleTexts(activity));
        return activity;
    }
}
