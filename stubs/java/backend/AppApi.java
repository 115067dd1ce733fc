// Stand-in for the app's server, used for local runs and tests: the app's own API (the paths of
// UserService, ContextService and AuthenticationService under /api/) and its card tokenizer
// (/tokenizer/cards). JSON names are the Java field names of the app's entities (its Gson has no
// naming policy), or the keys its JsonModel requests set.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.HttpError;
import static backend.BackendServer.Req;
import static backend.BackendServer.Resp;
import static backend.BackendServer.Router;
import static backend.BackendServer.arr;
import static backend.BackendServer.bool;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.str;
import static backend.Store.Cart;
import static backend.Store.User;

final class AppApi {

    private static final long APPROVED = 101, REJECTED = 102, PENDING = 4;
    private static final String ME = "/api/users/me";
    private static final String ID = "(\\d+)";

    private final Store s;

    private AppApi(Store store) {
        this.s = store;
    }

    static void register(Router r, Store store, ShopApi shop) {
        AppApi api = new AppApi(store);
        // Authentication
        r.add("POST", "/api/auth/join", req -> api.deviceLogin(req, true));
        r.add("POST", "/api/auth/login/android", req -> api.deviceLogin(req, false));
        r.add("POST", "/api/auth/login/password", api::passwordLogin);
        r.add("POST", "/api/auth/signup", api::signUp);
        r.add("POST", "/api/auth/login/magic-link", api::magicLink);
        r.add("POST", "/api/auth/magic-link", api::sendMagicLink);
        r.add("POST", "/api/auth/login/facebook", api::facebook);
        r.add("POST", "/api/auth/login/google", api::google);
        r.add("GET", "/api/auth/login/google/web", api::googleWeb);
        r.add("POST", "/api/auth/token", req -> {
            if (!"refresh_token".equals(req.param("grant_type"))) {
                throw new HttpError(400, "Unsupported grant_type");
            }
            return store.refresh(req.param("refresh_token"));
        });
        // Context
        r.add("GET", "/api/context/([A-Za-z]{2})", req -> store.country(req.group(1)).getAsJsonObject("context"));
        r.add("GET", "/api/context/([A-Za-z]{2})/messages", req -> store.country(req.group(1)).getAsJsonObject("messages"));
        r.add("GET", "/api/context/([A-Za-z]{2})/providers", req -> api.providers(req.group(1), "providers"));
        r.add("GET", "/api/context/([A-Za-z]{2})/intl-providers", req -> api.providers(req.group(1), "intlProviders"));
        r.add("GET", "/api/context/([A-Za-z]{2})/offline-payment-options", req -> api.offlinePaymentOptions(req.group(1)));
        r.add("GET", "/api/shopping/([^/]+)/context", req -> store.seed.getAsJsonObject("shop").getAsJsonObject("context"));
        // User
        r.add("GET", ME, api::getUser);
        r.add("PUT", ME, api::putUser);
        r.add("GET", ME + "/profile", req -> api.profile(store.caller(req)));
        r.add("PUT", ME + "/profile", api::putProfile);
        r.add("GET", ME + "/pre-registered-profile", api::preRegisteredProfile);
        r.add("GET", ME + "/balance", req -> api.balance(store.caller(req)));
        r.add("GET", ME + "/bonus", req -> api.bonus(store.caller(req)));
        r.add("GET", ME + "/coupon", api::coupon);
        r.add("GET", ME + "/raf-context", api::rafContext);
        r.add("GET", ME + "/referrals", req -> arr(api.referred(store.caller(req))));
        r.add("POST", ME + "/referral-trackings", req -> {
            if (!String.valueOf(req.param("event")).matches("VIEW|SHARE|VISIT")) {
                throw new HttpError(400, "Unknown event");
            }
            return api.event(req, "referral-tracking");
        });
        r.add("POST", ME + "/credit-requests", api::creditRequest);
        // The page of a shared request's link, as the server's site serves it.
        r.add("GET", "/share/credit-requests/" + ID, api::creditRequestPage);
        r.add("PUT", ME + "/contacts", req -> {
            req.required("phone");
            return api.event(req, "contact");
        });
        r.add("POST", ME + "/stats", req -> {
            req.required("event");
            return api.event(req, "stat");
        });
        r.add("POST", ME + "/devices", req -> {
            req.required("registration_id");
            return api.event(req, "device");
        });
        r.add("GET", "/api/start-uri", req -> obj("startUrl", str(store.seed.getAsJsonObject("startUrls"), String.valueOf(req.param("kid")))));
        // Phones
        r.add("GET", ME + "/phones", req -> arr(store.caller(req).phones.values()));
        r.add("DELETE", ME + "/phones/" + ID, req -> api.remove(store.caller(req).phones, req.group(1)));
        r.add("POST", ME + "/phone-verifications", api::verifyPhone);
        r.add("POST", ME + "/sim-verifications", api::verifySims);
        r.add("POST", "/api/card-ids", api::cardId);
        // Carts and orders
        r.add("POST", ME + "/shopping-carts", api::postCart);
        r.add("POST", ME + "/orders", api::postOrder);
        r.add("GET", ME + "/orders", req -> api.newestFirst(store.caller(req).orders));
        r.add("GET", ME + "/orders/" + ID, req -> api.find(store.caller(req).orders, req.group(1)));
        r.add("DELETE", ME + "/orders/" + ID, api::cancelOrder);
        r.add("POST", ME + "/shopping-orders", req -> {
            User u = store.caller(req);
            JsonObject order = req.json.has("order") ? req.json.getAsJsonObject("order") : null;
            if (order == null) {
                throw new HttpError(400, "Missing order");
            }
            JsonObject result = shop.payFromApp(u, req.required("access_token"), order);
            u.orders.put(result.get("orderId").getAsLong(), result);
            return result;
        });
        // Cards
        r.add("GET", ME + "/creditcards", req -> arr(store.caller(req).cards.values()));
        r.add("POST", ME + "/creditcards", api::saveCard);
        r.add("PUT", ME + "/creditcards/" + ID, api::updateCardExpiration);
        r.add("DELETE", ME + "/creditcards/" + ID, req -> api.remove(store.caller(req).cards, req.group(1)));
        r.add("GET", "/api/card-info/(\\d{6,})", api::cardInfo);
        r.add("GET", ME + "/creditcards/" + ID + "/soft-descriptor-samples", api::softDescriptorSamples);
        r.add("POST", ME + "/creditcards/" + ID + "/soft-descriptor-verifications", api::verifySoftDescriptor);
        r.add("PUT", ME + "/files", api::putFile);
        r.add("POST", "/tokenizer/cards", api::tokenize);
        // Offline payments
        r.add("GET", ME + "/offline-payments/pending", req -> arr(api.pendingOfflinePayments(store.caller(req))));
        r.add("DELETE", ME + "/offline-payments/pending", req -> {
            for (JsonObject payment : api.pendingOfflinePayments(store.caller(req))) {
                payment.addProperty("status", 2);
            }
            return null;
        });
        r.add("POST", ME + "/offline-payments", api::postOfflinePayment);
        r.add("GET", ME + "/financial-intermediaries", api::financialIntermediaries);
        // Scheduled top-ups and subscriptions
        r.add("GET", ME + "/programmed-topups", req -> arr(store.caller(req).programmedTopUps.values()));
        r.add("POST", ME + "/programmed-topups", req -> api.saveProgrammedTopUp(req, null));
        r.add("PUT", ME + "/programmed-topups/" + ID, req -> api.saveProgrammedTopUp(req, req.group(1)));
        r.add("DELETE", ME + "/programmed-topups/" + ID, req -> api.remove(store.caller(req).programmedTopUps, req.group(1)));
        r.add("GET", ME + "/subscriptions", req -> arr(store.caller(req).subscriptions.values()));
        r.add("GET", ME + "/subscriptions/" + ID, req -> api.find(store.caller(req).subscriptions, req.group(1)));
        r.add("DELETE", ME + "/subscriptions/" + ID, req -> api.remove(store.caller(req).subscriptions, req.group(1)));
        // Utilities and transport
        r.add("POST", "/api/utilities/bar-codes", api::postBarCode);
        r.add("GET", "/api/utilities", req -> {
            List<JsonObject> services = new ArrayList<>();
            for (JsonElement utility : store.seed.getAsJsonArray("utilities")) {
                services.add(obj("name", str(utility.getAsJsonObject(), "name")));
            }
            return obj("services", arr(services));
        });
        r.add("GET", ME + "/waiting-lists/utilities", req -> api.utilitiesWaitingList(store.caller(req), req));
        r.add("PUT", ME + "/waiting-lists/utilities", req -> {
            User u = store.caller(req);
            if (!store.utilitiesQueue.contains(u.id)) {
                store.utilitiesQueue.add(u.id);
            }
            return api.utilitiesWaitingList(u, req);
        });
        r.add("GET", ME + "/waiting-lists/shopping", req -> {
            store.caller(req);
            JsonObject config = store.seed.getAsJsonObject("waitingLists").getAsJsonObject("shopping");
            return obj("inQueue", false, "isLive", bool(config, "live"), "label", str(config, "label"));
        });
        r.add("GET", ME + "/utility-reminders", req -> arr(store.caller(req).reminders.values()));
        r.add("POST", ME + "/utility-reminders", req -> api.saveReminder(req, null));
        r.add("PUT", ME + "/utility-reminders/" + ID, req -> api.saveReminder(req, req.group(1)));
        r.add("DELETE", ME + "/utility-reminders/" + ID, req -> api.remove(store.caller(req).reminders, req.group(1)));
        r.add("GET", ME + "/transport-cards", req -> arr(store.caller(req).transportCards.values()));
        r.add("POST", ME + "/transport-cards", api::addTransportCard);
        r.add("DELETE", ME + "/transport-cards/" + ID, req -> api.remove(store.caller(req).transportCards, req.group(1)));
        // PIN
        r.add("GET", ME + "/pin", req -> obj("state", store.caller(req).pinState));
        r.add("POST", ME + "/pin", api::postPin);
        r.add("DELETE", ME + "/pin", req -> {
            User u = store.caller(req);
            u.pin = null;
            u.pinState = "DEACTIVATED";
            return null;
        });
        r.add("POST", ME + "/pin/reset", req -> {
            User u = store.caller(req);
            if (u.pin == null) {
                throw new HttpError(409, "There is no PIN to reset");
            }
            // The reset instructions, with this token, go to the user; the PIN stays blocked until then.
            u.pinResetToken = Store.randomToken();
            u.pinState = "BLOCKED";
            return null;
        });
        // Apps, offers and games
        r.add("GET", ME + "/app-offers", req -> arr(api.appOffers(store.caller(req), false)));
        r.add("POST", ME + "/installed-apps", api::installedApps);
        r.add("PUT", ME + "/app-offers/([^/]+)/tracking", api::appTracking);
        r.add("GET", ME + "/coin-machine", req -> api.coinMachine(store.caller(req), req.param("game_name")));
        r.add("POST", ME + "/coin-machine/([^/]+)/plays", api::playCoinMachine);
    }

    //region Authentication

    private User callerIfValid(Req req) {
        try {
            return s.callerOrNull(req);
        } catch (HttpError e) {
            return null;
        }
    }

    /**
     * The device's account: known devices get their own account back. A new device joins the
     * caller's account, or a new anonymous one. Joining, from an account other than the device's,
     * is a conflict; a device login switches to the device's account.
     */
    private Object deviceLogin(Req req, boolean join) {
        String uuid = req.required("uuid");
        if (!req.required("hash").matches("[A-Za-z0-9_-]+")) {
            throw new HttpError(400, "Bad device hash");
        }
        User caller = callerIfValid(req);
        User device = null;
        for (User user : s.users.values()) {
            if (uuid.equals(user.uuid)) {
                device = user;
            }
        }
        if (device != null && caller != null && device != caller && join) {
            throw new HttpError(409, "This device is linked to another account");
        }
        User user = device != null ? device : caller != null ? caller : s.newUser();
        user.uuid = uuid;
        String email = req.param("email");
        if (user.email == null && email != null && s.userByEmail(email) == null) {
            user.email = email;
        }
        if (user.firstName == null) {
            user.firstName = req.param("firstName");
            user.lastName = req.param("lastName");
        }
        return tokens(user);
    }

    private JsonObject tokens(User user) {
        JsonObject tokens = s.issueTokens(user);
        tokens.getAsJsonObject("user_data").addProperty("user_type", hasAcceptedOrder(user) ? "repeat" : "new");
        return tokens;
    }

    private Object passwordLogin(Req req) {
        User user = s.userByEmail(req.required("username"));
        if (user == null || user.password == null || !user.password.equals(req.required("password"))) {
            throw new HttpError(401, "Wrong e-mail or password");
        }
        return tokens(user);
    }

    /** Registers the caller's anonymous account, or a new one; a registered caller or e-mail must log in. */
    private Object signUp(Req req) {
        String email = req.required("email");
        String password = req.required("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, "Enter a valid e-mail");
        }
        if (password.length() < 6) {
            throw new HttpError(400, "The password needs at least 6 characters");
        }
        User caller = callerIfValid(req);
        if (s.userByEmail(email) != null && s.userByEmail(email) != caller) {
            throw new HttpError(403, "This e-mail is already registered: log in to use it");
        }
        if (caller != null && caller.registered()) {
            throw new HttpError(403, "Log in to use this account");
        }
        User user = caller != null ? caller : s.newUser();
        user.email = email;
        user.password = password;
        if (req.param("phone") != null) {
            user.cellPhone = req.param("phone").replaceAll("\\D", "");
        }
        return tokens(user);
    }

    private Object magicLink(Req req) {
        String token = req.required("token");
        for (User user : s.users.values()) {
            if (token.equals(user.magicLinkToken)) {
                user.magicLinkToken = null;
                return tokens(user);
            }
        }
        throw new HttpError(401, "This link is invalid or has expired");
    }

    /** A login link for the account with this email: its token is what the emailed link carries. */
    private Object sendMagicLink(Req req) {
        String email = req.required("email");
        for (User user : s.users.values()) {
            if (email.equalsIgnoreCase(user.email)) {
                user.magicLinkToken = java.util.UUID.randomUUID().toString();
                return null;
            }
        }
        throw new HttpError(404, "No account with this email");
    }

    /** With connect=true the Facebook account joins the caller's account. */
    private Object facebook(Req req) {
        String token = req.required("facebook_access_token");
        User owner = null;
        for (User user : s.users.values()) {
            if (token.equals(user.facebookToken)) {
                owner = user;
            }
        }
        if ("true".equals(req.param("connect"))) {
            User caller = s.caller(req);
            if (owner != null && owner != caller) {
                throw new HttpError(409, "This Facebook account belongs to another account");
            }
            caller.facebookToken = token;
            return tokens(caller);
        }
        if (owner == null) {
            owner = s.newUser();
            owner.facebookToken = token;
        }
        return tokens(owner);
    }

    private Object google(Req req) {
        String account = req.required("google_account");
        String token = req.required("google_access_token");
        String hint = s.googleCodes.remove(token);
        if (hint != null && !hint.equalsIgnoreCase(account)) {
            throw new HttpError(401, "The authorization was given for another account");
        }
        User user = null;
        for (User candidate : s.users.values()) {
            if (account.equalsIgnoreCase(candidate.googleAccount)) {
                user = candidate;
            }
        }
        if (user == null) {
            user = s.userByEmail(account);
        }
        if (user == null) {
            User caller = callerIfValid(req);
            user = caller != null && !caller.registered() && caller.email == null ? caller : s.newUser();
            user.email = account;
        }
        user.googleAccount = account;
        return tokens(user);
    }

    /**
     * The ways the caller's account, or before the device has joined or after a logout the account
     * of the device the uuid names, can log in: each is a profile of its account type.
     */
    private Object preRegisteredProfile(Req req) {
        User u = s.callerOrNull(req);
        for (User user : s.users.values()) {
            if (u == null && user.uuid != null && user.uuid.equals(req.param("uuid"))) {
                u = user;
            }
        }
        JsonArray profiles = new JsonArray();
        if (u != null && u.googleAccount != null) {
            profiles.add(obj("type", "com.google", "email", u.googleAccount));
        }
        if (u != null && u.facebookToken != null) {
            profiles.add(obj("type", "com.facebook.auth.login", "email", u.email));
        }
        if (u != null && u.password != null) {
            profiles.add(obj("type", "email", "email", u.email));
        }
        return obj("profiles", profiles);
    }

    /** The consent page: it answers at once with the code for the hinted account. */
    private Object googleWeb(Req req) {
        String hint = req.required("login_hint");
        String code = Store.randomToken();
        s.googleCodes.put(code, hint);
        return new Resp(302, null, "com.vellevo.recarga:/oauth2?code=" + code);
    }

    //endregion

    //region Context

    private JsonArray providers(String countryCode, String list) {
        JsonArray result = new JsonArray();
        for (JsonElement provider : s.country(countryCode).getAsJsonArray(list)) {
            result.add(s.provider(provider.getAsJsonObject(), countryCode));
        }
        return result;
    }

    private JsonObject offlinePaymentOptions(String countryCode) {
        JsonObject options = s.country(countryCode).getAsJsonObject("offlinePaymentOptions").deepCopy();
        options.add("prices", prices(options.getAsJsonArray("prices"), countryCode));
        for (String list : new String[]{"paymentMethods", "paymentMethods2", "paymentMethods3"}) {
            if (options.has(list)) {
                for (JsonElement method : options.getAsJsonArray(list)) {
                    JsonObject m = method.getAsJsonObject();
                    m.add("prices", prices(m.getAsJsonArray("prices"), countryCode));
                }
            }
        }
        return options;
    }

    private JsonArray prices(JsonArray seedPrices, String countryCode) {
        JsonArray prices = new JsonArray();
        if (seedPrices != null) {
            for (JsonElement price : seedPrices) {
                prices.add(s.price(price.getAsJsonObject(), countryCode));
            }
        }
        return prices;
    }

    //endregion

    //region User

    private JsonObject userJson(User u, boolean withVerifiedPhones) {
        List<String> verified = new ArrayList<>(u.verifiedPhones);
        JsonObject subscription = null;
        for (JsonObject sub : u.subscriptions.values()) {
            subscription = obj("id", sub.get("id").getAsString(), "status", 1, "product", sub.get("product"));
        }
        // A user with no subscription is offered the first subscription product.
        if (subscription == null && s.seed.getAsJsonArray("subscriptionProducts").size() > 0) {
            subscription = obj("product", s.seed.getAsJsonArray("subscriptionProducts").get(0));
        }
        return obj("userId", u.id, "email", u.email, "confirmedEmail", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "country", u.country, "language", u.language, "receivePromotions", u.receivePromotions, "status", 1,
                "emailConfirmationStatus", u.email != null ? 1 : 0, "cellPhone", u.cellPhone,
                "verifiedCellPhone", verified.isEmpty() ? null : verified.get(0),
                "verifiedPhones", withVerifiedPhones ? verified : null, "rewardedWithFreeTopup", u.rewardedWithFreeTopup,
                "subscription", subscription, "showExitDialog", !hasAcceptedOrder(u));
    }

    private Object getUser(Req req) {
        return userJson(s.caller(req), String.valueOf(req.param("include")).contains("verified_phones"));
    }

    private Object putUser(Req req) {
        User u = s.caller(req);
        if (req.param("country") != null) {
            s.country(req.param("country"));
            u.country = req.param("country").toUpperCase();
        }
        if (req.param("language") != null) {
            u.language = req.param("language");
        }
        if (req.param("segment") != null) {
            u.segment = Integer.valueOf(req.param("segment"));
        }
        if (req.form.containsKey("first_name")) {
            u.firstName = req.param("first_name");
            u.lastName = req.param("last_name");
        }
        if (req.param("receive_promotions") != null) {
            u.receivePromotions = Boolean.parseBoolean(req.param("receive_promotions"));
        }
        return userJson(u, false);
    }

    private JsonObject profile(User u) {
        JsonObject profile = u.profile.deepCopy();
        if (!profile.has("firstName") && u.firstName != null) {
            profile.addProperty("firstName", u.firstName);
        }
        if (!profile.has("lastName") && u.lastName != null) {
            profile.addProperty("lastName", u.lastName);
        }
        // The app reads a document and an address in every profile, empty until given.
        for (String part : new String[]{"document", "address"}) {
            if (!profile.has(part) || !profile.get(part).isJsonObject()) {
                profile.add(part, new JsonObject());
            }
        }
        // The document the user's country asks for.
        if (!profile.getAsJsonObject("document").has("type")) {
            profile.getAsJsonObject("document").add("type", s.country(u.country).get("documentType"));
        }
        return profile;
    }

    private Object putProfile(Req req) {
        User u = s.caller(req);
        String birthdate = str(req.json, "birthdate");
        if (birthdate != null && !birthdate.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new HttpError(400, "The birth date must be yyyy-MM-dd");
        }
        // The app sends the parts it changed; the others stay as they were.
        for (Map.Entry<String, JsonElement> part : req.json.entrySet()) {
            u.profile.add(part.getKey(), part.getValue().deepCopy());
        }
        if (str(req.json, "firstName") != null) {
            u.firstName = str(req.json, "firstName");
            u.lastName = str(req.json, "lastName");
        }
        return profile(u);
    }

    private JsonObject balance(User u) {
        return obj("amount", u.balance, "formattedAmount", s.money(u.balance, u.country),
                "accounts", obj("user-cashback", obj("amount", u.cashback, "formattedAmount", s.money(u.cashback, u.country))));
    }

    private boolean bonusAvailable(User u) {
        return !u.bonusUsed && !hasAcceptedOrder(u);
    }

    private JsonObject bonus(User u) {
        JsonObject config = s.seed.getAsJsonObject("bonus");
        if (!bonusAvailable(u)) {
            return obj("bonus", false);
        }
        return obj("bonus", true, "title", str(config, "title"), "subtitle", str(config, "subtitle"), "message", str(config, "message"));
    }

    private JsonObject seedCoupon(String code) {
        for (JsonElement coupon : s.seed.getAsJsonArray("coupons")) {
            if (code != null && code.equalsIgnoreCase(str(coupon.getAsJsonObject(), "code"))) {
                return coupon.getAsJsonObject();
            }
        }
        // A user's invite code is the invite coupon under that code.
        User inviter = inviter(code);
        if (inviter != null) {
            JsonObject coupon = s.seed.getAsJsonObject("raf").getAsJsonObject("coupon").deepCopy();
            coupon.addProperty("code", inviter.referralCode);
            return coupon;
        }
        return null;
    }

    private User inviter(String code) {
        for (User user : s.users.values()) {
            if (code != null && code.equalsIgnoreCase(user.referralCode)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The accounts that used the caller's invite code, with what each has done: joining, and a
     * top-up, which earns the caller the invite coupon's amount.
     */
    private List<JsonObject> referred(User u) {
        List<JsonObject> friends = new ArrayList<>();
        for (User friend : s.users.values()) {
            if (!Long.valueOf(u.id).equals(friend.referrer)) {
                continue;
            }
            List<JsonObject> done = new ArrayList<>(), open = new ArrayList<>();
            done.add(obj("id", "download_app"));
            String last = friend.referredAt;
            for (JsonObject order : friend.orders.values()) {
                if ("ORDER_ACCEPTED".equals(str(order, "state")) && !bool(order, "shopping")) {
                    last = str(order, "creationDate");
                }
            }
            boolean toppedUp = hasAcceptedOrder(friend);
            (toppedUp ? done : open).add(obj("id", "topup"));
            BigDecimal earned = toppedUp ? num(s.seed.getAsJsonObject("raf").getAsJsonObject("coupon"), "amount") : BigDecimal.ZERO;
            JsonObject phone = friend.phones.isEmpty() ? null : friend.phones.values().iterator().next();
            String name = friend.firstName == null ? null : friend.lastName == null ? friend.firstName : friend.firstName + " " + friend.lastName;
            friends.add(obj("name", name, "email", friend.email,
                    "phone", phone != null ? str(phone, "areaCode") + str(phone, "number") : friend.cellPhone,
                    "formattedPhone", phone != null ? str(phone, "formattedNumber") : friend.cellPhone,
                    "completedActions", arr(done), "availableActions", arr(open),
                    "amount", earned, "formattedAmount", s.money(earned, u.country), "lastActionDate", last));
        }
        return friends;
    }

    /** The coupon of the caller's last cart; the app also asks before the device has joined, and gets none. */
    private Object coupon(Req req) {
        User u = s.callerOrNull(req);
        JsonObject coupon = u == null ? null : seedCoupon(u.coupon);
        if (coupon == null) {
            return new JsonObject();
        }
        BigDecimal amount = num(coupon, "amount");
        return obj("discountInfo", str(coupon, "discountInfo"), "title", str(coupon, "title"),
                "discountAmount", amount != null ? s.money(amount, u.country) : num(coupon, "percent") + "%", "autoSelectPrice", false);
    }

    private Object rafContext(Req req) {
        User u = s.caller(req);
        JsonObject raf = s.seed.getAsJsonObject("raf");
        String type = req.param("type");
        return obj("page", str(raf, "page"), "title", str(raf, "title"), "subtitle", str(raf, "subtitle"), "coupon", u.referralCode,
                "referralDay", str(raf, "referralDay"), "type", type != null ? type : "v2", "methods", raf.get("methods"));
    }

    /** Records what the app reported (stats, contacts, trackings, devices); the answer is empty. */
    private Object event(Req req, String kind) {
        User u = s.caller(req);
        JsonObject event = req.json.deepCopy();
        for (Map.Entry<String, String> field : req.form.entrySet()) {
            event.addProperty(field.getKey(), field.getValue());
        }
        event.addProperty("kind", kind);
        u.events.add(event);
        return null;
    }

    private Object creditRequest(Req req) {
        User u = s.caller(req);
        req.required("currency");
        req.required("country_code");
        BigDecimal amount = amount(req.required("amount"));
        long id = s.id();
        String url = req.origin() + "/share/credit-requests/" + id;
        String name = req.param("name");
        String text = (name != null ? name + ", can you" : "Can you") + " send me " + s.money(amount, u.country) + " of credit? " + url
                + (req.param("message") != null ? " " + req.param("message") : "");
        // The asker's number is the newest one topped up, with its operator and the plan of the amount asked.
        JsonObject phone = null;
        for (JsonObject saved : u.phones.values()) {
            phone = saved;
        }
        JsonObject plan = null;
        for (JsonElement price : phone != null ? phone.getAsJsonArray("prices") : new JsonArray()) {
            if (num(price.getAsJsonObject(), "value").compareTo(amount) == 0) {
                plan = price.getAsJsonObject();
            }
        }
        String asker = u.firstName != null ? u.firstName : "A friend";
        s.creditRequests.put(id, obj("userId", u.id, "amount", amount, "currency", req.param("currency"), "countryCode", req.param("country_code"),
                "name", name, "message", req.param("message"), "title", asker + " asks you for a top-up", "formattedAmount", s.money(amount, u.country),
                "phone", phone != null ? str(phone, "areaCode") + str(phone, "number") : null, "operatorId", phone != null ? str(phone, "operatorId") : null,
                "planId", plan != null ? plan.get("priceId") : null));
        return obj("subject", "Credit request", "text", text, "url", url, "requestCode", (int) id);
    }

    /** The shared link's page: it leads the friend who opens it to the app's link that answers the request. */
    private Object creditRequestPage(Req req) throws java.io.UnsupportedEncodingException {
        JsonObject request = s.creditRequests.get(Long.valueOf(req.group(1)));
        if (request == null) {
            throw new HttpError(404, "Unknown credit request");
        }
        String creditRequest = obj("title", str(request, "title"), "amount", str(request, "formattedAmount")).toString();
        return new Resp(302, null, "recarga://app/cart?" + (request.has("planId") ? "planId=" + str(request, "planId") + "&" : "")
                + (request.has("phone") ? "phone=" + str(request, "phone") + "&" : "") + "creditRequest=" + java.net.URLEncoder.encode(creditRequest, "UTF-8").replace("+", "%20"));
    }

    private static BigDecimal amount(String text) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(text.replace(',', '.').replaceAll("[^\\d.]", ""));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Enter a valid amount");
        }
        if (amount.signum() <= 0) {
            throw new HttpError(400, "Enter a valid amount");
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    //endregion

    //region Collections

    private Object remove(Map<Long, JsonObject> items, String id) {
        if (items.remove(Long.valueOf(id)) == null) {
            throw new HttpError(404, "Not found");
        }
        return null;
    }

    private JsonObject find(Map<Long, JsonObject> items, String id) {
        JsonObject item = items.get(Long.valueOf(id));
        if (item == null) {
            throw new HttpError(404, "Not found");
        }
        return item;
    }

    private JsonArray newestFirst(Map<Long, JsonObject> items) {
        List<JsonObject> list = new ArrayList<>(items.values());
        Collections.reverse(list);
        return arr(list);
    }

    //endregion

    //region Phones

    private Object verifyPhone(Req req) {
        User u = s.caller(req);
        String number = req.required("cell_number").replaceAll("\\D", "");
        if (number.length() < 10 || number.length() > 13) {
            throw new HttpError(400, "Enter a valid cell number");
        }
        u.verifiedPhones.add(number);
        if (u.cellPhone == null) {
            u.cellPhone = number;
        }
        return obj("verifiedNumber", number);
    }

    private Object verifySims(Req req) {
        User u = s.caller(req);
        for (String line : new String[]{"line1Number", "line2Number"}) {
            String number = str(req.json, line);
            if (number != null && number.replaceAll("\\D", "").length() >= 10) {
                u.verifiedPhones.add(number.replaceAll("\\D", ""));
            }
        }
        return null;
    }

    /**
     * The price group (card) that sells to the phone's area code, from the given provider. A new
     * phone names no provider: its operator is unknown here, so no card, and the app lets the user choose.
     */
    private Object cardId(Req req) {
        User u = s.caller(req);
        String country = str(req.json, "countryCode") != null ? str(req.json, "countryCode") : u.country;
        String providerId = req.param("providerId");
        if (providerId == null) {
            return new JsonObject();
        }
        String areaCode = str(req.json, "areaCode");
        String number = req.required("number").replaceAll("\\D", "");
        for (JsonElement element : s.country(country).getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject();
            if (providerId.equalsIgnoreCase(str(provider, "id"))) {
                String area = areaCode != null ? areaCode : number.substring(0, Math.min(number.length(), areaLength(country)));
                for (JsonElement group : provider.getAsJsonArray("pricesGroups")) {
                    if (hasAreaCode(group.getAsJsonObject(), area)) {
                        return obj("cardId", group.getAsJsonObject().get("cardId"));
                    }
                }
            }
        }
        return new JsonObject();
    }

    private int areaLength(String country) {
        return s.country(country).get("areaCodeLength").getAsInt();
    }

    /** The area code at the start of the number that the group sells to, or null. */
    private static String areaCodeOf(JsonObject group, String number) {
        for (int length = 1; length <= 4 && length < number.length(); length++) {
            if (hasAreaCode(group, number.substring(0, length))) {
                return number.substring(0, length);
            }
        }
        return null;
    }

    private static boolean hasAreaCode(JsonObject group, String areaCode) {
        for (JsonElement code : group.getAsJsonArray("areaCodes")) {
            if (code.getAsString().equals(areaCode)) {
                return true;
            }
        }
        return false;
    }

    private static String formatPhone(String area, String number) {
        String tail = number.length() > 4 ? number.substring(0, number.length() - 4) + "-" + number.substring(number.length() - 4) : number;
        return "(" + area + ") " + tail;
    }

    /** Saves the number of an accepted top-up with its provider and price, once per number. */
    private void savePhone(User u, Cart cart, JsonObject group) {
        String area = areaCodeOf(group, cart.cell);
        String number = cart.cell.substring(area.length());
        for (JsonObject phone : u.phones.values()) {
            if (cart.cell.equals(str(phone, "areaCode") + str(phone, "number"))) {
                phone.addProperty("priceId", cart.priceId);
                return;
            }
        }
        long id = s.id();
        JsonArray prices = new JsonArray();
        for (JsonElement price : group.getAsJsonArray("prices")) {
            prices.add(s.price(price.getAsJsonObject(), cart.country));
        }
        u.phones.put(id, obj("id", id, "number", number, "areaCode", area, "countryCode", numberCountry(cart),
                "formattedNumber", formatPhone(area, number), "label", str(cart.request, "cell_label"),
                "source", str(cart.request, "cell_source"), "operator", cart.providerName,
                "operatorId", cart.providerId, "priceId", cart.priceId, "prices", prices, "type", "cell"));
    }

    /** The country of the number topped up, which the app sent with the cart. */
    private String numberCountry(Cart cart) {
        return cart.request.has("country") ? str(cart.request, "country").toUpperCase() : cart.country;
    }

    //endregion

    //region Carts

    /**
     * Finds the price among the country's providers, then the home country's international ones.
     * The given provider is looked at alone first; the price ids are unique, so the others follow.
     */
    private JsonObject[] findPrice(String country, String home, String providerId, long priceId) {
        JsonObject[] found = findPriceOf(country, home, providerId, priceId);
        return found != null || providerId == null ? found : findPriceOf(country, home, null, priceId);
    }

    private JsonObject[] findPriceOf(String country, String home, String providerId, long priceId) {
        for (String list : new String[]{"providers", "intlProviders"}) {
            JsonObject source = s.country(list.equals("providers") ? country : home);
            for (JsonElement element : source.getAsJsonArray(list)) {
                JsonObject provider = element.getAsJsonObject();
                if (providerId != null && !providerId.equalsIgnoreCase(str(provider, "id")) && list.equals("providers")) {
                    continue;
                }
                for (JsonElement group : provider.getAsJsonArray("pricesGroups")) {
                    for (JsonElement price : group.getAsJsonObject().getAsJsonArray("prices")) {
                        if (price.getAsJsonObject().get("priceId").getAsLong() == priceId) {
                            return new JsonObject[]{provider, group.getAsJsonObject(), price.getAsJsonObject()};
                        }
                    }
                }
            }
        }
        return null;
    }

    private JsonObject subscriptionProduct(long priceId) {
        for (JsonElement product : s.seed.getAsJsonArray("subscriptionProducts")) {
            if (product.getAsJsonObject().get("priceId").getAsLong() == priceId) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findOfflinePrice(String country, long priceId) {
        for (JsonElement price : s.country(country).getAsJsonObject("offlinePaymentOptions").getAsJsonArray("prices")) {
            if (price.getAsJsonObject().get("priceId").getAsLong() == priceId) {
                return price.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject item(String type, Long priceId, String title, String description, BigDecimal amount, String country, boolean removable) {
        return obj("priceId", priceId, "type", type, "title", title, "description", description, "summary", title,
                "amount", s.money(amount, country), "amountLabel", amount.signum() < 0 ? "Discount" : "Value", "quantity", 1,
                "removable", removable);
    }

    /**
     * Prices the cart from the catalogue: a bill by its bar code's value, a transport card by the
     * product's limits, wallet credit (or by its amount alone), subscriptions (no number) and top-ups by the price id (a
     * top-up's price group must sell to the number's area code). A coupon and the first-top-up
     * bonus come off the total.
     */
    private Object postCart(Req req) {
        User u = s.caller(req);
        JsonObject request = req.json;
        Cart cart = new Cart();
        cart.id = s.id();
        cart.country = (req.param("country") != null ? req.param("country") : u.country).toUpperCase();
        cart.topupMode = req.param("topup_mode");
        List<JsonObject> items = new ArrayList<>();
        String billId = req.param("bill_id");
        String transportCardId = req.param("user_transport_cardid");
        if (billId != null && Long.parseLong(billId) > 0) {
            JsonObject bill = find(u.bills, billId);
            if (bool(bill, "paid")) {
                throw new HttpError(409, "This bill is already paid");
            }
            cart.kind = "bill";
            cart.billId = Long.valueOf(billId);
            cart.value = num(bill, "amount");
            items.add(item("bill", null, str(bill, "company"), str(bill, "barCode"), cart.value, cart.country, false));
        } else if (transportCardId != null && Long.parseLong(transportCardId) != 0) {
            JsonObject card = find(u.transportCards, transportCardId);
            JsonObject product = transportProduct(str(card, "card_type"), req.required("code"));
            BigDecimal unit = num(product, "unitPrice");
            cart.value = amount(req.required("amount"));
            boolean fixed = bool(product, "fixedAmount");
            BigDecimal min = unit.multiply(num(product, "min")), max = unit.multiply(num(product, "max"));
            if (fixed ? cart.value.compareTo(min.setScale(2, RoundingMode.HALF_UP)) != 0 : cart.value.compareTo(min) < 0 || cart.value.compareTo(max) > 0) {
                throw new HttpError(400, "The amount must be between " + s.money(min, cart.country) + " and " + s.money(max, cart.country));
            }
            cart.kind = "transport";
            items.add(item("transport", null, str(product, "message"), str(card, "cardid"), cart.value, cart.country, false));
        } else if (req.param("price_id") == null && req.param("amount") != null) {
            // Wallet credit as the app's offline prices send it: no price, only the amount of one of the country's offline prices.
            cart.value = amount(req.required("amount"));
            for (JsonElement price : s.country(cart.country).getAsJsonObject("offlinePaymentOptions").getAsJsonArray("prices")) {
                if (num(price.getAsJsonObject(), "value").compareTo(cart.value) == 0) {
                    cart.priceId = price.getAsJsonObject().get("priceId").getAsLong();
                }
            }
            if (cart.priceId == null) {
                throw new HttpError(400, "This value is not on sale");
            }
            cart.kind = "wallet";
            items.add(item("wallet", cart.priceId, "Wallet credit", null, cart.value, cart.country, false));
        } else {
            cart.priceId = Long.valueOf(req.required("price_id"));
            if ("self_wallet_credit".equals(cart.topupMode) && findOfflinePrice(cart.country, cart.priceId) != null) {
                cart.kind = "wallet";
                cart.value = num(findOfflinePrice(cart.country, cart.priceId), "value");
                items.add(item("wallet", cart.priceId, "Wallet credit", null, cart.value, cart.country, false));
            } else if (req.param("cell_number") == null && subscriptionProduct(cart.priceId) != null) {
                // A subscription: the product's price, paid now and then every period.
                cart.value = num(findPrice(cart.country, u.country, null, cart.priceId)[2], "value");
                cart.kind = "subscription";
                items.add(item("subscription", cart.priceId, str(subscriptionProduct(cart.priceId), "title"),
                        str(subscriptionProduct(cart.priceId), "subscriptionPeriod"), cart.value, cart.country, false));
            } else {
                cart.cell = req.required("cell_number").replaceAll("\\D", "");
                // Top-ups are paid in the home country's currency: a number abroad from its international offer.
                cart.country = u.country;
                JsonObject[] found = findPrice(cart.country, u.country, req.param("operator"), cart.priceId);
                if (found == null) {
                    throw new HttpError(400, "This value is not on sale");
                }
                String area = areaCodeOf(found[1], cart.cell);
                if (area == null) {
                    throw new HttpError(400, "This value is not sold for area code " + cart.cell.substring(0, Math.min(cart.cell.length(), areaLength(cart.country))));
                }
                cart.providerId = str(found[0], "id");
                cart.providerName = str(found[0], "name");
                cart.value = num(found[2], "value").setScale(2, RoundingMode.HALF_UP);
                cart.kind = "topup";
                items.add(item("topup", cart.priceId, cart.providerName + " top-up", formatPhone(area, cart.cell.substring(area.length())),
                        cart.value, cart.country, false));
                if ("bonus".equals(cart.topupMode)) {
                    if (!bonusAvailable(u)) {
                        throw new HttpError(400, "The bonus is no longer available");
                    }
                    if (cart.value.compareTo(num(s.seed.getAsJsonObject("bonus"), "maxAmount")) > 0) {
                        throw new HttpError(400, "The bonus covers up to " + s.money(num(s.seed.getAsJsonObject("bonus"), "maxAmount"), cart.country));
                    }
                    cart.kind = "bonus";
                    cart.discount = cart.value;
                    items.add(item("bonus", null, "Bonus", null, cart.value.negate(), cart.country, false));
                }
            }
        }
        cart.value = cart.value.setScale(2, RoundingMode.HALF_UP);
        String couponCode = req.param("discount_coupon");
        if (couponCode != null && !"bonus".equals(cart.kind)) {
            JsonObject coupon = seedCoupon(couponCode);
            if (coupon == null) {
                throw new HttpError(400, "Invalid coupon");
            }
            if (cart.value.compareTo(num(coupon, "minTotal")) < 0) {
                throw new HttpError(400, "This coupon needs a total of at least " + s.money(num(coupon, "minTotal"), cart.country));
            }
            BigDecimal discount = num(coupon, "amount") != null ? num(coupon, "amount")
                    : cart.value.multiply(num(coupon, "percent")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            cart.discount = discount.min(cart.value).setScale(2, RoundingMode.HALF_UP);
            cart.coupon = str(coupon, "code");
            User inviter = inviter(cart.coupon);
            if (inviter == u) {
                throw new HttpError(400, "This is your own invite code: share it with your friends");
            }
            if (inviter != null && u.referrer == null) {
                u.referrer = inviter.id;
                u.referredAt = Store.now();
            }
            u.coupon = cart.coupon;
            items.add(item("coupon", null, str(coupon, "title"), cart.coupon, cart.discount.negate(), cart.country, true));
        }
        cart.total = cart.value.subtract(cart.discount);
        cart.json = cartJson(cart, items);
        u.carts.put(cart.id, cart);
        cart.request = request.deepCopy();
        return cart.json;
    }

    /** The answer sent for a priced cart: its lines, total and installments. */
    private JsonObject cartJson(Cart cart, List<JsonObject> items) {
        return obj("id", cart.id, "items", arr(items),
                "total", obj("amount", s.money(cart.total, cart.country), "value", cart.total, "currency", str(s.country(cart.country), "currency")),
                "installments", cart.total.signum() > 0 ? s.installments(cart.total, cart.country) : new JsonArray(),
                "footer", cart.total.signum() == 0 ? "Nothing to pay" : null);
    }

    private JsonObject transportProduct(String cardType, String code) {
        JsonObject type = s.seed.getAsJsonObject("transportCardTypes").getAsJsonObject(cardType);
        if (type != null) {
            for (JsonElement group : type.getAsJsonArray("groups")) {
                for (JsonElement product : group.getAsJsonObject().getAsJsonArray("products")) {
                    if (code.equals(str(product.getAsJsonObject(), "code"))) {
                        return product.getAsJsonObject();
                    }
                }
            }
        }
        throw new HttpError(400, "Unknown transport product " + code);
    }

    //endregion

    //region Orders

    private boolean hasAcceptedOrder(User u) {
        for (JsonObject order : u.orders.values()) {
            if ("ORDER_ACCEPTED".equals(str(order, "state")) && !bool(order, "shopping")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pays a cart. Without a card the wallet pays, and is refused above its balance. A card is
     * refused when the tokenizer marked it, when expired or with a malformed security code; above
     * the country's limit an unverified card leaves the order pending until the card is verified.
     */
    private Object postOrder(Req req) {
        User u = s.caller(req);
        Cart cart = u.carts.get(Long.valueOf(req.required("shopping_cart_id")));
        if (cart == null) {
            throw new HttpError(404, "Unknown shopping cart");
        }
        if (cart.ordered && "topup".equals(cart.kind) && req.param("price_id") != null) {
            cart = upsell(u, cart, Long.parseLong(req.param("price_id")));
        }
        if (cart.ordered) {
            throw new HttpError(409, "This cart already has an order");
        }
        JsonObject card = null;
        String cardId = req.param("creditcard_id");
        if (cardId != null && Long.parseLong(cardId) > 0) {
            card = u.cards.get(Long.valueOf(cardId));
            if (card == null) {
                throw new HttpError(404, "Unknown card");
            }
        }
        String installmentId = req.param("installment_id");
        if (installmentId != null && (card == null || !cart.json.getAsJsonArray("installments").toString().contains("\"id\":" + installmentId + ","))) {
            throw new HttpError(400, "Unknown installment");
        }
        String csc = req.param("csc");
        long status = APPROVED;
        String reason = null;
        if (cart.total.signum() == 0) {
            reason = null;
        } else if (card == null) {
            if ("wallet".equals(cart.kind)) {
                throw new HttpError(400, "Wallet credit is paid with a card");
            }
            if (cart.total.compareTo(u.balance) > 0) {
                status = REJECTED;
                reason = "Your balance of " + s.money(u.balance, u.country) + " is not enough";
            }
        } else if (bool(s.tokenizedCards.get(str(card, "token")), "refused")) {
            status = REJECTED;
            reason = "The card was refused by its issuer";
        } else if (expired(str(card, "expirationDate"))) {
            status = REJECTED;
            reason = "The card has expired";
        } else if (csc != null && !csc.matches("\\d{3,4}")) {
            status = REJECTED;
            reason = "Invalid security code";
        } else if (cart.total.compareTo(num(s.country(cart.country), "pendingAboveForUnverifiedCards")) > 0
                && !bool(card, "photoVerified") && !bool(card, "softDescriptorVerified")) {
            status = PENDING;
            reason = "Verify your card to complete this order";
        }
        long id = s.id();
        if (reason == null) {
            reason = paidText(cart);
        }
        JsonObject order = obj("orderId", id, "title", orderTitle(cart), "details", reason, "amount", cart.total,
                "formattedAmount", s.money(cart.total, cart.country), "type", cart.kind, "products", orderTitle(cart),
                "creationDate", Store.now(), "creationDateMillis", System.currentTimeMillis(), "creditCard", card,
                "shoppingCart", cart.json, "showIdentificationOptions", status == PENDING, "delayed", false,
                "free", cart.total.signum() == 0, "utilities", "bill".equals(cart.kind), "detailsAvailable", true,
                "extraDetails", obj("cellNumber", cart.cell, "topupAmount", s.money(cart.value, cart.country),
                        "payment", card != null ? str(card, "name") + " **** " + str(card, "last4") : cart.total.signum() == 0 ? "Bonus" : "Wallet",
                        "paymentAmount", s.money(cart.total, cart.country),
                        "discount", cart.discount.signum() > 0 ? s.money(cart.discount, cart.country) : null, "title", orderTitle(cart)));
        setStatus(order, status, reason);
        order.addProperty("paySumma", s.money(cart.total, cart.country) + " - " + str(order.getAsJsonObject("extraDetails"), "payment"));
        if (status == REJECTED && "topup".equals(cart.kind)) {
            // A refused top-up offers to try it again: the app's retry link for the same number and value.
            order.add("callToActions", arr(Collections.singletonList(obj("label", "Try again", "url", "recarga://app/topup/retry?price_id="
                    + cart.priceId + "&cell_number=" + cart.cell + "&country_code=" + numberCountry(cart)))));
        }
        cart.ordered = status != REJECTED;
        u.orders.put(id, order);
        if (status == APPROVED) {
            settle(u, cart, order, card);
        }
        if (status == APPROVED && card != null && "topup".equals(cart.kind)) {
            order.add("crossSells", crossSells(u, cart));
        }
        return order;
    }

    /** A cross-sell taken after a paid top-up: the same number at the offer's price, in a cart of its own. */
    private Cart upsell(User u, Cart paid, long priceId) {
        JsonObject[] found = findPrice(paid.country, u.country, paid.providerId, priceId);
        if (found == null) {
            throw new HttpError(400, "This value is not on sale");
        }
        Cart cart = new Cart();
        cart.id = s.id();
        cart.kind = paid.kind;
        cart.country = paid.country;
        cart.cell = paid.cell;
        cart.providerId = paid.providerId;
        cart.providerName = paid.providerName;
        cart.priceId = priceId;
        cart.value = cart.total = num(found[2], "value").setScale(2, RoundingMode.HALF_UP);
        JsonObject item = paid.json.getAsJsonArray("items").get(0).getAsJsonObject();
        cart.json = cartJson(cart, Collections.singletonList(item("topup", priceId, str(item, "title"), str(item, "description"), cart.value, cart.country, false)));
        cart.request = paid.request;
        u.carts.put(cart.id, cart);
        return cart;
    }

    /**
     * A card top-up above its price group's lowest value is offered the group's next value up,
     * for the same number.
     */
    private JsonObject crossSells(User u, Cart cart) {
        JsonArray prices = findPrice(cart.country, u.country, cart.providerId, cart.priceId)[1].getAsJsonArray("prices");
        JsonObject next = null;
        boolean lowest = true;
        for (JsonElement element : prices) {
            JsonObject price = element.getAsJsonObject();
            lowest &= num(price, "value").compareTo(cart.value) >= 0;
            if (num(price, "value").compareTo(cart.value) > 0 && (next == null || num(price, "value").compareTo(num(next, "value")) < 0)) {
                next = price;
            }
        }
        List<JsonObject> items = new ArrayList<>();
        if (!lowest && next != null) {
            JsonObject paid = cart.json.getAsJsonArray("items").get(0).getAsJsonObject();
            items.add(obj("title", str(paid, "title"), "description", str(paid, "description"),
                    "price", s.money(num(next, "value"), cart.country), "priceId", next.get("priceId")));
        }
        return obj("items", items);
    }

    private String paidText(Cart cart) {
        return "Paid " + s.money(cart.total, cart.country) + ": " + orderTitle(cart);
    }

    private static String orderTitle(Cart cart) {
        switch (cart.kind) {
            case "bill": return "Bill payment";
            case "transport": return "Transport card credit";
            case "wallet": return "Wallet credit";
            case "subscription": return "Subscription";
            default: return cart.providerName + " top-up";
        }
    }

    private static void setStatus(JsonObject order, long status, String reason) {
        order.addProperty("status", status);
        order.addProperty("state", status == APPROVED ? "ORDER_ACCEPTED" : status == PENDING ? "ORDER_PENDING" : "ORDER_REJECTED");
        order.addProperty("statusDescription", status == APPROVED ? "Approved" : status == PENDING ? "Pending" : "Refused");
        order.addProperty("statusDetails", reason);
        order.addProperty("nonCancellable", status != PENDING);
        order.addProperty("showIdentificationOptions", status == PENDING);
    }

    /** What an accepted order changes: the wallet, the bonus, the coupon, phones, bills, subscriptions. */
    private void settle(User u, Cart cart, JsonObject order, JsonObject card) {
        if (card == null && cart.total.signum() > 0) {
            u.balance = u.balance.subtract(cart.total);
        }
        if ("wallet".equals(cart.kind)) {
            u.balance = u.balance.add(cart.value);
        }
        if ("bonus".equals(cart.kind)) {
            u.bonusUsed = true;
        }
        if (cart.coupon != null && cart.coupon.equals(u.coupon)) {
            u.coupon = null;
        }
        if (cart.cell != null) {
            JsonObject[] found = findPrice(cart.country, u.country, cart.providerId, cart.priceId);
            savePhone(u, cart, found[1]);
        }
        if (cart.billId != null) {
            JsonObject bill = u.bills.get(cart.billId);
            bill.addProperty("paid", true);
            order.getAsJsonObject("extraDetails").addProperty("company", str(bill, "company"));
            order.getAsJsonObject("extraDetails").add("reminder", obj("label", str(bill, "company"), "company", str(bill, "company"),
                    "day", Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH), "type", str(bill, "type")));
            // The paid bill's receipt, which the user can send on: the company, the value and the bar code.
            order.addProperty("instructions", "Your " + str(bill, "company") + " bill of " + s.money(cart.total, cart.country)
                    + " is paid. Send the receipt to whoever asks for it.");
            order.add("shareInfo", obj("label", "Send the receipt", "shareData", obj("subject", "Receipt of order " + str(order, "orderId"),
                    "text", str(bill, "company") + " bill paid: " + s.money(cart.total, cart.country) + ", bar code " + str(bill, "barCode"))));
        }
        for (JsonElement product : s.seed.getAsJsonArray("subscriptionProducts")) {
            if (card != null && cart.priceId != null && cart.priceId == product.getAsJsonObject().get("priceId").getAsLong()) {
                Calendar next = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                next.add(Calendar.MONTH, 1);
                long id = s.id();
                u.subscriptions.put(id, obj("id", id, "product", product, "creditcard", card, "price", s.money(cart.total, cart.country),
                        "nextRenewalDate", String.format("%1$tY-%1$tm-%1$td", next)));
            }
        }
    }

    private Object cancelOrder(Req req) {
        User u = s.caller(req);
        JsonObject order = find(u.orders, req.group(1));
        if (!"ORDER_PENDING".equals(str(order, "state"))) {
            throw new HttpError(409, "This order can no longer be cancelled");
        }
        setStatus(order, REJECTED, "Cancelled by you");
        Cart cart = u.carts.get(order.getAsJsonObject("shoppingCart").get("id").getAsLong());
        if (cart != null) {
            cart.ordered = false;
        }
        return null;
    }

    /** A card that passes verification releases the orders that waited for it. */
    private void releasePendingOrders(User u, JsonObject card) {
        for (JsonObject order : u.orders.values()) {
            JsonObject paidWith = order.getAsJsonObject("creditCard");
            if ("ORDER_PENDING".equals(str(order, "state")) && paidWith != null && str(card, "id").equals(str(paidWith, "id"))) {
                Cart cart = u.carts.get(order.getAsJsonObject("shoppingCart").get("id").getAsLong());
                String paid = paidText(cart);
                setStatus(order, APPROVED, paid);
                order.addProperty("details", paid);
                order.add("creditCard", card);
                settle(u, cart, order, card);
            }
        }
    }

    //endregion

    //region Cards

    private static boolean expired(String yearMonth) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String current = String.format("%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        return yearMonth == null || yearMonth.compareTo(current) < 0;
    }

    private static int year(long year) {
        return (int) (year < 100 ? 2000 + year : year);
    }

    private Object tokenize(Req req) {
        String number = req.required("number").replaceAll("\\D", "");
        if (number.length() < 12 || number.length() > 19) {
            throw new HttpError(400, "Invalid card number");
        }
        boolean luhnChecked = !s.country("BR").getAsJsonObject("context").getAsJsonArray("nonLuhnCheckedBINs").toString()
                .contains("\"" + number.substring(0, 6) + "\"");
        if (luhnChecked && !Store.luhn(number)) {
            throw new HttpError(400, "Invalid card number");
        }
        String expiry = req.required("expiryDate");
        Matcher matcher = Pattern.compile("(\\d{1,2})/(\\d{2}|\\d{4})").matcher(expiry);
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) < 1 || Integer.parseInt(matcher.group(1)) > 12
                || expired(String.format("%04d-%02d", year(Long.parseLong(matcher.group(2))), Integer.parseInt(matcher.group(1))))) {
            throw new HttpError(400, "Invalid expiry date");
        }
        String securityCode = req.param("securityCode");
        if (securityCode != null && !securityCode.matches("\\d{3,4}")) {
            throw new HttpError(400, "Invalid security code");
        }
        String brand = req.param("brand") != null ? req.param("brand") : Store.brand(number);
        if (brand == null) {
            throw new HttpError(400, "Unknown card brand");
        }
        String token = "tok_" + Store.randomToken();
        JsonObject kept = obj("bin", number.substring(0, 6), "last4", number.substring(number.length() - 4), "brand", brand,
                "expiryDate", String.format("%02d/%s", Integer.parseInt(matcher.group(1)), matcher.group(2)), "refused", s.refusedNumber(number));
        s.tokenizedCards.put(token, kept);
        JsonObject answer = kept.deepCopy();
        answer.remove("refused");
        answer.addProperty("token", token);
        answer.add("cardholder", req.json.get("cardholder"));
        answer.addProperty("type", req.param("type") != null ? req.param("type") : "CREDIT");
        return answer;
    }

    private static final String[][] BRAND_CODES = {{"V", "Visa"}, {"A", "Amex"}, {"M", "Mastercard"}, {"ELO", "Elo"}, {"AURA", "Aura"},
            {"D", "Discover"}, {"J", "JCB"}, {"H", "Hipercard"}};

    private Object saveCard(Req req) {
        User u = s.caller(req);
        String token = req.required("token");
        JsonObject kept = s.tokenizedCards.get(token);
        if (kept == null) {
            throw new HttpError(400, "Unknown card token");
        }
        for (JsonObject card : u.cards.values()) {
            if (token.equals(str(card, "token"))) {
                return card;
            }
        }
        String[] expiry = str(kept, "expiryDate").split("/");
        long month = req.param("expiration_month") != null ? Long.parseLong(req.param("expiration_month")) : Long.parseLong(expiry[0]);
        long year = req.param("expiration_year") != null ? Long.parseLong(req.param("expiration_year")) : Long.parseLong(expiry[1]);
        String type = req.param("type");
        String name = str(kept, "brand");
        for (String[] code : BRAND_CODES) {
            if (code[0].equals(type)) {
                name = code[1];
            }
        }
        JsonObject bin = s.seed.getAsJsonObject("binInfo").getAsJsonObject(str(kept, "bin"));
        long id = s.id();
        JsonObject card = obj("id", id, "expirationDate", String.format("%04d-%02d", year(year), month), "csc", true,
                "last4", str(kept, "last4"), "name", name, "cardHolderName", req.param("name"), "token", token, "type", type,
                "debit", "DEBIT".equals(str(bin, "cardType")), "photoVerified", false, "showPhotoValidationOption", true,
                "softDescriptorVerified", false, "showSoftDescriptorValidationOption", true);
        u.cards.put(id, card);
        // The small verification charge whose statement text the user types back to verify the card.
        u.softDescriptors.put(id, s.seed.get("softDescriptorPrefix").getAsString() + (1000 + Store.randomInt(9000)));
        return card;
    }

    private Object updateCardExpiration(Req req) {
        User u = s.caller(req);
        JsonObject card = find(u.cards, req.group(1));
        int month = Integer.parseInt(req.required("expiration_month"));
        int year = year(Long.parseLong(req.required("expiration_year")));
        String yearMonth = String.format("%04d-%02d", year, month);
        if (month < 1 || month > 12 || expired(yearMonth)) {
            throw new HttpError(400, "Invalid expiry date");
        }
        card.addProperty("expirationDate", yearMonth);
        return card;
    }

    private Object cardInfo(Req req) {
        JsonObject bin = s.seed.getAsJsonObject("binInfo").getAsJsonObject(req.group(1).substring(0, 6));
        return obj("countryCode", bin != null ? str(bin, "countryCode") : "BR", "cardType", bin != null ? str(bin, "cardType") : "CREDIT",
                "addressBook", new JsonArray());
    }

    private Object softDescriptorSamples(Req req) {
        User u = s.caller(req);
        JsonObject card = find(u.cards, req.group(1));
        if (bool(card, "softDescriptorVerified")) {
            return new JsonArray();
        }
        String descriptor = u.softDescriptors.get(card.get("id").getAsLong());
        BigDecimal charge = new BigDecimal(descriptor.substring(descriptor.length() - 3)).movePointLeft(3).add(BigDecimal.ONE);
        return arr(Collections.singletonList(obj("date", System.currentTimeMillis(), "amount", s.money(charge, u.country),
                "softDescriptorPrefix", s.seed.get("softDescriptorPrefix").getAsString())));
    }

    private Object verifySoftDescriptor(Req req) {
        User u = s.caller(req);
        JsonObject card = find(u.cards, req.group(1));
        String descriptor = u.softDescriptors.get(card.get("id").getAsLong());
        String typed = req.required("soft_descriptor").trim();
        String prefix = s.seed.get("softDescriptorPrefix").getAsString();
        if (!typed.equalsIgnoreCase(descriptor) && !typed.equals(descriptor.substring(prefix.length()))) {
            throw new HttpError(400, "The text does not match the charge on your statement");
        }
        card.addProperty("softDescriptorVerified", true);
        card.addProperty("showSoftDescriptorValidationOption", false);
        releasePendingOrders(u, card);
        return null;
    }

    /** A card photo verifies the card (and releases its pending orders). */
    private Object putFile(Req req) {
        User u = s.caller(req);
        String contentType = String.valueOf(req.header("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) {
            throw new HttpError(400, "Expected a multipart body");
        }
        Map<String, String> parts = new java.util.HashMap<>();
        boolean hasFile = false;
        for (String part : req.body.split(Pattern.quote("--" + boundary.group(1)))) {
            Matcher name = Pattern.compile("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start >= 0) {
                hasFile |= name.group(2) != null && part.length() > start + 6;
                parts.put(name.group(1), part.substring(start + 4).replaceAll("\r\n$", ""));
            }
        }
        if (!hasFile) {
            throw new HttpError(400, "Missing file");
        }
        String cardId = parts.get("creditcard_id");
        if (cardId != null && !cardId.isEmpty()) {
            JsonObject card = find(u.cards, cardId);
            card.addProperty("photoVerified", true);
            card.addProperty("showPhotoValidationOption", false);
            releasePendingOrders(u, card);
        }
        return null;
    }

    //endregion

    //region Offline payments

    private List<JsonObject> pendingOfflinePayments(User u) {
        List<JsonObject> pending = new ArrayList<>();
        for (JsonObject payment : u.offlinePayments.values()) {
            if (payment.get("status").getAsInt() == 0) {
                pending.add(payment);
            }
        }
        return pending;
    }

    private JsonObject paymentMethod(String country, String id) {
        for (JsonElement method : s.country(country).getAsJsonObject("offlinePaymentOptions").getAsJsonArray("paymentMethods")) {
            if (id != null && id.equals(str(method.getAsJsonObject(), "id"))) {
                return method.getAsJsonObject();
            }
        }
        throw new HttpError(400, "Unknown payment method " + id);
    }

    /** A boleto answers with its typed line and due date; a deposit or transfer with the bank account to pay into. */
    private Object postOfflinePayment(Req req) {
        User u = s.caller(req);
        String country = req.param("country") != null ? req.param("country").toUpperCase() : u.country;
        JsonObject method = paymentMethod(country, req.required("payment_method"));
        BigDecimal amount = amount(req.required("amount"));
        if (amount.compareTo(num(method, "minimumAmount")) < 0) {
            throw new HttpError(400, "The minimum is " + s.money(num(method, "minimumAmount"), country));
        }
        long id = s.id();
        List<JsonObject> instructions = new ArrayList<>();
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.add(Calendar.DAY_OF_MONTH, 3);
        if ("BOLETO_BANCARIO".equals(str(method, "id"))) {
            String digits = String.format("00190%010d%020d%012d", id, u.id, amount.movePointRight(2).longValue());
            String line = digits.substring(0, 5) + "." + digits.substring(5, 10) + " " + digits.substring(10, 15) + "." + digits.substring(15, 21)
                    + " " + digits.substring(21, 26) + "." + digits.substring(26, 32) + " " + digits.substring(32, 33) + " " + digits.substring(33);
            instructions.add(obj("id", "barcode", "name", "Boleto number", "value", line));
            instructions.add(obj("id", "due_date", "name", "Due date", "value", String.format("%1$td/%1$tm/%1$tY", due)));
        } else {
            String intermediary = req.required("financial_intermediary");
            if (!method.getAsJsonArray("financialIntermediaries").toString().contains("\"id\":\"" + intermediary + "\"")) {
                throw new HttpError(400, "Unknown bank " + intermediary);
            }
            JsonObject bank = s.country(country).getAsJsonObject("financialIntermediaries").getAsJsonObject(intermediary);
            instructions.add(obj("id", "agency", "name", "Branch", "value", str(bank, "agency")));
            instructions.add(obj("id", "account", "name", "Account", "value", str(bank, "account")));
            instructions.add(obj("id", "document", "name", "Company document", "value", str(bank, "document")));
            instructions.add(obj("id", "reference", "name", "Reference", "value", String.valueOf(id)));
        }
        JsonObject payment = obj("id", (int) id, "paymentInstructions", arr(instructions),
                "confirmationInstructions", arr(Collections.singletonList(obj("name", "receipt", "required", !"BOLETO_BANCARIO".equals(str(method, "id"))))),
                "status", 0, "formattedAmount", s.money(amount, country), "paymentMethod", str(method, "id"), "reason", req.param("reason"),
                "amount", amount, "currency", str(s.country(country), "currency"), "title", str(method, "name"),
                "description", "Pay " + s.money(amount, country) + " by " + String.format("%1$td/%1$tm/%1$tY", due), "creationDate", Store.now());
        u.offlinePayments.put(id, payment);
        return payment;
    }

    private Object financialIntermediaries(Req req) {
        User u = s.caller(req);
        JsonObject method = paymentMethod(u.country, req.required("payment_method"));
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : method.getAsJsonArray("financialIntermediaries")) {
            JsonObject intermediary = element.getAsJsonObject();
            JsonObject bank = s.country(u.country).getAsJsonObject("financialIntermediaries").getAsJsonObject(str(intermediary, "id"));
            result.add(obj("intermediary", intermediary, "title", str(intermediary, "name"), "description", str(method, "subtitle"),
                    "currency", str(s.country(u.country), "currency"), "country", u.country, "paymentMethod", str(method, "id"),
                    "agency", str(bank, "agency"), "account", str(bank, "account"), "document", str(bank, "document"), "phone", str(bank, "phone")));
        }
        return arr(result);
    }

    //endregion

    //region Scheduled top-ups and reminders

    private Object saveProgrammedTopUp(Req req, String id) {
        User u = s.caller(req);
        JsonObject topUp = id != null ? find(u.programmedTopUps, id) : new JsonObject();
        JsonObject body = req.json;
        long priceId = Long.parseLong(req.required("priceId"));
        String target = req.param("target") != null ? req.param("target") : "cell_phone";
        String period = req.param("period") != null ? req.param("period") : "m";
        int day = Integer.parseInt(req.required("topupDay"));
        if (!period.matches("[mw]") || day < 1 || day > ("m".equals(period) ? 28 : 7)) {
            throw new HttpError(400, "Choose a day from 1 to " + ("m".equals(period) ? 28 : 7));
        }
        String cell = req.param("cellNumber") != null ? req.param("cellNumber").replaceAll("\\D", "") : null;
        JsonObject[] found = "wallet".equals(target) ? null : findPrice(u.country, u.country, req.param("operator"), priceId);
        JsonObject price = found != null ? found[2] : findOfflinePrice(u.country, priceId);
        if (price == null || (!"wallet".equals(target) && cell == null)) {
            throw new HttpError(400, price == null ? "This value is not on sale" : "Missing cellNumber");
        }
        String ucc = req.param("uccId");
        if (ucc != null && !u.cards.containsKey(Long.valueOf(ucc))) {
            throw new HttpError(400, "Unknown card");
        }
        long topUpId = id != null ? Long.parseLong(id) : s.id();
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            topUp.add(field.getKey(), field.getValue());
        }
        String when = "m".equals(period) ? "Every month on day " + day : "Every week on day " + day;
        topUp.addProperty("id", topUpId);
        topUp.addProperty("userId", u.id);
        topUp.addProperty("regDate", id != null ? str(topUp, "regDate") : Store.now());
        topUp.addProperty("modDate", Store.now());
        topUp.addProperty("status", req.param("status") != null ? Integer.parseInt(req.param("status")) : 0);
        topUp.addProperty("target", target);
        topUp.addProperty("period", period);
        topUp.addProperty("cellNumber", cell);
        topUp.addProperty("formattedCellNumber", cell != null && cell.length() > 2 ? formatPhone(cell.substring(0, 2), cell.substring(2)) : null);
        topUp.addProperty("operator", found != null ? str(found[0], "name") : null);
        topUp.addProperty("price", s.money(num(price, "value"), u.country));
        topUp.addProperty("details", when);
        topUp.addProperty("message", when + ": " + s.money(num(price, "value"), u.country));
        u.programmedTopUps.put(topUpId, topUp);
        return topUp;
    }

    private Object saveReminder(Req req, String id) {
        User u = s.caller(req);
        JsonObject reminder = id != null ? find(u.reminders, id) : new JsonObject();
        int day = Integer.parseInt(req.required("day"));
        if (day < 1 || day > 31) {
            throw new HttpError(400, "Choose a day from 1 to 31");
        }
        String type = req.param("type");
        // A reminder made from a paid bill's order names its company alone: the user's bill of that company tells its kind.
        for (JsonObject bill : type == null ? u.bills.values() : Collections.<JsonObject>emptyList()) {
            if (str(bill, "company") != null && str(bill, "company").equals(req.param("company"))) {
                type = str(bill, "type");
            }
        }
        type = (type != null ? type : req.required("type")).toLowerCase();
        if (!s.seed.getAsJsonArray("utilities").toString().contains("\"type\":\"" + type + "\"")) {
            throw new HttpError(400, "Unknown utility type " + type);
        }
        long reminderId = id != null ? Long.parseLong(id) : s.id();
        reminder.addProperty("id", reminderId);
        reminder.addProperty("label", req.param("label"));
        reminder.addProperty("company", req.param("company"));
        reminder.addProperty("day", day);
        reminder.addProperty("type", type);
        u.reminders.put(reminderId, reminder);
        return reminder;
    }

    //endregion

    //region Utilities and transport

    /**
     * Reads a utility bill's bar code (44 digits, or the 48-digit typed line with its block check
     * digits): it must start with 8 and pass its general check digit; the second digit gives the
     * utility type and digits 5 to 15 the value.
     */
    private Object postBarCode(Req req) {
        User u = s.caller(req);
        if (!req.required("type").matches("BARCODE|MANUAL")) {
            throw new HttpError(400, "Unknown type");
        }
        String digits = req.required("bar_code").replaceAll("\\D", "");
        if (digits.length() == 48) {
            digits = digits.substring(0, 11) + digits.substring(12, 23) + digits.substring(24, 35) + digits.substring(36, 47);
        }
        if (digits.length() != 44 || digits.charAt(0) != '8') {
            throw new HttpError(400, "This is not a utility bill bar code");
        }
        if ("67".indexOf(digits.charAt(2)) >= 0 && Character.getNumericValue(digits.charAt(3)) != mod10(digits.substring(0, 3) + digits.substring(4))) {
            throw new HttpError(400, "Invalid bar code");
        }
        JsonObject utility = null;
        for (JsonElement element : s.seed.getAsJsonArray("utilities")) {
            if (String.valueOf(digits.charAt(1)).equals(str(element.getAsJsonObject(), "segment"))) {
                utility = element.getAsJsonObject();
            }
        }
        if (utility == null) {
            throw new HttpError(400, "This kind of bill is not supported");
        }
        BigDecimal amount = new BigDecimal(digits.substring(4, 15)).movePointLeft(2);
        if (amount.signum() == 0) {
            throw new HttpError(400, "This bill has no value");
        }
        long id = s.id();
        u.bills.put(id, obj("id", id, "type", str(utility, "type"), "company", str(utility, "name"), "amount", amount, "barCode", digits));
        return obj("id", id, "items", arr(java.util.Arrays.asList(obj("title", "Company", "value", str(utility, "name")),
                obj("title", "Value", "value", s.money(amount, u.country)), obj("title", "Bar code", "value", digits))),
                "formFields", new JsonArray());
    }

    static int mod10(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int product = (digits.charAt(digits.length() - 1 - i) - '0') * (i % 2 == 0 ? 2 : 1);
            sum += product / 10 + product % 10;
        }
        return (10 - sum % 10) % 10;
    }

    private JsonObject utilitiesWaitingList(User u, Req req) {
        JsonObject config = s.seed.getAsJsonObject("waitingLists").getAsJsonObject("utilities");
        int position = s.utilitiesQueue.indexOf(u.id);
        String url = req.origin() + "/share/waiting-list?ref=" + u.referralCode;
        return obj("inQueue", position >= 0, "isLive", bool(config, "live"), "total", String.valueOf(s.utilitiesQueue.size()),
                "position", position >= 0 ? String.valueOf(position + 1) : null, "label", str(config, "label"),
                "shareData", obj("subject", "Join me", "text", "Pay your bills in the app: " + url, "url", url));
    }

    private Object addTransportCard(Req req) {
        User u = s.caller(req);
        String number = req.required("cardid").replaceAll("\\D", "");
        String cardType = req.required("card_type");
        JsonObject type = s.seed.getAsJsonObject("transportCardTypes").getAsJsonObject(cardType);
        if (number.length() < 8 || number.length() > 16 || type == null) {
            throw new HttpError(400, type == null ? "Unknown card type " + cardType : "Invalid card number");
        }
        for (JsonObject card : u.transportCards.values()) {
            if (number.equals(str(card, "cardid"))) {
                throw new HttpError(409, "This card is already saved");
            }
        }
        int id = (int) s.id();
        u.transportCards.put((long) id, obj("cardid", number, "alias", req.param("alias"), "card_type", cardType, "user_transport_cardid", id));
        List<JsonObject> groups = new ArrayList<>();
        for (JsonElement element : type.getAsJsonArray("groups")) {
            List<JsonObject> products = new ArrayList<>();
            for (JsonElement p : element.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                BigDecimal unit = num(product, "unitPrice");
                List<JsonObject> prices = new ArrayList<>();
                int step = Math.max(1, product.get("max").getAsInt() / 5);
                for (int n = product.get("min").getAsInt(); n <= product.get("max").getAsInt() && prices.size() < 4; n += step) {
                    prices.add(s.price(obj("priceId", 0, "value", unit.multiply(BigDecimal.valueOf(n))), u.country));
                }
                products.add(obj("code", str(product, "code"), "type", str(product, "type"), "localized_message", str(product, "message"),
                        "unit_price", unit, "min", product.get("min"), "max", product.get("max"), "fixed_amount", bool(product, "fixedAmount"),
                        "custom_amount", bool(product, "customAmount"), "prices", arr(prices)));
            }
            groups.add(obj("localized_message", str(element.getAsJsonObject(), "message"), "products", arr(products)));
        }
        return obj("products", arr(groups), "user_type", str(type, "userType"), "user_type_localized_description", str(type, "userTypeDescription"),
                "card_id", number, "card_type", cardType, "processor_id", str(type, "processorId"), "user_transport_cardid", id);
    }

    //endregion

    //region PIN

    /** Sets or changes the PIN; a blocked PIN takes a new one only with the reset token. */
    private Object postPin(Req req) {
        User u = s.caller(req);
        String pin = req.required("pin");
        if (!pin.matches("\\d{4,6}")) {
            throw new HttpError(400, "The PIN has 4 to 6 digits");
        }
        String resetToken = req.param("reset_token");
        if (resetToken != null && !resetToken.equals(u.pinResetToken)) {
            throw new HttpError(400, "This reset link is invalid or has expired");
        }
        if ("BLOCKED".equals(u.pinState) && resetToken == null) {
            throw new HttpError(403, "Your PIN is blocked", obj("pinBlocked", true));
        }
        u.pin = pin;
        u.pinState = "ACTIVATED";
        u.pinResetToken = null;
        return null;
    }

    //endregion

    //region Offers and games

    private List<JsonObject> appOffers(User u, boolean onlyNotInstalled) {
        List<JsonObject> offers = new ArrayList<>();
        for (JsonElement element : s.seed.getAsJsonArray("appOffers")) {
            JsonObject offer = element.getAsJsonObject().deepCopy();
            String id = str(offer, "offerId");
            boolean installed = "INSTALL".equals(u.offerActions.get(id));
            if (onlyNotInstalled && installed) {
                continue;
            }
            // Where a tap sends the user to download the app: its store page.
            offer.addProperty("clickURL", str(offer, "downloadUri"));
            offer.addProperty("installed", installed);
            offer.addProperty("opened", false);
            offer.addProperty("winCredit", bool(offer, "winCredit") && !u.rewardedWithFreeTopup);
            offers.add(offer);
        }
        return offers;
    }

    private Object appTracking(Req req) {
        User u = s.caller(req);
        String action = req.required("action");
        if (!action.matches("CLICK|INSTALL|UNINSTALL")) {
            throw new HttpError(400, "Unknown action");
        }
        String offerId = req.group(1);
        if (!s.seed.getAsJsonArray("appOffers").toString().contains("\"offerId\":\"" + offerId + "\"")) {
            throw new HttpError(404, "Unknown offer");
        }
        u.offerActions.put(offerId, action);
        return null;
    }

    /**
     * Counts the offered apps installed; with enough of them and a verified phone the free
     * top-up credit goes to the wallet, once.
     */
    private Object installedApps(Req req) {
        User u = s.caller(req);
        String installedList = req.json.has("installed_apps") ? req.json.get("installed_apps").toString() : "[]";
        int installed = 0;
        for (JsonElement element : s.seed.getAsJsonArray("appOffers")) {
            JsonObject offer = element.getAsJsonObject();
            if (installedList.contains("\"" + str(offer, "packageName") + "\"")) {
                u.offerActions.put(str(offer, "offerId"), "INSTALL");
                installed++;
            }
        }
        JsonObject config = s.seed.getAsJsonObject("freeTopup");
        int required = config.get("requiredInstalls").getAsInt();
        JsonObject receipt = null;
        if (installed >= required && !u.verifiedPhones.isEmpty() && !u.rewardedWithFreeTopup) {
            u.rewardedWithFreeTopup = true;
            u.balance = u.balance.add(num(config, "credit"));
            receipt = obj("title", str(config, "title"), "message", str(config, "message"), "creditWon", s.money(num(config, "credit"), u.country),
                    "bonusAvailable", false, "callToActions", new JsonArray());
        }
        int done = Math.min(installed, required);
        return obj("progressInfo", obj("message", done + " of " + required + " apps installed", "progressText", done + "/" + required,
                        "showProgressBar", true, "progress", done * 100 / required, "description", "Install " + required + " apps and win "
                                + s.money(num(config, "credit"), u.country),
                        "notificationTitle", "Win " + s.money(num(config, "credit"), u.country), "notificationMsg", done + " of " + required + " apps installed"),
                "freeTopupReceipt", receipt, "eligibleAppOffers", arr(appOffers(u, true)), "showVerifyPhone", u.verifiedPhones.isEmpty(),
                "winCredit", !u.rewardedWithFreeTopup || receipt != null);
    }

    /**
     * One machine per game: up to maxPlays attempts, one per interval; the last attempt of the
     * round wins. A played machine offers its next attempt once its next date has passed.
     */
    private JsonObject coinMachine(User u, String gameName) {
        String game = gameName == null ? "" : gameName;
        JsonObject config = s.seed.getAsJsonObject("coinMachine");
        int maxPlays = config.get("maxPlays").getAsInt();
        JsonObject machine = u.coinMachines.get(game);
        if (machine == null) {
            machine = obj("id", "cm-" + u.id + "-" + (game.isEmpty() ? "default" : game), "counter", 0, "maxPlays", maxPlays,
                    "title", str(config, "title"), "playText", str(config, "playText"), "notice", str(config, "notice"),
                    "callToActions", new JsonArray(), "nextDate", 0L, "playedDate", 0L);
            u.coinMachines.put(game, machine);
        }
        boolean played = machine.has("playedDate");
        if (played && machine.has("nextDate") && System.currentTimeMillis() >= machine.get("nextDate").getAsLong()) {
            int counter = machine.get("counter").getAsInt() + 1;
            machine.addProperty("counter", counter);
            machine.addProperty("result", counter == maxPlays ? 1 : 2);
            machine.addProperty("message", "Attempt " + counter + " of " + maxPlays);
            machine.remove("playedDate");
            machine.remove("nextDate");
        }
        return machine;
    }

    private Object playCoinMachine(Req req) {
        User u = s.caller(req);
        JsonObject machine = null;
        String game = null;
        for (Map.Entry<String, JsonObject> entry : u.coinMachines.entrySet()) {
            if (req.group(1).equals(str(entry.getValue(), "id"))) {
                game = entry.getKey();
            }
        }
        if (game != null) {
            machine = coinMachine(u, game);
        }
        if (machine == null) {
            throw new HttpError(404, "Unknown coin machine");
        }
        if (machine.has("playedDate")) {
            throw new HttpError(409, "Come back later to play again");
        }
        JsonObject config = s.seed.getAsJsonObject("coinMachine");
        boolean win = machine.get("result").getAsInt() == 1;
        if (win) {
            u.balance = u.balance.add(num(config, "winAmount"));
        }
        long now = System.currentTimeMillis();
        machine.addProperty("playedDate", now);
        if (machine.get("counter").getAsInt() < machine.get("maxPlays").getAsInt()) {
            machine.addProperty("nextDate", now + config.get("intervalMillis").getAsLong());
        }
        return obj("title", str(config, "title"), "message", str(config, win ? "winMessage" : "loseMessage"), "notice", str(config, "notice"),
                "playText", str(config, "playText"), "next", machine, "callToActions", new JsonArray());
    }

    //endregion
}
