package com.obvatia.android.services;

/**
 * The user left a flow (a dialog canceled, back pressed, input refused): not an error to report.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
    }

    public UserCanceledException(String message) {
        super(message);
    }

    public UserCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
