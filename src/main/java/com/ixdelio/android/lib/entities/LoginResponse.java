package com.ixdelio.android.lib.entities;

/**
 * The answer to a login or a sign-up: the access token and, when sent, the user.
 */
public class LoginResponse {
    private String access_token;
    private User userData;

    public String getAccess_token() {
        return access_token;
    }

    public User getUserData() {
        return userData;
    }
}
