/*
 * Full-screen launch activity that shows the splash layout and starts a SplashStartTask with the
 * creation time. That task drives the start-up work and the move to the home screen. This
 * activity's own inject and initialize overrides are empty. The parent's versions are reached only
 * through the static callSuperInject and callSuperInitialize accessors, so injected services may
 * still be null early on. splashDelay is shared with SplashHomeIntentCallback, which waits until
 * at least that many milliseconds have passed since start.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.vellevo.recarga.R;
import com.vellevo.recarga.cache.CacheManager;

import javax.inject.Inject;

import org.jdeferred.android.AndroidDeferredManager;

public class SplashActivity extends AbstractActivity {

    /**
     * Default minimum time on screen, in milliseconds, used when the intent has no "splashDelay"
     * extra.
     */
    private static final int SPLASH_DELAY_DEFAULT = 1000;

    // Longest time to wait for the cache refresh, in milliseconds.
    private static final int CACHE_MAX_WAIT = 5000;

    @Inject
    CacheManager cacheManager;

    @Inject
    AndroidDeferredManager deferredManager;

    /**
     * When true, the next onResume clears it and recreates the activity.
     */
    boolean refreshOnResume;

    int splashDelay = SPLASH_DELAY_DEFAULT;

    /**
     * Keeps the error from the failed full layout after the simple layout has replaced it.
     */
    Throwable contentViewException = null;

    // Accessors for the parent's injection and initialization, which this activity's own overrides skip.
    static void callSuperInject(SplashActivity activity) {
        activity.superInject();
    }

    static void callSuperInitialize(SplashActivity activity, Bundle savedInstanceState) {
        activity.superInitialize(savedInstanceState);
    }

    @Override
    protected int getWrapperLayout() {
        return -1;
    }

    @Override
    @TargetApi(11)
    protected void onCreate(Bundle savedInstanceState)
    {

        // Full-screen mode is set up before super.onCreate and before any content view is set.
        setupFullScreenMode();

        super.onCreate(savedInstanceState);

        // An intent extra named "splashDelay" overrides the 1000 ms default. For example, 0 means
        // no minimum wait.
        splashDelay = getIntent().getIntExtra("splashDelay", splashDelay);

        // Fall back to a simpler layout, without splash delay, if the full one fails to load.
        try {
            setContentView(R.layout.activity_splash);
        } catch (Throwable e) {
            contentViewException = e;
            setContentView(R.layout.activity_splash_simple);
            // With the simple layout the delay drops to 0, so the home screen is not held back.
            splashDelay = 0;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Captured before the task starts, so later elapsed-time checks count from this moment.
        long start = System.currentTimeMillis();

        SplashStartTask task = new SplashStartTask(this, savedInstanceState, start);
        Void[] params = new Void[0];
        // When the task is an AsyncTask it is started through New Relic's
        // AsyncTaskInstrumentation. Otherwise its own execute is called.
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }

    }

    protected void startHomeActivity(Intent intent) {
        routerService.startHomeActivity(this, intent);
    }

    @Override
    protected void inject() {
        // disable dependency injection
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // initialization is skipped here
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed so it has no effect on the splash screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onTrack();
    }

    final void onTrack() {
        // Both services come from the parent's injection, which this class's empty inject() skips.
        // They are checked for null before use.
        if (trackingService != null
                && notificationService != null) {
            trackingService.initFacebook();
            notificationService.toggleOngoingNotification();
        }
    }

    @Override
    protected String getActivityName() {
        return "Splash";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // System UI visibility is reapplied on every resume and on every touch, keeping the screen
        // in its full-screen mode.
        setSystemUiVisilityMode();
        if (refreshOnResume) {
            // The flag is cleared before recreate(), so the recreated activity's resume does not
            // recreate it again.
            refreshOnResume = false;
            recreate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setSystemUiVisilityMode();
        return super.onTouchEvent(event);
    }

    private void superInject() {
        super.inject();
    }

    private void superInitialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
    }

}
