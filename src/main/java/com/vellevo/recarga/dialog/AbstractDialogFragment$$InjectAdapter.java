/*
 * Supplies the injection binding that fills the three injected service fields of
 * AbstractDialogFragment. The linker calls attach first to resolve one binding per field by its
 * type key. getDependencies then reports those bindings so they are linked too, and injectMembers
 * copies one instance from each binding into the fragment. The provide key passed up is null, so
 * this binding only injects members and never constructs a fragment itself.
 */
package com.vellevo.recarga.dialog;

import com.obvatia.android.activities.UiLifecycleHelper;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractDialogFragment$$InjectAdapter extends Binding<AbstractDialogFragment> {
    private Binding<PreferencesService> preferencesService;
    private Binding<TrackingService> trackingService;
    private Binding<UiLifecycleHelper> uiLifecycleHelper;

    public AbstractDialogFragment$$InjectAdapter() {
        super(null, "members/com.vellevo.recarga.dialog.AbstractDialogFragment", false, AbstractDialogFragment.class);
    }

    public void attach(Linker linker) {
        // Each key is the field type's fully qualified name. attach must run before injectMembers,
        // because these binding fields are null until then.
        this.preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", AbstractDialogFragment.class, getClass().getClassLoader());
        this.trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", AbstractDialogFragment.class, getClass().getClassLoader());
        this.uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", AbstractDialogFragment.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.preferencesService);
        injectMembersBindings.add(this.trackingService);
        injectMembersBindings.add(this.uiLifecycleHelper);
    }

    public void injectMembers(AbstractDialogFragment object) {
        object.preferencesService = (PreferencesService) this.preferencesService.get();
        object.trackingService = (TrackingService) this.trackingService.get();
        object.uiLifecycleHelper = (UiLifecycleHelper) this.uiLifecycleHelper.get();
    }
}
