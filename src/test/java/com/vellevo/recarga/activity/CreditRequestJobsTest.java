/*
 * Drives the credit-request flow end to end through AppHost under Robolectric. The first test
 * turns the feature on with a simulated push that carries an A/B client config, walks from home to
 * the request screen and checks the text offered for sharing. The second test forces the A/B flag
 * and makes a paid top-up so the asker's number is known, then asks for credit from the wallet. It
 * reads the server's redirect for the shared link and opens that link as a fresh user on another
 * device. Order matters in both tests: flags are set before the first screen, and logout and
 * anotherDevice come before the friend's start.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Asking a friend for credit: the request made from home and shared, and one asked from the wallet
 * whose shared link, opened on the friend's phone, opens the request to pay for the asker's number.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditRequestJobsTest {

    /**
     * Builds the assertion message: the screen's simple class name followed by its visible texts,
     * or "null" when follow found no next screen, so a failed assert shows where the flow stopped.
     */
    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    @Test
    public void aRequestMadeFromHomeIsReadyToShare() throws Exception {
        // Starts a new user with a callback that does nothing.
        AppHost.startAsNewUser(s -> { });
        // The server turns the feature on for every A/B group with a push.
        AppHost.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.context().getPackageName())
                .putExtra("title", "Ask for a top-up").putExtra("message", "Ask a friend to top up your phone")
                .putExtra("clientConfig", "{\"tests\": {\"RequestCredit1\": [true, true, true, true, true, true, true, true, true, true, true]}}"));
        // Lets the broadcast be handled before launch, so the screens launched next see the config
        // it carried.
        AppHost.settle();
        Activity home = AppHost.launch();
        // Follows every screen opened after launch until follow returns null, so home ends as the
        // last screen reached.
        for (Activity next = AppHost.follow(home); next != null; next = AppHost.follow(home)) home = next;

        // pressText reports whether a view with that text was found and pressed; if it wasn't, the
        // message lists what the screen showed.
        assertTrue(show(home), AppHost.pressText(home, home.getString(R.string.home_request_topup_button_text)));
        Activity request = AppHost.follow(home);
        assertEquals(show(request), CreditRequestActivity.class, request.getClass());
        // Position 1 of the amount spinner is the second amount, which the share text below
        // expects to be R$ 15,00.
        AppHost.press(request, R.id.request_topup_verify_phone_button);
        ((Spinner) request.findViewById(R.id.request_money_amount)).setSelection(1);
        AppHost.press(request, R.id.request_credit_button);

        List<String> share = AppHost.visibleTexts(request);
        // The share message links to the local test server; only the prefix up to the port is
        // matched.
        assertTrue(show(request), share.toString().contains("Can you send me R$ 15,00 of credit? http://127.0.0.1:"));
        assertTrue(show(request), share.contains(request.getString(R.string.wincredit_detail_other_text)));
    }

    @Test
    public void aRequestAskedFromTheWalletIsAnsweredFromItsLinkOnAFriendsPhone() throws Exception {
        // The asker has topped up her number with Vivo, so the server knows it.
        RecargaApplication app = (RecargaApplication) AppHost.context();
        app.getTrackingService();
        // Forces the RequestCredit1 A/B flag on locally, rather than by push as in the first test.
        app.getPreferencesService().overrideAb("RequestCredit1", true);
        AppHost.startAsNewUser(s -> { });
        // Deep link straight to the providers for the asker's number in default mode, skipping
        // phone entry.
        Activity providers = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/topup/prices?cell_number=11987654321&topup_mode=default")));
        AppHost.choose(providers, "Vivo");
        Activity prices = AppHost.follow(providers);
        AppHost.choose(prices, "R$ 10,00");
        Activity cart = AppHost.follow(prices);
        // Paying with a new card must end on the receipt; otherwise no top-up is on record for the
        // number used later.
        assertEquals(ReceiptActivity.class, AppHost.payWithNewCard(cart, "5500000000000004").getClass());

        Activity home = AppHost.launch();
        // The same walk as in the first test, from launch to the last screen reached.
        for (Activity next = AppHost.follow(home); next != null; next = AppHost.follow(home)) home = next;
        AppHost.pickDrawerItem(home, R.id.action_mywallet);
        assertTrue(show(home), AppHost.pressText(home, home.getString(R.string.action_request_credit)));
        Activity request = AppHost.follow(home);
        AppHost.press(request, R.id.request_topup_verify_phone_button);
        ((Spinner) request.findViewById(R.id.request_money_amount)).setSelection(1);
        AppHost.press(request, R.id.request_credit_button);
        // Finds the shared link among the screen's texts: a non-space host, then
        // /share/credit-requests/ and a numeric request id. find() must succeed before group() is
        // used below.
        Matcher shared = Pattern.compile("http://\\S+/share/credit-requests/\\d+").matcher(AppHost.visibleTexts(request).toString());
        assertTrue(show(request), shared.find());

        // The friend opens the shared link in a browser, which follows the server's page to the app.
        HttpURLConnection page = (HttpURLConnection) new URL(shared.group()).openConnection();
        // Redirects are not followed, so the reply's Location header, the app link, can be read
        // instead of the page it points to.
        page.setInstanceFollowRedirects(false);
        // getHeaderField makes the request; appLink is null if the reply carries no Location
        // header.
        String appLink = page.getHeaderField("Location");
        // The asker logs out and the device is swapped, so a different new user opens the link, as
        // on the friend's phone.
        Activity settings = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/my_account")));
        AppHost.press(settings, R.id.myaccount_logout_row);
        AppHost.acceptDialog();
        AppHost.anotherDevice();
        AppHost.startAsNewUser(s -> { });
        Activity response = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));

        assertEquals(show(response), ResponseCreditRequestActivity.class, response.getClass());
        // The amount asked and the asker's number appear as sent, unformatted (11987654321).
        assertTrue(show(response), AppHost.visibleTexts(response).containsAll(Arrays.asList("R$ 15,00", "11987654321")));
        AppHost.press(response, R.id.response_credit_request_accept);
        Activity friendsCart = AppHost.follow(response);
        assertEquals(show(friendsCart), ShoppingCartActivity.class, friendsCart.getClass());
        // The friend's cart is for the asker's number, now shown formatted as (11) 98765-4321, at
        // the amount asked.
        assertTrue(show(friendsCart), AppHost.visibleTexts(friendsCart).containsAll(Arrays.asList("Vivo top-up", "(11) 98765-4321", "R$ 15,00")));
    }
}
