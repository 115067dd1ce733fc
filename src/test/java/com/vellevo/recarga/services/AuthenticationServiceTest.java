/*
 * Signs in against the backend through the AuthenticationService that the application injects. The
 * cases are an anonymous join followed by an email login, a refused password, and a request made
 * after the server expired its access tokens. Setup injects a RefreshTokenPolicy only to collect
 * the application's authentication and preferences services, so the tests act on the same
 * instances the app uses.
 */
package com.vellevo.recarga.services;

import com.obvatia.android.services.AbstractService.Strategy;
import com.obvatia.android.services.AuthenticationException;
import com.obvatia.android.services.AuthenticationService.State;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The app's sign-in against the backend stand-in, through the services its application wires.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {
    private AuthenticationService authentication;
    private PreferencesService preferences;
    private UserService users;

    @Before
    public void startTheDevice() throws Exception {
        AppHost.backend();
        AppHost.install();
        // inject fills the policy's service fields, and the next lines take them from there.
        RefreshTokenPolicy services = new RefreshTokenPolicy(null, null, null);
        ((RecargaApplication) AppHost.context()).inject(services);
        authentication = services.authenticationService;
        preferences = services.preferencesService;
        users = AppHost.userService();
    }

    @Test
    public void aFirstStartJoinsThenLogsInAndTheNextRequestCarriesTheToken() throws Exception {
        assertEquals(State.CONNECTED, AppHost.outcome(authentication.joinWithAndroid()));
        // After the join, the user id stored in preferences matches the server's user; REFRESH
        // makes the user come from the server.
        assertEquals(preferences.getUserId(), String.valueOf(((User) AppHost.outcome(users.getUser(Strategy.REFRESH))).getUserId()));

        assertEquals(State.LOGGED, AppHost.outcome(authentication.loginWithRecarga("maria@example.com", "secret123")));
        // The request after login carries the new token, so the server answers with the signed-in
        // email.
        assertEquals("maria@example.com", ((User) AppHost.outcome(users.getUser(Strategy.REFRESH))).getEmail());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheLoginScreensError() throws Exception {
        // When the promise fails, outcome returns the rejection itself, which is why its class and
        // message are checked.
        Object refused = AppHost.outcome(authentication.loginWithRecarga("maria@example.com", "wrong-password"));

        assertEquals(AuthenticationException.class, refused.getClass());
        assertEquals(AppHost.context().getString(R.string.error_login_msg), ((Throwable) refused).getMessage());
        assertEquals(State.UNCONNECTED, authentication.getState());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        AppHost.outcome(authentication.loginWithRecarga("maria@example.com", "secret123"));
        String expired = preferences.getAccessToken();
        // The refresh token is kept too, since a successful refresh must replace both tokens, as
        // the last assertion checks.
        String spent = preferences.getRefreshToken();
        AppHost.backend().expireAccessTokens();

        // The server rejects the expired access token, yet the request still returns the user once
        // the tokens are refreshed.
        assertEquals("maria@example.com", ((User) AppHost.outcome(users.getUser(Strategy.REFRESH))).getEmail());
        assertNotEquals(expired, preferences.getAccessToken());
        assertNotEquals(spent, preferences.getRefreshToken());
    }
}
