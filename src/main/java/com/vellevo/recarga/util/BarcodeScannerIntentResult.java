/*
 * Holds one scan reply without change; every field is null when the scan was canceled or returned
 * no data, and orientation alone is null when the scanner sent none.
 */
package com.vellevo.recarga.util;

/**
 * What the Barcode Scanner app returned for a scan.
 */
public class BarcodeScannerIntentResult {
    private final String contents;
    private final String formatName;
    private final byte[] rawBytes;
    private final Integer orientation;
    private final String errorCorrectionLevel;

    /**
     * Package-private, so results are built only in this package, as parseActivityResult does.
     */
    BarcodeScannerIntentResult(String contents, String formatName, byte[] rawBytes, Integer orientation, String errorCorrectionLevel) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    public byte[] getRawBytes() {
        // Returns the stored array itself, not a copy.
        return rawBytes;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public String getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents;
    }
}
