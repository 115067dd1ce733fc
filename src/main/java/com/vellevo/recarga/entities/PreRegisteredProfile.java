package com.vellevo.recarga.entities;

import java.util.List;

/**
 * Accounts already registered for this device. A profile's type is the account type, for example
 * "com.google" or "com.facebook.auth.login".
 */
public class PreRegisteredProfile {

    private List<Profile> profiles;

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

    public static class Profile {
        private String type;
        private String email;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
