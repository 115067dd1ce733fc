// Stand-in for Google Play Services: com.google.android.gms.auth.GoogleAuthUtil; not the real SDK.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Answers without any network: the token is "ya29." followed by the URL-safe Base64 of
 * "accountName scope", so a backend can tell which account and scope it stands for.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new IllegalArgumentException("Account name cannot be empty");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new IllegalArgumentException("Scope cannot be empty");
        }
        byte[] raw = (accountName + " " + scope).getBytes(Charset.forName("UTF-8"));
        return "ya29." + Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
