/*
 * Base for the app's dialog fragments: the application injects preferences, tracking and UI
 * lifecycle services into it on creation, and progress display is forwarded to the lifecycle
 * helper.
 */
package com.vellevo.recarga.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import javax.inject.Inject;

import com.obvatia.android.activities.UiLifecycleHelper;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

public abstract class AbstractDialogFragment extends DialogFragment {
    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected TrackingService trackingService;
    @Inject
    protected UiLifecycleHelper uiLifecycleHelper;

    public void onCreate(Bundle savedInstanceState) {
        ((RecargaApplication) getActivity().getApplication()).inject(this);
        // super.onCreate runs only after the injection above, so the services are set before later
        // lifecycle steps such as onCreateDialog use them.
        super.onCreate(savedInstanceState);
    }

    protected void startProgress() {
        this.uiLifecycleHelper.startProgress();
    }
}
