package com.ixdelio.android.lib;

import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;

import com.ixdelio.android.lib.services.RouterService;

public abstract class AbstractMainFragment extends com.obvatia.android.activities.AbstractMainFragment {

    @Inject
    protected RouterService routerService;

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume. The host activity must be an AppCompatActivity, or this cast
        // throws ClassCastException.
        CharSequence resId = getActionBarTitle(getActivity());
        if (resId != null) {
            android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(resId);
        }
    }

}
