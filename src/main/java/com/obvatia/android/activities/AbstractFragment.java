package com.obvatia.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obvatia.android.services.ErrorService;
import com.obvatia.android.util.Injector;

import javax.inject.Inject;

/**
 * Base fragment that is injected on create through the Application's graph for its module, and
 * shows progress and errors through the injected helpers.
 */
public abstract class AbstractFragment extends Fragment {

    /**
     * Argument holding the module class (a Serializable Class) whose graph injects the fragment.
     */
    public static final String EXTRA_MODULE = AbstractFragment.class.getName() + ".EXTRA_MODULE";

    @Inject
    public ErrorService errorService;

    @Inject
    public UiLifecycleHelper uiLifecycleHelper;

    /**
     * Injected once the subclasses' onAttach have run, since a holder found there may name the
     * module.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((Injector) getActivity().getApplication()).inject(this, getInjectModule());
        super.onCreate(savedInstanceState);
    }

    /**
     * @return the module named by the EXTRA_MODULE argument; subclasses that know theirs override it
     */
    protected Class<?> getInjectModule() {
        Bundle arguments = getArguments();
        return arguments != null ? (Class<?>) arguments.getSerializable(EXTRA_MODULE) : null;
    }

    /**
     * @return false to keep the user on this screen when back or up is pressed
     */
    public boolean canGoBack() {
        return true;
    }

    protected void startProgress() {
        uiLifecycleHelper.startProgress();
    }

    protected void stopProgress() {
        uiLifecycleHelper.stopProgress();
    }
}
