package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's field injections.
 * This binding is linked to the providing bindings for each injection and will
 * inject those fields when this binding's injections are injected. 
 */
public final class ReceiptProductsFragment$$InjectAdapter extends Binding<ReceiptProductsFragment> {
  private Binding<RecargaEventsService> eventsService;
  private Binding<AbstractRecargaFragment> supertype;

  public ReceiptProductsFragment$$InjectAdapter() {
    super("com.vellevo.recarga.activity.ReceiptProductsFragment", "members/com.vellevo.recarga.activity.ReceiptProductsFragment", false, ReceiptProductsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified RecargaEventsService name. It must match a provided binding,
    // or linking fails.
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", ReceiptProductsFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", ReceiptProductsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies and take part in cycle detection. None is a
    // constructor dependency.
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public ReceiptProductsFragment get() {
    // Uses the no-argument constructor, then member injection. This is the same path as when the
    // framework injects an existing fragment.
    ReceiptProductsFragment result = new ReceiptProductsFragment();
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
  public void injectMembers(ReceiptProductsFragment object) {
    // eventsService is set before the supertype's fields. If the supertype fails, this field is
    // already assigned.
    object.eventsService = eventsService.get();
    supertype.injectMembers(object);
  }

}
