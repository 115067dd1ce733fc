/*
 * Tests bill payment: scanning a bar code from the utilities link, and saving or editing a bill
 * reminder. The scan test reaches the bill through the in-app scanner's result and then opens the
 * reminders from the same screen. The reminder tests first pay a water bill with payWaterBill,
 * which bypasses the UI and calls the user service in order: bar code, cart, saved card, then
 * order. Each call's result feeds the next call, and the resulting order is handed to a receipt or
 * a deep link.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.UtilityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying a bill: the bar code read by the in-app scanner brings the bill the server found, and the
 * bill reminders are a tap away.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobsTest {
    /** An electricity bill (segment 3) of R$ 123,45. */
    private static final String BILL = "83800000001234500000000000000000000000000000";
    /** A water bill (segment 2) of R$ 10,50. */
    private static final String WATER_BILL = "82800000000105000000000000000000000000000000";

    @Test
    public void aScannedBillShowsWhatTheServerReadAndTheRemindersOpen() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // The link also names the BarcodeScanner experiment; the press below asserts that the scan
        // option is then on screen.
        Activity methods = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/user/utilities"))
                .putExtra("enable-experiment", "BarcodeScanner"));

        assertTrue(AppHost.visibleTexts(methods).toString(), AppHost.pressText(methods, "Scan the bar code"));
        // Grants what the scan option requested, after which the scanner intent it started is
        // taken.
        AppHost.allowRequestedPermissions(methods);
        Intent scan = shadowOf(methods).getNextStartedActivity();
        // The scanner's result is faked by returning its own intent with the bar code in
        // EXTRA_TEXT.
        AppHost.returnResult(methods, scan.putExtra(Intent.EXTRA_TEXT, BILL));
        Activity bill = AppHost.follow(methods);

        List<String> shown = AppHost.visibleTexts(bill);
        assertEquals(UtilityConfirmationActivity.class, bill.getClass());
        // Matches the constant's comment: the electricity segment and R$ 123,45.
        assertTrue(shown.toString(), shown.contains("Electricity") && shown.contains("R$ 123,45"));

        // The reminders option is pressed on the same methods screen, after the bill screen was
        // followed.
        assertTrue(AppHost.pressText(methods, "Bill reminders"));
        Activity reminders = AppHost.follow(methods);
        assertEquals(UtilityReminderActivity.class, reminders.getClass());
        assertTrue(AppHost.visibleTexts(reminders).toString(), AppHost.visibleTexts(reminders).contains("Bill reminders"));
    }

    @Test
    public void aReminderSavedFromTheBillsReceiptIsListedAndAnEditShowsInTheList() throws Exception {
        AbstractRecargaActivity home = (AbstractRecargaActivity) AppHost.startAsNewUser(s -> {});
        // The receipt is started through the router with the paid order, not reached by paying in
        // the UI.
        home.routerService.startReceiptActivity(home, payWaterBill(home));
        AppHost.settle();
        Activity receipt = AppHost.follow(home);

        // press must return non-null, meaning the receipt has the reminder edit control; the
        // message lists the receipt's texts.
        assertTrue(AppHost.visibleTexts(receipt).toString(), AppHost.press(receipt, R.id.order_utility_reminder_edit) != null);
        Activity reminder = AppHost.follow(receipt);
        // Saved with its defaults, which leads to the list whose texts are captured before any
        // edit.
        AppHost.press(reminder, R.id.utility_reminders_button_save);
        Activity list = AppHost.follow(reminder);
        // Captured before the edit; the assertFalse at the end uses it to show the list held the
        // saved reminder after the first save.
        List<String> saved = AppHost.visibleTexts(list);
        assertTrue(saved.toString(), AppHost.choose(list, "Water"));
        AppHost.press(list, R.id.utility_reminders_edit_day_row);
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the tenth row of the day picker, at position 9 with id 9, which the list must
        // then show as Day 10.
        days.performItemClick(days.getAdapter().getView(9, null, days), 9, 9);
        AppHost.settle();
        AppHost.press(list, R.id.utility_reminders_button_save);

        assertFalse(saved.toString(), saved.contains("You have no bill reminders yet"));
        List<String> edited = AppHost.visibleTexts(list);
        assertTrue(edited.toString(), edited.contains("Water") && edited.contains("Day 10 of each month"));
    }

    @Test
    public void aReminderOpenedFromAPaidBillsLinkIsSavedForThatBill() throws Exception {
        AbstractRecargaActivity home = (AbstractRecargaActivity) AppHost.startAsNewUser(s -> {});
        Order order = payWaterBill(home);
        // The reminder opens straight from the link carrying the paid order's id, with no receipt
        // in between.
        Activity reminder = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/user/utility-reminder?orderid=" + order.getOrderId())));
        AppHost.press(reminder, R.id.utility_reminders_edit_day_row);
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 4 is day 5, as the assertion below expects.
        days.performItemClick(days.getAdapter().getView(4, null, days), 4, 4);
        AppHost.settle();
        AppHost.press(reminder, R.id.utility_reminders_button_save);
        Activity list = AppHost.follow(reminder);

        List<String> saved = AppHost.visibleTexts(list);
        assertTrue(saved.toString(), saved.contains("Water") && saved.contains("Day 5 of each month"));
    }

    /** Pays a water bill with a saved card through the app's own services; returns its order. */
    @SuppressWarnings("unchecked")
    private static Order payWaterBill(AbstractRecargaActivity home) throws Exception {
        // The card has to be saved first, so that getCreditCards returns it as element 0.
        AppHost.saveCard("5500000000000004");
        NewShoppingCart newCart = new NewShoppingCart();
        // outcome takes each service call and its result is cast to the entity wanted; here the
        // bill id from the posted bar code goes into the cart.
        newCart.setBillId(((UtilityInfo) AppHost.outcome(home.userService.postBarCode(WATER_BILL, UtilityFragment.BarCodeType.BARCODE))).getId());
        NewOrder newOrder = new NewOrder();
        newOrder.setShoppingCart((ShoppingCart) AppHost.outcome(home.userService.postShoppingCart(newCart)));
        newOrder.setCreditCard(((List<CreditCard>) AppHost.outcome(home.userService.getCreditCards())).get(0));
        // The cart built from the bill and the saved card form the order that is posted.
        return (Order) AppHost.outcome(home.userService.postOrder(newOrder));
    }
}
