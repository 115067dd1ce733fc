/*
 * Drives the app through Robolectric to check three hand-offs between screens. A contact picked in
 * the address book fills the phone form. A postal code looked up in the profile, and a CPF that
 * passes its check, are saved and shown on the personal information screen. A coupon from a left
 * cart returns as a banner on home once cached answers are cleared. Each test starts a new user
 * through AppHost, walks the screens with follow, press and type, and asserts on the texts a
 * screen shows.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens that other screens open for one step: the address book for the phone form, the
 * address finder and form for the profile, and the coupon banner on home.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndAddressJobsTest {

    private static Activity link(String path) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app" + path)));
    }

    /**
     * Assertion messages get the class name followed by the visible texts, or "null" when no
     * activity was reached, so a failure shows where the flow stopped.
     */
    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    /**
     * The device's contacts: one phone row (data id 7) of Maria Souza.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection, so every column asked for exists;
            // for any id other than 7 the cursor stays empty.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only data row 7, the URI the test hands back from the picker, yields a row.
            if (ContentUris.parseId(uri) == 7) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Every requested column except the phone number column gets the contact's
                    // name, whatever its key.
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? "(11) 98765-4321" : "Maria Souza";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a phone item, so the app treats the picked URI as a phone
            // data row.
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactPickedFromTheAddressBookFillsThePhoneForm() throws Exception {
        // Registered under the contacts authority before the app starts, so the address book's
        // query for the picked URI reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity home = AppHost.startAsNewUser(s -> { });
        AppHost.press(home, R.id.home_floating_button);
        Activity phone = AppHost.follow(home);
        AppHost.press(phone, R.id.phone_address_book);
        // Peeked rather than consumed, so follow can still open the address book; the intent is
        // kept to deliver the book's result to the phone screen later.
        Intent toBook = shadowOf(phone).peekNextStartedActivity();
        Activity book = AppHost.follow(phone);
        assertEquals(show(book), AddressBookActivity.class, book.getClass());

        // The system's contact picker answers with the phone row the user taps.
        Intent pick = shadowOf(book).getNextStartedActivityForResult().intent;
        // Answers with data row 7, the only id for which Contacts returns a row.
        shadowOf(book).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 7)));
        AppHost.settle();
        assertTrue(show(book), book.isFinishing());
        // The book's result is handed to the phone screen by hand, under the intent that started
        // the book.
        shadowOf(phone).receiveResult(toBook, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        AppHost.settle();

        // The number "(11) 98765-4321" is expected split into area code 11 and the nine digits
        // 987654321 in the form.
        assertTrue(show(phone), AppHost.visibleTexts(phone).containsAll(Arrays.asList("11", "987654321")));
    }

    @Test
    public void theProfileFindsTheAddressOfAPostalCodeAndKeepsItWhenTheCheckedCpfIsSaved() throws Exception {
        Activity home = AppHost.startAsNewUser(s -> { });
        AppHost.pickDrawerItem(home, R.id.action_settings);
        AppHost.pressText(home, "Personal information");
        Activity personal = AppHost.follow(home);
        AppHost.press(personal, R.id.personal_information_address_row);
        Activity profile = AppHost.follow(personal);
        assertEquals(show(profile), UserProfileActivity.class, profile.getClass());

        AppHost.type(profile, R.id.address_finder_zipcode, "01310-100");
        AppHost.press(profile, R.id.address_finder_search);
        // The search fills street, district, city and state from the postal code alone.
        assertTrue(show(profile), AppHost.visibleTexts(profile).containsAll(Arrays.asList("Avenida Paulista", "Bela Vista", "São Paulo", "SP")));
        AppHost.type(profile, R.id.address_number, "1578");
        AppHost.press(profile, R.id.next_button);

        // Pressing next saves and closes the profile. The reopened personal screen must show the
        // address as one four-line block: street and number, district, city and state, then postal
        // code.
        assertTrue(show(profile), profile.isFinishing());
        AppHost.pressText(home, "Personal information");
        personal = AppHost.follow(home);
        assertTrue(show(personal), AppHost.visibleTexts(personal).contains("Avenida Paulista, 1578\nBela Vista\nSão Paulo - SP\n01310-100"));

        // The document is a CPF: a number that fails its check digits is refused.
        AppHost.press(personal, R.id.personal_information_document_row);
        Activity document = AppHost.follow(personal);
        // Eleven digits whose check digits fail, so the screen stays open with "Invalid CPF".
        AppHost.type(document, R.id.document, "12345678900");
        AppHost.press(document, R.id.next_button);
        assertTrue(show(document), !document.isFinishing() && AppHost.visibleTexts(document).contains("Invalid CPF"));
        // These digits pass the check, so the screen saves and finishes.
        AppHost.type(document, R.id.document, "52998224725");
        AppHost.press(document, R.id.next_button);
        assertTrue(show(document), document.isFinishing());

        // Both texts are checked, proving that saving the document did not drop the saved address.
        AppHost.pressText(home, "Personal information");
        personal = AppHost.follow(home);
        assertTrue(show(personal), AppHost.visibleTexts(personal).containsAll(Arrays.asList("52998224725",
                "Avenida Paulista, 1578\nBela Vista\nSão Paulo - SP\n01310-100")));
    }

    @Test
    public void homeShowsTheCouponOfALeftCartAndItsBannerOpensTheTopUp() throws Exception {
        AppHost.startAsNewUser(s -> { });
        // The coupon arrives as the discount_coupon query parameter of the prices link, together
        // with the number and the mode.
        Activity providers = link("/topup/prices?cell_number=11987654321&topup_mode=default&discount_coupon=BEMVINDO");
        AppHost.choose(providers, "Vivo");
        Activity prices = AppHost.follow(providers);
        AppHost.choose(prices, "R$ 10,00");
        AbstractRecargaActivity cart = (AbstractRecargaActivity) AppHost.follow(prices);
        assertTrue(show(cart), AppHost.visibleTexts(cart).contains("BEMVINDO"));

        // The user leaves the cart and comes home later, once the answers the app keeps for some
        // minutes (the coupon's among them) have run out.
        AppHost.outcome(cart.userService.clearCache());
        // Home is started through the router from the cart, so follow(cart) finds it.
        cart.routerService.startHomeActivity(cart);
        AppHost.settle();
        Activity home = AppHost.follow(cart);
        assertTrue(show(home), AppHost.visibleTexts(home).containsAll(Arrays.asList("Welcome coupon", "10% off your top-up")));
        // The banner is expected to open the phone screen, where a top-up starts.
        AppHost.press(home, R.id.advice_discount);
        Activity phone = AppHost.follow(home);

        assertEquals(show(phone), PhoneActivity.class, phone.getClass());
    }
}
