// Stand-in for zxing-android-embedded: com.journeyapps.barcodescanner.CaptureActivity; not the real SDK.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens no camera. It answers at once with the text given in its starting intent under
 * Intent.EXTRA_TEXT, as a scan result in the "SCAN_RESULT" extras that the ZXing scan intent
 * defines (the format is the first of "SCAN_FORMATS" when one was asked for). Without that text
 * the scan is canceled.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent != null ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent("com.google.zxing.client.android.SCAN");
            result.putExtra("SCAN_RESULT", text);
            String formats = intent.getStringExtra("SCAN_FORMATS");
            if (formats != null && formats.length() > 0) {
                result.putExtra("SCAN_RESULT_FORMAT", formats.split(",")[0]);
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
