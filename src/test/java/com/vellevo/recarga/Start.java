package com.vellevo.recarga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: `mvn -q test -Dtest=Start`. Launches the app from its launcher activity
 * against the backend stand-in and prints what each screen shows, going through it as a new user,
 * until a screen waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.startAsNewUser(System.out::println);
    }
}
