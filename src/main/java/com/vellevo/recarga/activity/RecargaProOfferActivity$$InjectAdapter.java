package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's field injections.
 * This binding is linked to the providing bindings for each injection and will
 * inject those fields when this binding's injections are injected. 
 */
public final class RecargaProOfferActivity$$InjectAdapter extends Binding<RecargaProOfferActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractActivity> supertype;

  public RecargaProOfferActivity$$InjectAdapter() {
    super("com.vellevo.recarga.activity.RecargaProOfferActivity", "members/com.vellevo.recarga.activity.RecargaProOfferActivity", false, RecargaProOfferActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified ContextService name. It must match a provided binding, or
    // linking fails.
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", RecargaProOfferActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", RecargaProOfferActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are member-injection dependencies. getBindings stays empty, because nothing is
    // constructor-injected.
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public RecargaProOfferActivity get() {
    // Uses the no-argument constructor, then the same member injection as an instance the
    // framework created.
    RecargaProOfferActivity result = new RecargaProOfferActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, 
   * satisfying the dependencies of all injected fields, then injects the supertype members.
   * 
   * @param object object to inject members into
   */
  @Override
  public void injectMembers(RecargaProOfferActivity object) {
    // The subclass field is filled first, then the fields declared in AbstractActivity.
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }

}
