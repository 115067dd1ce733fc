// Stand-in for the app's server, used for local runs and tests: the in-memory state (accounts,
// tokens, tokenized cards) and the seed data read from backend/backend-data.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static backend.BackendServer.HttpError;
import static backend.BackendServer.Req;
import static backend.BackendServer.num;
import static backend.BackendServer.obj;
import static backend.BackendServer.str;

final class Store {

    static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject seed;
    private final long tokenTtlMillis;
    private long nextId = 1000;

    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, long[]> accessTokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    /** Google consent code -> the account it was given for. */
    final Map<String, String> googleCodes = new HashMap<>();
    /** Card token -> what the tokenizer kept of the card (bin, last4, brand, expiry, refused). */
    final Map<String, JsonObject> tokenizedCards = new HashMap<>();
    final List<Long> utilitiesQueue = new ArrayList<>();
    /** Credit request id -> what was asked, for whom and with which plan; its share link is open to anyone. */
    final Map<Long, JsonObject> creditRequests = new HashMap<>();

    static final class User {
        final long id;
        String uuid, email, password, firstName, lastName, cellPhone, facebookToken, googleAccount, magicLinkToken;
        String country = "BR", language = "pt";
        Integer segment;
        boolean receivePromotions = true;
        BigDecimal balance = ZERO, cashback = ZERO;
        JsonObject profile = new JsonObject();
        final Map<Long, JsonObject> phones = new LinkedHashMap<>(), cards = new LinkedHashMap<>(), orders = new LinkedHashMap<>(),
                programmedTopUps = new LinkedHashMap<>(), reminders = new LinkedHashMap<>(), subscriptions = new LinkedHashMap<>(),
                offlinePayments = new LinkedHashMap<>(), transportCards = new LinkedHashMap<>(), bills = new LinkedHashMap<>();
        final Map<Long, Cart> carts = new HashMap<>();
        /** Card id -> the soft descriptor of the small charge made when the card was saved. */
        final Map<Long, String> softDescriptors = new HashMap<>();
        final Set<String> verifiedPhones = new LinkedHashSet<>();
        final List<JsonObject> events = new ArrayList<>();
        String pin, pinState = "DEACTIVATED", pinResetToken;
        boolean bonusUsed, rewardedWithFreeTopup;
        /** The last valid coupon put in a cart, until an accepted order uses it. */
        String coupon;
        final Map<String, JsonObject> coinMachines = new HashMap<>();
        final Map<String, String> offerActions = new HashMap<>();
        final Set<String> rewardedOffers = new LinkedHashSet<>();
        String referralCode;
        /** The account whose invite code this one used first, and when. */
        Long referrer;
        String referredAt;

        User(long id) {
            this.id = id;
            this.referralCode = "AMIGO" + id;
        }

        boolean registered() {
            return password != null || facebookToken != null || googleAccount != null;
        }
    }

    /** A posted top-up, bill, transport or wallet cart, with the total the server computed. */
    static final class Cart {
        long id;
        String kind, country, cell, providerId, providerName, coupon, topupMode;
        Long priceId, billId;
        BigDecimal value, discount = ZERO, total;
        /** The answer sent for the cart, and the request it was made from. */
        JsonObject json, request;
        boolean ordered;
    }

    Store() {
        try (Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/backend/backend-data.json"), StandardCharsets.UTF_8)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            seed = JsonParser.parseReader(jsonReader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read backend/backend-data.json", e);
        }
        tokenTtlMillis = seed.get("tokenTtlSeconds").getAsLong() * 1000;
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject data = element.getAsJsonObject();
            User user = newUser();
            user.email = str(data, "email");
            user.password = str(data, "password");
            user.firstName = str(data, "firstName");
            user.lastName = str(data, "lastName");
            user.country = str(data, "country");
            user.magicLinkToken = str(data, "magicLinkToken");
            if (data.has("referralCode")) {
                user.referralCode = str(data, "referralCode");
            }
            user.balance = num(data, "balance").setScale(2, RoundingMode.HALF_UP);
        }
    }

    long id() {
        return ++nextId;
    }

    static String randomToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    User newUser() {
        User user = new User(id());
        users.put(user.id, user);
        return user;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    //region Tokens

    /** New access and refresh tokens for the user, in the form every login answers with. */
    JsonObject issueTokens(User user) {
        String access = randomToken();
        String refresh = randomToken();
        accessTokens.put(access, new long[]{user.id, System.currentTimeMillis() + tokenTtlMillis});
        refreshTokens.put(refresh, user.id);
        return obj("access_token", access, "refresh_token", refresh, "user_id", String.valueOf(user.id),
                "user_data", obj("email", user.email, "first_name", user.firstName, "last_name", user.lastName));
    }

    void expireAccessTokens() {
        for (long[] token : accessTokens.values()) {
            token[1] = 0;
        }
    }

    /** Trades a refresh token for new tokens; the old refresh token is spent. */
    JsonObject refresh(String refreshToken) {
        Long userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (userId == null || !users.containsKey(userId)) {
            throw new HttpError(401, "Invalid refresh token");
        }
        return issueTokens(users.get(userId));
    }

    /** The caller of the request, from its bearer token; 401 otherwise. */
    User caller(Req req) {
        User user = callerOrNull(req);
        if (user == null) {
            throw new HttpError(401, "Authentication required");
        }
        return user;
    }

    /**
     * Null without a bearer token. A wrong token is 401; an expired one is 401 with action
     * refresh-token, which makes the app refresh it and try again.
     */
    User callerOrNull(Req req) {
        String header = req.header("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        long[] token = accessTokens.get(header.substring(7).trim());
        if (token == null || !users.containsKey(token[0])) {
            throw new HttpError(401, "Invalid access token");
        }
        if (System.currentTimeMillis() > token[1]) {
            throw new HttpError(401, "Access token expired", obj("action", "refresh-token"));
        }
        return users.get(token[0]);
    }

    //endregion

    //region Catalogue and money

    JsonObject country(String countryCode) {
        JsonObject countries = seed.getAsJsonObject("countries");
        String code = countryCode == null ? "" : countryCode.toUpperCase();
        if (!countries.has(code)) {
            throw new HttpError(404, "Unknown country " + countryCode);
        }
        return countries.getAsJsonObject(code);
    }

    String money(BigDecimal value, String countryCode) {
        String symbol = str(country(countryCode), "currencySymbol");
        BigDecimal scaled = value.setScale(2, RoundingMode.HALF_UP);
        return (scaled.signum() < 0 ? "-" : "") + symbol + " " + scaled.abs().toPlainString().replace('.', ',');
    }

    /** A seed price as the app's Price: amount text, value, currency and installments label. */
    JsonObject price(JsonObject seedPrice, String countryCode) {
        BigDecimal value = num(seedPrice, "value");
        JsonArray installments = installments(value, countryCode);
        String label = installments.size() > 1
                ? "up to " + installments.get(installments.size() - 1).getAsJsonObject().get("description").getAsString() : null;
        return obj("priceId", seedPrice.get("priceId"), "amount", money(value, countryCode), "value", value,
                "defaultPrice", BackendServer.bool(seedPrice, "defaultPrice"), "autoSelected", false, "target", "all",
                "installmentsLabel", label, "currency", str(country(countryCode), "currency"));
    }

    /** A seed provider as the app's Provider, its prices in full. */
    JsonObject provider(JsonObject seedProvider, String countryCode) {
        JsonObject provider = seedProvider.deepCopy();
        if (provider.has("pricesGroups")) {
            for (JsonElement group : provider.getAsJsonArray("pricesGroups")) {
                JsonArray prices = new JsonArray();
                for (JsonElement price : group.getAsJsonObject().getAsJsonArray("prices")) {
                    prices.add(price(price.getAsJsonObject(), countryCode));
                }
                group.getAsJsonObject().add("prices", prices);
            }
        }
        return provider;
    }

    /**
     * Card installments: 1x always, then each count up to the country's maximum whose share is
     * at least the country's minimum per installment. The id is the count.
     */
    JsonArray installments(BigDecimal total, String countryCode) {
        JsonObject config = country(countryCode).getAsJsonObject("installments");
        int max = config.get("max").getAsInt();
        BigDecimal min = num(config, "minPerInstallment");
        JsonArray result = new JsonArray();
        for (int n = 1; n <= max; n++) {
            BigDecimal share = total.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP);
            if (n > 1 && share.compareTo(min) < 0) {
                break;
            }
            result.add(obj("id", n, "description", n + "x " + money(share, countryCode), "totalDescription", money(total, countryCode),
                    "defaultSelection", n == 1));
        }
        return result;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    //endregion

    //region Tokenizer

    /** Card brand from the number's prefix, or null when unknown. */
    static String brand(String number) {
        if (number.matches("^(606282|3841).*")) return "HIPERCARD";
        if (number.matches("^(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550).*")) return "ELO";
        if (number.matches("^3[47].*")) return "AMEX";
        if (number.matches("^4.*")) return "VISA";
        if (number.matches("^(5[1-5]|2[2-7]).*")) return "MASTERCARD";
        if (number.matches("^(6011|65).*")) return "DISCOVER";
        if (number.matches("^35.*")) return "JCB";
        if (number.matches("^50.*")) return "AURA";
        return null;
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    boolean refusedNumber(String number) {
        for (JsonElement refused : seed.getAsJsonArray("refusedCardNumbers")) {
            if (refused.getAsString().equals(number)) {
                return true;
            }
        }
        return false;
    }

    //endregion
}
