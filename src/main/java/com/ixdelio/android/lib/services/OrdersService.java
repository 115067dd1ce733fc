/*
 * Wraps the shopping-cart and payment endpoints as promise-returning calls. Each public method
 * builds a URL under the inherited getBaseApiUrl and, where needed, a map of string form
 * parameters. It then passes the HTTP method, URL, response type and parameters to the inherited
 * request, which delivers a ShoppingCart or, for pay, an Order. Cart calls share one path scheme,
 * /shopping-carts/{id}, with /items, /delivery and /delivery/data below it. pay also watches its
 * own result and, on a completed order, stores the card's security code through the injected
 * CardsService.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.entities.DeliveryAddress;
import com.ixdelio.android.lib.entities.NewOrder;
import com.ixdelio.android.lib.entities.NewShoppingCart;
import com.ixdelio.android.lib.entities.Order;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.google.gson.reflect.TypeToken;
import com.vellevo.payments.android.service.CardsService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

@Singleton
public class OrdersService extends AbstractSecureService {
    /**
     * Filled by member injection after construction; only pay's success callback reads it.
     */
    @Inject
    CardsService cardsService;
    /**
     * Response types handed to request so the reply is parsed as a ShoppingCart or an Order.
     */
    static private Type SHOPPING_CART_TYPE = new TypeToken<ShoppingCart>() {
    }.getType();
    static private Type ORDER_TYPE = new TypeToken<Order>() {
    }.getType();

    @Inject
    public OrdersService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService, TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper loadingIndicator) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, loadingIndicator);
    }

    public Promise<ShoppingCart, Throwable, Void> createShoppingCart(NewShoppingCart newShoppingCart) {
        String url = getBaseApiUrl() + "/shopping-carts";
        Map<String, String> params = new HashMap<>();
        // The int id is sent as its decimal text; for example, 42 becomes "42".
        params.put("deal_option_id", new Integer(newShoppingCart.getDealOptionId()).toString());
        // Only a null zip code is left out; an empty string is still sent.
        if (newShoppingCart.getZipCode() != null) {
            params.put("zip_code", newShoppingCart.getZipCode());
        }

        return request(Request.Method.POST, url, SHOPPING_CART_TYPE, params);
    }

    public Promise<ShoppingCart, Throwable, Void> getShoppingCart(String cid) {
        // The cid is appended to the path as given.
        String url = getBaseApiUrl() + "/shopping-carts/" + cid;

        return request(Request.Method.GET, url, SHOPPING_CART_TYPE, null);
    }

    public Promise<ShoppingCart, Throwable, Void> deleteShoppingCart(String cid) {
        String url = getBaseApiUrl() + "/shopping-carts/" + cid;

        // A DELETE still expects a ShoppingCart-shaped response, since the same type is passed.
        return request(Request.Method.DELETE, url, SHOPPING_CART_TYPE, null);
    }

    public Promise<ShoppingCart, Throwable, Void> addShoppingCartItem(ShoppingCart shoppingCart, ShoppingCart.Item item) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId() + "/items/" + item.getItemId();
        Map<String, String> params = new HashMap<>();
        // The PUT carries a single fixed parameter named body with the value "1".
        params.put("body", "1");

        return request(Request.Method.PUT, url, SHOPPING_CART_TYPE, params);
    }

    public Promise<ShoppingCart, Throwable, Void> removeShoppingCartItem(ShoppingCart shoppingCart, ShoppingCart.Item item) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId() + "/items/" + item.getItemId();

        // Same URL as addShoppingCartItem; only the DELETE method tells the two calls apart.
        return request(Request.Method.DELETE, url, SHOPPING_CART_TYPE, null);
    }

    public Promise<ShoppingCart, Throwable, Void> updateShoppingCartItem(ShoppingCart shoppingCart, ShoppingCart.Item item, int amount) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId() + "/items/" + item.getItemId();
        Map<String, String> params = new HashMap<>();
        // Sets the item's quantity to amount; for example, 3 is sent as "3". This call uses POST
        // on the item URL, where adding uses PUT.
        params.put("quantity", new Integer(amount).toString());

        return request(Request.Method.POST, url, SHOPPING_CART_TYPE, params);
    }

    public Promise<ShoppingCart, Throwable, Void> setShoppingCartDeliveryItem(ShoppingCart shoppingCart, ShoppingCart.DeliveryItem item) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId() + "/delivery";
        Map<String, String> params = new HashMap<>();
        // Selects the delivery option by its id.
        params.put("delivery_opt_id", item.getId());

        return request(Request.Method.PUT, url, SHOPPING_CART_TYPE, params);
    }

    public Promise<ShoppingCart, Throwable, Void> setShoppingCarPaymentType(ShoppingCart shoppingCart, ShoppingCart.PaymentType paymentType) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId();
        Map<String, String> params = new HashMap<>();
        // Sent as the value's toString text.
        params.put("payment_type", paymentType.toString());

        return request(Request.Method.PUT, url, SHOPPING_CART_TYPE, params);
    }

    public Promise<ShoppingCart, Throwable, Void> updateShoppingCartDeliveryAddress(ShoppingCart shoppingCart, DeliveryAddress deliveryAddress) {
        String url = getBaseApiUrl() + "/shopping-carts/" + shoppingCart.getId() + "/delivery/data";
        // Only non-empty fields are added, so blank address parts are left out of the request
        // rather than sent as empty values.
        HashMap<String, String> parameters = new HashMap<>();

        addParamIfNotEmpty(parameters, "firstname", deliveryAddress.getFirstName());
        addParamIfNotEmpty(parameters, "lastname", deliveryAddress.getLastName());
        addParamIfNotEmpty(parameters, "phone", deliveryAddress.getPhone());
        addParamIfNotEmpty(parameters, "document", deliveryAddress.getDocument());
        addParamIfNotEmpty(parameters, "zipcode", deliveryAddress.getZipCode());
        addParamIfNotEmpty(parameters, "state", deliveryAddress.getState());
        addParamIfNotEmpty(parameters, "city", deliveryAddress.getCity());
        addParamIfNotEmpty(parameters, "town", deliveryAddress.getTown());
        addParamIfNotEmpty(parameters, "street_name", deliveryAddress.getStreetName());
        addParamIfNotEmpty(parameters, "street_number", deliveryAddress.getStreetNumber());
        addParamIfNotEmpty(parameters, "complement", deliveryAddress.getComplement());
        addParamIfNotEmpty(parameters, "observations", deliveryAddress.getObservations());

        return request(Request.Method.PUT, url, SHOPPING_CART_TYPE, parameters);
    }

    private void addParamIfNotEmpty(Map<String, String> params, String paramName, String paramValue) {
        // TextUtils.isEmpty is true for null and for a zero-length string, so a string of spaces
        // still counts as a value and is sent.
        if (!TextUtils.isEmpty(paramValue)) {
            params.put(paramName, paramValue);
        }
    }

    public Promise<Order, Throwable, Void> pay(final NewOrder newOrder) {
        String url = getBaseApiUrl() + "/shopping-carts/" + newOrder.getShoppingCart().getId() + "/pay";
        Map<String, String> params = new HashMap<>();

        // Boleto orders send only the method; card orders send the card token and, when one is
        // chosen, the installment id. The constant sits on the left, so a null method falls to the
        // card branch, where getCard must then be non-null.
        if (NewOrder.METHOD_BOLETO.equals(newOrder.getMethod())) {
            params.put("method", newOrder.getMethod());
        } else {
            params.put("card_token", newOrder.getCard().getToken());

            if (newOrder.getInstallment() != null) {
                params.put("installment_id", newOrder.getInstallment().getId().toString());
            }
        }

        // The stored cid is attached only when preferences hold one.
        if (preferencesService.getCid() != null) {
            params.put("cid", preferencesService.getCid());
        }

        Promise<Order, Throwable, Void> promise = request(Request.Method.POST, url, ORDER_TYPE, params);

        // The callback is attached for success only and does not change the promise returned to
        // the caller, so callers see the same Order either way.
        promise.then(new DoneCallback<Order>() {
            @Override
            public void onDone(Order order) {
                // The security code is kept locally only for a completed order that used a card
                // and had a non-empty code; any other status leaves it untouched.
                if ("completed".equals(order.getStatus())) {
                    if (newOrder.getCard() != null && !TextUtils.isEmpty(newOrder.getSecurityCode())) {
                        cardsService.setLocalSecurityCode(newOrder.getCard(), newOrder.getSecurityCode());
                    }
                }
            }
        });

        return promise;
    }
}
