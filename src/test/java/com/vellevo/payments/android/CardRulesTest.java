/*
 * Tests the payments module's card rules under Robolectric. CardValidator checks numbers, brands
 * and expiry, and UICardValidator checks typed expiry and security codes and sets errors on the
 * views. CardAndSecurityCodeSelectorFragment offers saved cards and an add-card row in a spinner.
 * The selector tests run in a Host activity under TestApp, whose inject wires the selector with a
 * SavedCards service holding the test's cards, set by host() before the activity is built. The
 * last test checks that the Mexican states list repeats no code.
 */
package com.vellevo.payments.android;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdelio.android.lib.entities.StatesFactory;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.UserCanceledException;
import com.obvatia.android.util.Injector;
import com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment;
import com.vellevo.payments.android.model.AbstractCard;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.CardInfo;
import com.vellevo.payments.android.model.FakeAddCard;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.State;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.payments.android.util.UICardValidator;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = CardRulesTest.TestApp.class)
public class CardRulesTest {

    private static final String VISA = "4111111111111111";
    private static final String AMEX = "378282246310005";
    private static final String MASTERCARD = "5555555555554444";

    /**
     * With "999999" in the set, numbers starting with it pass isSyntacticallyValid whatever their
     * Luhn sum, yet getCardType finds no brand for them.
     */
    private final CardValidator validator = new CardValidator(Collections.singleton("999999"));

    @Test
    public void numbersAreCheckedByLengthLuhnAndBrand() {
        assertTrue(validator.isSyntacticallyValid(VISA));
        assertFalse("one digit changed breaks Luhn", validator.isSyntacticallyValid("4111111111111112"));
        assertFalse("too short", validator.isSyntacticallyValid("411111111111"));
        assertFalse("not digits", validator.isSyntacticallyValid("4111-1111-1111-1111"));
        assertTrue("a BIN that skips Luhn", validator.isSyntacticallyValid("9999991111111112"));

        assertEquals(AbstractCard.Brand.VISA, validator.getCardType(VISA).getBrand());
        assertEquals(AbstractCard.Brand.AMEX, validator.getCardType(AMEX).getBrand());
        assertEquals(AbstractCard.Brand.MASTERCARD, validator.getCardType(MASTERCARD).getBrand());
        assertNull("valid Luhn but no brand", validator.getCardType("9999991111111112"));

        // Given null for the set and only CardValidator.VISA, isValid accepts the Visa number and
        // turns down the well-formed MasterCard one.
        CardValidator visaOnly = new CardValidator(null, CardValidator.VISA);
        assertTrue(visaOnly.isValid(VISA));
        assertFalse(visaOnly.isValid(MASTERCARD));
    }

    @Test
    public void storedCardsExpireAfterTheirMonth() {
        // Expiry strings are built from the current month in "yyyy-MM" form, so the checks hold
        // whenever the test runs.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat yearMonth = new SimpleDateFormat("yyyy-MM");

        assertFalse("valid through its whole month", validator.isExpired(card(yearMonth.format(now.getTime()))));
        Calendar lastMonth = (Calendar) now.clone();
        lastMonth.add(Calendar.MONTH, -1);
        // One month back; Calendar.add rolls the year too, so a run in January tests the December
        // before.
        assertTrue(validator.isExpired(card(yearMonth.format(lastMonth.getTime()))));
        assertTrue("no date counts as expired", validator.isExpired(card(null)));
    }

    @Test
    public void typedExpiryAndSecurityCodeAreChecked() {
        Application context = RuntimeEnvironment.getApplication();
        UICardValidator ui = new UICardValidator(context, validator);
        Calendar now = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so +1 gives the typed month, e.g. 0 types "01"; year % 100
        // keeps the last two digits, padded by twoDigits.
        assertTrue(ui.validateExpiration(field(context, twoDigits(now.get(Calendar.MONTH) + 1)),
                field(context, twoDigits(now.get(Calendar.YEAR) % 100))));
        Calendar lastMonth = (Calendar) now.clone();
        lastMonth.add(Calendar.MONTH, -1);
        EditText month = field(context, twoDigits(lastMonth.get(Calendar.MONTH) + 1));
        EditText year = field(context, twoDigits(lastMonth.get(Calendar.YEAR) % 100));
        assertFalse("last month has expired", ui.validateExpiration(month, year));
        // A failed check leaves an error text on the month field, the year field or both.
        assertTrue(month.getError() != null || year.getError() != null);
        // There is no month 13, so the check fails and the month field gets the error.
        EditText badMonth = field(context, "13");
        assertFalse(ui.validateExpiration(badMonth, field(context, "99")));
        assertNotNull(badMonth.getError());

        // Receives the error text that validateCvc sets.
        TextView cvcError = new TextView(context);
        assertTrue(ui.validateCvc(field(context, "123"), cvcError));
        assertTrue("amex codes have four digits", ui.validateCvc(field(context, "1234"), cvcError));
        // Two digits are too few; five are too many.
        assertFalse(ui.validateCvc(field(context, "12"), cvcError));
        assertFalse(ui.validateCvc(field(context, "12345"), cvcError));
        // The last failed check left the no-cvc string resource in the error view.
        assertEquals(context.getString(R.string.shopping_cart_no_cvc_selected), cvcError.getText().toString());
    }

    @Test
    public void selectorOffersSavedCardsBeforeTheAddCardRow() {
        // Dated this month, so the validator does not count it as expired.
        Card saved = card(new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime()));
        saved.setCustomerCardId("7");
        Host host = host(Collections.singletonList(saved));
        Spinner cards = (Spinner) host.findViewById(R.id.shopping_cart_payment_method);

        // The saved card plus the add-card row.
        assertEquals(2, cards.getCount());
        assertSame(saved, cards.getSelectedItem());
        assertTrue(cards.getItemAtPosition(1) instanceof FakeAddCard);

        // With no code typed, the selector's promise is rejected with UserCanceledException
        // instead of resolving.
        assertTrue("a saved credit card needs its security code",
                result(host.selector.getCardAndSecurityCode()) instanceof UserCanceledException);
        ((EditText) host.findViewById(R.id.shopping_cart_cvc)).setText("123");
        // Works only because the promise has already settled; result asserts that.
        CardAndSecurityCode chosen = (CardAndSecurityCode) result(host.selector.getCardAndSecurityCode());
        assertSame(saved, chosen.getCard());
        assertEquals("123", chosen.getSecurityCode());

        // Choosing row 1 and idling the looper delivers the selection, after which the Host
        // callback has received the add-card row.
        cards.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue("picking the add-card row hands it over at once", host.chosen.getCard() instanceof FakeAddCard);
        assertNull(host.chosen.getSecurityCode());
    }

    @Test
    public void selectorWithoutSavedCardsStartsOnTheAddCardRow() {
        Host host = host(new ArrayList<Card>());
        Spinner cards = (Spinner) host.findViewById(R.id.shopping_cart_payment_method);

        // With no saved cards the spinner holds only the add-card row.
        assertEquals(1, cards.getCount());
        assertTrue(cards.getSelectedItem() instanceof FakeAddCard);
        CardAndSecurityCode chosen = (CardAndSecurityCode) result(host.selector.getCardAndSecurityCode());
        assertTrue(chosen.getCard() instanceof FakeAddCard);
        assertNull(chosen.getSecurityCode());
    }

    @Test
    public void eachMexicanStateOfACardholderHasItsOwnCode() {
        Set<String> codes = new HashSet<String>();
        // The states list for the country code "MX".
        List<State> states = StatesFactory.getInstance().getStatesForCountry("MX");
        for (State state : states) codes.add(state.getCode());

        // A HashSet drops repeats, so equal sizes mean no two states share a code.
        assertEquals(states.size(), codes.size());
    }

    /**
     * A Visa card ending in 1111 with the given expiry string, or with no date when it is null.
     */
    private static Card card(String expiryDate) {
        Card card = new Card();
        card.setExpiryDate(expiryDate);
        card.setLast4("1111");
        card.setBrand(AbstractCard.Brand.VISA);
        return card;
    }

    private static EditText field(android.content.Context context, String text) {
        EditText editText = new EditText(context);
        editText.setText(text);
        return editText;
    }

    /**
     * Pads to at least two digits: 3 gives "03", while 12 stays "12".
     */
    private static String twoDigits(int value) {
        return String.format("%02d", value);
    }

    /**
     * The cards service must be set before the activity is built, since TestApp reads it when
     * wiring. setup takes the Host through create, start and resume. The selector gets ALLOW_NEW
     * true, and commitNow adds it at once. Idling the looper then lets the card list's promise
     * callbacks and the spinner's fill run.
     */
    private static Host host(List<Card> savedCards) {
        ((TestApp) RuntimeEnvironment.getApplication()).cardsService = new SavedCards(savedCards);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle arguments = new Bundle();
        arguments.putBoolean(CardAndSecurityCodeSelectorFragment.ALLOW_NEW, true);
        host.selector.setArguments(arguments);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host.selector).commitNow();
        ShadowLooper.idleMainLooper();
        return host;
    }

    /**
     * The resolved value or the rejection of a promise that has already settled.
     */
    private static Object result(Promise<CardAndSecurityCode, Throwable, Void> promise) {
        // A one-slot array lets the callbacks write their value or rejection back from the
        // anonymous classes.
        final Object[] result = new Object[1];
        promise.then(new DoneCallback<CardAndSecurityCode>() {
            @Override
            public void onDone(CardAndSecurityCode value) {
                result[0] = value;
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable rejection) {
                result[0] = rejection;
            }
        });
        // Callbacks added to a settled promise run at once, so a promise that is not pending has
        // filled the slot before it is read.
        assertFalse(promise.isPending());
        return result[0];
    }

    /**
     * Hands the selector what the app's object graph would.
     */
    public static class TestApp extends Application implements Injector {
        /**
         * Set by host() before each Host is built.
         */
        CardsService cardsService;

        @Override
        public void inject(Object object) {
            // Same as an inject with no module.
            inject(object, null);
        }

        @Override
        public void inject(Object object, Class<?> module) {
            // Only a WiredSelector is wired; any other object passed in stays as it is.
            if (object instanceof WiredSelector) {
                ((WiredSelector) object).wire(cardsService, new PreferencesService(this, null) {
                });
            }
        }
    }

    public static class WiredSelector extends CardAndSecurityCodeSelectorFragment {
        /**
         * Fills the fragment's service fields directly. The cast makes null a Set, which picks the
         * one-argument CardValidator constructor, so this validator has no prefixes that pass
         * without Luhn.
         */
        void wire(CardsService cards, PreferencesService preferences) {
            cardsService = cards;
            preferencesService = preferences;
            cardValidator = new CardValidator((java.util.Set<String>) null);
        }
    }

    public static class Host extends FragmentActivity implements CardAndSecurityCodeSelector.Callback {
        /**
         * The fragment that host() adds, reachable from the tests as host.selector.
         */
        final WiredSelector selector = new WiredSelector();
        /**
         * The last card the selector handed over; null until onCardAndSecurityCode runs.
         */
        CardAndSecurityCode chosen;

        @Override
        public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
            chosen = cardAndSecurityCode;
        }

        @Override
        public void onFatalError(Throwable t) {
            // Any fatal error the selector reports fails the test.
            throw new AssertionError(t);
        }

        @Override
        public void onActionVisibilityChange(boolean visible) {
        }

        @Override
        public Promise<Void, Throwable, Void> onCardChanged(Card selected) {
            // Resolves at once, so a change of card goes ahead with no wait.
            return new DeferredObject<Void, Throwable, Void>().resolve(null);
        }
    }

    /**
     * Serves a fixed list of cards; the other operations throw UnsupportedOperationException, so a
     * test that reaches them fails.
     */
    private static class SavedCards implements CardsService {
        private final List<Card> cards;

        SavedCards(List<Card> cards) {
            this.cards = cards;
        }

        @Override
        public Promise<List<Card>, Throwable, Void> getCards(AbstractService.Strategy strategy) {
            // A new list on every call, so changes to what it returns leave the given list as it
            // was.
            return new DeferredObject<List<Card>, Throwable, Void>().resolve(new ArrayList<Card>(cards));
        }

        @Override
        public String getLocalSecurityCode(Card card) {
            // No stored code, so a saved card needs one typed into the security-code field.
            return null;
        }

        @Override
        public void setLocalSecurityCode(Card card, String securityCode) {
        }

        @Override
        public Promise<CardInfo, Throwable, Void> getCardInfo(String customerCardId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Promise<Void, Throwable, Void> deleteCard(Card card) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Promise<Card, Throwable, Void> saveCard(CardAndSecurityCode cardAndSecurityCode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Promise<Card, Throwable, Void> saveCard(NewCard newCard) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Promise<Card, Throwable, Void> updateCardExpiration(Card card, String year, String month) {
            throw new UnsupportedOperationException();
        }
    }
}
