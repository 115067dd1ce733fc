package com.obvatia.android.services;

/**
 * Authentication failure.<br>
 * the exception should get the message as argument.<br>
 * {@link ErrorService} shows it with {@link #getLocalizedMessage()}
 *
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 5509337595825487393L;

    /**
     * With a null message ErrorService gets nothing to show, so no toast appears.
     */
    public AuthenticationException(final String message) {
        super(message);
    }

}
