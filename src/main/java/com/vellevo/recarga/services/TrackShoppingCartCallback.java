/*
 * Once the general context is available, reports a completed order's shopping cart to analytics.
 * The tracking service gets one transaction plus one entry per cart item, and AppsFlyer, AdWords
 * and Facebook are notified as well. Amounts and items come from the owning task's cart and order,
 * while the context supplies the currency and decides, per network, whether a new user's order is
 * attributable. Nothing is reported when the cart has no total, and any exception is sent to the
 * tracking service instead of being thrown.
 */
package com.vellevo.recarga.services;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.facebook.FacebookHelper;

import org.jdeferred.DoneCallback;

class TrackShoppingCartCallback implements DoneCallback<GeneralContext> {

    private final TrackOrderTask outer;

    TrackShoppingCartCallback(TrackOrderTask outer) {
        this.outer = outer;
    }

    @Override
    public void onDone(GeneralContext generalContext) {
        try {
            String currency = generalContext.getConfig().getCurrencyISOCode();
            if (outer.cart.getTotal() != null) {
                float total = outer.userService.trackingService.safeParseAmount(outer.cart.getTotal().getAmount(), currency, 0f);
                outer.userService.trackingService.transaction(Long.toString(outer.cart.getId()), "mobile_app", total, 0D, 0D, currency);
                // Item tracking has its own try block, so a bad item skips the remaining items
                // while the AppsFlyer and Facebook reporting below still runs.
                try {
                    for (ShoppingCart.Item item : outer.cart.getItems()) {
                        outer.userService.trackingService.transactionItem(Long.toString(outer.cart.getId()), item.getTitle(), Long.toString(item.getPriceId()), item.getType(), outer.userService.trackingService.safeParseAmount(item.getAmount(), currency, 0f), item.getQuantity(), currency);
                    }
                } catch (Exception ex) {
                    outer.userService.trackingService.error("TrackShoppingCart", ex);
                }

                outer.userService.trackingService.trackAppsFlyerShoppingCart("topup", currency, total);
                // The purchase event and the AdWords conversion are sent only for new users, and
                // each only when the context attributes the order's attributed kid to that
                // network.
                if (outer.order.isNewUser()) {
                    if(generalContext.isAttribuible("appsflyer",outer.order.getAttributedKid())){
                        outer.userService.trackingService.trackAppsFlyerShoppingCart("purchase", currency, total);
                    }
                    if (generalContext.isAttribuible("adwords", outer.order.getAttributedKid())) {
                        AdWordsConversionReporter.reportWithConversionId(outer.userService.context, "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "1.00", true);
                    }
                }

                // Facebook is logged whenever the cart has a total; this flag only marks whether
                // the order counts as attributable.
                boolean isAttribuible = outer.order.isNewUser() && generalContext.isAttribuible("facebook", outer.order.getAttributedKid());
                FacebookHelper.logOrder(outer.userService.context, total, outer.cart.getItems().size(), currency,isAttribuible);

            }
        } catch (Exception ex) {
            outer.userService.trackingService.error("TrackShoppingCart", ex);
        }
    }
}
