/*
 * Base activity that gets its services by injection and forwards lifecycle events, saved state and
 * progress requests to the UI lifecycle helper. Activity results go to the helper and also to the
 * router and authentication services. It maps the toolbar home button to back navigation. It
 * offers an up navigation that rebuilds the task stack when needed. Once content is set, it
 * installs a toolbar as the support action bar, taken either from the layout or from an inflated
 * stub.
 */
package com.ixdelio.android.lib;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelio.android.lib.services.AuthenticationService;
import com.ixdelio.android.lib.services.ErrorService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.TrackingService;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.util.Injector;

public class AbstractBaseActivity extends com.obvatia.android.activities.AbstractActivity {

    /**
     * These fields are null until onCreate runs the injector. The other lifecycle overrides below
     * dereference them, so they rely on onCreate having run first.
     */
    @javax.inject.Inject
    protected AuthenticationService authenticationService;

    @javax.inject.Inject
    public ErrorService errorService;

    @javax.inject.Inject
    public TrackingService trackingService;

    @javax.inject.Inject
    protected RouterService routerService;

    @javax.inject.Inject
    protected UiLifecycleHelper uiLifecycleHelper;

    /**
     * Cached once found, so the lookup stops after a toolbar is set. It stays null if the layout
     * has neither a toolbar nor the stub, and the lookup is then retried on the next call.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object must implement Injector, or this cast throws ClassCastException.
        // Injection has to come before the helper call below, which dereferences an injected
        // field.
        Injector injector = (Injector)getApplication();
        injector.inject(this, ApplicationModule.class);

        super.onCreate(savedInstanceState);

        uiLifecycleHelper.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three receivers in this order, whatever its request code.
        routerService.onActivityResult(this, requestCode, resultCode, data);
        authenticationService.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is consumed here and turned into back navigation through home(),
                // which subclasses may override.
                home();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void home() {
        onBackPressed();
    }

    /**
     * Navigates to the parent activity declared for this one, or to the router's home activity
     * when none is declared. Example: when the activity was opened from another app and has a
     * resolvable parent, shouldUpRecreateTask is true, so a new task with the parent's back stack
     * is started and this activity finishes.
     */
    protected void up() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Se muestra home si no es posible saber a donde ir.
        if (upIntent == null)
            routerService.startHomeActivity(this);
        else
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new
                // task
                // when navigating up, with a synthesized back stack.
                // Handle the case in which the application is started from an
                // external application.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // An explicit component is used as it is; otherwise the package manager resolves
                // one. If that also fails, no parent stack is added and only the up intent itself
                // is started.
                ComponentName component = upIntent.getComponent();
                if (component == null) {
                    component = upIntent.resolveActivity(getPackageManager());
                }
                if (component != null) {
                    stackBuilder.addParentStack(component);
                }
                stackBuilder.addNextIntent(upIntent);
                stackBuilder.startActivities();
                finish();
            }
            else
                // This activity is part of this app's task, so simply navigate
                // up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiLifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    protected void startProgress() {
        uiLifecycleHelper.startProgress();
    }

    protected void stopProgress() {
        uiLifecycleHelper.stopProgress();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Installs the toolbar right after the content view exists, because initActionBar finds it
        // with findViewById.
        super.setContentView(view, params);
        initActionBar();
    }

    @Override
    protected int getWrapperLayout() {
        return -1;
    }

    @Override
    protected void initActionBar() {
        // A toolbar in the layout wins. Otherwise the drawer toolbar stub is inflated and its view
        // cast to Toolbar, which throws ClassCastException if the stub's layout is not a Toolbar.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            else {
                ViewStubCompat toolbarStub = (ViewStubCompat) findViewById(R.id.drawer_toolbar);

                if (toolbarStub != null) {
                    View customToolbar = toolbarStub.inflate();
                    toolbar = (Toolbar) customToolbar;
                    setSupportActionBar(toolbar);
                }
            }
        }
    }

}
