package com.vellevo.recarga.dialog;

import android.os.Bundle;
import android.support.v4.app.j;

import b.a.a_2;

import com.obvatia.android.activities.UiLifecycleHelper;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

public abstract class AbstractDialogFragment extends j {
    @a_2
    protected PreferencesService preferencesService;
    @a_2
    protected TrackingService trackingService;
    @a_2
    protected UiLifecycleHelper uiLifecycleHelper;

    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        super.onCreate(savedInstanceState);
    }

    protected void startProgress() {
        this.uiLifecycleHelper.startProgress();
    }
}
