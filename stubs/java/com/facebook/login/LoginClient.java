// Stand-in for the Facebook Android SDK: com.facebook.login.LoginClient (only its Request); not the real SDK.
package com.facebook.login;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginClient {

    private LoginClient() {
    }

    public static class Request {
        private final Set<String> permissions;

        Request(Collection<String> permissions) {
            this.permissions = permissions != null ? new HashSet<>(permissions) : new HashSet<String>();
        }

        Set<String> getPermissions() {
            return permissions;
        }
    }
}
