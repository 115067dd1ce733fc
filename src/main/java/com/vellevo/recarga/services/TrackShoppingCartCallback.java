package com.vellevo.recarga.services;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.facebook.FacebookHelper;

import org.jdeferred.DoneCallback;

/**
 * Runs once the general context has loaded and reports the completed cart to the tracking
 * services.
 */
class TrackShoppingCartCallback implements DoneCallback<GeneralContext> {

    private final UserService$94 outer;

    TrackShoppingCartCallback(UserService$94 outer) {
        this.outer = outer;
    }

    @Override
    public void onDone(GeneralContext generalContext) {
        try {
            String currency = generalContext.getConfig().getCurrencyISOCode();
            // A cart with no total sends no tracking event at all.
            if (outer.val$cart.getTotal() != null) {
                // The currency comes from the context config, and 0f is passed as the fallback
                // amount.
                float total = outer.this$0.trackingService.safeParseAmount(outer.val$cart.getTotal().getAmount(), currency, 0f);
                outer.this$0.trackingService.transaction(Long.toString(outer.val$cart.getId()), "mobile_app", total, 0D, 0D, currency);
                // Item errors are caught here so that a bad item does not skip the AppsFlyer and
                // Facebook events below.
                try {
                    for (ShoppingCart.Item item : outer.val$cart.getItems()) {
                        outer.this$0.trackingService.transactionItem(Long.toString(outer.val$cart.getId()), item.getTitle(), Long.toString(item.getPriceId()), item.getType(), outer.this$0.trackingService.safeParseAmount(item.getAmount(), currency, 0f), item.getQuantity(), currency);
                    }
                } catch (Exception ex) {
                    outer.this$0.trackingService.error("TrackShoppingCart", ex);
                }

                // "topup" is sent for every cart that has a total. "purchase" is sent only for new
                // users attributed to appsflyer.
                outer.this$0.trackingService.trackAppsFlyerShoppingCart("topup", currency, total);
                if (outer.val$order.isNewUser()) {
                    if(generalContext.isAttribuible("appsflyer",outer.val$order.getAttributedKid())){
                        outer.this$0.trackingService.trackAppsFlyerShoppingCart("purchase", currency, total);
                    }
                    if (generalContext.isAttribuible("adwords", outer.val$order.getAttributedKid())) {
                        AdWordsConversionReporter.reportWithConversionId(outer.this$0.context, "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "1.00", true);
                    }
                }

                // The Facebook order is logged for every such cart. Only the attribution flag
                // depends on whether the user is new.
                boolean isAttribuible = outer.val$order.isNewUser() && generalContext.isAttribuible("facebook", outer.val$order.getAttributedKid());
                FacebookHelper.logOrder(outer.this$0.context, total, outer.val$cart.getItems().size(), currency,isAttribuible);

            }
        } catch (Exception ex) {
            outer.this$0.trackingService.error("TrackShoppingCart", ex);
        }
    }
}
