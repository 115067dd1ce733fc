/*
 * Drawer activity whose main content is a deal list fragment from a bundled library. At creation
 * it injects a holder with that library's services and sends activity results to the library
 * router. It also lets the fragment take over the up button through setUpButtonCallback. Menu
 * items and the home fragment go through the app's own routerService, not the library's.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.ixdelio.android.lib.ApplicationModule;
import com.ixdelio.android.lib.DealListFragment;
import com.ixdelio.android.lib.services.ActionBarDrawerActivity;
import com.obvatia.android.util.Injector;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;

public class OffersActivity extends AbstractDrawerActivity implements com.ixdelio.android.lib.services.ActionBarDrawerActivity {

    /**
     * Filled in onCreate by the application's Injector with the library's ApplicationModule;
     * onActivityResult relies on its routerService being set by then.
     */
    protected RecargaApplication.IxdelioHolder ixdelio = new RecargaApplication.IxdelioHolder();
    private ActionBarDrawerActivity.Callback upButtonCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) getApplication())
                .inject(ixdelio, ApplicationModule.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ixdelio.routerService.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_drawer_offers;
    }

    @Override
    protected Fragment getMainFragment() {
        final Fragment main = new DealListFragment();
        final Bundle args = new Bundle();
        // The deal list fragment reads this flag from its arguments; the key is used exactly as
        // written.
        args.putBoolean("com.cuponcia.android.SHOPPING_HOME", true);
        main.setArguments(args);

        return main;
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_offers;
    }

    @Override
    protected void goToHomeFragment() {
        routerService.startHomeActivity(this);
    }

    /**
     * Always reports true, whatever the real task stack holds.
     */
    @Override
    public boolean isTaskRoot() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The activity finishes only when the router handled the item, so this screen is not left
        // behind the one it opened.
        boolean handled = routerService.goToScreen(this, item.getItemId());

        if (handled) {
            finish();
        }

        return handled;
    }

    @Override
    protected void home() {
        // A registered callback takes precedence, and with none set the base up behaviour applies.
        if (upButtonCallback != null) {
            upButtonCallback.call();
        } else {
            super.home();
        }
    }

    @Override
    public void setUpButtonCallback(ActionBarDrawerActivity.Callback callback) {
        this.upButtonCallback = callback;
    }

}
