package com.ixdelio.android.lib.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Uri helpers missing before API 11.
 */
public class UriHelper {

    /**
     * The decoded names of the query parameters, in order and without repeats, as
     * Uri.getQueryParameterNames returns them from API 11 on.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        String query = uri.getEncodedQuery();
        if (TextUtils.isEmpty(query)) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<String>();
        for (String parameter : query.split("&")) {
            int equals = parameter.indexOf('=');
            names.add(Uri.decode(equals == -1 ? parameter : parameter.substring(0, equals)));
        }
        return Collections.unmodifiableSet(names);
    }
}
