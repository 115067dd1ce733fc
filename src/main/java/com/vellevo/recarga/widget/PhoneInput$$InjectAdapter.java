/*
 * Injects the ErrorService and TrackingService fields of a PhoneInput through Dagger. attach looks
 * up both bindings by their type keys, and getDependencies reports them as member-injection
 * dependencies. injectMembers copies their current instances into the widget's fields, so attach
 * must run before injectMembers.
 */
package com.vellevo.recarga.widget;

import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PhoneInput$$InjectAdapter
        extends Binding<PhoneInput>{

    private Binding<ErrorService> errorService;
    private Binding<TrackingService> trackingService;

    public PhoneInput$$InjectAdapter() {
        // The null provide key means this binding only injects members of an existing PhoneInput
        // and never creates one; false marks it as not a singleton.
        super(null, "members/com.vellevo.recarga.widget.PhoneInput", false, PhoneInput.class);
    }

    @Override
    public void attach(Linker linker) {
        this.errorService= ((Binding<ErrorService>)linker.requestBinding("com.vellevo.recarga.services.ErrorService",
                PhoneInput.class, getClass().getClassLoader()));
        this.trackingService=((Binding<TrackingService>)linker.requestBinding("com.vellevo.recarga.services.TrackingService",
                PhoneInput.class, getClass().getClassLoader()));
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.errorService);
        injectMembersBindings.add(this.trackingService);
    }
    /*
    *inject by members.
    */
    @Override
    public void injectMembers(PhoneInput object) {
        object.errorService=this.errorService.get();
        object.trackingService=this.trackingService.get();
    }
}
