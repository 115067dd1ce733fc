/*
 * Holds the result of a login: an access token and a nested UserData with the user's email, names
 * and type. Every field stays null until its setter runs, and nothing here checks the token.
 */
package com.vellevo.recarga.entities;

/**
 * Answer to a login. The snake_case names follow the server's keys.
 */
public class LoginResponse {

    /**
     * Token text as received; null when it was never set.
     */
    private String access_token;
    private UserData userData;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * The logged-in user's name, email and user type (for example "new"), as kept in preferences.
     */
    public static class UserData {

        /**
         * Email, first and last name are kept as given, with no trimming or format check.
         */
        private String email;
        private String first_name;
        private String last_name;
        /**
         * Free text rather than an enum, so a type the app does not know is still kept as is.
         */
        private String user_type;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getFirst_name() {
            return first_name;
        }

        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }

        public String getUser_type() {
            return user_type;
        }

        public void setUser_type(String user_type) {
            this.user_type = user_type;
        }
    }
}
