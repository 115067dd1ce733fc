// Stand-in for the Facebook Android SDK: com.facebook.Profile; not the real SDK.
package com.facebook;

public final class Profile {

    private static Profile currentProfile;

    private Profile() {
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
