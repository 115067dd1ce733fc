/*
 * Generic class with no fields or methods; it carries only its type parameter.
 */
package com.obvatia.android.cache;

public class ValueHolder<T> {

}
