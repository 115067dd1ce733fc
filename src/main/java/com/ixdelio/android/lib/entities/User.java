/*
 * Holds a user's id, email and name as read from the server, with getters only. The id is boxed
 * and can be null.
 */
package com.ixdelio.android.lib.entities;

public class User {
    private Long userId;
    private String email;
    private String firstName;
    private String lastName;

    public Long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
