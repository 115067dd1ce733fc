/*
 * Wraps a scan result from either parser so that callers handle one type. Each constructor fills
 * exactly one of the two fields. Each getter forwards to intentResult1 when it is set and
 * otherwise to intentResult2.
 */
package com.vellevo.recarga.util;

public class IntentResult {

    /**
     * Set by the ZXing constructor; left null when the other parser produced the result.
     */
    com.google.zxing.integration.android.IntentResult intentResult1;
    BarcodeScannerIntentResult intentResult2;

    IntentResult(com.google.zxing.integration.android.IntentResult intentResult) {
        this.intentResult1 = intentResult;
    }

    /**
     * parseActivityResult passes only non-null results into either constructor.
     */
    IntentResult(BarcodeScannerIntentResult intentResult2) {
        this.intentResult2 = intentResult2;
    }

    public String getContents() {
        return intentResult1 != null ? intentResult1.getContents() : intentResult2.getContents();
    }

    public String getFormatName() {
        return intentResult1 != null ? intentResult1.getFormatName() : intentResult2.getFormatName();
    }

    public byte[] getRawBytes() {
        return intentResult1 != null ? intentResult1.getRawBytes() : intentResult2.getRawBytes();
    }

    public Integer getOrientation() {
        return intentResult1 != null ? intentResult1.getOrientation() : intentResult2.getOrientation();
    }

    public String getErrorCorrectionLevel() {
        return intentResult1 != null ? intentResult1.getErrorCorrectionLevel() : intentResult2.getErrorCorrectionLevel();
    }

    @Override
    public String toString() {
        return intentResult1 != null ? intentResult1.toString() : intentResult2.toString();
    }
}
