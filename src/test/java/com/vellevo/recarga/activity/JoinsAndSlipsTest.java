/*
 * Installs a test contacts provider, AddressBook, whose rows come from a static array that
 * addressBook fills. It then checks the SMS invite's recipient, area-code completion for an
 * Argentine contact, single listing of providers, the card count passed on when adding a transport
 * card, and the utilities links. The class runs on a tall screen so every list row is laid out and
 * can be found by its text. The contacts tests set the array and register the provider before
 * starting the user, so the app's queries see those rows.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where the jobs cross the joins mended without a test: the contacts an SMS invite goes to, the
 * area-code bounds of a top-up from the address book, the providers offered for a number, the card
 * count the transport list hands on, and the utilities links.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so every row of the short lists here is on show.
@Config(qualifiers = "h1000dp")
public class JoinsAndSlipsTest {

    /**
     * The device's address book: each person has one mobile number.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric builds reads what addressBook stored;
         * each entry is a name then a number. It is empty by default, which gives an empty cursor.
         */
        static String[][] people = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the requested columns exist; the row builder's add(column, value) skips names
            // that are not in the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI outside the phone-number table, such as a plain contacts query, returns no
            // rows.
            if (!uri.getPath().startsWith(Phone.CONTENT_URI.getPath())) return cursor;
            for (int i = 0; i < people.length; i++) {
                // Ids and lookup keys count from 1: the second person gets id 2 and key person2,
                // and every number is typed mobile.
                cursor.newRow().add(Phone.CONTACT_ID, i + 1).add(Phone.DISPLAY_NAME, people[i][0]).add(Phone.NUMBER, people[i][1])
                        .add(Phone.TYPE, Phone.TYPE_MOBILE).add(Phone.LOOKUP_KEY, "person" + (i + 1));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert, delete and update store nothing and report no
            // change.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void addressBook(String[]... people) {
        AddressBook.people = people;
        // Registers under the contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    private static Activity link(String path) throws Exception {
        return AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app" + path)));
    }

    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    @Test
    public void anSmsInviteGoesToTheContactLeftChosen() throws Exception {
        addressBook(new String[]{"Ana Lima", "+55 11 98765-4321"}, new String[]{"Bruno Reis", "+55 21 99876-5432"});
        AppHost.smsService();
        AppHost.startAsNewUser(s -> {});
        Activity contacts = link("/user/discounts/sms");
        // The screen opens with every contact chosen; the user unticks Ana.
        assertTrue(show(contacts), AppHost.choose(contacts, "Ana Lima"));
        assertTrue(show(contacts), AppHost.pressText(contacts, "Send (1)"));

        // Only the last multipart message is checked, and it must go to Bruno.
        assertEquals("+55 21 99876-5432", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(show(contacts), contacts.isFinishing());
    }

    @Test
    public void aContactsNumberWithoutItsAreaCodeIsCompletedFirstAndOneWithItIsToppedUp() throws Exception {
        // Lucia's local number has no area code, where Argentina asks for 2 to 4 digits.
        addressBook(new String[]{"Lucia Gomez", "4567-8901"}, new String[]{"Mateo Ruiz", "+54 9 11 2345-6789"});
        // SIM country "ar" puts the app on Argentine numbering.
        shadowOf((TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ar");
        AbstractRecargaActivity home = (AbstractRecargaActivity) AppHost.startAsNewUser(s -> {});
        // Turns the new search flow on before the top-up link is opened.
        home.preferencesService.overrideAb("RechargeNewSearch", true);
        Activity topUp = link("/topup");
        AppHost.choose(topUp, "Lucia Gomez");
        // Both contacts are chosen on the same topUp screen; each follow returns the screen that
        // choice started.
        Activity completion = AppHost.follow(topUp);
        AppHost.choose(topUp, "Mateo Ruiz");
        Activity providers = AppHost.follow(topUp);

        assertEquals(show(completion), NewPhoneActivity.class, completion.getClass());
        assertEquals(show(providers), ProvidersActivity.class, providers.getClass());
        assertTrue(show(providers), AppHost.visibleTexts(providers).contains("Personal"));
    }

    @Test
    public void aProviderWithSeveralPriceGroupsForTheNumberIsOfferedOnce() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity providers = link("/topup/providers?cell_number=11987654321");

        List<String> texts = AppHost.visibleTexts(providers);
        assertEquals(show(providers), ProvidersActivity.class, providers.getClass());
        // Collections.frequency counts exact matches; each provider name must appear once, however
        // many price groups it has.
        for (String name : new String[]{"Vivo", "Claro", "TIM"}) assertEquals(show(providers), 1, Collections.frequency(texts, name));
    }

    @Test
    public void addingACardFromTheTransportListCountsTheCardsListed() throws Exception {
        AppHost.startAsNewUser(s -> {});
        Activity intro = link("/transport");
        AppHost.press(intro, R.id.transport_continue_button);
        Activity add = AppHost.follow(intro);
        AppHost.type(add, R.id.transport_card_number, "12345678");
        AppHost.press(add, R.id.transport_add_card_button);
        // The first screen after adding is passed over; the card list is the second.
        AppHost.follow(add);
        Activity cards = AppHost.follow(add);
        AppHost.press(cards, R.id.floating_button);

        Intent another = shadowOf(cards).getNextStartedActivity();
        assertEquals(show(cards), TransportAddCardActivity.class.getName(), another.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, another.getAction());
        // The default of -1 makes a missing extra fail; after one card is added the count must be
        // 1.
        assertEquals(1, another.getIntExtra("cardsCount", -1));
    }

    @Test
    public void theUtilitiesFeaturesAndSupportedLinksOpenTheirOwnScreens() throws Exception {
        AppHost.startAsNewUser(s -> {});

        assertEquals(UtilitiesInterstitialActivity.class, link("/utilities_features").getClass());
        assertEquals(SupportedUtilitiesActivity.class, link("/utilities_supported").getClass());
    }
}
