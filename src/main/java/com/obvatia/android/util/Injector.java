package com.obvatia.android.util;

/**
 * Fills an object's injected members from an object graph; the Application implements it.
 */
public interface Injector {
    void inject(Object object);

    /**
     * @param module the module class whose graph serves the object
     */
    void inject(Object object, Class<?> module);
}
