/*
 * Wires the navigation drawer of an AppCompat activity. setupDrawer looks up the drawer views,
 * shows or hides menu items from A/B tests and from async user-service results, fills the header
 * from stored user data, and installs a toggle bound to the toolbar. A tapped item closes the
 * drawer, then shortly after is offered to the activity first and is routed by RouterService only
 * if the activity does not handle it. The selected item and the open flag are kept here for the
 * host to query. setupDrawer must run before any other method, since drawerToggle, drawerLayout,
 * drawerView and menu are only set there.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.LoginResponse;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.util.Utils;

import org.jdeferred.DoneCallback;

import java.util.List;

public class DrawerNavigation {

    /**
     * Only stores collaborators; no views are looked up until setupDrawer.
     */
    public DrawerNavigation(android.support.v7.app.AppCompatActivity activity, RouterService routerService, UserService userService,
                            PreferencesService preferencesService, TrackingService trackingService) {
        this.activity = activity;
        // Bound to the main looper so the delayed item handling runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.routerService = routerService;
        this.userService = userService;
        this.preferencesService = preferencesService;
        this.trackingService = trackingService;
    }

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView drawerView;
    private android.support.v7.app.AppCompatActivity activity;
    final private Handler handler;
    /**
     * Last item accepted by setSelected; null until then, which getSelectedItemId reports as
     * NO_SELECTED_ITEM.
     */
    private MenuItem selected;
    /**
     * Filled by setupDrawer; setSelected dereferences it, so calling setSelected first throws
     * NullPointerException.
     */
    private Menu menu;
    private RouterService routerService;
    private UserService userService;
    private PreferencesService preferencesService;
    private TrackingService trackingService;

    public void setupDrawer() {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerView = (NavigationView) activity.findViewById(R.id.left_drawer);
        drawerView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                // The drawer starts closing at once, before the item is acted on.
                drawerLayout.closeDrawer(drawerView);
                // Handle navigation view item clicks here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 150 ms after the tap on the main thread; the activity gets first
                        // chance at the item, and selectItem only runs when onOptionsItemSelected
                        // returns false.
                        if (!activity.onOptionsItemSelected(item)) {
                            selectItem(item);
                        }
                    }
                }, 150);
                // Returning true tells NavigationView the tap was handled, whatever the delayed
                // code later decides.
                return true;
            }
        });

        // Extract elements that may need runtime changes
        menu = drawerView.getMenu();

        final MenuItem offlineItem = menu.findItem(R.id.action_offline_topup);
        // The offline item shows only when the MenuOfflineTopup test is on and the service later
        // resolves true; until then it keeps the visibility from the menu resource.
        if (preferencesService.abTest("MenuOfflineTopup")) {
            userService.isOfflineRechargeAvailable().done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    offlineItem.setVisible(result);
                }
            });
        } else {
            offlineItem.setVisible(false);
        }

        // The phone list is not read; the offers item's visibility is set only once this lookup
        // resolves, and then from the ShowShopping test alone.
        userService.getPhones(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new DoneCallback<List<Phone>>() {
            @Override
            public void onDone(List<Phone> result) {
                final MenuItem r = menu.findItem(R.id.action_offers);
                if (preferencesService.abTest("ShowShopping")) {
                    r.setVisible(true);
                } else {
                    r.setVisible(false);
                }
            }
        });

        final MenuItem mySubscriptionsItem = menu.findItem(R.id.action_mysubscriptions);
        userService.getSubscriptions(AbstractService.Strategy.LOCAL_OR_REMOTE).done(new DoneCallback<List<Subscription>>() {
            @Override
            public void onDone(List<Subscription> result) {
                // The subscriptions item is shown only when at least one subscription comes back;
                // an empty list hides it.
                if (result.isEmpty()) {
                    mySubscriptionsItem.setVisible(false);
                } else {
                    mySubscriptionsItem.setVisible(true);
                }
            }
        });

        final MenuItem referralsItem = menu.findItem(R.id.action_referrals);
        // Hidden only when both the RAFTabs test and Utils.hasHoneycomb() are true; shown in every
        // other case.
        if (preferencesService.abTest("RAFTabs") && Utils.hasHoneycomb()){
            referralsItem.setVisible(false);
        } else {
            referralsItem.setVisible(true);
        }

        final MenuItem referfriendItem = menu.findItem(R.id.action_referfriend);
        // RAFOldTexts on selects the old title string, off selects the current one.
        referfriendItem.setTitle(preferencesService.abTest("RAFOldTexts") ? activity.getString(R.string.action_referfriend_old) : activity.getString(R.string.action_referfriend));

        setupHeader();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Passing the toolbar makes the toggle draw its indicator there and open or close the
        // drawer when it is tapped.
        drawerToggle = new DrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        android.support.v7.app.ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds the name as first and last joined by one space only when both are non-empty, e.g.
     * "Ana" and "" give "Ana", "" and "Ruiz" give "Ruiz"; with both empty the name view is hidden.
     * The email view is hidden only for a null email, so an empty one is still shown. With no
     * stored user data the email view is hidden and the name view keeps its layout state.
     */
    private void setupHeader() {
        // Set up initial state for navigation view.
        View headerLayout = drawerView.getHeaderView(0);
        TextView headerEmailText = (TextView) headerLayout.findViewById(R.id.left_drawer_email);
        TextView headerNameText = (TextView) headerLayout.findViewById(R.id.left_drawer_name);

        LoginResponse.UserData userData = preferencesService.getUserData();

        if (userData != null) {
            StringBuilder headerName = new StringBuilder();
            if (!TextUtils.isEmpty(userData.getFirst_name())) {
                headerName.append(userData.getFirst_name());
            }
            if (!TextUtils.isEmpty(userData.getLast_name())) {
                if (headerName.length() > 0) {
                    headerName.append(' ');
                }
                headerName.append(userData.getLast_name());
            }

            if (headerName.length() > 0) {
                headerNameText.setText(headerName.toString());
                headerNameText.setVisibility(View.VISIBLE);
            } else {
                headerNameText.setVisibility(View.GONE);
            }

            if (userData.getEmail() != null) {
                headerEmailText.setText(userData.getEmail());
                headerEmailText.setVisibility(View.VISIBLE);
            } else {
                headerEmailText.setVisibility(View.GONE);
            }
        } else {
            headerEmailText.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps drawerOpened in step with completed open and close events and invalidates the options
     * menu each time so the activity can rebuild it for the new state.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout,
                            Toolbar toolbar, int openDrawerContentDescRes,
                            int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
                    closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            drawerOpened = true;
            activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            drawerOpened = false;
            activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }
    }

    /**
     * Marks the item as selected before routing, so the check mark is set even when RouterService
     * has no screen for that id and returns false.
     */
    @TargetApi(8)
    private void selectItem(MenuItem item) {
        int menuItemId = item.getItemId();
        setSelected(menuItemId);

        boolean navigated = routerService.goToScreen(activity, menuItemId);
        if (!navigated) {
            System.out.println("Pressed on " + item);
        }
    }

    /**
     * Changed only by DrawerToggle's opened and closed callbacks, so it stays at its old value
     * while the drawer is still sliding.
     */
    private boolean drawerOpened;

    /**
     * Returns true when the item is the toggle's own indicator, which the toggle then uses to open
     * or close the drawer.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    public void syncState() {
        // Makes the toggle indicator match whether the drawer is currently open.
        drawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            drawerLayout.openDrawer(drawerView);
        }
    }

    public static final int NO_SELECTED_ITEM = -1;

    /**
     * Ignores ids not in the menu and re-selection of the current item. A checkable item moves the
     * check mark from the previous selection to itself; a non-checkable one becomes selected
     * without changing any check marks.
     */
    public void setSelected(int menuItemId) {
        MenuItem menuItem = menu.findItem(menuItemId);
        if ((menuItem != null) && !menuItem.equals(selected)) {
            if (menuItem.isCheckable()) {
                if (selected != null) {
                    selected.setChecked(false);
                }
                menuItem.setChecked(true);
            }
            selected = menuItem;
        }
    }

    @TargetApi(8)
    public int getSelectedItemId() {
        // Gives -1 before any selection has been made.
        return (selected == null) ? NO_SELECTED_ITEM : selected.getItemId();
    }

    public boolean isOpen() {
        return drawerOpened;
    }

    /**
     * false stops showing the drawer indicator on the toolbar.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }
}
