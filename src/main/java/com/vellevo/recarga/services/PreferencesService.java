/*
 * Wraps one private SharedPreferences file with typed getters and setters for session, country,
 * phones, orders, attribution, WinCredit and notification state. Plain values go straight to the
 * editor with apply(); objects pass through putString and readJson as Gson JSON, where writing
 * null removes the key and unreadable JSON reads back as null. abTest looks in the stored
 * overrides map before the parent's config. ContextService and NotificationService are set after
 * construction, and init and onClientConfigUpdated use them only when present. Phone listeners
 * live in a copy-on-write list, so setVerifiedPhones can iterate while others register.
 */
package com.vellevo.recarga.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TelephonyInfo;
import com.vellevo.recarga.util.PatternDeserializer;
import com.vellevo.recarga.util.ProgrammedTopUpPeriodDeserializer;
import com.vellevo.recarga.util.ProgrammedTopUpStatusDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;

/**
 * The app's state, kept in one SharedPreferences file (see {@link #getSharedPreferences(Context)}).
 * Objects are stored as JSON with the Gson from {@link #getGson()}. A/B tests: a value overridden
 * locally (debug screen, "enable-experiment" extras) wins over the value of the client config.
 */
@Singleton
public class PreferencesService extends com.obvatia.android.services.PreferencesService {

    /**
     * The file the parent opens under its class's simple name; fixed here so the static accessor
     * and the instance always share it.
     */
    private static final String PREFERENCES_NAME = "PreferencesService";

    /**
     * Keys in the one shared file; renaming a key leaves the value stored under the old name
     * behind, so that state reads as missing.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String USER_ID = "user_id";
    private static final String USER_DATA = "user_data";
    private static final String AUTH_STATE = "auth_state";
    private static final String LAST_LOGIN_TIME = "last_login_time";
    private static final String LOGOUT = "logout";
    private static final String API_REGISTRATION_ID = "api_registration_id";
    private static final String POLICY_ACCEPTED = "policy_accepted";
    private static final String INITIALIZED = "initialized";
    private static final String COUNTRY_CODE = "country_code";
    private static final String OVERRIDDEN_ABS = "overridden_abs";
    private static final String TOPUP_MODE = "topup_mode";
    private static final String ACTIVE_BONUS = "active_bonus";
    private static final String COUPON_INFO = "coupon_info";
    private static final String DISCOUNT_COUPON = "discount_coupon";
    private static final String DISCOUNT_COUPON_NOTIFIED = "discount_coupon_notified";
    private static final String KID = "kid";
    private static final String HID = "hid";
    private static final String INSTALL_URI = "install_uri";
    private static final String CALLED_START_URI = "called_start_uri";
    private static final String INSTALLATION_BROADCAST_EVENTS = "installation_broadcast_events";
    private static final String FACEBOOK_DEFERRED_APP_LINK = "facebook_deferred_app_link";
    private static final String LAST_NEW_SHOPPING_CART = "last_new_shopping_cart";
    private static final String PENDING_OFFLINE_ORDER = "pending_offline_order";
    private static final String ORDER_CREATION_DATES = "order_creation_dates";
    private static final String IDENTIFICATED_ORDERS = "identificated_orders";
    private static final String RATED = "rated";
    private static final String VERIFIED_PHONES = "verified_phones";
    private static final String HIDDEN_SIM_NUMBERS = "hidden_sim_numbers";
    private static final String EXIT_DIALOG_STATE = "exit_dialog_state";
    private static final String EXIT_DIALOG_LAST_SEEN = "exit_dialog_last_seen";
    private static final String WIN_CREDIT_BLOCKED_UNTIL = "win_credit_blocked_until";
    private static final String WIN_CREDIT_UNBLOCKED = "win_credit_unblocked";
    private static final String WIN_CREDIT_SHARES = "win_credit_shares";
    private static final String NOTIFICATIONS = "notifications";
    private static final String ONGOING_NOTIFICATIONS = "ongoing_notifications";
    private static final String LOW_CREDIT_NOTIFICATIONS = "low_credit_notifications";
    private static final String LAST_LOW_CREDIT_NOTIFICATION = "last_low_credit_notification";
    private static final String LAST_NO_CREDIT_NOTIFICATION = "last_no_credit_notification";
    private static final String ONGOING_RATE_BALANCE = "ongoing_rate_balance";
    private static final String FLASH_SUPPORTED = "flash_supported";
    private static final String OFFLINE_PAYMENT_ONGOING_VISIBLE = "offline_payment_ongoing_visible";
    private static final String PENDING_PAYMENTS_ALERT = "pending_payments_alert";
    private static final String APP_INSTALL_TRACKING = "app_install_tracking";
    private static final String FIRST_APP_INSTALLED = "first_app_installed";
    private static final String TRACKED_IMPRESSIONS = "tracked_impressions";
    private static final String CHECKED_PERMISSIONS = "checked_permissions";
    private static final String TRANSPORT_INTERSTITIAL_SHOWN = "transport_interstitial_shown";
    private static final String UTILITIES_INTERSTITIAL_SHOWN = "utilities_interstitial_shown";
    private static final String WALLET_WEBVIEW_SEEN = "wallet_webview_seen";
    private static final String ONLINE_MODE_FORCED = "online_mode_forced";
    private static final String LAST_NOTIFICATION = "last_notification";
    private static final String LAST_NOTIFICATION_TIME = "last_notification_time";

    /** Shares needed on the blocker screen before WinCredit unblocks. */
    private static final int WIN_CREDIT_SHARE_THRESHOLD = 3;
    /** Orders whose creation time is kept for the cancel window. */
    private static final int MAX_ORDER_CREATION_DATES = 20;
    /**
     * Cap on remembered impression URLs; trackImpression drops the oldest beyond it, so a URL seen
     * more than 200 new impressions ago counts as new again.
     */
    private static final int MAX_TRACKED_IMPRESSIONS = 200;

    /**
     * Every A/B test the app asks for, as listed on the debug screen.
     */
    public static final String[] currentAbs = {
            "AcceptPolicyDirectHome", "AddMoneyToWallet", "AlternativePayments", "BarcodeScanner",
            "CheckBalance", "CheckInternet2", "CheckInternetApi", "DebitCardFlow", "DirectHome",
            "DisableBonus", "DividePaymentFlow", "ExitDialog", "Installments", "InternationalRecharge",
            "LoginRecoverAccountFlow", "LowBalanceNotifications", "MenuOfflineTopup", "NotificationWindow",
            "OfflineBoletoFlow", "OfflineDebitFlow3", "OfflineNewUser2", "OfflineTransferFlow3",
            "OngoingNotificationRateBalance", "OngoingNotificationSms", "OngoingNotificationUssd",
            "RAFCopy", "RAFOldTexts", "RAFSms", "RAFTabs", "RafTopUpFlow", "RechargeNewSearch",
            "RechargeTabs", "RequestCredit1", "RequestCreditFacebook", "RequestCreditTopUpFlow",
            "ReuseLastNewShoppingCart", "SecurityPin", "ShoppingCreditCard", "ShowShopping",
            "ThrottleInstall", "Transport", "Utilities", "Utilities1", "WinFreeTopup"
    };

    /**
     * Stored by name(); getTopupMode falls back to DEFAULT for a name it does not know, so
     * renaming a constant returns users stored in that mode to DEFAULT.
     */
    public enum TopupMode {DEFAULT, OFFLINE, BONUS, SELF_WALLET_CREDIT}

    /**
     * Stored by name like TopupMode, with the same fallback to DEFAULT.
     */
    public enum ExitDialogState {DEFAULT, FORCE_SHOW}

    /**
     * Told when its phone number becomes verified through {@link #setVerifiedPhones(List)}.
     */
    public interface VerifyPhoneListener {
        String getPhoneNumber();

        void phoneVerified();
    }

    /**
     * Taken when the singleton is built, so getMillisSinceAppStart counts from the creation of
     * this object.
     */
    private final long appStartMillis = System.currentTimeMillis();
    /**
     * Copy-on-write, so a listener may unregister from inside phoneVerified without breaking the
     * loop in setVerifiedPhones.
     */
    private final List<VerifyPhoneListener> verifyPhoneListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until setContextService runs; init checks for that before asking for enabled countries.
     */
    private ContextService contextService;
    /**
     * Null until setNotificationService runs; onClientConfigUpdated skips the toggle while it is
     * missing.
     */
    private NotificationService notificationService;

    @Inject
    public PreferencesService(Context context, TrackingService trackingService) {
        super(context, trackingService);
    }

    /**
     * The same file the instance reads and writes, for callers that have no graph (receivers).
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initSharedPreferences() {
        sharedPreferences = getSharedPreferences(context);
    }

    @Override
    public GsonBuilder getGsonBuilder() {
        // Added on top of the parent's builder, so stored JSON with regex patterns and programmed
        // top-up period and status values reads back into those types.
        return super.getGsonBuilder()
                .registerTypeAdapter(Pattern.class, new PatternDeserializer())
                .registerTypeAdapter(ProgrammedTopUp.Period.class, new ProgrammedTopUpPeriodDeserializer())
                .registerTypeAdapter(ProgrammedTopUp.Status.class, new ProgrammedTopUpStatusDeserializer());
    }

    public <T> T fromJson(String json, Type type) {
        // Uses the same configured Gson as the stored values, for callers that parse such JSON
        // themselves.
        return gson.fromJson(json, type);
    }

    public SharedPreferences getPreferences() {
        // Exposes the same file the typed methods write, so any raw reads or writes by callers
        // share the keys above.
        return sharedPreferences;
    }

    public void setContextService(ContextService contextService) {
        this.contextService = contextService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * First start: takes the country from the SIM when the general context enables it.
     */
    public void init() {
        // Acts only while no country is stored; the check is repeated inside the callback because
        // the request may finish after the user has chosen a country.
        if (sharedPreferences.getString(COUNTRY_CODE, null) == null && contextService != null) {
            final String simCountry = parseSimCountryCode(getTelephonyInfo().getSim1CountryIso());
            if (simCountry != null) {
                // Asynchronous: the country is stored when the context arrives, not before init
                // returns; if the request fails nothing is stored and getCountryCode goes on
                // falling back to the SIM or the default.
                contextService.getEnabledCountries().done(new DoneCallback<Set<String>>() {
                    @Override
                    public void onDone(Set<String> enabledCountries) {
                        // Example: SIM "br" parses to "BR"; with an enabled set of {"BR","MX"} it
                        // is stored, while a null set or one without "BR" stores nothing.
                        if (enabledCountries != null && enabledCountries.contains(simCountry)
                                && sharedPreferences.getString(COUNTRY_CODE, null) == null) {
                            setCountryCode(simCountry);
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops the configs held in memory so the stored ones are read again, and brings the ongoing
     * notification in line with the tests.
     */
    public void onClientConfigUpdated() {
        // Both fields are cleared in one synchronized block on this object; the toggle runs after
        // it, so it reads the tests from the fresh configs.
        synchronized (this) {
            clientConfig = null;
            pushedClientConfig = null;
        }
        if (notificationService != null) {
            notificationService.toggleOngoingNotification();
        }
    }

    /**
     * Besides the cid, a link may carry a discount coupon and a kid (campaign id).
     */
    @Override
    public void setFromUrl(Uri uri) {
        super.setFromUrl(uri);
        // An opaque URI such as a mailto: has no query, and Android's getQueryParameter throws on
        // it, hence the isHierarchical test.
        if (uri != null && uri.isHierarchical()) {
            String coupon = uri.getQueryParameter("discount_coupon");
            // An empty or missing parameter leaves an earlier coupon or kid in place rather than
            // clearing it.
            if (!TextUtils.isEmpty(coupon)) {
                setDiscountCoupon(coupon);
            }
            String kid = uri.getQueryParameter("kid");
            if (!TextUtils.isEmpty(kid)) {
                putString(KID, kid);
            }
        }
    }

    /**************************************************************
     A/B TESTS
     **************************************************************/

    @Override
    public boolean abTest(String key) {
        // Example: with overrides {"Transport": false}, isTransportEnabled() is false even when
        // the config says true; a key absent from the map falls through to realAbTest.
        Boolean overridden = getOverriddenAbs().get(key);
        return overridden != null ? overridden : realAbTest(key);
    }

    /**
     * The value the client config gives, ignoring local overrides.
     */
    public boolean realAbTest(String key) {
        // Skips getOverriddenAbs entirely, so a local override has no effect on this answer.
        return super.abTest(key);
    }

    public Map<String, Boolean> getOverriddenAbs() {
        // Read from storage on every call, so each abTest call parses this JSON; unreadable JSON
        // counts as no overrides.
        Map<String, Boolean> abs = readJson(OVERRIDDEN_ABS, new TypeToken<HashMap<String, Boolean>>() {}.getType());
        return abs != null ? abs : new HashMap<String, Boolean>();
    }

    /**
     * A null value removes the override.
     */
    public void overrideAb(String key, Boolean value) {
        // Works on the fresh map from getOverriddenAbs and writes the whole map back.
        Map<String, Boolean> abs = getOverriddenAbs();
        if (value == null) {
            abs.remove(key);
        } else {
            abs.put(key, value);
        }
        // A map emptied by removals is stored as "{}" rather than deleted, which reads back as an
        // empty map.
        putString(OVERRIDDEN_ABS, toJson(abs));
    }

    public void resetOverriddenAbs() {
        // Drops every override at once, so all tests follow the client config again.
        remove(OVERRIDDEN_ABS);
    }

    public boolean canAddMoneyToWallet() {
        // These wrappers go through abTest, so a local override changes them too.
        return abTest("AddMoneyToWallet");
    }

    public boolean isTransportEnabled() {
        return abTest("Transport");
    }

    public boolean isInternationalRechargeEnabled() {
        return abTest("InternationalRecharge");
    }

    public boolean isDisableBonus() {
        return abTest("DisableBonus");
    }

    /**************************************************************
     SESSION
     **************************************************************/

    public String getAccessToken() {
        return sharedPreferences.getString(ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        putString(ACCESS_TOKEN, accessToken);
    }

    public String getRefreshToken() {
        return sharedPreferences.getString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        putString(REFRESH_TOKEN, refreshToken);
    }

    public String getUserId() {
        return sharedPreferences.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        putString(USER_ID, userId);
        // The tracker gets "" rather than null when the user id is cleared.
        trackingService.setUserId(userId != null ? userId : "");
    }

    public LoginResponse.UserData getUserData() {
        return readJson(USER_DATA, LoginResponse.UserData.class);
    }

    public void setUserData(LoginResponse.UserData userData) {
        // A null user removes the stored JSON, so getUserData then returns null.
        putString(USER_DATA, userData != null ? toJson(userData) : null);
    }

    /**
     * The email of the account the app is logged in with.
     */
    public String getConnectedEmail() {
        LoginResponse.UserData userData = getUserData();
        return userData != null ? userData.getEmail() : null;
    }

    /**
     * Any user the server no longer types as "new".
     */
    public boolean isRepeatUser() {
        LoginResponse.UserData userData = getUserData();
        // A missing user or user type counts as not repeat; any type other than "new" counts as
        // repeat.
        return userData != null && userData.getUser_type() != null && !"new".equals(userData.getUser_type());
    }

    public com.obvatia.android.services.AuthenticationService.State getState() {
        // Stored by ordinal, and 0 when nothing is stored; reordering the enum changes what
        // earlier stored values mean.
        return com.obvatia.android.services.AuthenticationService.State.make(sharedPreferences.getInt(AUTH_STATE, 0));
    }

    public void setState(com.obvatia.android.services.AuthenticationService.State state) {
        sharedPreferences.edit().putInt(AUTH_STATE, state.ordinal()).apply();
        // The tracker dimension receives the same ordinal as text.
        trackingService.setDimension(LOGGED_INDEX, Integer.toString(state.ordinal()));
    }

    public long getLastLoginTime() {
        // 0 when no login time has been stored.
        return sharedPreferences.getLong(LAST_LOGIN_TIME, 0);
    }

    public void setLastLoginTime(long time) {
        sharedPreferences.edit().putLong(LAST_LOGIN_TIME, time).apply();
    }

    public boolean isLogout() {
        return sharedPreferences.getBoolean(LOGOUT, false);
    }

    public void setLogout(boolean logout) {
        sharedPreferences.edit().putBoolean(LOGOUT, logout).apply();
    }

    public String getApiRegistrationId() {
        return sharedPreferences.getString(API_REGISTRATION_ID, null);
    }

    public void setApiRegistrationId(String registrationId) {
        putString(API_REGISTRATION_ID, registrationId);
    }

    public boolean isPolicyAccepted() {
        return sharedPreferences.getBoolean(POLICY_ACCEPTED, false);
    }

    public void setPolicyAccepted() {
        // Only ever set to true; no method here sets it back to false.
        sharedPreferences.edit().putBoolean(POLICY_ACCEPTED, true).apply();
    }

    public boolean isInitialized() {
        return sharedPreferences.getBoolean(INITIALIZED, false);
    }

    public void setInitialized(boolean initialized) {
        sharedPreferences.edit().putBoolean(INITIALIZED, initialized).apply();
    }

    public long getMillisSinceAppStart() {
        // A wall-clock difference, so changing the device clock shifts the result.
        return System.currentTimeMillis() - appStartMillis;
    }

    /**************************************************************
     COUNTRY AND DEVICE
     **************************************************************/

    /**
     * The stored country, else the SIM's, else the default_country_code resource.
     */
    public String getCountryCode() {
        // Example: nothing stored and SIM "mx" gives "MX"; no SIM and nothing stored gives the
        // resource default. The SIM value is not saved here, so each call reads the SIM again
        // until a country is stored.
        String countryCode = sharedPreferences.getString(COUNTRY_CODE, null);
        if (countryCode == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = telephonyManager != null ? parseSimCountryCode(telephonyManager.getSimCountryIso()) : null;
        }
        if (countryCode == null) {
            countryCode = context.getString(R.string.default_country_code);
        }
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        putString(COUNTRY_CODE, countryCode);
        if (countryCode != null) {
            // A null code removes the stored one but leaves the tracker dimension as it was.
            trackingService.setDimension(COUNTRY_INDEX, countryCode);
        }
    }

    /**
     * "br" gives "BR"; an empty or missing code gives null.
     */
    public String parseSimCountryCode(String simCountryIso) {
        // A string of spaces passes the emptiness test and becomes an empty code rather than null.
        return TextUtils.isEmpty(simCountryIso) ? null : simCountryIso.trim().toUpperCase(Locale.US);
    }

    /**
     * Read from the TelephonyManager, with the second slot from the dual-SIM probe. Values the
     * device refuses (no permission) stay null.
     */
    public TelephonyInfo getTelephonyInfo() {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            info.setNetworkCountryIso(telephonyManager.getNetworkCountryIso());
            info.setNetworkOperatorName(telephonyManager.getNetworkOperatorName());
            info.setPhoneType(telephonyManager.getPhoneType());
            info.setSim1CountryIso(telephonyManager.getSimCountryIso());
            info.setSim1OperatorName(telephonyManager.getSimOperatorName());
            // The calls in this block run in order, so if getLine1Number throws, the software
            // version stays unset as well.
            try {
                info.setNetworkType(telephonyManager.getNetworkType());
                info.setLine1Number(telephonyManager.getLine1Number());
                info.setDeviceSoftwareVersion(telephonyManager.getDeviceSoftwareVersion());
            } catch (SecurityException e) {
                // Needs READ_PHONE_STATE.
            }
        }
        // Any exception from the dual-SIM probe is reported and swallowed, so the first-slot
        // values are still returned.
        try {
            com.vellevo.recarga.util.TelephonyInfo dualSim = com.vellevo.recarga.util.TelephonyInfo.getInstance(context);
            if (dualSim.isDualSIM()) {
                info.setLine2Number(dualSim.getLineSIM2());
                info.setSim2CountryIso(dualSim.getCountrySIM2());
                info.setSim2OperatorName(dualSim.getOperatorSIM2());
            }
        } catch (Exception e) {
            trackingService.error("TelephonyInfo", e);
        }
        return info;
    }

    /**
     * The SIM operators' names, comma separated, or null when none is known.
     */
    public String getSimOperatorsNames() {
        TelephonyInfo info = getTelephonyInfo();
        StringBuilder names = new StringBuilder();
        // Example: "A" on SIM 1 and nothing on SIM 2 gives "A"; names on both give "A,B".
        for (String name : new String[]{info.getSim1OperatorName(), info.getSim2OperatorName()}) {
            if (!TextUtils.isEmpty(name)) {
                if (names.length() > 0) names.append(',');
                names.append(name);
            }
        }
        return names.length() > 0 ? names.toString() : null;
    }

    public Boolean isFlashSupported() {
        // Three states: null means never probed, so a caller can tell unknown from false.
        return sharedPreferences.contains(FLASH_SUPPORTED) ? sharedPreferences.getBoolean(FLASH_SUPPORTED, false) : null;
    }

    public void setIsFlashSupported(Boolean flashSupported) {
        // Passing null clears a recorded result, so the next isFlashSupported reads unknown.
        if (flashSupported == null) {
            remove(FLASH_SUPPORTED);
        } else {
            sharedPreferences.edit().putBoolean(FLASH_SUPPORTED, flashSupported).apply();
        }
    }

    /**
     * True once per permission: the first call records that the app has asked for it.
     */
    public boolean hasCheckedForPermission(String permission) {
        // Copied before adding, because Android's getStringSet result must not be changed in
        // place.
        Set<String> checked = new LinkedHashSet<>(sharedPreferences.getStringSet(CHECKED_PERMISSIONS, new LinkedHashSet<String>()));
        if (checked.contains(permission)) {
            return true;
        }
        // The first call for a permission records it and returns false; every later call returns
        // true.
        checked.add(permission);
        sharedPreferences.edit().putStringSet(CHECKED_PERMISSIONS, checked).apply();
        return false;
    }

    public void forceOnlineMode() {
        // No method here clears this flag, so once set it stays set.
        sharedPreferences.edit().putBoolean(ONLINE_MODE_FORCED, true).apply();
    }

    public boolean isOnlineModeForced() {
        return sharedPreferences.getBoolean(ONLINE_MODE_FORCED, false);
    }

    /**************************************************************
     PHONES
     **************************************************************/

    public List<String> getVerifiedPhones() {
        // Null when nothing is stored; unlike the overrides map there is no empty default.
        return readJson(VERIFIED_PHONES, new TypeToken<ArrayList<String>>() {}.getType());
    }

    /**
     * Stores the verified numbers and tells each registered listener whose number is among them.
     */
    public void setVerifiedPhones(List<String> verifiedPhones) {
        // Each listener is checked against the list just stored, so one whose number was already
        // verified before this call is told again.
        putString(VERIFIED_PHONES, verifiedPhones != null ? toJson(verifiedPhones) : null);
        for (VerifyPhoneListener listener : verifyPhoneListeners) {
            if (isVerifiedCellPhoneNumber(listener.getPhoneNumber())) {
                listener.phoneVerified();
            }
        }
    }

    /**
     * Compares digits only, so "11 99999-0000" matches a stored "+5511999990000".
     */
    public boolean isVerifiedCellPhoneNumber(String phoneNumber) {
        List<String> verifiedPhones = getVerifiedPhones();
        String number = digits(phoneNumber);
        // An input with no digits never matches; without this test the empty string would match
        // every stored number through endsWith.
        if (verifiedPhones == null || number.isEmpty()) {
            return false;
        }
        for (String verified : verifiedPhones) {
            String verifiedDigits = digits(verified);
            // A suffix in either direction lets numbers with and without country code match, e.g.
            // "999990000" and "5511999990000"; a stored entry with no digits is skipped.
            if (!verifiedDigits.isEmpty() && (verifiedDigits.endsWith(number) || number.endsWith(verifiedDigits))) {
                return true;
            }
        }
        return false;
    }

    public void registerVerifiedPhoneListener(VerifyPhoneListener listener) {
        // The singleton keeps every registered listener until it is unregistered, and with it
        // whatever the listener refers to.
        verifyPhoneListeners.add(listener);
    }

    public void unregisterVerifiedPhoneListener(VerifyPhoneListener listener) {
        verifyPhoneListeners.remove(listener);
    }

    /**
     * Hides a number detected on the SIM from the suggestions.
     */
    public void setHideSimDetectedNumber(String number) {
        Set<String> hidden = new LinkedHashSet<>(sharedPreferences.getStringSet(HIDDEN_SIM_NUMBERS, new LinkedHashSet<String>()));
        // Stored as digits only, the same form getSuggestedPhone compares against.
        hidden.add(digits(number));
        sharedPreferences.edit().putStringSet(HIDDEN_SIM_NUMBERS, hidden).apply();
    }

    /**
     * The phone matching this device's line number, else the first phone not hidden, else null.
     */
    public Phone getSuggestedPhone(List<Phone> phones) {
        if (phones == null || phones.isEmpty()) {
            return null;
        }
        // Only read here, so the stored set is not copied.
        Set<String> hidden = sharedPreferences.getStringSet(HIDDEN_SIM_NUMBERS, new LinkedHashSet<String>());
        String line1 = digits(getTelephonyInfo().getLine1Number());
        Phone firstVisible = null;
        for (Phone phone : phones) {
            String number = digits(phone.getNumber());
            // Empty and hidden numbers are skipped before the line test, so a hidden number is
            // never suggested even when it is this device's own line.
            if (number.isEmpty() || hidden.contains(number)) {
                continue;
            }
            // Same two-way suffix rule as isVerifiedCellPhoneNumber; an unknown line number leaves
            // only the first-visible fallback.
            if (!line1.isEmpty() && (line1.endsWith(number) || number.endsWith(line1))) {
                return phone;
            }
            if (firstVisible == null) {
                firstVisible = phone;
            }
        }
        return firstVisible;
    }

    /**************************************************************
     TOP-UP
     **************************************************************/

    public TopupMode getTopupMode() {
        try {
            return TopupMode.valueOf(sharedPreferences.getString(TOPUP_MODE, TopupMode.DEFAULT.name()));
        } catch (IllegalArgumentException e) {
            return TopupMode.DEFAULT;
        }
    }

    public void setTopupMode(TopupMode topupMode) {
        // Null stores DEFAULT rather than removing the key.
        putString(TOPUP_MODE, (topupMode != null ? topupMode : TopupMode.DEFAULT).name());
    }

    public boolean isOfflineTopupMode() {
        return getTopupMode() == TopupMode.OFFLINE;
    }

    public boolean isBonusTopupMode() {
        return getTopupMode() == TopupMode.BONUS;
    }

    public Bonus getActiveBonus() {
        return readJson(ACTIVE_BONUS, Bonus.class);
    }

    public void setActiveBonus(Bonus bonus) {
        putString(ACTIVE_BONUS, bonus != null ? toJson(bonus) : null);
    }

    public CouponInfo getCouponInfo() {
        return readJson(COUPON_INFO, CouponInfo.class);
    }

    public void setCouponInfo(CouponInfo couponInfo) {
        putString(COUPON_INFO, couponInfo != null ? toJson(couponInfo) : null);
    }

    public String getDiscountCoupon() {
        return sharedPreferences.getString(DISCOUNT_COUPON, null);
    }

    public void setDiscountCoupon(String discountCoupon) {
        putString(DISCOUNT_COUPON, discountCoupon);
    }

    public boolean isDiscountCouponNotified() {
        return sharedPreferences.getBoolean(DISCOUNT_COUPON_NOTIFIED, false);
    }

    public void setDiscountCouponNotified(boolean notified) {
        sharedPreferences.edit().putBoolean(DISCOUNT_COUPON_NOTIFIED, notified).apply();
    }

    public ShoppingCart getLastNewShoppingCart() {
        return readJson(LAST_NEW_SHOPPING_CART, ShoppingCart.class);
    }

    public void setLastNewShoppingCart(ShoppingCart shoppingCart) {
        putString(LAST_NEW_SHOPPING_CART, shoppingCart != null ? toJson(shoppingCart) : null);
    }

    public void removeLastNewShoppingCart() {
        remove(LAST_NEW_SHOPPING_CART);
    }

    /**************************************************************
     ORDERS
     **************************************************************/

    public Order getPendingOfflineOrder() {
        return readJson(PENDING_OFFLINE_ORDER, Order.class);
    }

    public void setPendingOfflineOrder(Order order) {
        putString(PENDING_OFFLINE_ORDER, order != null ? toJson(order) : null);
    }

    public void unsetPendingOfflineOrder() {
        remove(PENDING_OFFLINE_ORDER);
    }

    /**
     * When the app first showed the order; the first call for an order records now. Only the
     * latest orders are kept.
     */
    public long getOrderCreationDateMillis(Long orderId) {
        // Read as a LinkedHashMap so the stored JSON order is kept and the trim below removes the
        // oldest orders first.
        Map<String, Long> dates = readJson(ORDER_CREATION_DATES, new TypeToken<LinkedHashMap<String, Long>>() {}.getType());
        if (dates == null) {
            dates = new LinkedHashMap<>();
        }
        String key = String.valueOf(orderId);
        Long date = dates.get(key);
        if (date == null) {
            date = System.currentTimeMillis();
            dates.put(key, date);
            // Example: when a 21st order arrives, the first-inserted key is removed, leaving 20.
            while (dates.size() > MAX_ORDER_CREATION_DATES) {
                dates.remove(dates.keySet().iterator().next());
            }
            // Written only when a new order was added; a repeat lookup returns the stored time
            // without writing.
            putString(ORDER_CREATION_DATES, toJson(dates));
        }
        return date;
    }

    public boolean isIdentificated(Order order) {
        // Order ids are stored as text, so the lookup compares String.valueOf of the id.
        return order != null && sharedPreferences.getStringSet(IDENTIFICATED_ORDERS, new LinkedHashSet<String>())
                .contains(String.valueOf(order.getOrderId()));
    }

    public void setIdentificated(Order order) {
        // Copied before adding, for the same reason as in hasCheckedForPermission.
        Set<String> orders = new LinkedHashSet<>(sharedPreferences.getStringSet(IDENTIFICATED_ORDERS, new LinkedHashSet<String>()));
        orders.add(String.valueOf(order.getOrderId()));
        sharedPreferences.edit().putStringSet(IDENTIFICATED_ORDERS, orders).apply();
    }

    public boolean isRated() {
        return sharedPreferences.getBoolean(RATED, false);
    }

    public void setRated(boolean rated) {
        sharedPreferences.edit().putBoolean(RATED, rated).apply();
    }

    public boolean showPendingPaymentsAlert() {
        // Defaults to true: the alert shows until disablePendingPaymentsAlert is called.
        return sharedPreferences.getBoolean(PENDING_PAYMENTS_ALERT, true);
    }

    public void disablePendingPaymentsAlert() {
        sharedPreferences.edit().putBoolean(PENDING_PAYMENTS_ALERT, false).apply();
    }

    /**************************************************************
     ATTRIBUTION
     **************************************************************/

    public String getKid() {
        return sharedPreferences.getString(KID, null);
    }

    public String getHid() {
        return sharedPreferences.getString(HID, null);
    }

    public void setHid(String hid) {
        putString(HID, hid);
    }

    public String getInstallUri() {
        return sharedPreferences.getString(INSTALL_URI, null);
    }

    /**
     * Null or empty removes it.
     */
    public void setInstallUri(String installUri) {
        putString(INSTALL_URI, TextUtils.isEmpty(installUri) ? null : installUri);
    }

    /**
     * True once the start URI was asked for; the first call records it.
     */
    public boolean hasCalledStartUri() {
        // Same pattern as hasCheckedForPermission: false on the first call, which records it, and
        // true on every call after.
        if (sharedPreferences.getBoolean(CALLED_START_URI, false)) {
            return true;
        }
        sharedPreferences.edit().putBoolean(CALLED_START_URI, true).apply();
        return false;
    }

    /**
     * Counts this install broadcast and returns how many have arrived so far.
     */
    public int getInstallationBroadcastEventsCount() {
        // The increment and the write happen on every call, so calling it only to read the count
        // still raises it.
        int count = sharedPreferences.getInt(INSTALLATION_BROADCAST_EVENTS, 0) + 1;
        sharedPreferences.edit().putInt(INSTALLATION_BROADCAST_EVENTS, count).apply();
        return count;
    }

    public String getFacebookDeferredAppLink() {
        return sharedPreferences.getString(FACEBOOK_DEFERRED_APP_LINK, null);
    }

    public void setFacebookDeferredAppLinkUri(String appLink) {
        putString(FACEBOOK_DEFERRED_APP_LINK, appLink);
    }

    /**
     * Records the notification the app was opened from; read back by the app events profile.
     */
    public void trackNotificacion(Bundle extras) {
        // Only the "Notification" extra is recorded, the key the notification intents set; label
        // and time go into one edit.
        String label = extras.getString("Notification");
        if (label != null) {
            sharedPreferences.edit().putString(LAST_NOTIFICATION, label)
                    .putLong(LAST_NOTIFICATION_TIME, System.currentTimeMillis()).apply();
        }
    }

    public String getLastNotification() {
        return sharedPreferences.getString(LAST_NOTIFICATION, null);
    }

    /**************************************************************
     APP OFFERS
     **************************************************************/

    public void setAppInstallTracking(AppOffer appOffer, long timeStamp) {
        // Takes the WinCredit flag from the offer itself.
        setAppInstallTracking(appOffer, timeStamp, appOffer.isWinCredit());
    }

    /**
     * Remembers the offer under its package, so its install or removal can be reported. A zero
     * time stamp means now.
     */
    public void setAppInstallTracking(AppOffer appOffer, long timeStamp, boolean winCredit) {
        if (appOffer == null || appOffer.getPackageName() == null) {
            // An offer without a package cannot be keyed, so it is dropped without a write.
            return;
        }
        // The flag is written onto the caller's offer object before it is stored.
        appOffer.setWinCredit(winCredit);
        Map<String, AppInstallTracking> trackings = getAppInstallTrackings();
        // One tracking per package: a second offer for the same package replaces the first.
        // Example: a time stamp of 0 stores the current time.
        trackings.put(appOffer.getPackageName(), new AppInstallTracking(appOffer, timeStamp > 0 ? timeStamp : System.currentTimeMillis()));
        putString(APP_INSTALL_TRACKING, toJson(trackings));
    }

    public AppOffer getAppInstallTracking(String packageName) {
        AppInstallTracking tracking = getAppInstallTrackings().get(packageName);
        // Null when the package was never tracked or the stored JSON no longer parses.
        return tracking != null ? tracking.appOffer : null;
    }

    private Map<String, AppInstallTracking> getAppInstallTrackings() {
        Map<String, AppInstallTracking> trackings = readJson(APP_INSTALL_TRACKING, new TypeToken<HashMap<String, AppInstallTracking>>() {}.getType());
        return trackings != null ? trackings : new HashMap<String, AppInstallTracking>();
    }

    /**
     * Gson writes this through its field names, so renaming a field makes earlier stored trackings
     * read back without that value.
     */
    private static class AppInstallTracking {
        AppOffer appOffer;
        long timeStamp;

        AppInstallTracking(AppOffer appOffer, long timeStamp) {
            this.appOffer = appOffer;
            this.timeStamp = timeStamp;
        }
    }

    public String getFirstAppInstalled() {
        return sharedPreferences.getString(FIRST_APP_INSTALLED, null);
    }

    public void setFirstAppInstalled(String packageName) {
        putString(FIRST_APP_INSTALLED, packageName);
    }

    /**
     * True the first time an impression URL is seen, false afterwards.
     */
    public boolean trackImpression(String impressionUrl) {
        if (TextUtils.isEmpty(impressionUrl)) {
            return false;
        }
        // A list rather than a set, so insertion order survives and the oldest URLs can be trimmed
        // from the front.
        List<String> tracked = readJson(TRACKED_IMPRESSIONS, new TypeToken<ArrayList<String>>() {}.getType());
        if (tracked == null) {
            tracked = new ArrayList<>();
        }
        // A repeat URL returns false without a write.
        if (tracked.contains(impressionUrl)) {
            return false;
        }
        tracked.add(impressionUrl);
        // Example: the 201st new URL pushes out the first one, keeping 200.
        while (tracked.size() > MAX_TRACKED_IMPRESSIONS) {
            tracked.remove(0);
        }
        putString(TRACKED_IMPRESSIONS, toJson(tracked));
        return true;
    }

    /**************************************************************
     WINCREDIT BLOCKER
     **************************************************************/

    /**
     * Blocks WinCredit for the given time from now and starts the share count again.
     */
    public void setWinCreditBlockerDelayMillis(long delayMillis) {
        // The deadline, the unblocked flag and the share count go into one edit, so they change
        // together.
        sharedPreferences.edit().putLong(WIN_CREDIT_BLOCKED_UNTIL, System.currentTimeMillis() + delayMillis)
                .putBoolean(WIN_CREDIT_UNBLOCKED, false)
                .putInt(WIN_CREDIT_SHARES, 0).apply();
    }

    /**
     * Time left on the block, 0 when none.
     */
    public long getWinCreditBlockerDeltaMillis() {
        // Example: a deadline 10 000 ms from now gives 10 000; a past deadline or none stored
        // gives 0.
        return Math.max(0, sharedPreferences.getLong(WIN_CREDIT_BLOCKED_UNTIL, 0) - System.currentTimeMillis());
    }

    public boolean isWinCreditBlocked() {
        // An unblock wins over a running deadline; a new setWinCreditBlockerDelayMillis resets the
        // unblock flag to false.
        return !wasUnblockWinCredit() && getWinCreditBlockerDeltaMillis() > 0;
    }

    public void unblockWinCredit() {
        // Removes the deadline together with setting the flag.
        sharedPreferences.edit().putBoolean(WIN_CREDIT_UNBLOCKED, true).remove(WIN_CREDIT_BLOCKED_UNTIL).apply();
    }

    public boolean wasUnblockWinCredit() {
        return sharedPreferences.getBoolean(WIN_CREDIT_UNBLOCKED, false);
    }

    public void countShare() {
        // Starts again from 0 after each new block; hasReachedShareThreshold compares the count
        // against 3.
        sharedPreferences.edit().putInt(WIN_CREDIT_SHARES, sharedPreferences.getInt(WIN_CREDIT_SHARES, 0) + 1).apply();
    }

    public boolean hasReachedShareThreshold() {
        return sharedPreferences.getInt(WIN_CREDIT_SHARES, 0) >= WIN_CREDIT_SHARE_THRESHOLD;
    }

    /**************************************************************
     SCREENS SEEN
     **************************************************************/

    public ExitDialogState getExitDialogState() {
        try {
            return ExitDialogState.valueOf(sharedPreferences.getString(EXIT_DIALOG_STATE, ExitDialogState.DEFAULT.name()));
        } catch (IllegalArgumentException e) {
            return ExitDialogState.DEFAULT;
        }
    }

    public void setExitDialogState(ExitDialogState state) {
        putString(EXIT_DIALOG_STATE, state.name());
    }

    public long getExitDialogLastSeen() {
        return sharedPreferences.getLong(EXIT_DIALOG_LAST_SEEN, 0);
    }

    public void setExitDialogLastSeen() {
        sharedPreferences.edit().putLong(EXIT_DIALOG_LAST_SEEN, System.currentTimeMillis()).apply();
    }

    public boolean hasSeenTransportInterstitial() {
        return sharedPreferences.getBoolean(TRANSPORT_INTERSTITIAL_SHOWN, false);
    }

    public void setTransportInterstitialShown() {
        sharedPreferences.edit().putBoolean(TRANSPORT_INTERSTITIAL_SHOWN, true).apply();
    }

    public boolean hasSeenUtilitiesInterstitial() {
        return sharedPreferences.getBoolean(UTILITIES_INTERSTITIAL_SHOWN, false);
    }

    public void setUtilitiesInterstitialShown() {
        sharedPreferences.edit().putBoolean(UTILITIES_INTERSTITIAL_SHOWN, true).apply();
    }

    public boolean hasSeenWalletWebview() {
        return sharedPreferences.getBoolean(WALLET_WEBVIEW_SEEN, false);
    }

    public void setSeenWalletWebview() {
        sharedPreferences.edit().putBoolean(WALLET_WEBVIEW_SEEN, true).apply();
    }

    /**************************************************************
     NOTIFICATIONS
     **************************************************************/

    public boolean getNotifications() {
        // These switches default to on until the user turns them off.
        return sharedPreferences.getBoolean(NOTIFICATIONS, true);
    }

    public void setNotifications(boolean enabled) {
        sharedPreferences.edit().putBoolean(NOTIFICATIONS, enabled).apply();
    }

    public boolean getOngoingNotifications() {
        return sharedPreferences.getBoolean(ONGOING_NOTIFICATIONS, true);
    }

    public void setOngoingNotifications(boolean enabled) {
        sharedPreferences.edit().putBoolean(ONGOING_NOTIFICATIONS, enabled).apply();
    }

    public boolean getLowCreditNotifications() {
        return sharedPreferences.getBoolean(LOW_CREDIT_NOTIFICATIONS, true);
    }

    public void setLowCreditNotifications(boolean enabled) {
        sharedPreferences.edit().putBoolean(LOW_CREDIT_NOTIFICATIONS, enabled).apply();
    }

    public long getLastLowCreditNotifications() {
        // 0 when nothing was ever recorded.
        return sharedPreferences.getLong(LAST_LOW_CREDIT_NOTIFICATION, 0);
    }

    public void setLastLowCreditNotifications() {
        sharedPreferences.edit().putLong(LAST_LOW_CREDIT_NOTIFICATION, System.currentTimeMillis()).apply();
    }

    public long getLastNoCreditNotifications() {
        return sharedPreferences.getLong(LAST_NO_CREDIT_NOTIFICATION, 0);
    }

    public void setLastNoCreditNotifications() {
        sharedPreferences.edit().putLong(LAST_NO_CREDIT_NOTIFICATION, System.currentTimeMillis()).apply();
    }

    public boolean isOngoingRateBalance() {
        return sharedPreferences.getBoolean(ONGOING_RATE_BALANCE, false);
    }

    public void setOngoingRateBalance(boolean shown) {
        sharedPreferences.edit().putBoolean(ONGOING_RATE_BALANCE, shown).apply();
    }

    public void setOfflinePaymentOnGoingVisibility(boolean visible) {
        sharedPreferences.edit().putBoolean(OFFLINE_PAYMENT_ONGOING_VISIBLE, visible).apply();
    }

    /**************************************************************
     HELPERS
     **************************************************************/

    private void putString(String key, String value) {
        // Null means delete, so every object setter above clears its key by passing null.
        if (value == null) {
            remove(key);
        } else {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    private void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    /**
     * Null when the key is missing or its JSON no longer parses.
     */
    private <T> T readJson(String key, Type type) {
        // A parse error is reported under "Preferences-" plus the key, e.g.
        // "Preferences-verified_phones".
        String json = sharedPreferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            trackingService.error("Preferences-" + key, e);
            return null;
        }
    }

    private static String digits(String number) {
        // Keeps only ASCII digits: "+55 (11) 9999-0000" gives "551199990000", and null gives "".
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
