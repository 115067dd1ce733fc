/*
 * Starts a scan in the separate Barcode Scanner app through an explicit SCAN intent and reads its
 * reply back. The caller sets the dialog texts, calls initiateScan, then passes onActivityResult's
 * three arguments to parseActivityResult, which keeps only replies with REQUEST_CODE and wraps
 * their extras in a BarcodeScannerIntentResult.
 */
package com.vellevo.recarga.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Scans through the separate Barcode Scanner app, offering to install it when it is missing.
 */
public class BarcodeScannerIntentIntegrator {
    /**
     * Request code given to startActivityForResult and matched in parseActivityResult; the calling
     * activity's other request codes must differ from it.
     */
    public static final int REQUEST_CODE = 0x0000c0de;
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

    private final Activity activity;
    /**
     * The four dialog texts are read only when initiateScan builds the dialog, so they must be set
     * before that call.
     */
    private String title;
    private String message;
    private String buttonYes;
    private String buttonNo;

    public BarcodeScannerIntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonYes(String buttonYes) {
        this.buttonYes = buttonYes;
    }

    public void setButtonNo(String buttonNo) {
        this.buttonNo = buttonNo;
    }

    /**
     * @return the install dialog, shown, when the scanner app is missing; null when the scan started
     */
    public AlertDialog initiateScan() {
        Intent intentScan = new Intent(SCANNER_PACKAGE + ".SCAN");
        // The package restriction stops another app that declares the same action from answering.
        intentScan.setPackage(SCANNER_PACKAGE);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        // resolveActivity returns null when no installed activity handles the intent, which is how
        // a missing scanner app is detected.
        if (activity.getPackageManager().resolveActivity(intentScan, 0) != null) {
            activity.startActivityForResult(intentScan, REQUEST_CODE);
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the scanner's page in the store app; when no app handles
                            // market URIs, the ActivityNotFoundException falls back to the web
                            // page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SCANNER_PACKAGE)));
                        }
                    }
                })
                .setNegativeButton(buttonNo, null)
                .show();
    }

    /**
     * @return the scan result for this integrator's request, or null for another request
     */
    public static BarcodeScannerIntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        // A canceled scan or a reply without data still yields a result with every field null, so
        // callers can tell "our request, no code" from "not our request".
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new BarcodeScannerIntentResult(null, null, null, null, null);
        }
        // Integer.MIN_VALUE marks an absent orientation extra and becomes a null orientation
        // below.
        int orientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
        return new BarcodeScannerIntentResult(intent.getStringExtra("SCAN_RESULT"),
                intent.getStringExtra("SCAN_RESULT_FORMAT"),
                intent.getByteArrayExtra("SCAN_RESULT_BYTES"),
                orientation == Integer.MIN_VALUE ? null : orientation,
                intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"));
    }
}
