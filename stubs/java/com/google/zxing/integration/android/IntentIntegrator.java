// Stand-in for zxing-android-embedded: com.google.zxing.integration.android.IntentIntegrator; not the real SDK.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds what a scan request is built from; the app builds and starts the scan intent itself.
 * Results come back in the extras of the ZXing scan intent ("SCAN_RESULT" and its siblings).
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    public final Activity activity;
    public Fragment fragment;
    public android.support.v4.app.Fragment supportFragment;
    public Collection<String> desiredBarcodeFormats;
    public Class<?> captureActivity;

    private final Map<String, Object> moreExtras = new HashMap<>();

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public final IntentIntegrator addExtra(String key, Object value) {
        moreExtras.put(key, value);
        return this;
    }

    /** Puts each extra added with addExtra on the intent, by the type of its value. */
    public void attachMoreExtras(Intent intent) {
        for (Map.Entry<String, Object> entry : moreExtras.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(key, (Float) value);
            } else if (value instanceof Bundle) {
                intent.putExtra(key, (Bundle) value);
            } else if (value instanceof int[]) {
                intent.putExtra(key, (int[]) value);
            } else {
                intent.putExtra(key, value != null ? value.toString() : null);
            }
        }
    }

    /**
     * Null when the request code is not the scan's; a result without contents when the scan was
     * canceled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null, null, null, null, null);
        }
        int orientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"),
                intent.getStringExtra("SCAN_RESULT_FORMAT"),
                intent.getByteArrayExtra("SCAN_RESULT_BYTES"),
                orientation == Integer.MIN_VALUE ? null : orientation,
                intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
    }
}
