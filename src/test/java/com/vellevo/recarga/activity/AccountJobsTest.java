package com.vellevo.recarga.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's own things: transport cards, scheduled top-ups and subscriptions, the PIN, and the
 * account settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static Activity link(String path) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app" + path)));
    }

    /**
     * Gives the screen's simple class name followed by its visible texts, or "null" when no screen
     * opened, for use as an assertion message.
     */
    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    @Test
    public void aNewTransportCardOpensItsProductsAndIsListed() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // The transport intro is reached by link, and its continue button leads to the add-card
        // form.
        Activity intro = link("/transport");
        AppHost.press(intro, R.id.transport_continue_button);
        Activity add = AppHost.follow(intro);
        assertEquals(show(add), TransportAddCardActivity.class, add.getClass());

        AppHost.type(add, R.id.transport_card_number, "12345678");
        AppHost.type(add, R.id.transport_card_alias, "Work");
        AppHost.press(add, R.id.transport_add_card_button);
        // Adding the card is expected to open two screens, the card's products first and then the
        // card list, so follow is called twice on the same form.
        Activity products = AppHost.follow(add);
        Activity cards = AppHost.follow(add);

        assertEquals(show(products), TransportRechargeActivity.class, products.getClass());
        assertTrue(show(products), AppHost.visibleTexts(products).contains("Credit"));
        assertEquals(show(cards), TransportCardsActivity.class, cards.getClass());
        assertTrue(show(cards), show(cards).contains("Work"));
    }

    @Test
    public void scheduledTopUpsAndSubscriptionsOpenFromTheDrawerAndLink() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        // The scheduled top-ups list shows inside home itself after the drawer pick, so the
        // new-entry text is pressed on home and followed from it.
        assertNotNull(AppHost.pickDrawerItem(home, R.id.action_prog_topups));
        assertTrue(show(home), AppHost.pressText(home, "New scheduled top-up"));
        Activity edit = AppHost.follow(home);
        Activity subscriptions = link("/user/subscriptions");

        assertEquals(show(edit), ProgrammedTopUpActivity.class, edit.getClass());
        // A new scheduled top-up has nothing to delete yet, so no Delete text may show.
        assertFalse(show(edit), AppHost.visibleTexts(edit).contains("Delete"));
        assertEquals(show(subscriptions), SubscriptionsActivity.class, subscriptions.getClass());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aScheduledTopUpIsSavedForThePhonesWholeNumberAndOpensWithIt() throws Exception {
        // Cast to reach userService and place an order before any scheduled top-up exists; the
        // order pays with the first card getCreditCards returns, the one saveCard stored.
        AbstractRecargaActivity home = (AbstractRecargaActivity) AppHost.startAsNewUser(s -> {});
        AppHost.saveCard("5500000000000004");
        NewShoppingCart newCart = new NewShoppingCart();
        newCart.setCountryCode("BR");
        newCart.setCellNumber("11944443333");
        newCart.setOperator("vivo");
        newCart.setPriceId(3L);
        NewOrder order = new NewOrder();
        // AppHost.outcome yields each service call's result; the cart is built from country,
        // number, operator and price id before postShoppingCart.
        order.setShoppingCart((ShoppingCart) AppHost.outcome(home.userService.postShoppingCart(newCart)));
        order.setCreditCard(((List<CreditCard>) AppHost.outcome(home.userService.getCreditCards())).get(0));
        AppHost.outcome(home.userService.postOrder(order));

        // With that order placed, the new scheduled top-up is expected to open with the phone's
        // whole number, shown as (11) 94444-3333 (Vivo).
        Activity list = link("/user/programmed");
        assertTrue(show(list), AppHost.pressText(list, "New scheduled top-up"));
        Activity edit = AppHost.follow(list);
        AppHost.press(edit, R.id.progtopup_new_row_payment);
        // The payment row opens an AlertDialog listing the cards; clicking its first item picks
        // the card saved above.
        ListView cards = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        AppHost.settle();
        AppHost.press(edit, R.id.progtopup_new_button_confirm);
        // The list is reopened by link, and its first row is expected to be the top-up just saved.
        Activity saved = link("/user/programmed");
        ListView rows = (ListView) saved.findViewById(R.id.progtopup_list);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        AppHost.settle();
        Activity opened = AppHost.follow(saved);

        assertTrue(show(edit), edit.isFinishing());
        // R$ 20,00 is the price the test expects for price id 3.
        assertTrue(show(opened), AppHost.visibleTexts(opened).containsAll(Arrays.asList("(11) 94444-3333 (Vivo)", "R$ 20,00")));
    }

    @Test
    public void aPinIsSetTwiceAndTheServerThenReportsItOn() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity state = link("/user/pin");
        // A new user starts with the PIN off.
        assertTrue(show(state), AppHost.visibleTexts(state).contains("Your PIN is off"));

        AppHost.press(state, R.id.pin_state_action_button);
        Activity pin = AppHost.follow(state);
        // The same four digits go into the hidden input twice, the second time as confirmation,
        // after which the PIN screen must be finishing.
        AppHost.type(pin, R.id.pin_input_hidden, "2580");
        AppHost.type(pin, R.id.pin_input_hidden, "2580");

        assertTrue(show(pin), pin.isFinishing());
        // Opening the PIN link again reads the state anew, which must now be on.
        Activity again = link("/user/pin");
        assertTrue(show(again), AppHost.visibleTexts(again).contains("Your PIN is on"));
    }

    @Test
    public void theSettingsChangeTheNameAndOpenTheCardsNotificationsAndProfile() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> {});
        assertNotNull(AppHost.pickDrawerItem(home, R.id.action_settings));
        // The settings show inside the home activity, so settings is the same object as home and
        // later presses go to it.
        Activity settings = home;
        assertTrue(show(settings), AppHost.pressText(settings, "Personal information"));
        Activity personal = AppHost.follow(settings);
        AppHost.press(personal, R.id.personal_information_name_row);
        Activity name = AppHost.follow(personal);
        ((TextInputLayout) name.findViewById(R.id.first_name)).getEditText().setText("Ana");
        ((TextInputLayout) name.findViewById(R.id.last_name)).getEditText().setText("Souza");
        // The two names are set on the EditTexts of their TextInputLayouts, then the done menu
        // item saves them and finishes the name screen.
        shadowOf(name).clickMenuItem(R.id.action_done);
        AppHost.settle();

        assertTrue(show(name), name.isFinishing());
        // Personal information is opened afresh so the joined name Ana Souza is read from a new
        // screen.
        AppHost.pressText(settings, "Personal information");
        personal = AppHost.follow(settings);
        assertTrue(show(personal), AppHost.visibleTexts(personal).contains("Ana Souza"));

        assertTrue(AppHost.pressText(settings, "My cards"));
        Activity cards = AppHost.follow(settings);
        Activity notifications = link("/user/notifications/settings");
        Activity profile = link("/user/profile");
        assertEquals(show(cards), MyCardsActivity.class, cards.getClass());
        assertEquals(show(notifications), NotificationsSettingsActivity.class, notifications.getClass());
        assertEquals(show(profile), UserProfileActivity.class, profile.getClass());
    }

    @Test
    public void aScheduledTopUpNotificationOpensTheScheduledTopUpOnItsDay() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // A push shaped as a GCM receive intent addressed to the app's package; defaultAction
        // PTOPUP with cellNumber, uccId, priceId and topupDay is expected to open a scheduled
        // top-up for day 15.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.context().getPackageName())
                .putExtra("title", "Schedule your top-up").putExtra("message", "Top up (11) 94444-3333 every month")
                .putExtra("defaultAction", "PTOPUP").putExtra("cellNumber", "11944443333")
                .putExtra("uccId", "1").putExtra("priceId", "3").putExtra("topupDay", "15");
        AppHost.broadcast(push);
        AppHost.settle();
        NotificationManager tray = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is taken from the tray and started, so the app opens
        // through its splash as from a tap on it.
        Activity splash = AppHost.start(shadowOf(shadowOf(tray).getAllNotifications().get(0).contentIntent).getSavedIntent());
        Activity opened = AppHost.follow(splash);
        // Up to three more screens may lie between the splash and the scheduled top-up; the loop
        // stops at null or at ProgrammedTopUpActivity.
        for (int i = 0; i < 3 && opened != null && !(opened instanceof ProgrammedTopUpActivity); i++) opened = AppHost.follow(opened);

        assertTrue(show(opened), opened instanceof ProgrammedTopUpActivity);
        assertTrue(show(opened), show(opened).contains("Day 15"));
    }

    @Test
    public void aBlockedSmsPermissionDismissedWithBackStillVerifiesThePhoneFromSettings() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity settings = link("/my_account");
        assertTrue(show(settings), AppHost.pressText(settings, "Personal information"));
        Activity personal = AppHost.follow(settings);
        AppHost.press(personal, R.id.personal_information_phone_row);
        Activity phone = AppHost.follow(personal);
        AppHost.type(phone, R.id.phone_area_code, "11");
        AppHost.type(phone, R.id.phone_number, "987654321");
        AppHost.press(phone, R.id.continue_button);
        // The user had answered "don't ask again": the system denies at once, with no rationale.
        ShadowActivity.PermissionsRequest asked = shadowOf(phone).getLastRequestedPermission();
        // The result is delivered by hand as PERMISSION_DENIED for the request the phone screen
        // made; a message pointing to the app settings is expected.
        phone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.settle();
        assertTrue(show(phone), AppHost.visibleTexts(phone).contains("Allow access to SMS in the app settings to use this."));
        // Dismissing that dialog with back must still let the phone screen finish.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.settle();

        assertTrue(show(phone), phone.isFinishing());
    }
}
