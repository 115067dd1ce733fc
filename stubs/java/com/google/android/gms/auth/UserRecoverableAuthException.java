// Stand-in for Google Play Services: com.google.android.gms.auth.UserRecoverableAuthException; not the real SDK.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends Exception {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
