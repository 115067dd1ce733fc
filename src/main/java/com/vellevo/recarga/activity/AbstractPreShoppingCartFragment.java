/*
 * Base for fragments that build a new shopping cart, submit it and open the shopping cart activity
 * with the cart the server returns. In offline mode the cart is posted directly. Otherwise it is
 * posted after the credit card list preloaded by loadData arrives, and that list is fetched again
 * if the earlier request failed. Discount coupon failures resend the same cart. Any other failure
 * stops the progress indicator and lets routerService offer a full retry.
 */
package com.vellevo.recarga.activity;

import javax.inject.Inject;

import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.Utils;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public abstract class AbstractPreShoppingCartFragment extends AbstractRecargaFragment {

    @Inject
    protected ErrorService errorService;

    protected PreferencesService.TopupMode topupMode;

    /**
     * Set only by loadData; it stays null, and nothing is waited for, when loadData never ran or
     * the mode skipped the preload.
     */
    private Promise<List<CreditCard>, Throwable, Void> creditCardsPromise;

    protected void loadData() {
        if(preloadCreditCards()) {
            this.creditCardsPromise = userService.getCreditCards();
        }
    }

    protected void save() {
        startProgress();
        final NewShoppingCart newShoppingCart = getNewShoppingCart();
        save(newShoppingCart, new  FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // Is discount coupon problem?
                if (Utils.checkDiscountCoupon(result, newShoppingCart, errorService, preferencesService, userService)) {
                    // When the coupon check handles the error, the same cart is resent with this
                    // same callback, so further coupon errors are retried the same way.
                    save(newShoppingCart, this);
                } else {
                    stopProgress();
                    routerService.onShoppingFlowError(result, getActivity())
                            .done(new DoneCallback<Boolean>() {
                                @Override
                                public void onDone(Boolean retry) {
                                    // A true answer rebuilds the cart through getNewShoppingCart
                                    // and runs the whole flow again, progress indicator included.
                                    if (retry) {
                                        AbstractPreShoppingCartFragment.this.save();
                                    }
                                }
                            });
                }
            }
        });
    }

    private void save(final NewShoppingCart newShoppingCart, final FailCallback<Throwable> failCallback) {
        if (isOfflineTopupMode()) {
            // Offline failures go straight to errorService, so the coupon retry and the retry
            // prompt do not apply to this branch.
            userService.postOfflineShoppingCart(newShoppingCart)
                    .then(new DoneCallback<ShoppingCart>() {
                        @Override
                        public void onDone(ShoppingCart result) {
                            routerService.startShoppingCartActivity(getActivity(), result);
                        }
                    }, errorService);
        } else {
            final DoneCallback<List<CreditCard>> creditCardsCallback = new DoneCallback<List<CreditCard>>() {
                @Override
                public void onDone(List<CreditCard> result) {
                    // The card list itself is ignored; waiting for it only orders the cart post
                    // after the preload.
                    userService.postShoppingCart(newShoppingCart)
                            .then(new DoneCallback<ShoppingCart>() {
                                @Override
                                public void onDone(ShoppingCart result) {
                                    // AB test: remember last shopping cart for utility payments
                                    if (newShoppingCart.isUtility() && preferencesService.abTest("ReuseLastNewShoppingCart")) {
                                        preferencesService.setLastNewShoppingCart(result);
                                    }
                                    routerService.startShoppingCartActivity(getActivity(), result);
                                }
                            }, failCallback);
                }
            };

            if (creditCardsPromise != null && preloadCreditCards()) {
                // Reload credit cards if the earlier request was rejected
                if (creditCardsPromise.isRejected()) {
                    creditCardsPromise = userService.getCreditCards();
                }
                // Waits for the preload, or for the new request that replaced a rejected one; a
                // rejection goes to failCallback, whose coupon check and retry prompt then apply.
                creditCardsPromise.then(creditCardsCallback, failCallback);
            }

            else {
                // Without a preload the cart is posted at once.
                creditCardsCallback.onDone(null);
            }
        }
    }

    protected boolean preloadCreditCards() {
        return !preferencesService.isOfflineTopupMode() &&
               !preferencesService.isBonusTopupMode();
    }

    /**
     * Uses the mode captured in topupMode, which stays null unless a subclass sets it, while
     * isOfflineTopupMode queries the preferences on each call.
     */
    protected boolean isOffline() {
        return topupMode == PreferencesService.TopupMode.OFFLINE;
    }

    protected boolean isOfflineTopupMode() {
        return preferencesService.isOfflineTopupMode();
    }

    protected boolean isBonusTopupMode() {
        return preferencesService.isBonusTopupMode();
    }

    protected NewShoppingCart getNewShoppingCart() {
        // save calls this, so every subclass that saves must override it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".getNewShoppingCart");
    }
}
