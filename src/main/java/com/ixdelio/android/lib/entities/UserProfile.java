package com.ixdelio.android.lib.entities;

/**
 * The public profile of an email's account. emailOnDevice is set here, not by the server.
 */
public class UserProfile {
    private boolean emailOnDevice;

    public void setEmailOnDevice(boolean emailOnDevice) {
        this.emailOnDevice = emailOnDevice;
    }
}
