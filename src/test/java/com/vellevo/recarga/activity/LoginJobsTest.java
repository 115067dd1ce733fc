/*
 * Exercises sign-in and sign-up against the backend AppHost serves: Google accounts on the device,
 * the registered-user screen, Facebook, email and password from the password splash's launcher
 * entry, sign-up with the device email, and the policy links. Helpers hold the recurring steps.
 * logOut goes through settings, pick taps a detected email row, and policyScreen and
 * launchPasswordSplash clear dialogs and permission requests after launch. account fetches the
 * current user with REFRESH so identity checks see the server's answer. Tests that need a
 * signed-out user start a new user first, then log out.
 */
package com.vellevo.recarga.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService.Strategy;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and up: with a Google account of the device, as the account the device registered
 * before, with Facebook, with e-mail and password from the password log-in's own launcher entry,
 * and the sign-up screen with a phone number and the device email; the policy screen's links.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static String show(Activity a) {
        return a == null ? "null" : a.getClass().getSimpleName() + AppHost.visibleTexts(a);
    }

    /** Logs out in the settings; returns the screen the app then shows. */
    private static Activity logOut() throws Exception {
        // Opens settings by deep link, so logging out works from whatever screen is current.
        Activity settings = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/my_account")));
        AppHost.press(settings, R.id.myaccount_logout_row);
        // Confirms the logout dialog; the logout goes ahead only after this.
        AppHost.acceptDialog();
        return AppHost.follow(settings);
    }

    /** Taps the login list's row of the email; returns the screen the app then shows. */
    private static Activity pick(Activity login, String email) throws Exception {
        ListView emails = (ListView) login.findViewById(R.id.detected_emails_list);
        // Clicks every row whose text equals the email, building the row view with the adapter so
        // performItemClick has a view, then settles so the click's work runs before follow.
        for (int row = 0; row < emails.getCount(); row++) {
            if (email.equals(emails.getItemAtPosition(row))) {
                emails.performItemClick(emails.getAdapter().getView(row, null, emails), row, row);
                AppHost.settle();
            }
        }
        // If no row matched, this is whatever screen the app opened next, possibly null.
        return AppHost.follow(login);
    }

    /** Starts the app as a new user who allows what the splash asks; returns the policy screen. */
    private static Activity policyScreen() throws Exception {
        Activity splash = AppHost.launch();
        while (AppHost.acceptDialog() != null || AppHost.allowRequestedPermissions(splash) != null) ;
        return AppHost.follow(splash);
    }

    /** Starts the app from the launcher entry of the password log-in's splash, as a person taps it. */
    private static Activity launchPasswordSplash() throws Exception {
        // Launcher entries of this package only; the loop below picks one of them by class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.context().getPackageName());
        for (ResolveInfo launcher : AppHost.context().getPackageManager().queryIntentActivities(main, 0)) {
            // Matches the entry by activity class, then starts it with that class set explicitly.
            if (launcher.activityInfo.name.equals(RecargaSplashActivity.class.getName())) {
                Activity splash = AppHost.start(main.setClassName(AppHost.context(), launcher.activityInfo.name));
                while (AppHost.acceptDialog() != null || AppHost.allowRequestedPermissions(splash) != null) ;
                return splash;
            }
        }
        // Reached only when no launcher entry names the splash class.
        throw new AssertionError("the launcher has no entry for the password log-in");
    }

    /** The account the stand-in gives the app's current token. */
    private static User account() throws Exception {
        // REFRESH asks the server again rather than using a stored copy.
        return (User) AppHost.outcome(AppHost.userService().getUser(Strategy.REFRESH));
    }

    @Test
    public void aSignedOutUserLogsInWithAnotherGoogleAccountOfTheDevice() throws Exception {
        AppHost.startAsNewUser(s -> {});
        // A second Google account is added before logout, so the login list offers it.
        shadowOf(AccountManager.get(AppHost.context())).addAccount(new Account("bruno.costa@example.com", "com.google"));
        Activity login = logOut();
        assertEquals(show(login), LoginActivity.class, login.getClass());
        Activity home = pick(login, "bruno.costa@example.com");

        assertEquals(show(home), HomeActivity.class, home.getClass());
        assertEquals("bruno.costa@example.com", ((TextView) home.findViewById(R.id.left_drawer_email)).getText().toString());
        assertEquals("bruno.costa@example.com", account().getEmail());
    }

    @Test
    public void aUserWhoSignedOutContinuesAsTheGoogleAccountTheDeviceRegistered() throws Exception {
        Activity policy = policyScreen();
        // The first visible text of the policy screen is taken as the device's email.
        String email = AppHost.visibleTexts(policy).get(0);
        AppHost.press(policy, R.id.direct_login_have_account);
        pick(AppHost.follow(policy), email);
        // Kept so that the login after logout can be checked as the same user.
        long registeredId = account().getUserId();
        Activity registered = logOut();
        assertEquals(show(registered), LoginRegisteredUserActivity.class, registered.getClass());
        assertTrue(show(registered), AppHost.visibleTexts(registered).contains(email));

        AppHost.press(registered, R.id.continue_login_google_button);
        Activity home = AppHost.follow(registered);

        assertEquals(show(home), HomeActivity.class, home.getClass());
        assertEquals(email, ((TextView) home.findViewById(R.id.left_drawer_email)).getText().toString());
        assertEquals(registeredId, account().getUserId());
    }

    @Test
    public void aSignedOutUserLogsInWithFacebook() throws Exception {
        AppHost.startAsNewUser(s -> {});
        long signedUp = account().getUserId();
        // Counts the Facebook login requests so far; exactly one more must follow.
        int facebookLogins = AppHost.backend().requests("POST /api/auth/login/facebook");
        Activity login = logOut();
        assertTrue(show(login), AppHost.pressText(login, "Log in with Facebook"));
        Activity home = AppHost.follow(login);

        assertEquals(show(home), HomeActivity.class, home.getClass());
        assertEquals(facebookLogins + 1, AppHost.backend().requests("POST /api/auth/login/facebook"));
        // The Facebook login must give a user id different from the one signed up at start.
        assertNotEquals(signedUp, account().getUserId());
    }

    @Test
    public void aUserWhoLeftTheSignInSignsUpOnTheNextStartWithAPhoneAndTheDeviceEmail() throws Exception {
        Activity policy = policyScreen();
        String email = AppHost.visibleTexts(policy).get(0);
        AppHost.press(policy, R.id.direct_login_have_account);
        // The test leaves the flow here, at the login screen; the next launch is expected to offer
        // the direct login.
        assertEquals(LoginActivity.class, AppHost.follow(policy).getClass());

        // Launch plus one follow reaches the direct-login screen.
        Activity direct = AppHost.follow(AppHost.launch());
        assertEquals(show(direct), DirectLoginActivity.class, direct.getClass());
        assertTrue(show(direct), AppHost.visibleTexts(direct).contains("Continue as " + email));
        AppHost.type(direct, R.id.phone_area_code, "11");
        AppHost.type(direct, R.id.phone_number, "987654321");
        AppHost.press(direct, R.id.phone_continue);
        Activity providers = AppHost.follow(direct);

        assertEquals(show(providers), ProvidersActivity.class, providers.getClass());
        assertEquals(email, account().getEmail());
        // Only the end is matched, as the stored phone may carry a prefix; the message shows the
        // stored value.
        assertTrue(account().getCellPhone(), account().getCellPhone().endsWith("11987654321"));
    }

    @Test
    public void aSignedOutUserLogsInWithEmailAndPasswordFromItsLauncherEntry() throws Exception {
        AppHost.startAsNewUser(s -> {});
        logOut();
        Activity login = AppHost.follow(launchPasswordSplash());
        assertEquals(show(login), RecargaLoginActivity.class, login.getClass());
        EditText user = (EditText) login.findViewById(R.id.username);
        EditText password = (EditText) login.findViewById(R.id.password);

        AppHost.press(login, R.id.loginButton_obvatia);
        // With an empty username the error is set on the username field.
        assertEquals(login.getString(R.string.login_obvatia_user_incomplete), String.valueOf(user.getError()));
        AppHost.type(login, R.id.username, "maria@example.com");
        AppHost.press(login, R.id.loginButton_obvatia);
        // With a username but no password the error moves to the password field.
        assertEquals(login.getString(R.string.login_obvatia_password_incomplete), String.valueOf(password.getError()));
        AppHost.type(login, R.id.password, "wrong-password");
        AppHost.press(login, R.id.loginButton_obvatia);
        // A wrong password shows the error dialog, which is accepted before the retry.
        assertTrue(show(login), AppHost.visibleTexts(login).contains(login.getString(R.string.error_login_msg)));
        AppHost.acceptDialog();
        AppHost.type(login, R.id.password, "secret123");
        AppHost.press(login, R.id.loginButton_obvatia);
        Activity home = AppHost.follow(login);

        assertEquals(show(home), HomeActivity.class, home.getClass());
        assertEquals("maria@example.com", account().getEmail());
    }

    @Test
    public void thePolicyScreensLinksOpenTheTermsAndThePrivacyPolicyInTheApp() throws Exception {
        Activity policy = policyScreen();
        TextView text = (TextView) policy.findViewById(R.id.accept_policy_text);
        // Exactly two links are expected, and the asserts below expect terms first and privacy
        // second.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        String[] pages = new String[links.length];
        for (int i = 0; i < links.length; i++) {
            // What LinkMovementMethod does on a tap of the link.
            links[i].onClick(text);
            // The tap opens a screen that passes on to the web view screen, hence two follows.
            Activity page = AppHost.follow(AppHost.follow(policy));
            assertEquals(show(page), WebViewActivity.class, page.getClass());
            pages[i] = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        }

        assertEquals("https://www.appvendor.example/user/terms", pages[0]);
        assertEquals("https://www.appvendor.example/privacy", pages[1]);
    }
}
