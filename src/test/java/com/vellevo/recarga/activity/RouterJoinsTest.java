/*
 * Checks that screens started by the router service, or by links, receive and use what the router
 * puts in their intents. These cover an offline payment, a referral version and start page, a
 * verified phone in the free top-up flow, a bill's reminder, a chosen card in the cart and on a
 * card screen, and both links of the cards and phone screens. Each test first calls home, which
 * starts a new user and exposes the services. Most tests then set up data through those services,
 * wait on each promise with await, open a screen through the router and follow it. fragmentsOf
 * walks fragment managers depth first, so assertions can find nested fragments.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.vellevo.payments.android.model.NewCard;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.PaymentInstruction;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.UtilityInfo;

import org.jdeferred.Promise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens the router opens get what it sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterJoinsTest {

    /**
     * The cast relies on the start screen being an AbstractRecargaActivity, which exposes the
     * services the tests call.
     */
    private static AbstractRecargaActivity home() throws Exception {
        return (AbstractRecargaActivity) AppHost.startAsNewUser(text -> { });
    }

    private static Activity link(String path) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app" + path)));
    }

    /**
     * Runs the app until the promise settles; returns what it resolved with.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T, ?, ?> promise) throws InterruptedException {
        // Settles the app at most ten times while the promise is pending. A promise still pending,
        // or rejected, afterwards yields null, because done only runs on resolution.
        for (int i = 0; i < 10 && promise.isPending(); i++) AppHost.settle();
        final Object[] resolved = new Object[1];
        // On an already resolved promise, done runs at once, so the value is in the array before
        // it is returned. The array exists because a lambda cannot assign a local variable.
        promise.done(result -> resolved[0] = result);
        return (T) resolved[0];
    }

    /**
     * Saves a Visa and a Mastercard for the user; returns the saved cards as the server lists them.
     */
    private static List<CreditCard> saveTwoCards(AbstractRecargaActivity home) throws InterruptedException {
        // Each save is awaited before the next, so the list fetched afterwards holds both cards.
        for (String number : new String[]{"4111111111111111", "5555555555554444"}) {
            NewCard card = new NewCard();
            card.setNumber(number);
            card.setExpiryDate("12/30");
            card.setSecurityCode("123");
            await(home.userService.saveCard(card));
        }
        // Callers read this list by index, so its order is whatever the server returns.
        return await(home.userService.getCreditCards());
    }

    private static List<Class<?>> fragmentsOf(Activity activity) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // The cast means any activity that is not a FragmentActivity throws ClassCastException.
        collect(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), classes);
        return classes;
    }

    private static void collect(List<Fragment> fragments, List<Class<?>> classes) {
        // getFragments may return null or hold null entries, so both are skipped.
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            classes.add(fragment.getClass());
            // Recursing into each child manager lists a fragment at any depth right after its
            // parent.
            collect(fragment.getChildFragmentManager().getFragments(), classes);
        }
    }

    @Test
    public void theOfflineInstructionsShowThePaymentTheRouterSends() throws Exception {
        AbstractRecargaActivity home = home();
        OfflinePayment payment = new OfflinePayment();
        payment.setTitle("Your boleto is ready");
        payment.setPaymentMethod("BOLETO_BANCARIO");
        PaymentInstruction line = new PaymentInstruction();
        line.setName("Line");
        line.setValue("23790.12345 60000.000003");
        payment.setPaymentInstructions(Collections.singletonList(line));

        home.routerService.startOfflineInstructionsActivity(home, payment, true, false);
        Activity instructions = AppHost.follow(home);

        assertEquals(OfflinePaymentInstructionsActivity.class, instructions.getClass());
        List<String> texts = AppHost.visibleTexts(instructions);
        // Both the payment's title and its instruction value must appear on the instructions
        // screen.
        assertTrue(texts.toString(), texts.contains("Your boleto is ready") && texts.contains("23790.12345 60000.000003"));
    }

    @Test
    public void theInviteTabsShowTheRafVersionTheRouterSetNextToTheStartPage() throws Exception {
        AbstractRecargaActivity home = home();
        // The RAFTabs switch is set before the screen starts, so it is in effect when the screen
        // builds its fragments.
        home.preferencesService.overrideAb("RAFTabs", true);
        Intent intent = new Intent(home, WinCreditDetailActivity.class);
        // The version is put under a literal key; the screen is expected to pick the second detail
        // fragment from it.
        intent.putExtra("com.vellevo.recarga.RafVersion", RafContext.VERSION2);
        intent.putExtra(WinCreditTabsFragment.EXTRA_START_PAGE, WinCreditTabsFragment.EXTRA_PAGE_REFERRALS);

        Activity invite = AppHost.start(intent);

        // Collected recursively, so the detail fragment is found even inside a tab fragment's
        // child manager.
        List<Class<?>> fragments = fragmentsOf(invite);
        assertTrue(fragments.toString(), fragments.contains(WinCreditDetail2Fragment.class));
    }

    @Test
    public void theFreeTopupFlowVerifiesThePhoneForTheBonusThenFollowsTheAppsInstalled() throws Exception {
        AbstractRecargaActivity home = home();
        home.routerService.startWinFreeTopupFlow(home, InstallRecommendedAppsFragment.SOURCE_USER_ACTION);
        AppHost.settle();
        Activity verify = AppHost.follow(home);
        assertEquals(VerifyPhoneActivity.class, verify.getClass());
        RecargaBonusVerifyPhoneFragment bonus = null;
        // Only the activity's own manager is searched, so the bonus fragment must be added
        // directly to the activity.
        for (Fragment fragment : ((FragmentActivity) verify).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecargaBonusVerifyPhoneFragment) bonus = (RecargaBonusVerifyPhoneFragment) fragment;
        }
        assertTrue(fragmentsOf(verify).toString(), bonus != null);

        // The server verifies the number; the screen then goes on with the flow.
        home.userService.triggerVerifyCellPhone("11987654321");
        AppHost.settle();
        bonus.onPhoneVerified("11987654321");
        AppHost.settle();
        // getNextStartedActivity consumes the intent. The apps screen gets its own controller from
        // it, so the test can drive that screen's lifecycle.
        Intent next = shadowOf(verify).getNextStartedActivity();
        ActivityController<InstallRecommendedAppsActivity> apps = Robolectric.buildActivity(InstallRecommendedAppsActivity.class, next).setup();
        AppHost.settle();
        // Before any install, none of the two offered apps is counted.
        assertTrue(AppHost.visibleTexts(apps.get()).toString(), AppHost.visibleTexts(apps.get()).contains("0 of 2 apps installed"));

        // The user leaves to install an offered app and comes back.
        apps.pause().stop();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(home.getPackageManager()).installPackage(game);
        apps.restart().start().resume();
        AppHost.settle();

        assertTrue(AppHost.visibleTexts(apps.get()).toString(), AppHost.visibleTexts(apps.get()).contains("1 of 2 apps installed"));
    }

    @Test
    public void theUtilityReminderLinkOfAPaidBillFillsTheReminderWithItsCompany() throws Exception {
        AbstractRecargaActivity home = home();
        // The bill and the order are set up with a logged-in user.
        await(home.authenticationService.loginWithRecarga("maria@example.com", "secret123"));
        // The three concatenated parts form one barcode string posted with the BARCODE type; the
        // bill it returns supplies the id for the cart.
        UtilityInfo bill = await(home.userService.postBarCode("8280" + "00000001050" + "00000000000000000000000000000", UtilityFragment.BarCodeType.BARCODE));
        NewShoppingCart newCart = new NewShoppingCart();
        newCart.setBillId(bill.getId());
        ShoppingCart cart = await(home.userService.postShoppingCart(newCart));
        NewOrder newOrder = new NewOrder();
        newOrder.setShoppingCart(cart);
        Order order = await(home.userService.postOrder(newOrder));

        // The order id rides in the orderid query parameter of a web URL handed to the redirect
        // screen, which must route it to the reminder.
        home.routerService.startUrlRedirectActivity(home, "https://appvendor.example/user/utility-reminder?orderid=" + order.getOrderId(), true);
        AppHost.settle();
        Activity reminder = AppHost.follow(home);
        // Allows up to three intermediate screens before the reminder; the loop stops early if
        // follow returns null.
        for (int i = 0; i < 3 && reminder != null && !(reminder instanceof UtilityReminderActivity); i++) reminder = AppHost.follow(reminder);

        assertTrue(String.valueOf(reminder), reminder instanceof UtilityReminderActivity);
        // "Water" is the company the test expects the reminder to show for this bill.
        assertTrue(AppHost.visibleTexts(reminder).toString(), AppHost.visibleTexts(reminder).contains("Water"));
    }

    @Test
    public void theCartOpensWithTheCardTheRouterBringsItSelected() throws Exception {
        AbstractRecargaActivity home = home();
        List<CreditCard> cards = saveTwoCards(home);
        // First and last of the server's list; with two saved cards these are different entries.
        CreditCard first = cards.get(0), chosen = cards.get(cards.size() - 1);
        NewShoppingCart newCart = new NewShoppingCart();
        newCart.setCountryCode("BR");
        newCart.setCellNumber("11987654321");
        newCart.setOperator("vivo");
        newCart.setPriceId(3L);
        ShoppingCart cart = await(home.userService.postShoppingCart(newCart));

        // getShoppingCartIntent resolves to an intent; awaiting it and starting it opens the cart
        // with the chosen card.
        Activity shown = AppHost.start(await(home.routerService.getShoppingCartIntent(home, cart, chosen)));

        String texts = AppHost.visibleTexts(shown).toString();
        // When both cards share their last four digits, the absence check is skipped, since the
        // texts could not tell them apart.
        assertTrue(texts, texts.contains(chosen.getLast4()) && (first.getLast4().equals(chosen.getLast4()) || !texts.contains(first.getLast4())));
    }

    @Test
    public void aCardScreenGivenAnotherCardKeepsItWhenRebuilt() throws Exception {
        AbstractRecargaActivity home = home();
        List<CreditCard> cards = saveTwoCards(home);
        home.routerService.startMyCreditCardActivity(home, cards.get(0));
        // The screen is built from the first intent that home started, carrying the first card.
        ActivityController<MyCreditCardActivity> screen = Robolectric.buildActivity(MyCreditCardActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // The second start, with the extra true flag, is delivered through newIntent to the same
        // screen instead of a new one.
        home.routerService.startMyCreditCardActivity(home, cards.get(1), true);
        screen.newIntent(shadowOf(home).getNextStartedActivity());

        // Android rebuilds a rotated screen with the intent it last had.
        Bundle state = new Bundle();
        // Rebuilding from the saved state and the screen's last intent copies what Android does
        // after a rotation. The rebuilt screen must still hold the second card.
        screen.pause().saveInstanceState(state).stop().destroy();
        MyCreditCardActivity rebuilt = Robolectric.buildActivity(MyCreditCardActivity.class, screen.get().getIntent()).setup(state).get();
        assertEquals(cards.get(1).getLast4(), rebuilt.getCreditCard().getLast4());
    }

    @Test
    public void theCardsAndPhoneVerificationScreensOpenFromBothOfTheirLinks() throws Exception {
        home();
        // Each pair of links must open the same screen, and only /verify_cards sets the
        // VERIFY_CARDS extra.
        Activity cards = link("/user/credit-cards"), verifyCards = link("/verify_cards");
        Activity phone = link("/user/verify-phone"), verifyPhone = link("/verify_phone");

        assertEquals(MyCardsActivity.class, cards.getClass());
        assertFalse(cards.getIntent().getBooleanExtra(MyCardsFragment.VERIFY_CARDS, false));
        assertEquals(MyCardsActivity.class, verifyCards.getClass());
        assertTrue(verifyCards.getIntent().getBooleanExtra(MyCardsFragment.VERIFY_CARDS, false));
        assertEquals(VerifyPhoneActivity.class, phone.getClass());
        assertEquals(VerifyPhoneActivity.class, verifyPhone.getClass());
    }

    @Test
    public void aPricesLinkForAnUnknownOperatorOpensThePhoneScreen() throws Exception {
        home();
        // The provider_id here is an operator the app does not know. Any of three phone screens is
        // accepted, but the number must be prefilled, split into 11 and 987654321.
        Activity shown = link("/topup/prices?cell_number=11987654321&provider_id=nextel");

        assertTrue(String.valueOf(shown), shown instanceof NewPhoneActivity || shown instanceof RechargeActivity || shown instanceof PhoneActivity);
        assertTrue(AppHost.visibleTexts(shown).toString(), AppHost.visibleTexts(shown).containsAll(Arrays.asList("11", "987654321")));
    }
}
