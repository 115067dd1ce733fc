/*
 * A Volley retry policy that refreshes an expired access token before retrying a request. When a
 * refresh token exists and ErrorService classifies the error as token expiry, retry blocks until
 * AuthenticationService finishes refreshing, then applies the normal retry. Any other error goes
 * to the base policy. A failed or interrupted refresh rethrows the original Volley error, which
 * stops retrying.
 */
package com.vellevo.recarga.services;

import javax.inject.Inject;

import com.android.volley.VolleyError;
import com.obvatia.android.services.AbstractService;

import org.jdeferred.Promise;

public class RefreshTokenPolicy extends AbstractService.RetryPolicy {
	@Inject
	transient
	PreferencesService preferencesService;

	@Inject
	transient
	AuthenticationService authenticationService;

	@Inject
	transient
	ErrorService errorService;

	public RefreshTokenPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier, PreferencesService preferencesService, AuthenticationService authenticationService, ErrorService errorService) {
		// The superclass receives one more retry than requested.
		super(initialTimeoutMs, maxNumRetries + 1, backoffMultiplier);
		this.preferencesService = preferencesService;
		this.authenticationService = authenticationService;
		this.errorService = errorService;
	}

	public RefreshTokenPolicy(int initialTimeoutMs, PreferencesService preferencesService, AuthenticationService authenticationService, ErrorService errorService) {
		super(initialTimeoutMs);
		this.preferencesService = preferencesService;
		this.authenticationService = authenticationService;
		this.errorService = errorService;
	}

	public RefreshTokenPolicy(PreferencesService preferencesService, AuthenticationService authenticationService, ErrorService errorService) {
		this.preferencesService = preferencesService;
		this.authenticationService = authenticationService;
		this.errorService = errorService;
	}

	@Override
	public void retry(final VolleyError error) throws VolleyError {
		// Both a stored refresh token and an expired-token error are required; otherwise the base
		// retry logic decides.
		if (preferencesService.getRefreshToken() != null && errorService.isTokenExpiredError(error)) {
			try {
				// Blocks this thread until the refresh settles. A rejected refresh rethrows the
				// original error.
				Promise<?, ?, ?> refresh = authenticationService.refreshToken(true).always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
					@Override
					public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
						if (state == Promise.State.REJECTED) {
							throw new RuntimeException(error);
						}
					}
				});
				// Blocks the request thread until the refresh settles; an interruption is caught
				// below and rethrows the original error.
				refresh.waitSafely();
				if (refresh.isRejected())
					throw error;
				// Only after a successful refresh does the normal retry count and backoff apply.
				defaultRetry(error);
			} catch (RuntimeException e) {
				// A RuntimeException, including the one thrown in the rejection callback, is
				// turned back into the original VolleyError.
				throw error;
			} catch (InterruptedException e) {
				throw error;
			}
		} else
			super.retry(error);
	}
}
