package com.ixdelio.android.lib;

import android.support.v7.a.f;

import b.a.a_2;

import com.ixdelio.android.lib.services.RouterService;

public abstract class AbstractMainFragment extends com.obvatia.android.activities.AbstractMainFragment {

    @a_2
    protected RouterService routerService;

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied on every resume. The host activity must be an f, or this cast
        // throws ClassCastException.
        CharSequence resId = getActionBarTitle(getActivity());
        if (resId != null) {
            android.support.v7.a.a_2 actionBar = ((f) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.a(resId);
        }
    }

}
