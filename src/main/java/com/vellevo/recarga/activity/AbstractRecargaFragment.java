/*
 * Base fragment that receives four injected services and applies shared screen behaviour on top of
 * AbstractMainFragment. onCreate tags the screen for New Relic, while the menu callbacks and
 * onActivityCreated show or hide the action bar menu, the wallet icon and the activity's tabs.
 * checkOnline chains two promises, a connectivity check and then an offline-recharge check. It
 * either starts the offline activity and finishes the current one, or puts the stored top-up mode
 * back from OFFLINE to DEFAULT. Subclasses override hooks such as showTabs and getViewName to
 * change this behaviour.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import javax.inject.Inject;

import com.obvatia.android.activities.AbstractMainFragment;
import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.ApplicationModule;
import com.vellevo.recarga.R;
import com.vellevo.recarga.services.NetworkHealthService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.widget.CustomLinearLayoutManager;

import org.jdeferred.DoneCallback;

/**
 * The service fields are protected and non-final so that the members adapter can assign them
 * directly before the fragment is used.
 */
public abstract class AbstractRecargaFragment extends AbstractMainFragment {

    @Inject
    protected RouterService routerService;

    @Inject
    protected UserService userService;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    protected NetworkHealthService networkHealthService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String viewName = getViewName();
        // When a subclass returns null, no interaction name is set and the previous one stays in
        // effect.
        if (viewName != null) {
            NewRelic.setInteractionName(viewName);
        }
    }

    @Override
    protected int getStubId() {
        return R.id.nested_stub;
    }

    protected RecyclerView.LayoutManager getRecyclerViewLayoutManager(RecyclerView recyclerView) {
        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());
        // A plain vertical LinearLayoutManager is the default; only the nested scroll view wrapper
        // gets CustomLinearLayoutManager, and the first instance is discarded in that case.
        if (getWrapperLayout() == R.layout.layout_nested_scroll_view) {
            llm = new CustomLinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return llm;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only if the host is not OfflineActivity and the stored mode is not
        // OFFLINE; otherwise the menu stays empty.
        if (!(getActivity() instanceof OfflineActivity) && PreferencesService.TopupMode.OFFLINE != preferencesService.getTopupMode()) {
            inflater.inflate(getActionBarMenuId(), menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem wallet = menu.findItem(R.id.action_walletbalance);

        // The item is null whenever onCreateOptionsMenu skipped inflation or the menu has no
        // wallet entry.
        if (wallet != null) {
            wallet.setVisible(showWalletActionBarIcon());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity can be null if the fragment is detached, and the tabs view exists only in
        // some layouts, so both checks guard the lookup.
        if (getActivity() != null) {
            View tabs = getActivity().findViewById(R.id.tabs);
            if (tabs != null) {
                tabs.setVisibility(showTabs() ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected boolean showTabs() {
        // By default tabs are hidden, so a subclass must override this to keep them visible.
        return false;
    }

    private boolean showWalletActionBarIcon() {
        // The wallet icon is hidden on HomeFragment and its subclasses and shown on every other
        // screen.
        return !(this instanceof HomeFragment);
    }

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar;
    }

    // Switches to the offline activity when there is no connection and offline recharge is available
    protected void checkOnline() {
        networkHealthService.isOnline().done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean isOnline) {
                // A null result counts as offline, so it leads on to the offline-recharge check
                // rather than to a reset.
                if (isOnline != null && isOnline) {
                    resetTopupMode();
                } else {
                    userService.isOfflineRechargeAvailable().done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean isAvailable) {
                            // A null or false answer means offline recharge is not possible, so
                            // the stored mode is reset instead of switching activities.
                            if (isAvailable != null && isAvailable) {
                                // The fragment may have been detached while the two promises were
                                // pending, so nothing is started without a host activity.
                                if (getActivity() != null) {
                                    routerService.startOfflineActivity(getActivity());
                                    getActivity().finish();
                                }
                            } else {
                                resetTopupMode();
                            }
                        }
                    });
                }
            }
        });
    }

    private void resetTopupMode() {
        // Only OFFLINE is changed, to DEFAULT; any other mode is left as stored.
        if (preferencesService.getTopupMode() == PreferencesService.TopupMode.OFFLINE) {
            preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
        }
    }

    protected void home() {
        // The call is forwarded only when the host is an AbstractRecargaActivity; otherwise
        // nothing happens.
        if (getActivity() != null && getActivity() instanceof AbstractRecargaActivity) {
            ((AbstractRecargaActivity) getActivity()).home();
        }
    }

    /**
     * Clicks are dropped while notReadyOrFinishing() is true. The wrapped listener must not be
     * null, or the first click that gets through will fail.
     */
    protected View.OnClickListener buildSafeOnClickListener(final View.OnClickListener wrapped) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!notReadyOrFinishing()) {
                    wrapped.onClick(v);
                }
            }
        };
    }
}
