/*
 * Starts a barcode scan and turns its result into one common type. initiateScan picks a path from
 * the "BarcodeScanner" A/B flag. When the flag is on, it waits for the GeneralContext, configures
 * the ZXing integrator from UtilitiesConfig, builds the SCAN intent itself and starts it with
 * request code 49374. When the flag is off, it hands the scan to BarcodeScannerIntentIntegrator
 * and styles any dialog that call returns. parseActivityResult, which the host activity must call
 * from its result callback, tries the ZXing parser first and the other parser second.
 */
package com.vellevo.recarga.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.obvatia.android.services.ErrorService;
import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.UtilitiesConfig;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;

import org.jdeferred.DoneCallback;

public class IntentIntegrator {
    private final Activity activity;
    private final PreferencesService preferencesService;
    private final ContextService contextService;
    private final ErrorService errorService;

    public IntentIntegrator(Activity activity,
                            PreferencesService preferencesService,
                            ContextService contextService, ErrorService errorService) {
        this.activity = activity;
        this.preferencesService = preferencesService;
        this.contextService = contextService;
        this.errorService = errorService;
    }

    /**
     * On the flag path this returns at once; the scan starts only when getGeneralContext resolves,
     * and a failure of that promise goes to errorService as the fail callback.
     */
    public void initiateScan() {
        if (preferencesService.abTest("BarcodeScanner")) {
            contextService.getGeneralContext().then(new DoneCallback<GeneralContext>() {
                @Override
                public void onDone(GeneralContext generalContext) {
                    // The local variable is named after this class and hides it, so the library
                    // class is spelled out with its full package name.
                    com.google.zxing.integration.android.IntentIntegrator IntentIntegrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
                    // Asks the scanner to open camera 0.
                    IntentIntegrator.addExtra("SCAN_CAMERA_ID", 0);
                    UtilitiesConfig config = generalContext.getUtilitiesConfig();
                    // Without a UtilitiesConfig, no format list or decode options are added and
                    // the library instance keeps its own defaults.
                    if (config != null) {
                        IntentIntegrator.desiredBarcodeFormats = config.getSupportedBarcodeFormats();

                        String prompt = config.getScanPrompt();
                        if (prompt != null) IntentIntegrator.addExtra("PROMPT_MESSAGE", prompt);
                        IntentIntegrator.addExtra("BARCODE_IMAGE_ENABLED", config.getBarcodeImageEnabled());
                        IntentIntegrator.addExtra("BEEP_ENABLED", config.getBeepEnabled());
                        // Decode hints travel as extras keyed by the DecodeHintType name, for
                        // example "TRY_HARDER".
                        IntentIntegrator.addExtra(DecodeHintType.PURE_BARCODE.name(), config.getPureBarcode());
                        IntentIntegrator.addExtra(DecodeHintType.TRY_HARDER.name(), config.getTryHarder());
                        IntentIntegrator.addExtra(DecodeHintType.ALLOWED_LENGTHS.name(), config.getAllowedLengths());
                    }

                    Activity activity = IntentIntegrator.activity;
                    // The capture screen defaults to the embedded CaptureActivity when none was
                    // chosen.
                    if (IntentIntegrator.captureActivity == null) IntentIntegrator.captureActivity = CaptureActivity.class;
                    Class<?> cls = IntentIntegrator.captureActivity;

                    Intent intentScan = new Intent(activity, cls);
                    intentScan.setAction("com.google.zxing.client.android.SCAN");
                    // The formats are joined with commas, for example ["QR_CODE", "EAN_13"]
                    // becomes "QR_CODE,EAN_13".
                    if (IntentIntegrator.desiredBarcodeFormats != null) {
                        StringBuilder joinedBarcodeFormats = new StringBuilder();
                        for (String format : IntentIntegrator.desiredBarcodeFormats) {
                            if (joinedBarcodeFormats.length() > 0) joinedBarcodeFormats.append(',');
                            joinedBarcodeFormats.append(format);
                        }
                        intentScan.putExtra("SCAN_FORMATS", joinedBarcodeFormats.toString());
                    }
                    intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Copies the extras collected by the addExtra calls above onto the intent.
                    IntentIntegrator.attachMoreExtras(intentScan);

                    // The first of fragment, supportFragment and activity that is set launches the scan.
                    // All three calls must use the same request code that parseActivityResult is later handed.
                    if (IntentIntegrator.fragment != null) {
                        // When a platform fragment is set on API levels below 11, no scan is
                        // launched at all.
                        if (Build.VERSION.SDK_INT >= 11) {
                            IntentIntegrator.fragment.startActivityForResult(intentScan, 49374);
                        }
                    } else if (IntentIntegrator.supportFragment != null) {
                        IntentIntegrator.supportFragment.startActivityForResult(intentScan, 49374);
                    } else {
                        IntentIntegrator.activity.startActivityForResult(intentScan, 49374);
                    }
                }
            }, errorService);
        } else {
            // Fallback path: the dialog title, message and button labels come from app strings.
            BarcodeScannerIntentIntegrator IntentIntegrator = new BarcodeScannerIntentIntegrator(this.activity);
            IntentIntegrator.setTitle(this.activity.getString(R.string.utility_scan_install_dialog_title));
            IntentIntegrator.setMessage(this.activity.getString(R.string.utility_scan_install_dialog_msg));
            IntentIntegrator.setButtonYes(this.activity.getString(R.string.yes));
            IntentIntegrator.setButtonNo(this.activity.getString(R.string.no));
            // A non-null dialog is taken as shown, and both of its buttons are tinted with the
            // app's primary colour.
            final AlertDialog downloadDialog = IntentIntegrator.initiateScan();
            if (downloadDialog != null) {
                final int primaryColor = this.activity.getResources().getColor(R.color.primary);
                downloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(primaryColor);
                downloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
            }
        }
    }

    /**
     * Returns null when neither parser recognises the request code or data; otherwise the single
     * recognised result is wrapped in IntentResult.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult IntentResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (IntentResult == null) {
            BarcodeScannerIntentResult IntentResult2 = BarcodeScannerIntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (IntentResult2 != null) {
                return new IntentResult(IntentResult2);
            }
            return null;
        } else {
            return new IntentResult(IntentResult);
        }
    }
}
