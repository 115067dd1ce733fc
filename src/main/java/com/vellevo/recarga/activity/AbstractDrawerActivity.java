/*
 * Activity base that wraps fragment screens in a navigation drawer, driven through
 * DrawerNavigation and kept in step with the options menu, hardware keys and configuration
 * changes. The drawer is built in onBeforeLoadMainFragment, which the parent onCreate calls after
 * setting the layout and before goToMainFragment, so the later callbacks here can use
 * drawerNavigation. Subclasses report their drawer entry through getDrawerMenuItemId. Back
 * handling uses that id to choose between normal back behaviour and returning to the home
 * fragment.
 */
package com.vellevo.recarga.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.vellevo.recarga.R;

public abstract class AbstractDrawerActivity extends AbstractFragmentActivity {

    /**
     * Sentinel id meaning the activity has no drawer entry; goToMainFragment then leaves the
     * drawer selection alone.
     */
    public static final int NOT_MENU_ITEM = 0;

    private DrawerNavigation drawerNavigation;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onBeforeLoadMainFragment() {
        super.onBeforeLoadMainFragment();
        drawerNavigation = new DrawerNavigation(this, routerService, userService, preferencesService, trackingService);
        drawerNavigation.setupDrawer();
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_drawer;
    }

    protected int getDrawerMenuItemId() {
        return NOT_MENU_ITEM;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every action item is hidden while the drawer is open and shown again once it closes.
        final boolean drawerOpen = drawerNavigation.isOpen();
        int numMenuItems = menu.size();
        for (int i = 0; i < numMenuItems; i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerNavigation.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    public void selectDrawerItem(int itemId) {
        drawerNavigation.setSelected(itemId);
    }

    @Override
    public boolean onKeyDown(final int keyCode,
                             final KeyEvent event) {
        // Stays true, so the menu key is consumed after the drawer is toggled.
        boolean superKeyDown = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            drawerNavigation.toggleDrawer();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer is closed first, and the back press goes no further.
            if (drawerNavigation.isOpen()) {
                drawerNavigation.toggleDrawer();
                return superKeyDown;
            }

            final int drawerMenuItemId = getDrawerMenuItemId();
            final int selectedItemId = drawerNavigation.getSelectedItemId();
            // Default back handling runs only when both groups hold. Example: a task-root activity
            // whose own drawer item is selected, where that item is not new-recharge and the
            // activity is not an OfflineActivity, fails the second group and goes to the home
            // fragment instead.
            if ((drawerMenuItemId == NOT_MENU_ITEM ||
                    drawerMenuItemId == R.id.action_myorders ||
                    selectedItemId == -1 ||
                    selectedItemId == drawerMenuItemId ||
                    selectedItemId == R.id.action_newrecharge) &&
                    (!isTaskRoot() ||
                            selectedItemId == R.id.action_newrecharge ||
                            this instanceof OfflineActivity)){
                return super.onKeyDown(keyCode, event);
            }

            goToHomeFragment();
            return superKeyDown;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return superKeyDown;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerNavigation.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerNavigation.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void goToMainFragment() {
        super.goToMainFragment();

        if (getDrawerMenuItemId() != NOT_MENU_ITEM) {
            drawerNavigation.setSelected(getDrawerMenuItemId());
        }
    }

    protected void goToHomeFragment() {
        if (!goBackToHomeActivity()) {
            routerService.startHomeFragmentIn(this, R.id.content_frame);
            drawerNavigation.setSelected(R.id.action_newrecharge);
        }
    }

    @Override
    public void onBackPressed() {
        if (!goBackToHomeActivity()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true after starting the home activity when the intent's CALLING_ACTIVITY extra is
     * OffersActivity; goToHomeFragment and onBackPressed then skip their own handling.
     */
    private boolean goBackToHomeActivity() {
        if(getIntent() != null &&
          OffersActivity.class.equals(getIntent().getSerializableExtra("com.vellevo.recarga.activity.CALLING_ACTIVITY"))) {
            routerService.startHomeActivity(this);
            return true;
        }
        return false;
    }

    public void setDrawerIndicatorEnabled(boolean drawerIndicatorEnabled){
        drawerNavigation.setDrawerIndicatorEnabled(drawerIndicatorEnabled);
    }
}
