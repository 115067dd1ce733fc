package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Asking a friend for credit: the request made from home and shared, and the friend's side, where
 * the shared link opens the request to pay.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditRequestJobsTest {

    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    @Test
    public void aRequestMadeFromHomeIsReadyToShare() throws Exception {
        AppHost.startAsNewUser(s -> { });
        // The server turns the feature on for every A/B group with a push.
        AppHost.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.context().getPackageName())
                .putExtra("title", "Ask for a top-up").putExtra("message", "Ask a friend to top up your phone")
                .putExtra("clientConfig", "{\"tests\": {\"RequestCredit1\": [true, true, true, true, true, true, true, true, true, true, true]}}"));
        AppHost.settle();
        Activity home = AppHost.launch();
        for (Activity next = AppHost.follow(home); next != null; next = AppHost.follow(home)) home = next;

        assertTrue(show(home), AppHost.pressText(home, home.getString(R.string.home_request_topup_button_text)));
        Activity request = AppHost.follow(home);
        assertEquals(show(request), CreditRequestActivity.class, request.getClass());
        AppHost.press(request, R.id.request_topup_verify_phone_button);
        ((Spinner) request.findViewById(R.id.request_money_amount)).setSelection(1);
        AppHost.press(request, R.id.request_credit_button);

        List<String> share = AppHost.visibleTexts(request);
        assertTrue(show(request), share.toString().contains("Can you send me R$ 15,00 of credit? http://127.0.0.1:"));
        assertTrue(show(request), share.contains(request.getString(R.string.wincredit_detail_other_text)));
    }

    @Test
    public void aSharedRequestOpensForTheFriendWhoPaysIt() throws Exception {
        AppHost.startAsNewUser(s -> { });
        Uri link = Uri.parse("recarga://app/cart").buildUpon().appendQueryParameter("planId", "3").appendQueryParameter("phone", "11987654321")
                .appendQueryParameter("creditRequest", "{\"title\": \"Ana asks you for a top-up\", \"amount\": \"R$ 20,00\"}").build();
        Activity response = AppHost.openLink(new Intent(Intent.ACTION_VIEW, link));

        assertEquals(show(response), ResponseCreditRequestActivity.class, response.getClass());
        List<String> asked = AppHost.visibleTexts(response);
        assertTrue(show(response), asked.contains("Ana asks you for a top-up") && asked.contains("R$ 20,00") && asked.contains("11987654321"));

        AppHost.press(response, R.id.response_credit_request_accept);
        Activity cart = AppHost.follow(response);
        assertEquals(show(cart), ShoppingCartActivity.class, cart.getClass());
        assertTrue(show(cart), AppHost.visibleTexts(cart).contains("Vivo top-up"));
    }
}
