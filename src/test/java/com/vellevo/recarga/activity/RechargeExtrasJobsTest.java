/*
 * Runs the top-up's less common flows end to end in Robolectric: retrying a refused payment, an
 * international top-up opened from a link, verifying a pending order's card by statement text or
 * by photo, and deleting a saved card. topUpWithNewCard chains AppHost's cart and new-card payment
 * to reach a receipt, and verifyOptionsOfAPendingOrder builds on it to reach the verify screen.
 * Every screen reached passes through show, which appends its class and texts to the shared list,
 * so each assertion message lists the whole path taken. JUnit makes a new instance per test, so
 * the list starts empty in each.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The top-up's other jobs: trying a refused top-up again, an international top-up, verifying the
 * card of an order left pending, and the saved cards, each run from where the app offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeExtrasJobsTest {
    /**
     * Only grows during a test; entries keep the order in which the screens were reached.
     */
    private final List<String> shown = new ArrayList<String>();

    @Test
    public void aRefusedTopUpIsTriedAgainForTheSameNumberAndValue() throws Exception {
        // The test expects a payment with this card to be refused, so the receipt offers "Try
        // again".
        Activity receipt = topUpWithNewCard(AppHost.startAsNewUser(s -> { }), "R$ 10,00", "4000000000000002");
        // pressText reports whether the text was found and pressed, so a missing button fails here
        // with the path so far.
        assertTrue(shown.toString(), AppHost.pressText(receipt, "Try again"));
        Activity retry = show(AppHost.follow(receipt));
        assertEquals(shown.toString(), PhoneRetryActivity.class, retry.getClass());

        // Carts are counted before the retry, so the final check proves the retry posts exactly
        // one new cart.
        int carts = AppHost.backend().requests("POST /api/users/me/shopping-carts");
        AppHost.press(retry, R.id.phone_retry_button_recharge);
        Activity cart = show(AppHost.follow(retry));

        assertEquals(shown.toString(), ShoppingCartActivity.class, cart.getClass());
        List<String> texts = AppHost.visibleTexts(cart);
        // The retried cart must carry the same value and formatted number as the refused top-up.
        assertTrue(shown.toString(), texts.contains("R$ 10,00") && texts.contains("(11) 98765-4321"));
        assertEquals(carts + 1, AppHost.backend().requests("POST /api/users/me/shopping-carts"));
    }

    @Test
    public void anInternationalTopUpGoesFromTheProviderToItsPricesAndCart() throws Exception {
        AppHost.startAsNewUser(s -> { });
        // The from=BR parameter of the link opens the list of international providers.
        Activity providers = show(AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/intl-topup?from=BR"))));
        AppHost.choose(providers, "Personal Argentina");
        Activity phone = show(AppHost.follow(providers));
        AppHost.type(phone, R.id.phone_area_code, "11");
        // Eight digits after area code 11, which the cart shows formatted as (11) 2345-6789.
        AppHost.type(phone, R.id.phone_number, "23456789");
        AppHost.press(phone, R.id.phone_continue);
        Activity prices = show(AppHost.follow(phone));
        AppHost.choose(prices, "R$ 20,00");
        Activity cart = show(AppHost.follow(prices));

        assertEquals(shown.toString(), ShoppingCartActivity.class, cart.getClass());
        List<String> texts = AppHost.visibleTexts(cart);
        assertTrue(shown.toString(), texts.contains("Personal Argentina top-up") && texts.contains("(11) 2345-6789") && texts.contains("R$ 20,00"));
    }

    @Test
    public void aPendingOrdersCardIsVerifiedByItsStatementTextAndTheOrderCompletes() throws Exception {
        Activity verify = verifyOptionsOfAPendingOrder();
        assertTrue(shown.toString(), AppHost.pressText(verify, "Type the charge on your statement"));
        Activity statement = show(AppHost.follow(verify));
        // The backend is asked for the statement text of the card ending 0004, the last four
        // digits of the card paid with, so the typed text is the one it expects.
        AppHost.type(statement, R.id.soft_descriptor_input, AppHost.backend().statementText("0004"));
        AppHost.press(statement, R.id.soft_descriptor_confirm_btn);
        Activity confirmation = show(AppHost.follow(statement));
        AppHost.press(confirmation, R.id.confirmated_card_next_btn);
        Activity receipt = show(AppHost.follow(confirmation));

        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());
        List<String> texts = AppHost.visibleTexts(receipt);
        // The receipt must show the payment and no longer offer "Cancel order".
        assertTrue(shown.toString(), texts.contains("Paid R$ 150,00: Vivo top-up") && !texts.contains("Cancel order"));
    }

    @Test
    public void aPendingOrdersCardIsVerifiedByAPhotoAndTheOrderCompletes() throws Exception {
        Activity verify = verifyOptionsOfAPendingOrder();
        assertTrue(shown.toString(), AppHost.pressText(verify, "Take a photo of your card"));
        Activity identify = show(AppHost.follow(verify));
        // The photo button starts the capture activity registered in verifyOptionsOfAPendingOrder.
        AppHost.press(identify, R.id.identify_credit_card_photo);
        // The camera app answers with its small picture.
        Intent camera = shadowOf(identify).getNextStartedActivityForResult().intent;
        // The bitmap goes under the "data" extra, which is where ACTION_IMAGE_CAPTURE returns its
        // thumbnail when no output file is given.
        shadowOf(identify).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888)));
        AppHost.settle();
        Activity confirmation = show(AppHost.follow(identify));
        AppHost.press(confirmation, R.id.confirmated_card_next_btn);
        Activity receipt = show(AppHost.follow(confirmation));

        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());
        assertTrue(shown.toString(), AppHost.visibleTexts(receipt).contains("Paid R$ 150,00: Vivo top-up"));
    }

    @Test
    public void aSavedCardIsListedAndDeleted() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> { });
        // Paying with a new card saves it, giving My cards an entry ending 0004.
        topUpWithNewCard(home, "R$ 10,00", "5500000000000004");
        AppHost.pickDrawerItem(home, R.id.action_settings);
        AppHost.pressText(home, "My cards");
        Activity cards = show(AppHost.follow(home));
        assertTrue(shown.toString(), AppHost.choose(cards, "(0004)"));
        Activity card = show(AppHost.follow(cards));
        // Removal asks for confirmation; settle lets the dialog appear before acceptDialog answers
        // it.
        shadowOf(card).clickMenuItem(R.id.action_remove);
        AppHost.settle();
        AppHost.acceptDialog();
        AppHost.pressText(home, "My cards");
        Activity after = show(AppHost.follow(home));

        // The card screen must close, and the reopened list must no longer hold the entry.
        assertTrue(shown.toString(), card.isFinishing() && !AppHost.visibleTexts(after).contains("(0004)"));
        // The REMOTE strategy is used so the count reflects the server's list, not one kept by the
        // app.
        assertEquals(0, ((List<?>) AppHost.outcome(AppHost.userService().getCreditCards(AbstractService.Strategy.REMOTE))).size());
    }

    /**
     * A top-up above the country's limit, paid with a new card on a device with a camera app, is
     * left pending; its receipt opens the card's verify options.
     */
    private Activity verifyOptionsOfAPendingOrder() throws Exception {
        // Registering a resolver for ACTION_IMAGE_CAPTURE gives the package manager a camera app.
        // This happens before the top-up, so the verify screen can offer the photo option.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The test expects R$ 150,00 to be above the limit and leave the order pending.
        Activity receipt = topUpWithNewCard(AppHost.startAsNewUser(s -> { }), "R$ 150,00", "5500000000000004");
        AppHost.pressText(receipt, "Confirm my identity");
        Activity verify = show(AppHost.follow(receipt));
        assertEquals(shown.toString(), VerifyCardActivity.class, verify.getClass());
        return verify;
    }

    /**
     * Builds a cart for the value from home, pays with the new card number, and records and
     * returns the screen reached after paying.
     */
    private Activity topUpWithNewCard(Activity home, String value, String cardNumber) throws Exception {
        return show(AppHost.payWithNewCard(AppHost.topUpCart(home, value), cardNumber));
    }

    /** Keeps what the screen shows, for the assertions' messages. */
    private Activity show(Activity activity) {
        // A null screen is passed through without throwing here; the caller's class check then
        // fails with the path recorded so far.
        if (activity == null) return null;
        shown.add("== " + activity.getClass().getSimpleName());
        shown.addAll(AppHost.visibleTexts(activity));
        return activity;
    }
}
