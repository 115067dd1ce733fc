/*
 * Checked exception with no message or cause of its own.
 */
package com.obvatia.android.services;

public class PermissionDeniedException extends Exception {
}
