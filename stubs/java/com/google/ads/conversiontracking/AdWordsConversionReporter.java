// Stand-in for AdWords conversion tracking: com.google.ads.conversiontracking.AdWordsConversionReporter; not the real SDK.
package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Reports nothing.
 */
public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
    }
}
