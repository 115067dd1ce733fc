/*
 * Covers help and its FAQs, server pages in a web view, the SMS top-up, notification settings and
 * the update screen under Robolectric, each test starting a new user through AppHost. Where a
 * screen hands off to another, the started intent is read from the shadow's queue through opened,
 * so it is inspected without being created. The SMS test first makes the device report telephony
 * and registers the SMS service. It then tops up online so a number and card are kept, and only
 * then cuts the network.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.helpshift.support.activities.ParentActivity;
import com.obvatia.android.activities.UpdateActivity;
import com.obvatia.android.services.AbstractService;
import com.vellevo.payments.android.model.Card;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help and its FAQs, server pages shown in the app, the offline (SMS) top-up, the notification
 * preferences and the update screen, each from where the app offers it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpOfflineAndSettingsJobsTest {

    /**
     * Wraps the URI in a VIEW intent for AppHost.openLink and returns the screen it lands on.
     */
    private static Activity link(String uri) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    /** The next screen the app asked Android to open, taken without opening it. */
    private static Intent opened(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the one started after it, or null.
        return shadowOf(from).getNextStartedActivity();
    }

    /** A finger's tap on the view, which (unlike performClick) presses it while it clicks. */
    private static void tap(View view) throws InterruptedException {
        // Both events share one down time and the point (1,1) in the view; the up comes 50 ms
        // after the down, then pending work is settled.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.settle();
    }

    @Test
    public void theDrawersHelpAndTheHelpLinkOpenTheFaqs() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        assertNotNull(AppHost.pickDrawerItem(home, R.id.action_help));
        Intent fromDrawer = opened(home);
        // Opened by hand rather than by openLink, which drops the screens opened after the link's.
        Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/help"));
        // Resolves the link to its activity and sets that class explicitly, so AppHost.start can
        // build the screen.
        help.setClassName(home, home.getPackageManager().resolveActivity(help, 0).activityInfo.name);
        // The help link's screen hands over to the FAQ screen, which follow returns.
        Activity faq = AppHost.follow(AppHost.start(help));
        Intent fromLink = opened(faq);

        assertEquals(ParentActivity.class.getName(), fromDrawer.getComponent().getClassName());
        assertEquals(show(faq), IntermediateFAQActivity.class, faq.getClass());
        // The FAQ screen finishes itself once it has started the help screen.
        assertTrue(faq.isFinishing());
        assertEquals(ParentActivity.class.getName(), fromLink.getComponent().getClassName());
    }

    @Test
    public void aServerPageOpensInTheAppWithTheAppsHeaders() throws Exception {
        AppHost.startAsNewUser(s -> {});
        String page = "https://www.appvendor.example/faq";
        // The page to show goes URL-encoded in the uri parameter of the webview link.
        WebView given = link("https://www.appvendor.example/webview?uri=" + Uri.encode(page)).findViewById(R.id.webview);
        // /user/terms is one of the paths the server's context sends to the web view.
        WebView redirected = link("https://www.appvendor.example/user/terms").findViewById(R.id.webview);

        assertEquals(page, shadowOf(given).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(given).getLastAdditionalHttpHeaders();
        // The message is the whole header map, so a missing Cache-Control shows what was sent
        // instead.
        assertEquals(String.valueOf(headers), "no-cache, no-store, must-revalidate", headers.get("Cache-Control"));
        assertEquals("https://www.appvendor.example/user/terms", shadowOf(redirected).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkAPhoneIsToppedUpBySms() throws Exception {
        // The device reports telephony from the start of this test.
        shadowOf(AppHost.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppHost.smsService();
        topUpOnline(AppHost.startAsNewUser(s -> {}));
        // A null active network leaves the device offline; the online top-up above had to come
        // first, while the server was reachable.
        shadowOf((ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The second screen after launch must be the offline screen.
        Activity offline = AppHost.follow(AppHost.follow(AppHost.launch()));
        assertEquals(show(offline), OfflineActivity.class, offline.getClass());
        AppHost.press(offline, R.id.offline_recharge_button);
        Activity phones = AppHost.follow(offline);
        AppHost.choose(phones, "(11) 98765-4321");
        Activity prices = AppHost.follow(phones);
        AppHost.choose(prices, "R$ 10,00");
        Activity cart = AppHost.follow(prices);
        assertTrue(show(cart), AppHost.visibleTexts(cart).contains("You are offline. This top-up will be sent by SMS."));
        // The saved card pays, its security code typed again.
        AppHost.type(cart, R.id.shopping_cart_cvc, "123");
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));

        // The offline configuration's service number gets the order: user, number, price, saved card.
        Card saved = ((List<Card>) AppHost.outcome(AppHost.userService().getCards(AbstractService.Strategy.LOCAL))).get(0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertNotNull(show(cart), sms);
        // The SMS goes to the destination that the offline configuration gives.
        assertEquals("28888", sms.getDestinationAddress());
        // The number sits between asterisks, and the text ends with an asterisk and the saved
        // card's customer id.
        assertTrue(sms.getText(), sms.getText().contains("*11987654321*"));
        assertTrue(sms.getText(), sms.getText().endsWith("*" + saved.getCustomerCardId()));
    }

    /** The user's first top-up, which keeps the number and the card. */
    private static void topUpOnline(Activity home) throws Exception {
        // Builds a R$ 10,00 cart from home and pays with a new card, which the app then keeps with
        // the number.
        AppHost.payWithNewCard(AppHost.topUpCart(home, "R$ 10,00"), "5500000000000004");
    }

    @Test
    public void turningPromotionalEmailsOffIsKeptByTheServer() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity settings = link("recarga://app/user/notifications/settings");
        // Low credit alerts are offered only to the users of their A/B test.
        assertFalse(show(settings), AppHost.visibleTexts(settings).contains("Low credit alerts"));
        // Uses tap rather than performClick, so the spinner receives a press as well as the click.
        tap(settings.findViewById(R.id.myaccount_emails_spinner));

        // REMOTE reads the user from the server, so the assert checks what was stored there.
        User user = (User) AppHost.outcome(AppHost.userService().getUser(AbstractService.Strategy.REMOTE));
        assertFalse(show(settings), user.isReceivePromotions());
    }

    @Test
    public void theUpdateScreenOffersThePlayStorePage() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // mandatory=false opens the update screen that can be skipped, hence the "Not now" choice.
        Activity update = link("recarga://app/upgrade?mandatory=false");
        assertEquals(show(update), UpdateActivity.class, update.getClass());
        assertTrue(show(update), AppHost.visibleTexts(update).contains("Not now"));
        AppHost.press(update, R.id.update_button);

        // The intent is read from the queue; the store page itself is never opened.
        Intent store = opened(update);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.vellevo.recarga", store.getDataString());
        assertTrue(update.isFinishing());
    }
}
