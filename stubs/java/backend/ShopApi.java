// Stand-in for the app's server, used for local runs and tests: the shopping library's API under
// /shop/ (its secure base url): deals, channels, shop accounts, coupons, carts and payment. Deal
// answers use snake_case keys (the library's deal loaders read them with
// LOWER_CASE_WITH_UNDERSCORES); the other answers use the entities' Java field names, which is
// how the library's services read them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static backend.BackendServer.HttpError;
import static backend.BackendServer.Req;
import static backend.BackendServer.Resp;
import static backend.BackendServer.Router;
import static backend.BackendServer.arr;
import static backend.BackendServer.bool;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.str;

/**
 * Serves the shop routes from the seed's shop object and keeps accounts, login tokens and carts
 * only in this object's maps, so they last only as long as this instance, unlike a real shop
 * server. Most account and cart routes find the caller from a Bearer token and check that the cart
 * belongs to them. They answer through cartJson, which works out items, delivery, total and
 * installments from the seed on each call. Paying a cart marks it paid unless the payment fails. A
 * completed payment issues one coupon per unit and credits the cashback to the joined app user.
 */
final class ShopApi {

    private static final String API = "/shop/api/v[0-9.]+";
    private static final String CARTS = API + "/shopping-carts/([^/]+)";
    private static final String AUTOLOGIN_GRANT = "https://api.coupons.example/autologin";
    private static final String COUNTRY = "BR";

    private final Store s;
    private final JsonObject shop;
    private final Map<String, ShopUser> usersByEmail = new HashMap<>();
    private final Map<String, ShopUser> tokens = new HashMap<>();
    private final Map<String, ShopCart> carts = new HashMap<>();

    private static final class ShopUser {
        long id;
        String email, password, firstName, lastName;
        /** The app account joined to this shop account (join-customer), which gets the cashback. */
        Long customerId;
        JsonObject delivery = new JsonObject();
        final List<JsonObject> coupons = new ArrayList<>();
    }

    private static final class ShopCart {
        String id, zipCode, deliveryId, paymentType = "credit";
        ShopUser owner;
        /** Deal option id -> quantity; the first is the option the cart was made for. */
        final Map<String, Integer> quantities = new LinkedHashMap<>();
        boolean paid;
    }

    private ShopApi(Store store) {
        this.s = store;
        this.shop = store.seed.getAsJsonObject("shop");
    }

    static ShopApi register(Router r, Store store) {
        ShopApi api = new ShopApi(store);
        // Deals and channels (no account needed)
        r.add("GET", "/shop/sites/([a-z]{2})/search", api::search);
        r.add("GET", "/shop/items/([^/]+)", req -> api.itemJson(req.group(1)));
        r.add("GET", API + "/channels/([a-z]{2})", req -> {
            JsonArray channels = api.shop.getAsJsonObject("channels").getAsJsonArray(req.group(1));
            return channels != null ? channels : new JsonArray();
        });
        r.add("GET", "/shop/locations/([A-Za-z]{2})/([0-9-]+)", req -> {
            JsonObject locations = api.shop.getAsJsonObject("locations").getAsJsonObject(req.group(1).toUpperCase());
            JsonObject location = locations == null ? null : locations.getAsJsonObject(req.group(2).replace("-", ""));
            if (location == null) {
                throw new HttpError(404, "Unknown postal code");
            }
            return location;
        });
        // Accounts
        r.add("POST", API + "/users/login", api::login);
        r.add("POST", API + "/users", api::register);
        r.add("GET", API + "/users/profile", req -> {
            if (api.usersByEmail.get(String.valueOf(req.param("email")).toLowerCase()) == null) {
                throw new HttpError(404, "No account for this e-mail");
            }
            return obj("emailOnDevice", false);
        });
        r.add("GET", API + "/users/me", req -> api.userJson(api.caller(req)));
        r.add("POST", API + "/users/me/join-customer", req -> {
            ShopUser user = api.caller(req);
            String customer = req.required("id");
            if (!"recarga".equals(req.param("merchant")) || !store.users.containsKey(Long.valueOf(customer))) {
                throw new HttpError(400, "Unknown customer");
            }
            user.customerId = Long.valueOf(customer);
            return null;
        });
        r.add("POST", API + "/users/me/messaging-registrations", req -> {
            api.caller(req);
            req.required("registration_id");
            return null;
        });
        r.add("POST", API + "/users/messaging-registrations", req -> {
            req.required("registration_id");
            return null;
        });
        r.add("GET", "/shop/oauth/v2/go", req -> {
            if (api.tokens.get(String.valueOf(req.param("access_token"))) == null) {
                throw new HttpError(401, "Invalid access token");
            }
            return new Resp(302, null, req.required("redirect_uri"));
        });
        // Coupons and delivery data
        r.add("GET", API + "/users/me/coupons/(not|expired)", api::coupons);
        r.add("POST", API + "/users/me/coupons/(\\d+)/resend-email", req -> {
            for (JsonObject coupon : api.caller(req).coupons) {
                if (req.group(1).equals(str(coupon, "id"))) {
                    return null;
                }
            }
            throw new HttpError(404, "Unknown coupon");
        });
        r.add("GET", API + "/users/me/delivery", req -> api.caller(req).delivery);
        // Carts and payment
        r.add("POST", API + "/shopping-carts", api::createCart);
        r.add("GET", CARTS, req -> api.cartJson(api.cart(req)));
        r.add("DELETE", CARTS, req -> {
            ShopCart cart = api.cart(req);
            api.carts.remove(cart.id);
            return api.cartJson(cart);
        });
        r.add("PUT", CARTS, req -> {
            ShopCart cart = api.cart(req);
            if (!String.valueOf(req.param("payment_type")).matches("boleto|credit")) {
                throw new HttpError(400, "Unknown payment type");
            }
            cart.paymentType = req.param("payment_type");
            return api.cartJson(cart);
        });
        r.add("PUT", CARTS + "/items/([^/]+)", req -> api.setQuantity(api.cart(req), req.group(2), 1, true));
        r.add("POST", CARTS + "/items/([^/]+)", req -> api.setQuantity(api.cart(req), req.group(2), Integer.parseInt(req.required("quantity")), false));
        r.add("DELETE", CARTS + "/items/([^/]+)", req -> api.setQuantity(api.cart(req), req.group(2), 0, false));
        r.add("PUT", CARTS + "/delivery", api::setDelivery);
        r.add("PUT", CARTS + "/delivery/data", api::setDeliveryData);
        r.add("POST", CARTS + "/pay", req -> {
            ShopCart cart = api.cart(req);
            String method = req.param("method");
            return api.pay(cart, method, method == null ? req.required("card_token") : null, req.param("installment_id"), null);
        });
        return api;
    }

    //region Deals

    private JsonObject[] option(String id) {
        for (JsonElement element : shop.getAsJsonArray("deals")) {
            JsonObject deal = element.getAsJsonObject();
            if (id.equals(str(deal, "id"))) {
                return new JsonObject[]{deal, deal};
            }
            for (JsonElement variation : deal.getAsJsonArray("variations")) {
                if (id.equals(str(variation.getAsJsonObject(), "id"))) {
                    return new JsonObject[]{deal, variation.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private JsonObject formatted(BigDecimal value) {
        return obj("formatted", s.money(value, COUNTRY));
    }

    /** A deal, or one of its options, as the library's Item (snake_case). */
    private JsonObject itemJson(String id) {
        JsonObject[] found = option(id);
        if (found == null) {
            throw new HttpError(404, "Unknown deal " + id);
        }
        JsonObject deal = found[0], option = found[1];
        BigDecimal price = num(option, "price"), sale = num(option, "sale_price");
        JsonArray variations = new JsonArray();
        if (deal == option) {
            for (JsonElement variation : deal.getAsJsonArray("variations")) {
                variations.add(itemJson(str(variation.getAsJsonObject(), "id")));
            }
        }
        return obj("id", id, "title", str(deal, "title"), "variation_title", str(option, "variation_title"), "url", str(deal, "url"),
                "price", formatted(price), "sale_price", formatted(sale), "discount", formatted(price.subtract(sale)),
                "cashback", formatted(num(deal, "cashback")), "merchant", deal.get("merchant"), "images", deal.get("images"),
                "descriptions", deal.get("descriptions"), "variations", variations, "cc_description", str(deal, "cc_description"));
    }

    /** Deals whose channel, title, merchant or description has the query; pages count from 1. */
    private Object search(Req req) {
        String q = req.param("q") == null ? "" : req.param("q").toLowerCase();
        int page = req.param("page") != null ? Integer.parseInt(req.param("page")) : 1;
        int size = req.param("size") != null ? Integer.parseInt(req.param("size")) : 10;
        JsonArray channels = shop.getAsJsonObject("channels").getAsJsonArray(req.group(1));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : shop.getAsJsonArray("deals")) {
            JsonObject deal = element.getAsJsonObject();
            String text = (deal.get("channels") + " " + str(deal, "title") + " " + deal.get("merchant") + " " + deal.get("descriptions")).toLowerCase();
            boolean channel = false;
            for (JsonElement c : channels != null ? channels : new JsonArray()) {
                channel |= q.equalsIgnoreCase(str(c.getAsJsonObject(), "name")) && deal.get("channels").toString().contains("\"" + str(c.getAsJsonObject(), "slug") + "\"");
            }
            if (!bool(deal, "hidden") && (q.isEmpty() || channel || text.contains(q))) {
                matches.add(itemJson(str(deal, "id")));
            }
        }
        int from = Math.min(matches.size(), Math.max(0, (page - 1) * size));
        return obj("number", page, "content", arr(matches.subList(from, Math.min(matches.size(), from + size))));
    }

    //endregion

    //region Accounts

    private ShopUser caller(Req req) {
        String header = req.header("Authorization");
        ShopUser user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
        if (user == null) {
            throw new HttpError(401, "Log in to the shop first");
        }
        return user;
    }

    private JsonObject userJson(ShopUser user) {
        return obj("userId", user.id, "email", user.email, "firstName", user.firstName, "lastName", user.lastName);
    }

    private JsonObject loginResponse(ShopUser user) {
        String token = Store.randomToken();
        tokens.put(token, user);
        return obj("access_token", token, "userData", userJson(user));
    }

    /** Password login, or the auto-login whose password is the hash of the client secret and the e-mail. */
    private Object login(Req req) throws Exception {
        String grant = req.required("grant_type");
        if ("password".equals(grant)) {
            ShopUser user = usersByEmail.get(req.required("username").toLowerCase());
            if (user == null || !user.password.equals(req.required("password"))) {
                throw new HttpError(401, "Wrong e-mail or password");
            }
            return loginResponse(user);
        }
        if (AUTOLOGIN_GRANT.equals(grant)) {
            String email = req.required("email");
            ShopUser user = usersByEmail.get(email.toLowerCase());
            if (user == null || !autoLoginHash(req.required("client_secret"), email).equals(req.required("password"))) {
                throw new HttpError(401, "Auto-login refused");
            }
            return loginResponse(user);
        }
        throw new HttpError(400, "Unsupported grant_type " + grant);
    }

    private static String autoLoginHash(String clientSecret, String email) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest((clientSecret + email).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().withoutPadding().encodeToString(hash);
    }

    private Object register(Req req) {
        String email = req.required("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || req.required("password").length() < 6) {
            throw new HttpError(400, "Enter a valid e-mail and a password of at least 6 characters");
        }
        if (usersByEmail.containsKey(email.toLowerCase())) {
            throw new HttpError(409, "This e-mail is already registered");
        }
        ShopUser user = new ShopUser();
        user.id = s.id();
        user.email = email;
        user.password = req.param("password");
        user.firstName = req.param("first_name");
        user.lastName = req.param("last_name");
        usersByEmail.put(email.toLowerCase(), user);
        return loginResponse(user);
    }

    private Object coupons(Req req) {
        boolean expired = "expired".equals(req.group(1));
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject coupon : caller(req).coupons) {
            if ((coupon.get("validTo").getAsLong() <= System.currentTimeMillis()) == expired) {
                result.add(coupon);
            }
        }
        return arr(result);
    }

    //endregion

    //region Carts

    private ShopCart cart(Req req) {
        ShopCart cart = carts.get(req.group(1));
        if (cart == null || cart.paid) {
            throw new HttpError(404, "Unknown shopping cart");
        }
        if (cart.owner != caller(req)) {
            throw new HttpError(403, "Not your shopping cart");
        }
        return cart;
    }

    private Object createCart(Req req) {
        ShopUser user = caller(req);
        String optionId = req.required("deal_option_id");
        JsonObject[] found = option(optionId);
        if (found == null || bool(found[0], "hidden")) {
            throw new HttpError(404, "Unknown deal option " + optionId);
        }
        ShopCart cart = new ShopCart();
        cart.id = "c" + s.id();
        cart.owner = user;
        cart.zipCode = req.param("zip_code");
        cart.quantities.put(optionId, 1);
        carts.put(cart.id, cart);
        return cartJson(cart);
    }

    private List<String> extras(ShopCart cart) {
        List<String> extras = new ArrayList<>();
        JsonObject deal = option(cart.quantities.keySet().iterator().next())[0];
        if (deal.has("extras")) {
            for (JsonElement extra : deal.getAsJsonArray("extras")) {
                extras.add(extra.getAsString());
            }
        }
        return extras;
    }

    /** PUT adds an optional item; POST sets a quantity (0 removes); the cart's own deal stays. */
    private Object setQuantity(ShopCart cart, String itemId, int quantity, boolean add) {
        boolean main = itemId.equals(cart.quantities.keySet().iterator().next());
        if (!cart.quantities.containsKey(itemId) && !extras(cart).contains(itemId)) {
            throw new HttpError(404, "This item is not offered in this cart");
        }
        if (quantity < 0 || quantity > shop.get("maxQuantity").getAsInt() || (main && quantity == 0)) {
            throw new HttpError(400, main && quantity == 0 ? "The deal itself cannot be removed" : "Choose a quantity up to " + shop.get("maxQuantity"));
        }
        if (quantity == 0) {
            cart.quantities.remove(itemId);
        } else {
            cart.quantities.put(itemId, add && cart.quantities.containsKey(itemId) ? cart.quantities.get(itemId) : quantity);
        }
        return cartJson(cart);
    }

    private boolean askForDelivery(ShopCart cart) {
        for (String id : cart.quantities.keySet()) {
            if (bool(option(id)[0], "delivery")) {
                return true;
            }
        }
        return false;
    }

    /** A delivery option priced for the cart's zip code: the base price plus 2 for each unit of the zip's first digit. */
    private JsonObject deliveryOption(JsonObject option, String zipCode) {
        BigDecimal price = num(option, "basePrice");
        boolean needsZip = bool(option, "zipCodeRequired");
        if (needsZip) {
            price = zipCode == null || zipCode.isEmpty() ? null : price.add(BigDecimal.valueOf(2L * (zipCode.charAt(0) - '0')));
        }
        return obj("id", str(option, "id"), "title", str(option, "title"), "description", str(option, "description"),
                "totalPrice", price == null ? null : price.setScale(2, RoundingMode.HALF_UP), "targetType", str(option, "targetType"),
                "zipCodeRequired", needsZip);
    }

    /** What a cart offers for delivery: the shipping options, or the coupon's own delivery when it has nothing to ship. */
    private List<JsonObject> deliveryOptions(ShopCart cart) {
        List<JsonObject> options = new ArrayList<>();
        if (!askForDelivery(cart)) {
            options.add(deliveryOption(shop.getAsJsonObject("couponDelivery"), cart.zipCode));
            return options;
        }
        for (JsonElement option : shop.getAsJsonArray("deliveryOptions")) {
            options.add(deliveryOption(option.getAsJsonObject(), cart.zipCode));
        }
        return options;
    }

    private Object setDelivery(Req req) {
        ShopCart cart = cart(req);
        String id = req.required("delivery_opt_id");
        for (JsonElement option : shop.getAsJsonArray("deliveryOptions")) {
            if (id.equals(str(option.getAsJsonObject(), "id"))) {
                if (deliveryOption(option.getAsJsonObject(), cart.zipCode).get("totalPrice") == null) {
                    throw new HttpError(400, "Enter your zip code first");
                }
                cart.deliveryId = id;
                return cartJson(cart);
            }
        }
        throw new HttpError(400, "Unknown delivery option");
    }

    private Object setDeliveryData(Req req) {
        ShopCart cart = cart(req);
        String[][] fields = {{"firstname", "firstName"}, {"lastname", "lastName"}, {"phone", "phone"}, {"document", "document"},
                {"zipcode", "zipCode"}, {"state", "state"}, {"city", "city"}, {"town", "town"}, {"street_name", "streetName"},
                {"street_number", "streetNumber"}, {"complement", "complement"}, {"observations", "observations"}};
        for (String[] field : fields) {
            if (req.param(field[0]) != null) {
                cart.owner.delivery.addProperty(field[1], req.param(field[0]));
            }
        }
        if (req.param("zipcode") != null) {
            if (!req.param("zipcode").replace("-", "").matches("\\d{8}")) {
                throw new HttpError(400, "Invalid zip code");
            }
            cart.zipCode = req.param("zipcode").replace("-", "");
        }
        return cartJson(cart);
    }

    private BigDecimal total(ShopCart cart) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, Integer> line : cart.quantities.entrySet()) {
            total = total.add(num(option(line.getKey())[1], "sale_price").multiply(BigDecimal.valueOf(line.getValue())));
        }
        JsonObject delivery = selectedDelivery(cart);
        if (delivery != null) {
            total = total.add(delivery.get("totalPrice").getAsBigDecimal());
        }
        if ("boleto".equals(cart.paymentType)) {
            total = total.multiply(BigDecimal.ONE.subtract(num(shop.getAsJsonObject("context"), "boletoDiscount")));
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private JsonObject selectedDelivery(ShopCart cart) {
        for (JsonElement option : shop.getAsJsonArray("deliveryOptions")) {
            if (askForDelivery(cart) && str(option.getAsJsonObject(), "id").equals(cart.deliveryId)) {
                return deliveryOption(option.getAsJsonObject(), cart.zipCode);
            }
        }
        return null;
    }

    /** Card installments up to the shop's maximum, each at least 10. */
    private JsonArray installments(BigDecimal total) {
        JsonArray result = new JsonArray();
        int max = 1;
        for (JsonElement n : shop.getAsJsonObject("context").getAsJsonArray("installments")) {
            max = Math.max(max, n.getAsInt());
        }
        for (int n = 1; n <= max; n++) {
            BigDecimal share = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP);
            if (n == 1 || share.compareTo(BigDecimal.TEN) >= 0) {
                result.add(obj("id", n, "description", n + "x " + s.money(share, COUNTRY), "totalDescription", s.money(total, COUNTRY),
                        "defaultSelection", n == 1));
            }
        }
        return result;
    }

    private JsonObject cartJson(ShopCart cart) {
        List<JsonObject> items = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Integer> line : cart.quantities.entrySet()) {
            JsonObject[] found = option(line.getKey());
            BigDecimal unit = num(found[1], "sale_price");
            items.add(obj("itemId", line.getKey(), "type_id", line.getKey(), "type", first ? "DealOption" : "extra", "title", str(found[0], "title"),
                    "description", found[0] == found[1] ? str(found[0].getAsJsonObject("merchant"), "name") : str(found[1], "variation_title"),
                    "unitPrice", unit, "totalPrice", unit.multiply(BigDecimal.valueOf(line.getValue())), "removable", !first));
            first = false;
        }
        List<JsonObject> optional = new ArrayList<>();
        for (String extra : extras(cart)) {
            if (!cart.quantities.containsKey(extra)) {
                JsonObject deal = option(extra)[0];
                optional.add(obj("itemId", extra, "type_id", extra, "type", "extra", "title", str(deal, "title"),
                        "unitPrice", num(deal, "sale_price"), "totalPrice", num(deal, "sale_price"), "removable", true));
            }
        }
        JsonObject delivery = selectedDelivery(cart);
        if (delivery != null) {
            items.add(obj("itemId", str(delivery, "id"), "type_id", str(delivery, "id"), "type", "Delivery", "title", str(delivery, "title"),
                    "description", str(delivery, "description"), "totalPrice", delivery.get("totalPrice"), "removable", false));
        }
        BigDecimal total = total(cart);
        JsonArray installments = "boleto".equals(cart.paymentType) ? new JsonArray() : installments(total);
        return obj("id", cart.id, "currency", str(s.country(COUNTRY), "currency"), "totalAmount", total, "askForDelivery", askForDelivery(cart),
                "paymentType", cart.paymentType, "items", arr(items), "optionalItems", arr(optional), "deliveryOptions", arr(deliveryOptions(cart)),
                "selectedDeliveryItem", askForDelivery(cart) ? delivery : deliveryOptions(cart).get(0), "delivery", cart.owner.delivery,
                "installments", installments, "installmentsLabel", installments.size() == 0 ? null
                        : "Up to " + str(installments.get(installments.size() - 1).getAsJsonObject(), "description"));
    }

    //endregion

    //region Payment

    /**
     * Pays the cart by boleto (pending until paid: "offline"), by a tokenized card, or from the
     * app wallet of the given app user (card token null). A refused card or a short wallet fails;
     * above the shop's limit a card payment goes to fraud control; otherwise it completes and the
     * coupons are issued and the cashback credited to the joined app account.
     */
    private JsonObject pay(ShopCart cart, String method, String cardToken, String installmentId, Store.User walletUser) {
        if (askForDelivery(cart) && (selectedDelivery(cart) == null
                || ("basic".equals(str(selectedDelivery(cart), "targetType")) && str(cart.owner.delivery, "streetName") == null))) {
            throw new HttpError(400, selectedDelivery(cart) == null ? "Choose a delivery option" : "Enter the delivery address");
        }
        if ("boleto".equals(method) != "boleto".equals(cart.paymentType)) {
            cart.paymentType = "boleto".equals(method) ? "boleto" : "credit";
        }
        BigDecimal total = total(cart);
        if (installmentId != null && !installments(total).toString().contains("\"id\":" + installmentId + ",")) {
            throw new HttpError(400, "Unknown installment");
        }
        String status;
        List<JsonObject> instructions = new ArrayList<>();
        if ("boleto".equals(method)) {
            status = "offline";
            Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            due.add(Calendar.DAY_OF_MONTH, 3);
            String digits = String.format("23790%010d%020d%012d", Long.parseLong(cart.id.substring(1)), cart.owner.id, total.movePointRight(2).longValue());
            instructions.add(obj("id", "barcode", "name", "Boleto number", "value", digits));
            instructions.add(obj("id", "due_date", "name", "Due date", "value", String.format("%1$td/%1$tm/%1$tY", due)));
        } else if (method != null) {
            throw new HttpError(400, "Unknown payment method " + method);
        } else if (cardToken != null) {
            JsonObject card = s.tokenizedCards.get(cardToken);
            if (card == null) {
                throw new HttpError(400, "Unknown card");
            }
            status = bool(card, "refused") ? "failed" : total.compareTo(num(shop, "fraudControlAbove")) > 0 ? "fraud_control" : "completed";
        } else {
            status = total.compareTo(walletUser.balance) > 0 ? "failed" : "completed";
            if ("completed".equals(status)) {
                walletUser.balance = walletUser.balance.subtract(total);
            }
        }
        if (!"failed".equals(status)) {
            cart.paid = true;
        }
        if ("completed".equals(status)) {
            complete(cart);
        }
        return obj("status", status, "totalAmount", total, "currency", str(s.country(COUNTRY), "currency"), "instructions", arr(instructions));
    }

    private void complete(ShopCart cart) {
        BigDecimal cashback = BigDecimal.ZERO;
        Calendar validTo = Calendar.getInstance();
        validTo.add(Calendar.DAY_OF_MONTH, 90);
        for (Map.Entry<String, Integer> line : cart.quantities.entrySet()) {
            JsonObject deal = option(line.getKey())[0];
            cashback = cashback.add(num(deal, "cashback").multiply(BigDecimal.valueOf(line.getValue())));
            for (int i = 0; i < line.getValue(); i++) {
                long id = s.id();
                JsonArray images = deal.getAsJsonArray("images");
                cart.owner.coupons.add(obj("id", id, "deal", obj("id", Long.valueOf(str(deal, "id")), "title", str(deal, "title"),
                                "image", images.size() > 0 ? images.get(0) : null),
                        "couponText", str(deal, "title") + " at " + str(deal.getAsJsonObject("merchant"), "name"),
                        "deliveryCode", String.format("%08d", id), "reservationCode", "R" + id,
                        "owner", obj("firstName", cart.owner.firstName, "lastName", cart.owner.lastName, "document", str(cart.owner.delivery, "document")),
                        "validTo", validTo.getTimeInMillis()));
            }
        }
        Store.User customer = cart.owner.customerId != null ? s.users.get(cart.owner.customerId) : null;
        if (customer != null) {
            customer.cashback = customer.cashback.add(cashback).setScale(2, RoundingMode.HALF_UP);
        }
    }

    /**
     * The app's users/me/shopping-orders: pays a shop cart, with the shop session's token, by
     * boleto, card or the app wallet, and answers with the app's Order.
     */
    JsonObject payFromApp(Store.User user, String accessToken, JsonObject newOrder) {
        ShopUser shopUser = tokens.get(accessToken);
        if (shopUser == null) {
            throw new HttpError(401, "Invalid shop access token");
        }
        JsonObject cartJson = newOrder.getAsJsonObject("shoppingCart");
        ShopCart cart = carts.get(str(cartJson, "id"));
        if (cart == null || cart.paid || cart.owner != shopUser) {
            throw new HttpError(404, "Unknown shopping cart");
        }
        JsonObject card = newOrder.has("card") && newOrder.get("card").isJsonObject() ? newOrder.getAsJsonObject("card") : null;
        JsonObject installment = newOrder.has("installment") && newOrder.get("installment").isJsonObject() ? newOrder.getAsJsonObject("installment") : null;
        String method = str(newOrder, "method");
        JsonObject shopOrder = pay(cart, method, card != null ? str(card, "token") : null, installment != null ? str(installment, "id") : null, user);
        String status = str(shopOrder, "status");
        long orderStatus = "completed".equals(status) ? 101 : "failed".equals(status) ? 102 : 4;
        BigDecimal total = num(shopOrder, "totalAmount");
        StringBuilder products = new StringBuilder();
        for (String id : cart.quantities.keySet()) {
            products.append(products.length() > 0 ? ", " : "").append(str(option(id)[0], "title"));
        }
        JsonArray instructions = shopOrder.getAsJsonArray("instructions");
        // A boleto stays to be paid: the order carries it as an offline payment with its lines.
        JsonObject offlinePayment = "offline".equals(status) ? obj("paymentInstructions", instructions, "status", 0, "paymentMethod", "BOLETO_BANCARIO",
                "reason", "SHOPPING", "amount", total, "currency", str(shopOrder, "currency"), "formattedAmount", s.money(total, COUNTRY)) : null;
        JsonObject paidWith = card != null ? s.tokenizedCards.get(str(card, "token")) : null;
        String payment = paidWith != null ? str(paidWith, "brand") + " **** " + str(paidWith, "last4") : "boleto".equals(method) ? "Boleto" : "Wallet";
        long id = s.id();
        return obj("orderId", id, "status", orderStatus, "offlinePayment", offlinePayment,
                "paySumma", s.money(total, COUNTRY) + " - " + payment,
                "extraDetails", obj("product", products.toString(), "payment", s.money(total, COUNTRY), "paymentType", payment),
                "state", orderStatus == 101 ? "ORDER_ACCEPTED" : orderStatus == 102 ? "ORDER_REJECTED" : "ORDER_PENDING",
                "statusDescription", status, "title", "Shopping", "details", products.toString(), "products", products.toString(),
                "itemsCount", (long) cart.quantities.size(), "amount", total, "formattedAmount", s.money(total, COUNTRY), "type", "shopping",
                "shopping", true, "delayed", false, "nonCancellable", true, "creationDate", Store.now(), "creationDateMillis", System.currentTimeMillis(),
                "instructions", instructions.size() > 0 ? instructions.get(0).getAsJsonObject().get("value").getAsString() : null);
    }

    //endregion
}
