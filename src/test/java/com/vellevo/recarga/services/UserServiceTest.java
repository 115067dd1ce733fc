/*
 * Runs one call from each UserService group against the backend after startAsNewUser, and reads
 * each answer in its entity. Requests are counted per method and path to show that each call added
 * one request to the server. Every test reads the count before its call, so requests made during
 * the start don't affect the comparison. done() waits for each promise and fails the test on a
 * rejection. The last test follows the balance through the cache under each strategy.
 */
package com.vellevo.recarga.services;

import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService.Strategy;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.NewCard;
import com.vellevo.payments.android.model.Person;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewOrder;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.PINState;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.VerifyPhoneResponse;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's UserService, as its graph builds it once the device has joined, against the backend
 * stand-in: one call of each group makes its request and the caller reads the answer in its
 * entity; the request cache answers by its strategy.
 */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private UserService users;

    @Before
    public void startAsNewUser() throws Exception {
        // Starting as a new user joins the device, so every call below runs as a signed-in user.
        AppHost.startAsNewUser(text -> { });
        users = AppHost.userService();
    }

    @Test
    public void userAndProfile() throws Exception {
        int before = requests("PUT /api/users/me");
        // The answer is the updated user, so the new name can be read from it directly.
        User user = done(users.putUserName("Ana", "Souza"));

        assertEquals(before + 1, requests("PUT /api/users/me"));
        assertEquals("Ana", user.getFirstName());
    }

    @Test
    public void balanceBonusAndReferrals() throws Exception {
        int before = requests("POST /api/users/me/credit-requests");
        ShareData share = done(users.newCreditRequest("BRL", "55", "20", "Ana", null));

        assertEquals(before + 1, requests("POST /api/users/me/credit-requests"));
        // The amount 20 appears formatted as R$ 20,00 after the name, and the text embeds the
        // share's own URL.
        assertTrue(share.getText(), share.getText().startsWith("Ana, can you send me R$ 20,00 of credit?"));
        assertTrue(share.getText(), share.getText().contains(share.getUrl()));
    }

    @Test
    public void phones() throws Exception {
        int before = requests("POST /api/users/me/phone-verifications");
        VerifyPhoneResponse response = done(users.triggerVerifyCellPhone("11987654321"));

        assertEquals(before + 1, requests("POST /api/users/me/phone-verifications"));
        // The response echoes the number that was asked for.
        assertEquals("11987654321", response.getVerifiedNumber());
    }

    @Test
    public void cartsAndOrders() throws Exception {
        NewShoppingCart newCart = new NewShoppingCart();
        newCart.setCountryCode("BR");
        newCart.setCellNumber("11987654321");
        newCart.setPriceId(1L);
        newCart.setTopupMode(PreferencesService.TopupMode.BONUS);
        // With BONUS mode, the cart's total comes back as R$ 0,00.
        ShoppingCart cart = done(users.postShoppingCart(newCart));
        NewOrder newOrder = new NewOrder();
        newOrder.setShoppingCart(cart);
        Order order = done(users.postOrder(newOrder));

        assertEquals("R$ 0,00", cart.getTotalDescription());
        assertEquals(Order.State.ORDER_ACCEPTED, order.getState());
        // The order keeps the cart it was made from, matched by id.
        assertEquals(cart.getId(), order.getShoppingCart().getId());
    }

    @Test
    public void cardsGoThroughTheTokenizer() throws Exception {
        int tokenized = requests("POST /tokenizer/cards");
        int saved = requests("POST /api/users/me/creditcards");
        NewCard newCard = new NewCard();
        newCard.setNumber("4111111111111111");
        newCard.setExpiryDate("12/30");
        newCard.setSecurityCode("123");
        Person holder = new Person();
        holder.setName("Ana Souza");
        newCard.setCardholder(holder);
        // saveCard makes two requests, one to the tokenizer and one to save the card, and each is
        // counted below.
        Card card = done(users.saveCard(newCard));

        assertEquals(tokenized + 1, requests("POST /tokenizer/cards"));
        assertEquals(saved + 1, requests("POST /api/users/me/creditcards"));
        // The last four digits of 4111111111111111 give 1111.
        assertEquals("1111", card.getLast4());
        assertTrue(card.getToken(), card.getToken().startsWith("tok_"));
        // LOCAL_OR_REMOTE returns the saved card first in the list.
        assertEquals(card.getCustomerCardId(), done(users.getCards(Strategy.LOCAL_OR_REMOTE)).get(0).getCustomerCardId());
    }

    @Test
    public void offlinePayments() throws Exception {
        NewOfflinePayment newPayment = new NewOfflinePayment();
        newPayment.setAmount(30f);
        newPayment.setCurrency("BRL");
        newPayment.setCountry("BR");
        newPayment.setPaymentMethod("BOLETO_BANCARIO");
        int before = requests("POST /api/users/me/offline-payments");
        OfflinePayment payment = done(users.postNewOfflinePayment(newPayment));

        assertEquals(before + 1, requests("POST /api/users/me/offline-payments"));
        // The amount 30f comes back formatted as R$ 30,00.
        assertEquals("R$ 30,00", payment.getFormattedAmount());
        assertEquals("BOLETO_BANCARIO", payment.getPaymentMethod());
        assertEquals(2, payment.getPaymentInstructions().size());
    }

    @Test
    public void scheduledTopUps() throws Exception {
        ProgrammedTopUp programmedTopUp = new ProgrammedTopUp();
        programmedTopUp.setPriceId(3L);
        programmedTopUp.setCellNumber("11987654321");
        programmedTopUp.setTopupDay(5);
        ProgrammedTopUp saved = done(users.saveProgrammedTopUp(programmedTopUp));
        // The count is read after the save, so the GET counted is the listing's own: saving did
        // not leave a list for LOCAL_OR_REMOTE to answer from.
        int before = requests("GET /api/users/me/programmed-topups");
        List<ProgrammedTopUp> listed = done(users.getProgrammedTopUps(Strategy.LOCAL_OR_REMOTE));

        // The saved top-up with price id 3 reports its price as R$ 20,00.
        assertEquals("R$ 20,00", saved.getPrice());
        assertEquals(before + 1, requests("GET /api/users/me/programmed-topups"));
        assertEquals(saved.getId(), listed.get(0).getId());
    }

    @Test
    public void utilitiesAndTransport() throws Exception {
        int before = requests("POST /api/users/me/transport-cards");
        TransportProductsList products = done(users.addTransportCard("12345678", "Work", "bilhete"));

        assertEquals(before + 1, requests("POST /api/users/me/transport-cards"));
        // The type passed, bilhete, comes back in the product list together with a card id above
        // zero.
        assertEquals("bilhete", products.getCardType());
        assertTrue(products.getUserTransportCardid() > 0);
        // Products come in groups, and the first group holds two.
        assertEquals(2, products.getProducts().get(0).getProducts().size());
    }

    @Test
    public void pin() throws Exception {
        int before = requests("POST /api/users/me/pin");
        // postPIN's answer is not read; the state is fetched separately afterwards.
        done(users.postPIN("1234", null));

        assertEquals(before + 1, requests("POST /api/users/me/pin"));
        assertEquals(PINState.State.ACTIVATED, done(users.getPINState()).getState());
    }

    @Test
    public void appsStatsAndPush() throws Exception {
        int before = requests("GET /api/users/me/app-offers");
        // REMOTE goes to the server, hence the one request counted.
        List<AppOffer> offers = done(users.getAppOffers(Strategy.REMOTE));

        assertEquals(before + 1, requests("GET /api/users/me/app-offers"));
        assertEquals("com.example.game", offers.get(0).getPackageName());
    }

    @Test
    public void localOrRemoteReadsTheCacheWhileRefreshAndADirtyMarkAskTheServer() throws Exception {
        String path = "GET /api/users/me/balance";
        int before = requests(path);
        // REFRESH asks the server and fills the cache that the next read uses.
        BalanceSummary balance = done(users.getBalance(Strategy.REFRESH));
        assertEquals(before + 1, requests(path));
        assertEquals("R$ 0,00", balance.getFormattedAmount());

        // LOCAL_OR_REMOTE is answered from that cache, so the count stays at before + 1.
        assertEquals("R$ 0,00", done(users.getBalance(Strategy.LOCAL_OR_REMOTE)).getFormattedAmount());
        assertEquals(before + 1, requests(path));

        // The memory copy goes once the mark is on disk; then the stale entry answers at once and
        // the request that refreshes it follows.
        done(users.setBalanceDirty());
        AppHost.settle();
        done(users.getBalance(Strategy.LOCAL_OR_REMOTE));
        AppHost.settle();
        assertEquals(before + 2, requests(path));
    }

    private static int requests(String methodAndPath) throws Exception {
        // Returns the backend's count of requests for one method and path, such as "PUT
        // /api/users/me".
        return AppHost.backend().requests(methodAndPath);
    }

    /**
     * What the promise resolved with; a rejection fails the test.
     */
    @SuppressWarnings("unchecked")
    private static <T> T done(Promise<T, Throwable, Void> promise) throws InterruptedException {
        // outcome gives either the resolved value or the rejection, so isResolved decides which
        // one it is.
        Object outcome = AppHost.outcome(promise);
        if (!promise.isResolved()) {
            // A Throwable rejection becomes the error's cause, so its stack shows in the failure.
            throw new AssertionError("not resolved: " + outcome, outcome instanceof Throwable ? (Throwable) outcome : null);
        }
        // The cast is unchecked; T comes from the caller's promise type.
        return (T) outcome;
    }
}
