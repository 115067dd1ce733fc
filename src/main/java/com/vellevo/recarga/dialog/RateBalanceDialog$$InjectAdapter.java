/*
 * Supplies the injection binding for RateBalanceDialog, which can both create the dialog and fill
 * its tracking and preferences service fields. attach resolves both bindings by type key, and
 * getDependencies reports them for linking. get builds a new instance with the no-argument
 * constructor and then injects it.
 */
package com.vellevo.recarga.dialog;

import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RateBalanceDialog$$InjectAdapter extends Binding<RateBalanceDialog> {
    private Binding<PreferencesService> preferencesService;
    private Binding<TrackingService> trackingService;

    public RateBalanceDialog$$InjectAdapter() {
        // The non-null provide key lets this binding serve requests for RateBalanceDialog itself
        // through get, not only inject members.
        super("com.vellevo.recarga.dialog.RateBalanceDialog", "members/com.vellevo.recarga.dialog.RateBalanceDialog", false, RateBalanceDialog.class);
    }

    public void attach(Linker linker) {
        this.trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", RateBalanceDialog.class, getClass().getClassLoader());
        this.preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", RateBalanceDialog.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.trackingService);
        injectMembersBindings.add(this.preferencesService);
    }

    public RateBalanceDialog get() {
        RateBalanceDialog result = new RateBalanceDialog();
        injectMembers(result);
        return result;
    }

    public void injectMembers(RateBalanceDialog object) {
        object.trackingService = (TrackingService) this.trackingService.get();
        object.preferencesService = (PreferencesService) this.preferencesService.get();
    }
}
