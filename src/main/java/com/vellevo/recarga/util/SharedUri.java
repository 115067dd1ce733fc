/*
 * Turns a shared referral link into an expanded share URI carrying campaign tracking parameters.
 * The constructor runs parse(), which either starts a redirect lookup for links on the short host
 * or pulls coupon, segment, referral-method key, creative id and encoded days from the path with
 * one of two patterns. getExtended then returns that lookup's promise or builds the URI from the
 * parsed fields, and getReferralTracking builds a visit event from the same fields. Parsed fields
 * are set only in the constructor; cargaUri is filled later by the lookup.
 */
package com.vellevo.recarga.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obvatia.android.dataloader.OkHttpStack;
import com.vellevo.recarga.entities.NewReferralTracking;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.Deferred;

public class SharedUri {
    private Context context;
    private Uri uri;
    /**
     * Base instant in milliseconds; getFormatedFromDate adds the decoded day count to it to date
     * new-format kids.
     */
    private final long RAF_EPOCH = 1424649600000L;
    /**
     * New-format path: a coupon of two lowercase letters plus digits, then one character each for
     * segment, method key and creative id, and the rest as encoded days; /s/ab12/1fcA9 gives
     * coupon ab12, segment 1, key f, creative c, days A9.
     */
    private final String newReg = "\\/s\\/([a-z][a-z][0-9]+)\\/([0-9a-zA-Z])([0-9a-zA-Z])([0-9a-zA-Z])([0-9a-zA-Z]+)";
    /**
     * Old-format path: a numeric coupon, a one-character method key, then an optional one-digit
     * segment and an optional one-to-four-digit creative id; /s/123/g/2/45 gives coupon 123, key
     * g, segment 2, creative 45.
     */
    private final String oldReg = "\\/s\\/([0-9]*)\\/([0-9a-zA-Z])\\/?([0-9]{1,1})?\\/?([0-9]{1,4})?";

    private boolean isShort = false;
    private boolean isOld = false;

    private String coupon, segment, referralMethodKey, creativeId, encodedDays;

    Promise<android.net.Uri, Throwable, Void> cargaPromise;
    android.net.Uri cargaUri;

    public SharedUri(Uri uri, Context context){
        this.uri = uri;
        this.context = context;
        parse();
    }

    public boolean isShort(){
        return isShort;
    }

    /**
     * Check isShort() first: when neither the host nor a pattern matched, referralMethodKey is
     * null and the switch in getReferralMethod throws NullPointerException. On the build path the
     * promise is already resolved when returned.
     */
    public Promise<android.net.Uri, Throwable, Void> getExtended(AndroidDeferredManager deferredManager){
        if(cargaPromise == null){
            String coupon = this.coupon;
            String kid;
            // Old coupons get a wc prefix and a kid dated today: /s/123/g/2/45 yields
            // discount_coupon=wc123, utm_medium=gmail and kid 23xRAFNEW_gmail_2_45_ plus today's
            // yyyyMMdd.
            if(isOld){
                kid = getKidForOld(referralMethodKey, segment, creativeId);
                coupon = "wc"+this.coupon;
            }else {
                // For /s/ab12/1fcA9 the kid is 23xRAFNEW_facebook_1_c_R_ab12_f_A9_c_R_ plus the
                // date derived from days A9.
                kid = getKidForNew(this.coupon, referralMethodKey, segment, creativeId, encodedDays);
            }

            Deferred<android.net.Uri, Throwable, Void> deferredObject = new DeferredObject<>();
            deferredObject.resolve(getExpandedUri(coupon, getReferralMethod(referralMethodKey), kid));
            return deferredObject.promise();
        }else{
            return cargaPromise;
        }
    }

    /**
     * Returns null unless all four fields are set, which happens only for new-format paths,
     * because the old pattern and the short host never fill encodedDays.
     */
    public NewReferralTracking getReferralTracking(){
        NewReferralTracking newReferralTracking = null;
        if(isShort() && coupon != null && creativeId != null && encodedDays != null) {
            newReferralTracking = new NewReferralTracking(NewReferralTracking.Event.VISIT, encodedDays, coupon, creativeId);
            newReferralTracking.setReferralMethod(referralMethodKey);
        }
        return newReferralTracking;
    }

    private void parse() {
        // Short-host links are not parsed; the network lookup is queued here, during construction,
        // and getExtended later hands back its promise.
        if("short.example".equals(uri.getHost())){
            isShort = true;
            cargaPromise = getRedirectUri();
        }else {

            Pattern p1 = Pattern.compile(newReg);
            Matcher m1 = p1.matcher(uri.getPath());
            Pattern p2 = Pattern.compile(oldReg);
            Matcher m2 = p2.matcher(uri.getPath());
            // The new pattern is tried first and needs letters at the start of the coupon, so
            // all-digit old coupons fall through; find() is unanchored, so a match may start
            // anywhere in the path.
            if (m1.find()) {
                isShort = true;
                coupon = m1.group(1);
                segment = m1.group(2);
                referralMethodKey = m1.group(3);
                creativeId = m1.group(4);
                encodedDays = m1.group(5);
            } else if (m2.find()) {
                // Optional groups that took no part in the match return null, so /s/123/g leaves
                // segment and creativeId null.
                int size = m2.groupCount();
                isShort = true;
                isOld = true;
                coupon = m2.group(1);
                referralMethodKey = m2.group(2);
                if (size > 2) {
                    segment = m2.group(3);
                }
                if (size > 3) {
                    creativeId = m2.group(4);
                }
            }
        }
    }

    private String getReferralMethod(String key){
        String method;
        switch (key) {
            case "g":
                method = "gmail";
                break;
            case "f":
                method = "facebook";
                break;
            case "b":
                method = "fmessenger";
                break;
            case "t":
                method = "twitter";
                break;
            case "m":
                method = "sms";
                break;
            case "w":
                method = "whatsapp";
                break;
            case "c":
                method = "copy";
                break;
            case "s":
                method = "shopping";
                break;
            case "o":
                method = "other";
                break;
            default:
                method = "unknown";
        }
        return method;
    }

    private long decodeBase62(String code){
        return Base62.decode(code).longValue();
    }

    private String getKidForNew(String couponCode, String rMk, String segment, String campaign, String days){
        return "23xRAFNEW_"+ getReferralMethod(rMk) +"_"+ segment +"_"+ campaign +"_R_"+ couponCode +"_"+ rMk +"_"+ days +"_"+ campaign +"_R_"+ getFormatedFromDate(decodeBase62(days));
    }

    /**
     * Dates the kid with the current instant in the America/Chicago zone, which can differ from
     * the device's local date near midnight. A null segment is written as undefined; a null third
     * argument is left out along with its separator.
     */
    private String getKidForOld(String rMk, String segment, String couponCreationDate){
        Calendar c = new GregorianCalendar();
        c.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        Date couponCreationDateA = c.getTime();

        SimpleDateFormat nowFormat = new SimpleDateFormat("yyyyMMdd");
        nowFormat.setTimeZone(c.getTimeZone());
        String now = nowFormat.format(c.getTime());
        StringBuilder kid = new StringBuilder();
        kid.append("23xRAFNEW_");
        kid.append(getReferralMethod(rMk)).append("_");
        kid.append(segment == null ? "undefined" : segment);
        if(couponCreationDate != null) {
            kid.append("_").append(couponCreationDate);
        }
        kid.append("_").append(now);
        return kid.toString();
    }

    /**
     * Adds days times 86,400,000 ms to RAF_EPOCH, so 10 days add 864,000,000 ms; the formatter
     * uses the device's default zone, unlike getKidForOld.
     */
    private String getFormatedFromDate(long numberOfDays){
        // in milliseconds
        long numberOfDaysInMs = numberOfDays * 1000 * 60 * 60 * 24;
        // the day when the RAF campaign started
        Date RAFEpochDate = new Date(RAF_EPOCH);
        Date dateToFormat = new Date(RAFEpochDate.getTime() + numberOfDaysInMs);
        return new SimpleDateFormat("yyyyMMdd").format(dateToFormat);
    }

    private android.net.Uri getExpandedUri(String couponCode, String medium, String kid){
        StringBuilder url = new StringBuilder("http://topup.example/share?");
        url.append("discount_coupon=").append(couponCode);
        url.append("&utm_source=MobileApp");
        url.append("&utm_medium=").append(medium);
        url.append("&utm_campaign=RAF");
        url.append("&kid=").append(kid);
        return Uri.parse(url.toString());
    }

    private static RequestQueue healthQueue;
    /**
     * The promise is never rejected: a successful reply resolves with the original link, a 301 or
     * 302 with a Location header resolves with that target, and any other error or timeout falls
     * back to the original link. The static queue is created once, with the first caller's
     * context.
     */
    public Promise<Uri, Throwable, Void> getRedirectUri(){
        final DeferredObject<Uri, Throwable, Void> promise = new DeferredObject<>();

        // method 0 is GET; a 301/302 answer carries the expanded link in its Location header
        StringRequest health = new StringRequest(0, uri.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                promise.resolve(uri);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null && (error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 301) && error.networkResponse.headers != null && error.networkResponse.headers.get("Location") != null){
                    promise.resolve(Uri.parse(error.networkResponse.headers.get("Location")));
                }else{
                    promise.resolve(uri);
                }
            }
        });
        health.setShouldCache(false);
        // 30-second timeout and no retries, so a single attempt decides the result.
        health.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        if (healthQueue == null) {
            healthQueue = Volley.newRequestQueue(context, new OkHttpStack(false));
        }
        healthQueue.add(health);

        // Returns the promise from then(), whose done callback stores the resolved link in
        // cargaUri.
        return promise.then(new org.jdeferred.DoneCallback<Uri>() {
            @Override
            public void onDone(Uri cargaUri) {
                SharedUri.this.cargaUri = cargaUri;
            }
        });
    }
}
