package com.vellevo.recarga.activity;

import android.app.Activity;

import com.vellevo.recarga.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new user starts the app: splash, contacts explanation and permission, policy, then home with
 * the first free top-up that the server offers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void aNewUserAcceptsThePolicyAndReachesHome() throws Exception {
        List<String> shown = new ArrayList<String>();
        Activity last = AppHost.startAsNewUser(shown::add);

        assertEquals(shown.toString(), HomeActivity.class, last.getClass());
        assertTrue(shown.toString(), shown.indexOf("== AcceptPolicyActivity") > shown.indexOf("== SplashActivity"));
        assertTrue(shown.toString(), AppHost.visibleTexts(last).contains("Up to R$ 15"));
        assertEquals("no error on the way", 0, ShadowToast.shownToastCount());
    }
}
