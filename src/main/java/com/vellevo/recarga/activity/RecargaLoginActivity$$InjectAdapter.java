package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.AuthenticationService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's field injections.
 * This binding is linked to the providing bindings for each injection and will
 * inject those fields when this binding's injections are injected. 
 */
public final class RecargaLoginActivity$$InjectAdapter extends Binding<RecargaLoginActivity> {
  private Binding<AuthenticationService> authenticationService;
  private Binding<AbstractActivity> supertype;

  public RecargaLoginActivity$$InjectAdapter() {
    super("com.vellevo.recarga.activity.RecargaLoginActivity", "members/com.vellevo.recarga.activity.RecargaLoginActivity", false, RecargaLoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified service name. It must match the binding provided in the
    // object graph, or linking fails.
    authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", RecargaLoginActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", RecargaLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are member-injection dependencies. Nothing is added to getBindings, because
    // the class has no injected constructor.
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public RecargaLoginActivity get() {
    // Creates the instance with the no-argument constructor, then injects it exactly as an
    // instance the framework had created.
    RecargaLoginActivity result = new RecargaLoginActivity();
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
  public void injectMembers(RecargaLoginActivity object) {
    // The subclass field is set before the supertype fields. A supertype failure leaves
    // authenticationService already set.
    object.authenticationService = authenticationService.get();
    supertype.injectMembers(object);
  }

}
