// Stand-in for Google Play Services: com.google.android.gms.common.internal.Preconditions; not the real SDK.
package com.google.android.gms.common.internal;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
