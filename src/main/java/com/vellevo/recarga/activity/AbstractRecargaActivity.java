/*
 * Base activity that every screen of the app extends, wiring injected services into the Android
 * lifecycle. onCreate injects the services before anything else, and initialize then runs one-time
 * first-launch setup behind a preferences flag, records notification extras and may show a
 * discount coupon dialog once. Activity results go in turn through the authentication, share,
 * barcode-scan and router handlers, while lifecycle callbacks are forwarded to UiLifecycleHelper.
 * The notifications menu item carries an unread-count badge: a NotificationService listener is
 * added in onStart or onRestart and removed in onStop, and each notification refreshes the badge
 * on the main thread.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvatia.android.activities.ToolbarActivity;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.CouponInfo;
import com.vellevo.recarga.entities.Notification;
import com.vellevo.recarga.entities.UtilityInfo;
import com.vellevo.recarga.notification.CreditCheckerIntentService;
import com.vellevo.recarga.notification.RegistrationIntentService;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.DataSyncService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PermissionsService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.util.IntentIntegrator;
import com.vellevo.recarga.util.IntentResult;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import javax.inject.Inject;

public abstract class AbstractRecargaActivity extends com.obvatia.android.activities.AbstractActivity implements ToolbarActivity, NotificationService.Listener {

    /**
     * These fields are set by the injection adapter during inject(); they are null until onCreate
     * has called it.
     */
    @Inject
    TrackingService trackingService;

    @Inject
    UiLifecycleHelper uiLifecycleHelper;

    @Inject
    RouterService routerService;

    @Inject
    ErrorService errorService;

    @Inject
    PreferencesService preferencesService;

    @Inject
    AuthenticationService authenticationService;

    @Inject
    UserService userService;

    @Inject
    NotificationService notificationService;

    @Inject
    ShareService shareService;

    @Inject
    PermissionsService permissionsService;

    @Inject
    RecargaEventsService eventsService;

    /**
     * Cached by initActionBar so that the view lookup and the stub inflation happen only once.
     */
    private Toolbar toolbar;

    /**
     * Both menu items are found in onPrepareOptionsMenu, and a non-null notificationsItem is what
     * turns on listener registration in onStart, onRestart and onStop.
     */
    private MenuItem searchItem;

    private MenuItem notificationsItem;

    private SwipeRefreshLayout mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection must come before initialize, which calls uiLifecycleHelper and
        // preferencesService straight away.
        inject();
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
    }

    /**
     * Casts the application, so this works only when the app's Application class is
     * RecargaApplication; subclasses may override it to inject another way.
     */
    protected void inject() {
        ((RecargaApplication)getApplication()).inject(this);
    }

    protected void initialize(Bundle savedInstanceState) {

        uiLifecycleHelper.onCreate(this, savedInstanceState);

        // The flag is saved only after onInitialize returns, so if it throws, the flag stays false
        // and setup runs again on the next creation.
        if (!preferencesService.isInitialized()) {
            onInitialize();
            preferencesService.setInitialized(true);
        }

        // Any extras bundle is passed on, including one from an ordinary launch intent; deciding
        // whether it came from a notification is left to trackNotificacion.
        Bundle notification = getIntent().getExtras();
        if (notification != null) {
            notificationService.trackNotificacion(notification);
        }

        // The comparison is by exact class, so only SplashActivity itself skips the coupon check,
        // not subclasses of it.
        if(!this.getClass().equals(SplashActivity.class)) {
            if (!preferencesService.isDiscountCouponNotified()) {
                onDiscountCouponNotified();
            }
        }
    }

    private void onInitialize() {

        NewRelic.withApplicationToken(getString(R.string.newrelic_application_token))
                .withLogLevel(3)
                .usingSsl(true)
                .start(this.getApplicationContext());

        // An exception from init is swallowed so that the tracking setup, service registration and
        // data sync below still run.
        try {
            preferencesService.init();
        } catch (Exception e) {
        }

        trackingService.initAppsFlyer();
        trackingService.initFacebook();
        trackingService.initAppEvents(getApplication());

        trackAppOpen();

        RegistrationIntentService.open(this.getApplicationContext());

        startService(new Intent(this, DataSyncService.class));

        CreditCheckerIntentService.register(this.getApplicationContext());

    }

    /**
     * Works out the launch source. Example: extras from a notification give "Push Notification"
     * plus its tracking label; otherwise a Recarga URI in the intent data gives "Link"; otherwise
     * the source is "" and notId is null.
     */
    private void trackAppOpen() {
        String source = "";
        String notId = null;

        Intent intent = getIntent();

        final boolean fromNotification =
                notificationService.fromNotification(intent.getExtras());

        if (fromNotification) {
            source = "Push Notification";
            notId = notificationService.getNotificationTrackingLabel(intent.getExtras());
        }

        final Uri data = intent.getData();
        // The empty-source check gives a notification priority over a link when an intent carries
        // both.
        if (TextUtils.isEmpty(source) && data != null && RouterService.isRecargaUri(data)) {
            source = "Link";
        }

        trackingService.trackAppOpen(source, notId);
    }

    private void onDiscountCouponNotified() {

        // The notified flag is set only when the request succeeds, so after a failure the coupon
        // is asked for again the next time an activity is created.
        userService.getCouponDiscount().then(new DoneCallback<CouponInfo>() {
            @Override
            public void onDone(final CouponInfo couponInfo) {

                // Mark as notified so the coupon message is only shown once
                preferencesService.setDiscountCouponNotified(true);

                // isFinishing is checked both before posting and inside the runnable, because the
                // activity may finish between the two. Posting to the main looper builds the
                // dialog on the UI thread whatever thread calls onDone.
                if(couponInfo != null && !TextUtils.isEmpty(couponInfo.getDiscountInfo()) && !isFinishing()) {
                    final Handler mainLooper = new Handler(getMainLooper());
                    mainLooper.post(new Runnable() {
                        @Override
                        public void run() {

                            if(!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractRecargaActivity.this);
                                builder.setMessage(couponInfo.getDiscountInfo());
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing, just dismiss
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public Toolbar getToolbar() {
        return this.toolbar;
    }

    @Override
    public AppBarLayout getAppBar() {
        // Looked up on each call, so this returns null when the current layout has no R.id.appbar.
        return (AppBarLayout) findViewById(R.id.appbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; unknown ids fall through to the superclass, and its
        // answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                home();
                break;
            case R.id.action_notifications:
                routerService.startNotifications(this);
                break;
            case R.id.action_pro:
                routerService.startRecargaPayProActivity(this);
                break;
            case R.id.action_help:
                HelpshiftWrapper.showFAQs(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The Up button goes to the home screen; subclasses override this to navigate somewhere else.
     */
    protected void home() {
        routerService.startHomeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Progress starts for every result and is stopped further down, unless a barcode is being
        // posted, in which case the success callback stops it.
        startProgress();

        super.onActivityResult(requestCode, resultCode, data);

        authenticationService.onActivityResult(this, requestCode, resultCode, data);

        shareService.onActivityResult(this, requestCode, resultCode, data);

        // Stays true unless the scan returned contents; when it is false,
        // uiLifecycleHelper.onActivityResult is skipped for this result as well.
        boolean stopFacelookProgress = true;

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A non-null result with contents posts the barcode; a non-null result with empty contents
        // counts as a cancelled scan; a null result leaves scanning out of it.
        if (scanResult != null && !TextUtils.isEmpty(scanResult.getContents())) {

            stopFacelookProgress = false;
            trackingService.event("Nav", "PostBarCode-BARCODE", "Try");

            userService.postBarCode(scanResult.getContents(), UtilityFragment.BarCodeType.BARCODE).then(new DoneCallback<UtilityInfo>() {
                @Override
                public void onDone(UtilityInfo result) {

                    stopProgress();
                    preferencesService.removeLastNewShoppingCart();

                    trackingService.event("Nav", "PostBarCode-BARCODE", "Success");

                    routerService.startUtilityConfirmationActivity(AbstractRecargaActivity.this, result);
                }

            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable error) {
                    trackingService.event("Nav", "PostBarCode-BARCODE", "Error");
                    errorService.onFail(error);
                }
            });

        } else {

            // The scan screen came back without contents, so a help dialog explains the scan
            // failure.
            if (scanResult != null){

                trackingService.event("Nav", "UtilitiesPaymentMethodsScan", "Cancel");

                DialogHelper dialogHelper = new DialogHelper(AbstractRecargaActivity.this);
                dialogHelper.showHelpDialogWithImage(getString(R.string.utility_scan_error_dialog_title),
                        null,
                        getString(R.string.utility_scan_error_dialog_body),
                        "BarCodeScanErrorDialog",
                        null,
                        3);
            }
        }

        if (stopFacelookProgress) {
            stopProgress();
            uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }

        // A successful result for request code 12 is passed on to this activity's caller, and the
        // activity finishes.
        if (requestCode == 12){
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }

        // The router handles the result last, after every other handler and even after finish()
        // above.
        routerService.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check covers lifecycle callbacks that arrive before injection has filled the
        // field.
        if (this.uiLifecycleHelper != null) {
            this.uiLifecycleHelper.onResume(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.uiLifecycleHelper != null) {
            this.uiLifecycleHelper.onPause();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.uiLifecycleHelper != null) {
            this.uiLifecycleHelper.onDestroy(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.uiLifecycleHelper != null) {
            this.uiLifecycleHelper.onSaveInstanceState(outState);
        }

    }

    protected void startProgress() {
        uiLifecycleHelper.startProgress();
    }

    protected void stopProgress() {
        uiLifecycleHelper.stopProgress();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Looked up again on every setContentView with a View; if the layout lacks the id,
        // progressBar is null and showProgressBar and hideProgressBar do nothing.
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionsService.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_main;
    }

    @Override
    protected int getStubId() {
        return R.id.content_frame;
    }

    @Override
    protected void initActionBar() {
        // Tries a toolbar already in the layout first, then inflates the drawer's toolbar stub; if
        // neither exists, toolbar stays null and the next call tries again.
        if (this.toolbar == null) {

            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (this.toolbar != null) {

                setSupportActionBar(this.toolbar);

            } else {

                ViewStubCompat drawerToolbar = (ViewStubCompat) findViewById(R.id.drawer_toolbar);
                if (drawerToolbar != null) {
                    this.toolbar = (Toolbar) drawerToolbar.inflate();
                    this.setSupportActionBar(this.toolbar);
                }
            }
        }
    }

    public Activity getCurrentActivity(){
        return uiLifecycleHelper.currentActivity();
    }

    /**
     * Reflects whether the helper sees the app in the foreground, not this activity's own pause
     * state.
     */
    public boolean isPaused(){
        return !uiLifecycleHelper.appIsOnForeground();
    }


    @TargetApi(14)
    protected void setupFullScreenMode() {
        if (Utils.hasICS()) {
            setSystemUiVisilityMode()
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A zero fullscreen bit means the bars are visible again, so the
                            // immersive flags are applied once more.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                setSystemUiVisilityMode();
                            }
                        }
                    });
        }
    }

    @TargetApi(14)
    protected View setSystemUiVisilityMode() {
        final View decorView = getWindow().getDecorView();

        if (Utils.hasICS()){
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        return decorView;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The superclass result is returned unchanged; the work below only caches items and wires
        // up the badge.
        final boolean prepareOptionsMenu = super.onPrepareOptionsMenu(menu);

        if (menu != null){
            searchItem = menu.findItem(R.id.action_search);
            notificationsItem = menu.findItem(R.id.action_notifications);
            if (notificationsItem != null) {
                // The action view is expanded so that the custom badge layout shows. A click on it
                // forwards to onMenuItemSelected with feature id 0, the options panel, which
                // reaches onOptionsItemSelected and opens the notifications screen.
                MenuItemCompat.expandActionView(notificationsItem);
                View actionView = MenuItemCompat.getActionView(notificationsItem);
                if (actionView != null) {
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMenuItemSelected(0, notificationsItem);
                        }
                    });
                }
                checkNotificationsSeen();
            }

        }

        return prepareOptionsMenu;
    }

    @Override
    public void onBackPressed() {
        // Back closes an expanded search field instead of leaving the screen.
        if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)){
            MenuItemCompat.collapseActionView(searchItem);

        } else if (!isFinishing()) {
            try {
                // An IllegalStateException thrown by the superclass's back handling is swallowed
                // so that a back press does not crash the app.
                super.onBackPressed();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the removal in onStop, so updates arrive only while the activity is visible
        // and has a notifications item.
        if (notificationsItem != null) {
            notificationService.addListener(this);
        }

        trackScreenView();
    }

    protected void trackScreenView() {
        if (trackingService != null) {
            trackingService.activityStart(this, getActivityName());
        }
    }

    protected String getActivityName() {
        // Strips a trailing "Activity" only, so "HomeActivity" gives "Home" while "ActivityLog"
        // stays as it is.
        return getClass().getSimpleName().replaceFirst("Activity$", "");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (notificationsItem != null) {
            notificationService.addListener(this);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (notificationsItem != null) {
            notificationService.removeListener(this);
        }
    }


    @Override
    public void onNotification(Notification not) {
        // Each incoming notification triggers a fresh unread-count query instead of using the
        // notification itself.
        if (notificationsItem != null) {
            checkNotificationsSeen();
        }

    }

    protected void checkNotificationsSeen() {
        if (notificationsItem != null) {
            // Also registers this activity as a listener, so the badge keeps updating after the
            // menu is first prepared.
            notificationService.addListener(this);
            notificationService.unseenNotifications().then(new DoneCallback<Integer>() {
                @Override
                public void onDone(final Integer count) {
                if(!isFinishing()) {
                    final View actionView = MenuItemCompat.getActionView(notificationsItem);
                    if (actionView != null) {
                        Handler mainLooper = new Handler(getMainLooper());
                        mainLooper.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView textView = (TextView) actionView.findViewById(R.id.count);
                                ImageView imageView = (ImageView) actionView.findViewById(R.id.icon);
                                // A count such as 3 shows "3" with the filled icon; a null or 0
                                // count hides the text and shows the empty icon.
                                if (count != null && count > 0) {
                                    textView.setText(Integer.toString(count));
                                    textView.setVisibility(View.VISIBLE);
                                    imageView.setImageResource(R.drawable.ic_notifications_white_24dp);
                                } else {
                                    textView.setVisibility(View.GONE);
                                    imageView.setImageResource(R.drawable.ic_notifications_none_white_24dp);
                                }
                            }
                        });
                    }
                }
                }
            });
        }
    }

    /**
     * Toolbar progress bar, looked up in setContentView; hiding it with INVISIBLE keeps its space
     * in the layout.
     */
    private ProgressBar progressBar;

    public void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
