/*
 * Declares lookups of an email and an integer deal id from a Uri.
 */
package com.ixdelio.android.lib.services;

import android.net.Uri;

public interface UriMatcher {
    public String getEmail(Uri uri);

    public Integer getDealId(Uri uri);
}
