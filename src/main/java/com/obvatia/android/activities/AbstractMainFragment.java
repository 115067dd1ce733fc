package com.obvatia.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.obvatia.android.R;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.util.Utils;

/**
 * Base fragment that tracks its view, optionally wraps its layout and adjusts the activity toolbar.
 */
public abstract class AbstractMainFragment extends AbstractFragment {

    public static final int NO_MENU = 0;

    public static final String WRAPPER_LAYOUT = AbstractMainFragment.class.getName() + ".WRAPPER_LAYOUT";
    public static final String STUB_ID = AbstractMainFragment.class.getName() + ".STUB_ID";

    @Inject
    public TrackingService trackingService;

    /**
     * Holds the toolbar scroll flags that onStart replaced. Null means there is nothing to restore
     * in onStop.
     */
    private Integer oldScrollFlags = null;

    protected abstract String getViewName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An options menu is requested only when a subclass returns a menu id other than NO_MENU.
        this.setHasOptionsMenu(getActionBarMenuId() != NO_MENU);
    }

    @Override
    public void onStart() {
        super.onStart();
        String viewName = getViewName();
        if (viewName != null) {
            // This call is paired with activityStop in onStop. A null view name skips both calls.
            trackingService.activityStart(null, viewName);
        }
        Integer scrollFlags = getToolbarScrollFlags();
        if (scrollFlags != null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null && activity instanceof ToolbarActivity) {
                Toolbar toolbar = ((ToolbarActivity) activity).getToolbar();
                if (toolbar != null) {
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                    if (params != null) {
                        // The activity's own flags are saved before being overwritten, so onStop
                        // can put them back when this fragment leaves.
                        oldScrollFlags = params.getScrollFlags();

                        params.setScrollFlags(scrollFlags);
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String viewName = getViewName();
        if (viewName != null) {
            trackingService.activityStop(null, viewName);
        }
        if (oldScrollFlags != null) {
            FragmentActivity activity = this.getActivity();
            if (activity != null && activity instanceof ToolbarActivity) {
                Toolbar toolbar = ((ToolbarActivity) activity).getToolbar();
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                if (params != null) {
                    params.setScrollFlags(oldScrollFlags);
                }
                // Cleared after the restore, so a second onStop without an onStart does not apply
                // stale flags again.
                oldScrollFlags = null;
            } else {
                // Also cleared when there is no ToolbarActivity, so the saved value cannot carry
                // over into a later start.
                oldScrollFlags = null;
            }
        }
    }

    /**
     * Get the action bar title
     *
     * @param context the context
     * @return A non null value indicates the title's value
     */
    public CharSequence getActionBarTitle(Context context) {
        return null;
    }

    /**
     * Get the action bar subtitle
     *
     * @param context the context
     * @return A non null value indicates the subtitle's value
     */
    public CharSequence getActionBarSubtitle(Context context) {
        return null;
    }

    /**
     * Get the scroll flags applied to the activity toolbar while the fragment is started.
     *
     * @return The scroll flags or null if the toolbar flags should not be changed
     */
    public Integer getToolbarScrollFlags() {
        return null;
    }

    /**
     * The menu identifier if menu needs to be displayed.
     *
     * @return menu id that needs to be shown in the action bar or NO_MENU constant if no menu should be shown
     */
    protected int getActionBarMenuId() {
        return NO_MENU;
    }

    /**
     * Wraps the layout if needed.
     * @param inflater the layout inflater
     * @param layoutId the layout id to inflate
     * @param parent the parent view group
     * @return the view that was inflated
     */
    public View wrapLayout(LayoutInflater inflater, int layoutId, ViewGroup parent) {
        View layout = inflater.inflate(layoutId, parent, false);
        // Same rule as the activity: wrap only when both ids differ from -1. The parent is used
        // for layout params and is never attached, because attachToRoot is false.
        if (getWrapperLayout() != -1 && getStubId() != -1) {
            return Utils.wrapLayout(inflater, getWrapperLayout(), getStubId(), layout, null, parent);
        }
        return layout;
    }

    /**
     * @return The id of the stub used by the wrapped layout. Return -1 if no wrapping is needed
     */
    protected int getStubId() {
        return -1;
    }

    /**
     * @return The id of the layout used to wrap existing view
     */
    protected int getWrapperLayout() {
        return -1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dimension is truncated to whole pixels, e.g. 4.5 becomes 4.
        int navContainerElevation = (int) getResources().getDimension(R.dimen.toolbar_elevation);
        // super.onAttach runs first so that getActivity returns the activity when
        // setToolbarElevation reaches the toolbar.
        setToolbarElevation(showToolbarElevation() ? navContainerElevation : 0);
    }

    protected boolean showToolbarElevation() {
        return true;
    }

    protected void setToolbarElevation(int elevation) {
        // View elevation exists only from API 21. Older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActivity() != null && getActivity() instanceof ToolbarActivity) {
                Toolbar toolbar = ((ToolbarActivity)getActivity()).getToolbar();
                if (toolbar != null) {
                    toolbar.setElevation(elevation);
                }
                AppBarLayout appBar = ((ToolbarActivity)getActivity()).getAppBar();
                if (appBar != null) {
                    appBar.setElevation(elevation);
                }
            }
        }
    }

    /**
     * Check if the fragment is ready or not (i.e. if the activity finished already or not)
     * @return true if activity or fragment are not ready for updating
     */
    public boolean notReadyOrFinishing() {
        // Check this before touching the UI. It returns true when the fragment is detached or its
        // activity is finishing.
        return !isAdded() || getActivity() == null || getActivity().isFinishing();
    }
}
