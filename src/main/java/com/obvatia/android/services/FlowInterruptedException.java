/*
 * Checked exception without a message; ErrorService therefore shows no Toast for it.
 */
package com.obvatia.android.services;

public class FlowInterruptedException extends Exception {

}
