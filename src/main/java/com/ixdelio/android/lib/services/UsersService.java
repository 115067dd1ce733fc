/*
 * Talks to the user endpoints of the backend API: profile, coupons, delivery address, joining a
 * customer account and registering the device for push messages. Each public method builds a URL
 * from getBaseApiUrl() and passes the HTTP method, URL, a Gson type and an optional body to
 * request or getObjects from the base class, getting back a jdeferred promise. Methods whose
 * request building can throw catch the exception and return a rejected promise instead. Dagger
 * keeps one shared instance per object graph.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.entities.Coupon;
import com.ixdelio.android.lib.entities.DeliveryAddress;
import com.ixdelio.android.lib.entities.User;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.AuthenticationException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@Singleton
public class UsersService extends AbstractSecureService {
    /**
     * These Gson types tell the base class how to parse each response; VOID_TYPE is used for calls
     * that expect no body back.
     */
    private static final Type USER_TYPE = new TypeToken<User>() { }.getType();
    private static final Type COUPON_LIST_TYPE = new TypeToken<List<Coupon>>() { }.getType();
    private static final Type DELIVERY_ADDRESS_TYPE = new TypeToken<DeliveryAddress>() { }.getType();
    private static final Type VOID_TYPE = new TypeToken<Void>() { }.getType();
    /**
     * 1000 * 60 * 5 = 300000 ms, passed to getObjects as the maximum age of a cached coupon list.
     */
    private static long COUPONS_MAX_AGE = 1000 * 60 * 5; // 5 minutes

    @Inject
    public UsersService(Context context,
                        RequestQueue requestQueue,
                        CachedRequestService cachedRequestService,
                        TrackingService trackingService,
                        PreferencesService preferencesService,
                        UiLifecycleHelper uiLifecycleHelper) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
    }

    public Promise<User, Throwable, Void> getMe() {
        final Deferred<User, Throwable, Void> deferred = new DeferredObject<>();
        // Fails fast with an AuthenticationException when no user is logged in, so no request is
        // sent.
        if (!authenticationService.isLogged()) {
            return deferred.reject(new AuthenticationException("Must be logged in"));
        }

        return request(Request.Method.GET, getMeUrl(), USER_TYPE, null);
    }

    public Promise<BalanceSummary, Throwable, Void> getBalance() {
        final Deferred<BalanceSummary, Throwable, Void> deferred = new DeferredObject<>();
        return deferred.reject(null);
    }

    /**
     * Register with the server to inform current GCM registration id.
     *
     * @return a promise that finishes when the server has been notified
     */
    public Promise<Void, Throwable, Void> registerForNotifications() {
        // The whole body sits in a try so that any exception from preference lookups, hashing or
        // URL building ends up as a rejected promise rather than being thrown to the caller.
        try {
            // Without a stored registration id there is nothing to report, and the else branch
            // resolves at once with null.
            if (preferencesService.getRegistrationId() != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", clientSecret);
                params.put("messaging_service", "gcm");

                params.put("registration_id", preferencesService.getRegistrationId());
                params.put("device_id", preferencesService.getDeviceId());
                // The hash is computed from the device_id stored on the previous line, so that put
                // must come first.
                params.put("android_hash", authenticationService.getAndroidHash(params.get("device_id")));
                params.put("app_version", Integer.toString(preferencesService.getVersionCode()));

                // The mask is only sent once the user has chosen a notifications preference.
                if (preferencesService.hasSetNotificationsPreference()) {
                    params.put("notifications_mask", preferencesService.getNotificationsBitMask().toString());
                }
                Long lastEmailUserId = preferencesService.getLastEmailUserId();
                // Only a positive id is sent, under the key "diresu"; the Long is unboxed for the
                // comparison.
                if (lastEmailUserId > 0) {
                    params.put("diresu", lastEmailUserId.toString());
                }

                String androidEmail = authenticationService.getAndroidEmail();
                if (!TextUtils.isEmpty(androidEmail)) {
                    params.put("emails", androidEmail);
                }

                // A logged-in user registers under /users/me/messaging-registrations, while anyone
                // else uses /users/messaging-registrations.
                return request(
                        Request.Method.POST,
                        authenticationService.isLogged() ?
                                getUserRegisterForNotificationsUrl() :
                                getNonUserRegisterForNotificationsUrl(),
                        VOID_TYPE,
                        params);
            } else {
                Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
                return deferred.resolve(null);
            }
        } catch (Exception e) {
            return reject(e);
        }
    }

    public Promise<List<Coupon>, Throwable, Void> getMyCoupons(Coupon.Status status) {
        // Lower-casing with Locale.ROOT keeps the path independent of the device language; a
        // status whose toString() is "USED" gives .../users/me/coupons/used.
        return getObjects(
                getBaseApiUrl() + "/users/me/coupons/" + status.toString().toLowerCase(Locale.ROOT),
                COUPONS_MAX_AGE,
                COUPON_LIST_TYPE,
                AbstractService.Strategy.REMOTE);
    }

    public Promise<Void, Throwable, Void> resendCouponEmail(Long couponId) {
        // The id is concatenated into the path, so a null couponId produces the segment "null".
        return request(Request.Method.POST, getBaseApiUrl()+"/users/me/coupons/"+couponId+"/resend-email", VOID_TYPE, null);
    }

    public Promise<DeliveryAddress, Throwable, Void> deliveryData() {
        return request(Request.Method.GET, getBaseApiUrl()+"/users/me/delivery", DELIVERY_ADDRESS_TYPE, null);
    }

    public Promise<Void, Throwable, Void> joinCustomer(String customerId) {
        try {
            // The body pairs the fixed merchant "recarga" with the given customer id.
            return request(Request.Method.POST, getJoinCustomerUrl(), VOID_TYPE, new Customer("recarga", customerId));
        } catch (Exception e) {
            return reject(e);
        }
    }

    private String getJoinCustomerUrl() {
        return getBaseApiUrl()+"/users/me/join-customer";

    }

    private String getMeUrl() {
        return getBaseApiUrl()+"/users/me";
    }
    private String getUserRegisterForNotificationsUrl() {
        return String.format(Locale.getDefault(), "%s/users/me/messaging-registrations", getBaseApiUrl());
    }

    private String getNonUserRegisterForNotificationsUrl() {
        return String.format(Locale.getDefault(), "%s/users/messaging-registrations", getBaseApiUrl());
    }


    /**
     * Request body for joinCustomer, holding a merchant name and an id.
     */
    public static class Customer {
        private String merchant;
        private String id;

        public Customer(String merchant, String id) {
            this.merchant = merchant;
            this.id = id;
        }

        public String getMerchant() {
            return merchant;
        }

        public void setMerchant(String merchant) {
            this.merchant = merchant;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
