/*
 * Base activity that shows one main fragment in R.id.content_frame and lets subclasses and menu
 * items swap other screens into that frame through routerService. onCreate sets the layout, runs
 * the onBeforeLoadMainFragment hook, then loads the main fragment, copies its action bar title and
 * subtitle and records a screen event. Screen tracking is left to fragments. Unhandled touches
 * hide the soft keyboard, and routerService.checkState runs on every resume.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.obvatia.android.activities.AbstractMainFragment;
import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.R;

public abstract class AbstractFragmentActivity extends AbstractRecargaActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        NewRelic.setInteractionName(getLocalClassName());
        super.onCreate(bundle);
        setContentView(getContentViewId());
        onBeforeLoadMainFragment();
        // With saved state the fragment manager restores the earlier fragments itself, so the main
        // fragment is added only on first creation; otherwise it would be replaced on every
        // rotation.
        if (bundle == null) {
            goToMainFragment();
        }
    }

    protected int getContentViewId() {
        return R.layout.layout_no_drawer;
    }

    @Override
    protected void trackScreenView() {
        // Fragments are tracked explicitly
    }

    protected void onBeforeLoadMainFragment() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // With a focused view the keyboard is hidden and the touch consumed; any exception is
            // reported and the touch is left unhandled.
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        } catch (Exception e) {
            trackingService.error("TouchEvent", e);
        }
        return false;
    }

    public void startEarnCredits(final boolean showFacebookText) {
        // The one flag is passed for both Facebook-related arguments of startWinCreditFragmentIn.
        routerService.startWinCreditFragmentIn(this, R.id.content_frame, showFacebookText, showFacebookText);
    }

    public void startEarnCredits() {
        routerService.startWinCreditFragmentIn(this, R.id.content_frame, false, false);
    }

    public void startProgrammedTopUps() {
        routerService.startProgrammedTopUpsFragmentIn(this, R.id.content_frame);
    }

    public void startReferralInfo() {
        routerService.startReferralsFragmentIn(this, R.id.content_frame);
    }

    public void startSettings() {
        routerService.startSettingsFragmentIn(this, R.id.content_frame);
    }

    public void startIntermediateHelp() {
        routerService.startIntermediateHelpFragmentIn(this, R.id.content_frame);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        // Refer-friend, referrals and settings items load their fragment into content_frame; other
        // ids go to the superclass, whose answer is returned.
        switch (item.getItemId()) {
            case R.id.action_referfriend:
                startEarnCredits();
                break;
            case R.id.action_referrals:
                startReferralInfo();
                break;
            case R.id.action_settings:
                startSettings();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        routerService.checkState(this);
    }

    protected abstract Fragment getMainFragment();

    protected void goToMainFragment() {
        Fragment mainFragment = getMainFragment();
        // Replaces whatever content_frame holds, so the main fragment never stacks on another; it
        // is not added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment).commit();

        setFragmentTitle(mainFragment);

        // Fragments based on the obvatia AbstractMainFragment are not tracked here. Only other
        // fragments get a screen event.
        if(!(mainFragment instanceof AbstractMainFragment)) {
            eventsService.trackScreen(getScreenName(mainFragment));
        }
    }

    /**
     * Example: a class named SettingsFragment gives the screen name Settings, while a name not
     * ending in Fragment is kept whole.
     */
    private String getScreenName(Fragment fragment) {
        // Remove Fragment postfix
        return fragment.getClass().getSimpleName().replaceFirst("Fragment$", "");
    }

    /**
     * Only fragments of either AbstractMainFragment type supply texts; any other fragment leaves
     * both null, and a null value leaves that part of the action bar unchanged.
     */
    protected void setFragmentTitle(Fragment mainFragment) {
        CharSequence title = null;
        CharSequence subtitle = null;
        if (mainFragment instanceof AbstractMainFragment) {
            title = ((AbstractMainFragment) mainFragment).getActionBarTitle(this);
            subtitle = ((AbstractMainFragment) mainFragment).getActionBarSubtitle(this);
        }
        if (mainFragment instanceof com.ixdelio.android.lib.AbstractMainFragment) {
            title = ((com.ixdelio.android.lib.AbstractMainFragment) mainFragment).getActionBarTitle(getApplicationContext());
            subtitle = ((com.ixdelio.android.lib.AbstractMainFragment) mainFragment).getActionBarSubtitle(getApplicationContext());
        }
        setActionBarTitle(title);
        setActionBarSubtitle(subtitle);
    }

    /**
     * Returns the fragment's own arguments, or a new empty Bundle that is not set on the fragment.
     */
    protected Bundle getFragmentArguments(Fragment mainFragment) {
        Bundle args = mainFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        return args;
    }

    private void setActionBarTitle(CharSequence title) {
        if (title != null) {
            android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(title);
            }
        }
    }

    private void setActionBarSubtitle(CharSequence subtitle) {
        if (subtitle != null) {
            android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setSubtitle(subtitle);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
