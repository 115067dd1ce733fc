/*
 * Exercises the wallet and its offline ways to pay, the invite and referral screens, the free
 * first top-up and the coin machine, mostly through deep links, drawer items and AppHost. reach
 * walks along the screens each one starts until it arrives at the wanted class, and gathers every
 * screen passed for its failure message. addMoney starts a new user, pushes a server config that
 * switches adding money on, relaunches, and returns the payment methods screen opened from the
 * wallet. Offline flows then pick a method, often a bank, a price and sometimes a form before the
 * instructions. Some tests look at home, the wallet or the pending list afterwards.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet and the ways to fill it: adding money by debit card, boleto, bank deposit or transfer
 * (and home's banner of the payments left to pay), inviting friends, the free first top-up and the
 * coin machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * Follows the screens the app opens, as a person backing out of what opens on top, until the
     * screen of the given class. Fails with the screens seen on the way.
     */
    private static Activity reach(Activity from, Class<? extends Activity> screen) throws Exception {
        // Each screen passed, with its texts, for the failure message.
        List<String> seen = new ArrayList<String>();
        Activity activity = from;
        // Stops at the first screen of exactly that class, not a subclass, or when follow returns
        // null.
        while (activity != null && activity.getClass() != screen) {
            seen.add(activity.getClass().getSimpleName() + AppHost.visibleTexts(activity));
            activity = AppHost.follow(activity);
        }
        // A null here means the chain ran out before the screen was reached.
        assertTrue(seen.toString(), activity != null);
        return activity;
    }

    /**
     * The id must belong to a TextInputLayout; the text is set on its inner EditText with no
     * typing events.
     */
    private static void fill(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    /**
     * A new user, to whom the server offers adding money, opens the wallet from the drawer and
     * taps Add money. Returns the payment methods screen.
     */
    private static Activity addMoney() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // The server turns adding money on for every A/B group with a push.
        AppHost.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.context().getPackageName())
                .putExtra("title", "Add money").putExtra("message", "Add money to your wallet")
                .putExtra("clientConfig", "{\"tests\": {\"AddMoneyToWallet\": [true, true, true, true, true, true, true, true, true, true, true]}}"));
        // The push is handled before the relaunch, so the new config is in place when home is
        // built.
        AppHost.settle();
        // A fresh launch, then each started screen is followed until none is started, which leaves
        // home on the screen the user lands on.
        Activity home = AppHost.launch();
        for (Activity next = AppHost.follow(home); next != null; next = AppHost.follow(home)) home = next;
        AppHost.pickDrawerItem(home, R.id.action_mywallet);
        // The wallet must show the start offline payment entry; the message lists what it does
        // show.
        assertTrue(AppHost.visibleTexts(home).toString(), AppHost.pressText(home, home.getString(R.string.mywallet_start_offline_payment_title)));
        return reach(home, OfflinePaymentMethodsActivity.class);
    }

    @Test
    public void addingMoneyByDebitCardRaisesTheBalance() throws Exception {
        // Adding money by debit card goes through the same price, cart and card screens as a
        // top-up.
        Activity methods = addMoney();
        AppHost.pressText(methods, "Debit card");
        Activity prices = reach(methods, PricesActivity.class);
        AppHost.pressText(prices, "R$ 50,00");
        Activity cart = reach(prices, ShoppingCartActivity.class);
        // The cart's product is wallet credit, not a phone top-up.
        assertTrue(AppHost.visibleTexts(cart).toString(), AppHost.visibleTexts(cart).contains("Wallet credit"));
        AppHost.choose(cart, cart.getString(R.string.shopping_cart_button_label));
        Activity card = reach(cart, CreditCardActivity.class);
        // Debit card was the method chosen, yet the card is entered on the credit card screen.
        AppHost.fillNewCard(card, "5162920000000002");
        AppHost.press(card, R.id.credit_card_finish_button);
        AppHost.waitFor(Duration.ofSeconds(6));
        // Reaching the receipt is all that is required here; the balance is then read through the
        // wallet link.
        reach(card, ReceiptActivity.class);

        Activity wallet = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/user/wallet")));
        // A new user's wallet shows R$ 0,00, as theWalletShowsTheBalance checks, so R$ 50,00 is
        // the amount just added.
        assertTrue(AppHost.visibleTexts(wallet).toString(), AppHost.visibleTexts(wallet).contains("R$ 50,00"));
    }

    @Test
    public void aBankTransferFromTheWalletGivesItsInstructionsWithNoError() throws Exception {
        Activity methods = addMoney();
        // The transfer is further down the list.
        RecyclerView list = (RecyclerView) methods.findViewById(R.id.recyclerview);
        // Scrolls to the last item so that its row is laid out and pressText can find it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.settle();
        AppHost.pressText(methods, "Bank transfer");
        Activity banks = reach(methods, OfflinePaymentIntermediariesActivity.class);
        AppHost.pressText(banks, "Banco A");
        Activity prices = reach(banks, PricesActivity.class);
        AppHost.pressText(prices, "R$ 50,00");
        Activity instructions = reach(prices, OfflinePaymentInstructionsActivity.class);

        assertTrue(AppHost.visibleTexts(instructions).toString(), AppHost.visibleTexts(instructions).contains("Account"));
        // A null latest toast means that no toast was shown during the whole flow.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoletoGivesItsInstructionsAndHomeShowsItPendingUntilTapped() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        // Title of home's banner for pending offline payments; before any boleto, home must not
        // show it.
        String banner = home.getString(R.string.offline_payment_home_confirmation_advice_title);
        assertFalse(AppHost.visibleTexts(home).toString(), AppHost.visibleTexts(home).contains(banner));
        Activity link = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/offline-payments")));
        Activity methods = reach(link, OfflinePaymentMethodsActivity.class);
        AppHost.pressText(methods, "Boleto");
        Activity prices = reach(methods, PricesActivity.class);
        AppHost.pressText(prices, "R$ 50,00");
        Activity form = reach(prices, OfflinePaymentFormActivity.class);
        // The boleto form is submitted with nothing filled in.
        AppHost.press(form, R.id.offline_continue_button);
        Activity instructions = reach(form, OfflinePaymentInstructionsActivity.class);
        assertTrue(AppHost.visibleTexts(instructions).toString(), AppHost.visibleTexts(instructions).contains("Boleto number"));

        // Relaunched and followed to where the user lands; the banner must now be there, and it
        // leads back to the instructions.
        home = AppHost.launch();
        for (Activity next = AppHost.follow(home); next != null; next = AppHost.follow(home)) home = next;
        assertTrue(AppHost.visibleTexts(home).toString(), AppHost.pressText(home, banner));
        assertEquals(OfflinePaymentInstructionsActivity.class, AppHost.follow(home).getClass());
    }

    @Test
    public void theWalletShowsTheBalance() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        AppHost.pickDrawerItem(home, R.id.action_mywallet);
        // The wallet of a new user, opened from the drawer.
        assertTrue(AppHost.visibleTexts(home).toString(), AppHost.visibleTexts(home).contains("R$ 0,00"));
    }

    @Test
    public void aBankDepositGivesItsInstructionsAndIsListedAsPending() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity link = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/offline-payments")));
        Activity methods = reach(link, OfflinePaymentMethodsActivity.class);
        AppHost.pressText(methods, "Bank deposit");
        Activity banks = reach(methods, OfflinePaymentIntermediariesActivity.class);
        AppHost.pressText(banks, "Banco A");
        Activity prices = reach(banks, PricesActivity.class);
        assertTrue(AppHost.visibleTexts(prices).toString(), AppHost.pressText(prices, "R$ 50,00"));
        Activity form = reach(prices, OfflinePaymentFormActivity.class);
        // Unlike the boleto form, the deposit form gets its document and phone fields filled
        // before continuing.
        fill(form, R.id.credit_card_document, "52998224725");
        fill(form, R.id.phone_area_code, "11");
        fill(form, R.id.phone_number, "987654321");
        AppHost.press(form, R.id.offline_continue_button);
        Activity instructions = reach(form, OfflinePaymentInstructionsActivity.class);
        assertTrue(AppHost.visibleTexts(instructions).toString(), AppHost.visibleTexts(instructions).contains("Account"));

        // The pending list is checked as one joined string, so R$ 50,00 may sit inside a longer
        // text.
        Activity pending = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/pending-offline-payments")));
        assertEquals(PendingOfflinePaymentsActivity.class, pending.getClass());
        assertTrue(AppHost.visibleTexts(pending).toString(), AppHost.visibleTexts(pending).toString().contains("R$ 50,00"));
    }

    @Test
    public void invitingFriendsShowsTheCouponAndSharesIt() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        AppHost.pressText(home, home.getString(R.string.home_earn_credit_button_text));
        Activity invite = reach(home, WinCreditDetailActivityNoDrawer.class);
        // The coupon is read off its view; only its prefix is fixed.
        String coupon = ((TextView) invite.findViewById(R.id.raf_coupon)).getText().toString();
        assertTrue(coupon, coupon.startsWith("AMIGO"));

        AppHost.pressText(invite, invite.getString(R.string.wincredit_detail_other_text));
        // Sharing starts a chooser whose wrapped intent must carry the coupon in its text.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(coupon));
    }

    @Test
    public void aFriendWhoToppedUpWithTheInviteIsListedUnderMyReferrals() throws Exception {
        // The friend installs the app from Maria's invite link and tops up a phone with her code.
        RecargaApplication app = (RecargaApplication) AppHost.context();
        app.getTrackingService();
        // RAFTabs is switched off before the user starts.
        app.getPreferencesService().overrideAb("RAFTabs", false);
        Activity home = AppHost.startAsNewUser(s -> {});
        // The install referrer carries a discount coupon, which the cart of the next top-up must
        // show.
        AppHost.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(AppHost.context().getPackageName())
                .putExtra("referrer", "utm_source=MobileApp&utm_campaign=RAF&discount_coupon=MARIA5"));
        AppHost.settle();
        Activity cart = AppHost.topUpCart(home, "R$ 10,00");
        assertTrue(AppHost.visibleTexts(cart).toString(), AppHost.visibleTexts(cart).contains("MARIA5"));
        AppHost.payWithNewCard(cart, "5500000000000004");

        // Maria logs in and opens her referrals.
        AppHost.outcome(((AbstractRecargaActivity) home).authenticationService.loginWithRecarga("maria@example.com", "secret123"));
        // Opened after logging in as the referring user, so the list shown is that user's
        // referrals.
        Activity referrals = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/referrals")));

        List<String> shown = AppHost.visibleTexts(referrals);
        // The friend's phone, the one the top-up helpers use, and the referrer's reward.
        assertTrue(shown.toString(), shown.contains("(11) 98765-4321") && shown.contains("You earned R$ 5,00"));
        // No pending top-up action shows for a friend who has already topped up.
        assertEquals(View.GONE, referrals.findViewById(R.id.referred_action_topup_pending).getVisibility());
    }

    @Test
    public void theFreeFirstTopUpStartsABonusTopUp() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        // The free first top-up offer on home leads to the recharge screen with the R$ 15 limit.
        assertTrue(AppHost.pressText(home, "Your first top-up is on us"));
        Activity recharge = AppHost.follow(home);
        assertEquals(RechargeActivity.class, recharge.getClass());
        assertTrue(AppHost.visibleTexts(recharge).toString(), AppHost.visibleTexts(recharge).contains("Choose a value of up to R$ 15 and pay nothing."));
    }

    @Test
    public void aCoinMachinePlayShowsTheStandInsAnswer() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // game_name selects the daily machine.
        Activity machine = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/coin-machine?game_name=daily")));
        assertEquals(CoinMachineActivity.class, machine.getClass());
        AppHost.press(machine, R.id.btnPlay);
        AppHost.settle();
        // The server's answer to a play, which must show once the press has settled.
        assertTrue(AppHost.visibleTexts(machine).toString(), AppHost.visibleTexts(machine).contains("Not this time."));
    }
}
