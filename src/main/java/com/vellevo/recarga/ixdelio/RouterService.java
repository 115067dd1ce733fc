/*
 * Routes the ixdelio shopping screens into the recarga app by building Intents for the home, cart,
 * receipt, offline-payment and external-app screens, and by turning login into a chain of
 * jdeferred promises. Login reuses an existing session; otherwise it logs in with the stored
 * connected email, creates an account when the profile lookup answers 404, and then joins the
 * payment customer once. The class listens to the recarga authentication service, so a recarga
 * logout also ends the library session. Some routes are handed to the recarga RouterService, and
 * two preference services are kept apart: the recarga one holds identity and country, this
 * package's one holds the token, the joined flag and JSON.
 */
package com.vellevo.recarga.ixdelio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.VolleyError;
import com.ixdelio.android.lib.ChooseCityActivity;
import com.ixdelio.android.lib.entities.CountriesFactory;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.NewOrder;
import com.ixdelio.android.lib.entities.UserProfile;
import com.ixdelio.android.lib.services.ShoppingSession;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.AuthenticationService;
import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.activity.OffersActivity;
import com.vellevo.recarga.activity.OfflinePaymentInstructionsActivity;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.PaymentInstruction;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.entities.WaitingList;
import com.vellevo.recarga.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdeferred.Promise;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;

@Singleton
public class RouterService extends com.ixdelio.android.lib.services.RouterService implements AuthenticationService.Listener {

    /**
     * Request code for the city chooser; isRoutedRequestCode reports it so that activity's result
     * comes back through this router.
     */
    private static final int CHOOSE_CITY = 40000;
    /**
     * This package's preferences: the payment-joined flag, the access token and JSON serialisation
     * of entities for intent extras.
     */
    @Inject
    PreferencesService preferencesService;
    private final com.vellevo.recarga.services.PreferencesService recargaPreferenceService;
    private final com.vellevo.recarga.services.AuthenticationService recargaAuthenticationService;
    private final com.vellevo.recarga.services.UserService recargaUserService;
    @Inject
    UsersService usersService;
    @Inject
    com.vellevo.recarga.services.RouterService recargaRouterService;
    @Inject
    ShoppingSession shoppingSession;

    /**
     * Registers this router with the recarga authentication service so onChange runs on its state
     * changes; the recargaRouterService assignment is repeated later by field injection from the
     * same binding.
     */
    @Inject
    public RouterService(com.vellevo.recarga.services.PreferencesService recargaPreferenceService, com.vellevo.recarga.services.AuthenticationService recargaAuthenticationService, com.vellevo.recarga.services.RouterService recargaRouterService, com.vellevo.recarga.services.UserService recargaUserService) {
        this.recargaPreferenceService = recargaPreferenceService;
        this.recargaAuthenticationService = recargaAuthenticationService;
        this.recargaUserService = recargaUserService;
        this.recargaRouterService = recargaRouterService;
        recargaAuthenticationService.addListener(this);
    }

    @Override
    public Intent getShoppingHomeIntent(Activity activity, Uri data) {
        Intent intent = new Intent(activity, OffersActivity.class);
        // A null Uri leaves the intent without data instead of setting it to null.
        if (data != null) {
            intent.setData(data);
        }
        return intent;
    }

    @Override
    public Intent getCouponsIntent(Activity activity) {
        return getShoppingHomeIntent(activity);
    }

    @Override
    public Promise<Void, Throwable, Void> startChooseCountryActivity(Activity activity) {
        boolean supportedCountry = false;
        // The stored code is compared with each supported country's code by exact string equality,
        // so a null stored code matches nothing.
        String countryCode = recargaPreferenceService.getCountryCode();
        for (Country country : CountriesFactory.getInstance().getCountries()) {
            if (country.getCode().equals(countryCode)) {
                supportedCountry = true;
                break;
            }
        }
        // For a supported country the city chooser opens for that country under CHOOSE_CITY; any
        // other code, a null one, or an empty country list falls back to the superclass country
        // flow.
        if (supportedCountry) {
            Intent intent = new Intent(activity, ChooseCityActivity.class);
            intent.putExtra("com.ixdelio.lib.android.COUNTRY_CODE", countryCode);
            return startActivityForResult(activity, intent, CHOOSE_CITY);
        } else {
            return super.startChooseCountryActivity(activity);
        }
    }

    @Override
    public Promise<Void, Throwable, Void> startLoginActivity(Activity activity, boolean addIntentFilters,
                                                                String source) {
        // This pipe runs only when login resolves; a login failure skips it, and the returned
        // promise fails with the same error.
        return doStartLoginActivity(activity, addIntentFilters, source).then(new DonePipe<Void, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(Void result) {
                // The joined flag is set only after joinCustomer succeeds, so a failed join leaves
                // it false and the next login tries again; when the flag is already true, an
                // immediately resolved promise keeps the return type the same.
                if (!preferencesService.isPaymentJoined()) {
                    return usersService.joinCustomer(recargaPreferenceService.getUserId()).then(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            preferencesService.setPaymentJoined(true);
                        }
                    });
                } else {
                    return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
                }

            }
        });
    }

    private Promise<Void, Throwable, Void> doStartLoginActivity(Activity activity, boolean addIntentFilters,
                                                                String source) {
        // The promise is declared raw because the branches build promises of different declared
        // types, and each is resolved with null or rejected.
        Promise result;
        // When a session already exists, the promise resolves at once with no profile lookup or
        // account creation.
        if (authenticationService.isLogged()) {
            result = new org.jdeferred.impl.DeferredObject<AuthenticationService.State, Throwable, Void>().resolve(null);
        } else {
            final String connectedEmail = recargaPreferenceService.getConnectedEmail();
            if (connectedEmail != null) {
                // Maps the library's State result to Void, so auto-login and account creation end
                // with the same promise type as the other branches.
                final org.jdeferred.DoneFilter<AuthenticationService.State, Void> doneFilter =
                        new org.jdeferred.DoneFilter<AuthenticationService.State, Void>() {
                            @Override
                            public Void filterDone(AuthenticationService.State arg0) {
                                return null;
                            }
                        };

                // The profile is looked up first: success means the account exists, so email
                // auto-login follows; a failure decides whether an account is created.
                result = authenticationService.getUserProfile(connectedEmail).then(
                        new DonePipe<UserProfile, Void, Throwable, Void>() {

                            @Override
                            public Promise<Void, Throwable, Void> pipeDone(UserProfile result) {
                                return authenticationService.autoLoginEmail(connectedEmail).then(doneFilter);
                            }
                        }, new FailPipe<Throwable, Void, Throwable, Void>() {
                            // Create a brand new empty account
                            @Override
                            public Promise<Void, Throwable, Void> pipeFail(Throwable error) {
                                // Only a VolleyError that carries a response with status 404 leads
                                // to account creation; a missing response, any other status or a
                                // non-Volley error is passed on unchanged as a rejection.
                                if (error instanceof VolleyError) {
                                    VolleyError volleyError = (VolleyError) error;
                                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                        return createNewAccount(connectedEmail, doneFilter);
                                    }
                                }
                                return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().reject(error);
                            }
                        });
            } else {
                // With no stored connected email there is nobody to log in, so the case is tracked
                // and the promise is rejected.
                trackingService.error("Login", "null == connectedEmail");
                result = new org.jdeferred.impl.DeferredObject<AuthenticationService.State, Throwable, Void>().reject(new RuntimeException(
                        "null == connectedEmail"));
            }
        }

        return result;
    }

    /**
     * Stored user data are used as they are, including their own email, and connectedEmail is
     * ignored in that case; without stored data, the recarga user is fetched and combined with
     * connectedEmail.
     */
    private Promise<Void, Throwable, Void> createNewAccount(final String connectedEmail, final org.jdeferred.DoneFilter<AuthenticationService.State, Void> doneFilter) {
        LoginResponse.UserData userData = recargaPreferenceService.getUserData();
        if (userData != null) {
            return createNewAccount(userData, doneFilter);
        } else {
            // If fetching the user fails, the rejection passes straight through and no account is
            // created.
            return recargaUserService.getUser(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DonePipe<User, Void, Throwable, Void>() {
                @Override
                public Promise<Void, Throwable, Void> pipeDone(User result) {
                    final LoginResponse.UserData userData = new LoginResponse.UserData();
                    userData.setEmail(connectedEmail);
                    userData.setFirst_name(result.getFirstName());
                    userData.setLast_name(result.getLastName());
                    return createNewAccount(userData, doneFilter);
                }
            });
        }
    }

    /**
     * Each call makes a fresh random UUID string as the password and neither stores nor returns
     * it; the account request resolves through doneFilter to null.
     */
    private Promise<Void, Throwable, Void> createNewAccount(LoginResponse.UserData userData,
                                                            org.jdeferred.DoneFilter<AuthenticationService.State, Void> doneFilter) {
        String email = userData.getEmail();
        String firstName = userData.getFirst_name();
        String lastName = userData.getLast_name();
        String password = UUID.randomUUID().toString();

        return authenticationService.createAccount(firstName, lastName, email, password).then(doneFilter);
    }

    /**
     * Opens the app's own URI when its package is installed and its download URI otherwise; either
     * way it records a Nav event under the given tracking label before starting the view intent.
     */
    public Promise<Void, Throwable, Void> startExternalApp(Activity activity,
                                                           AppOffer offer,
                                                           String tracking) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Utils.isPackageInstalled(activity, offer.getPackageName())) {
            intent.setData(Uri.parse(offer.getOpenUri()));
            trackingService.event("Nav", tracking, "download");
        } else {
            intent.setData(Uri.parse(offer.getDownloadUri()));
            trackingService.event("Nav", tracking, "open");
        }

        // FLAG_ACTIVITY_NEW_TASK lets the view intent start outside this app's task, and the
        // clear-when-reset flag drops that activity when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return startActivity(activity, intent);
    }

    /**
     * The passed state is ignored and both services are queried, so only a recarga logout that
     * finds a live library session triggers a library logout; a library logout is not mirrored
     * back to recarga.
     */
    @Override
    public void onChange(AuthenticationService.State state) {
        // One way logout: follow the recarga account when it logs out
        if (!recargaAuthenticationService.isLogged() && authenticationService.isLogged()) {
            authenticationService.logout(null);
        }
    }

    /**
     * Adds a credit-card flag to the superclass cart intent; if either the base intent or the
     * waiting-list fetch fails, the returned promise fails and no intent is produced.
     */
    @Override
    public Promise<Intent, Throwable, Void> getShoppingCartIntent(Activity activity, Item item, Integer quantity) {
        trackingService.event("Nav", "TryShoppingCart", "inapp");
        return super.getShoppingCartIntent(activity, item, quantity).then(new DonePipe<Intent,
                Intent, Throwable, Void>() {
            @Override
            public Promise<Intent, Throwable, Void> pipeDone(final Intent intent) {
                return recargaUserService.getShoppingWaitingList(AbstractService.Strategy.LOCAL_OR_REMOTE).then
                        (new org.jdeferred.DoneFilter<WaitingList, Intent>() {
                            @Override
                            public Intent filterDone(WaitingList result) {
                                // The flag is true when the waiting list is live or the
                                // ShoppingCreditCard A/B test is on; for example, a waiting list
                                // that is not live still enables the flag when the test is on.
                                intent.putExtra("com.ixdelio.lib.android.SHOPPING_CREDIT_CARD",
                                        result.isLive() || recargaPreferenceService.abTest("ShoppingCreditCard"));
                                return intent;
                            }
                        });
            }
        });
    }

    @Override
    public Promise<Void, Throwable, Void> startReceiptActivity(final Activity activity, NewOrder order) {
        // Turns the callback style of postShoppingOrder into a promise the caller can wait on; it
        // resolves with null, not with the order.
        final Deferred<Void, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>();
        recargaUserService.
                postShoppingOrder(preferencesService.getAccessToken(), order).
                done(new DoneCallback<Order>() {
                    @Override
                    public void onDone(Order recargaOrder) {
                        // The pending cart is cleared only after the order is accepted and before
                        // the receipt opens, so a failed post keeps the cart.
                        shoppingSession.clearPendingShoppingCart();
                        recargaRouterService.startReceiptActivity(activity, recargaOrder);
                        deferred.resolve(null);
                    }
                }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable e) {
                // The recarga router handles the error first, and the rejection then reaches the
                // caller.
                recargaRouterService.handleShoppingCarErrors(e, activity, false);
                deferred.reject(e);
            }
        });

        return deferred.promise();
    }

    public Promise<Void, Throwable, Void> startReceiptActivity(Activity activity, com.ixdelio.android.lib.entities.Order result) {
        Intent intent = new Intent(activity, com.ixdelio.android.lib.ReceiptActivity.class);
        // The order JSON is stored under the Order class's fully qualified name, and the receipt
        // screen has to read it back with that same key.
        intent.putExtra(com.ixdelio.android.lib.entities.Order.class.getName(), preferencesService.toJson(result));
        return startActivity(activity, intent);
    }

    public Promise<Void, Throwable, Void> startOfflineInstructionsActivity(Activity activity,
                                                                           com.ixdelio.android.lib.entities
                                                                                   .Order order) {
        OfflinePayment offlinePayment = new OfflinePayment();

        List<PaymentInstruction> paymentInstructions = new ArrayList<PaymentInstruction>();
        // Each library instruction is copied field by field (id, name, value) into the recarga
        // type; an order with no instructions gives an empty list.
        for (com.ixdelio.android.lib.entities.Order.PaymentInstruction instruction : order.getInstructions()) {
            PaymentInstruction paymentInstruction = new PaymentInstruction();
            paymentInstruction.setId(instruction.getId());
            paymentInstruction.setName(instruction.getName());
            paymentInstruction.setValue(instruction.getValue());
            paymentInstructions.add(paymentInstruction);
        }
        offlinePayment.setPaymentInstructions(paymentInstructions);

        // The payment carries the order's total and currency, with the fixed BOLETO_BANCARIO
        // method and the SHOPPING reason.
        NewOfflinePayment recarga = new NewOfflinePayment();
        recarga.setAmount(order.getTotalAmount());
        recarga.setCurrency(order.getCurrency());
        recarga.setPaymentMethod("BOLETO_BANCARIO");
        recarga.setReason("SHOPPING");
        offlinePayment.setNewOfflinePayment(recarga);

        Intent intent = new Intent(activity, OfflinePaymentInstructionsActivity.class);
        intent.putExtra(OfflinePaymentInstructionsActivity.EXTRA_ENTITY, preferencesService.toJson(offlinePayment));
        intent.putExtra(OfflinePaymentInstructionsActivity.EXTRA_IS_NEW, true);
        return startActivity(activity, intent);
    }

    @Override
    public boolean isRoutedRequestCode(int requestCode) {
        // Keeps every request code the superclass routes and adds CHOOSE_CITY.
        return super.isRoutedRequestCode(requestCode) || requestCode == CHOOSE_CITY;
    }

    @Override
    public void startRechargeStartActivity(Activity activity, boolean isRootActivity) {
        // The recharge start screen and web pages are both handed to the recarga router instead of
        // the library's own screens.
        recargaRouterService.startRechargeStartActivity(activity, isRootActivity);
    }

    @Override
    public void startWebActivity(Activity activity, String url) {
        recargaRouterService.startUrlRedirectActivity(activity, url, true);
    }
}
