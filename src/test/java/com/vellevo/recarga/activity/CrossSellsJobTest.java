/*
 * Buys a top-up through the phone-entry flow and checks that paying leads to a cross-sell offer of
 * the next value up, which is bought and then appears on the receipt. Every screen reached goes
 * through show, which records its name and texts in shown, so each assertion's message holds the
 * whole path.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A paid top-up whose order carries cross-sells shows them before the receipt; taking one pays it
 * with the same card.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossSellsJobTest {
    /**
     * A field rather than a static, so each test instance starts with an empty record.
     */
    private final List<String> shown = new ArrayList<String>();

    @Test
    public void aTopUpAboveTheLowestValueOffersTheNextValueUpWhichIsBought() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> { });
        AppHost.press(home, R.id.home_floating_button);
        Activity phone = show(AppHost.follow(home));
        AppHost.type(phone, R.id.phone_area_code, "11");
        AppHost.type(phone, R.id.phone_number, "987654321");
        AppHost.press(phone, R.id.phone_continue);
        Activity providers = show(AppHost.follow(phone));
        AppHost.choose(providers, "Vivo");
        Activity prices = show(AppHost.follow(providers));
        // choose reports whether the option was found; R$ 15,00 is above the lowest value, which
        // the offer of R$ 20,00 depends on.
        assertTrue(shown.toString(), AppHost.choose(prices, "R$ 15,00"));
        Activity cart = show(AppHost.follow(prices));
        Activity crossSells = show(AppHost.payWithNewCard(cart, "5500000000000004"));

        assertEquals(shown.toString(), CrossSellsActivity.class, crossSells.getClass());
        List<String> offer = AppHost.visibleTexts(crossSells);
        assertTrue(shown.toString(), offer.contains("Vivo top-up") && offer.contains("R$ 20,00"));

        AppHost.choose(crossSells, "R$ 20,00");
        // A fixed three-second wait lets the second payment finish before its next screen is
        // followed.
        AppHost.waitFor(Duration.ofSeconds(3));
        Activity receipt = show(AppHost.follow(crossSells));
        assertEquals(shown.toString(), ReceiptActivity.class, receipt.getClass());
        assertTrue(shown.toString(), AppHost.visibleTexts(receipt).contains("Paid R$ 20,00: Vivo top-up"));
    }

    /** Keeps what the screen shows, for the assertions' messages. */
    private Activity show(Activity activity) {
        // Passes null through unrecorded, so a missing screen fails at the next assertion with the
        // path so far as its message.
        if (activity == null) return null;
        shown.add("== " + activity.getClass().getSimpleName());
        shown.addAll(AppHost.visibleTexts(activity));
        return activity;
    }
}
