/*
 * Collects a phone number, then confirms it with a modal dialog while the number is verified. A
 * click on continue validates the input and, on success, runs save, which builds the dialog,
 * formats the number, asks for SMS-read permission and starts verifyCellPhone. Verification
 * resolves the shared deferredVerifyPhone, and its done callback dismisses the dialog and reports
 * the number to the PhoneVerificationListener that getListener finds. The dialog, its text view,
 * the deferred and the formatted number are fields shared by these steps, so save must set them
 * before verifyCellPhone or displayError read them.
 */
package com.vellevo.recarga.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.VerifyPhoneResponse;
import com.vellevo.recarga.services.PermissionsService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.PhoneInputController;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

public class VerifyPhoneFragment extends AbstractRecargaFragment {

    @Inject
    PermissionsService permissionsService;

    /**
     * Holds the country, area code and number inputs; onCreate initialises it before onCreateView
     * attaches its views.
     */
    private PhoneInputController phoneInputController = new PhoneInputController();

    @Override
    protected String getViewName() {
        return "VerifyPhone";
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RecargaApplication app = (RecargaApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
        phoneInputController.init(app);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.activity_verify_phone, container);

        UIUtils.setupUI(getActivity(), view);

        View continueButton = view.findViewById(R.id.continue_button);

        phoneInputController.attachViews(view);
        phoneInputController.addListeners(continueButton);

        phoneInputController.syncUIToCountry(preferencesService.getCountryCode());

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "VerifyPhone", "Click");
                if (validate()) {
                    trackingService.event("Nav", "VerifyPhone", "ValidationSuccess");
                    save();
                } else {
                    trackingService.event("Nav", "VerifyPhone", "ValidationError");
                }
            }
        });

        return view;
    }

    private boolean validate() {
        return phoneInputController.validate();
    }

    /**
     * The dialog is built first so that dialog and dialogText are set before the format callback
     * fills the text; progress stays on until formatting is done.
     */
    private void save() {
        startProgress();

        final AlertDialog dialog = buildAlertDialog();
        // Area code and number are joined with no separator, e.g. "11" and "5551234" give
        // "115551234"; this raw form, not the formatted one, is what the listener receives.
        final String phoneNumber = phoneInputController.getPhoneAreaCode().toString() + phoneInputController.getPhoneNumber().toString();

        // This is replaced on every attempt. The listeners below capture the deferred current when
        // verification starts, so they resolve only their own attempt.
        deferredVerifyPhone = new DeferredObject<>();

        // The dialog is dismissed even when the fragment is no longer ready, so it does not
        // outlive verification; only the tracking and listener call are skipped then.
        deferredVerifyPhone.then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                dialog.dismiss();

                if(!notReadyOrFinishing()){
                    trackingService.event("Nav", "VerifyPhone", "VerifiedPhone");

                    PhoneVerificationListener listener = getListener();
                    if (listener != null) {
                        listener.onPhoneVerified(phoneNumber);
                    }
                }
            }
        });

        String countryCode = preferencesService.getCountryCode();
        phoneInputController.getFormattedNumber(countryCode).then(new DoneCallback<String>() {
            @Override
            public void onDone(String formattedNumber) {
                // Kept for displayError, which puts this formatted number in its error text.
                verifyingNumber = formattedNumber;
                stopProgress();

                if (!notReadyOrFinishing()) {
                    dialogText.setText(Html.fromHtml(getString(R.string.verify_phone_dialog_text,formattedNumber)));
                    // The dialog is shown and verification starts for any permission state passed
                    // to onDone, not only a granted one.
                    permissionsService.hasPermissions(getActivity(), true, new String[]{Manifest.permission.READ_SMS}).then(new DoneCallback<PermissionsService.PermissionState>() {
                        @Override
                        public void onDone(PermissionsService.PermissionState result) {
                            dialog.show();
                            verifyCellPhone();
                        }
                    });
                }

            }
        });
    }

    /**
     * Three paths can resolve the attempt: a number already stored as verified resolves at once,
     * the preferences listener resolves when the number is marked verified, and the trigger
     * response resolves when it carries a non-empty verified number. The isPending checks stop a
     * second path from resolving a deferred that is already done.
     */
    private void verifyCellPhone() {
        final String phoneNumber = phoneInputController.getPhoneAreaCode().toString() + phoneInputController.getPhoneNumber().toString();
        final Deferred<Void, Throwable, Void> deferred = deferredVerifyPhone;

        if (preferencesService.isVerifiedCellPhoneNumber(phoneNumber)) {
            deferredVerifyPhone.resolve(null);
        } else {
            final PreferencesService.VerifyPhoneListener phoneListener = new PreferencesService.VerifyPhoneListener() {

                @Override
                public String getPhoneNumber() {
                    return phoneNumber;
                }

                @Override
                public void phoneVerified() {
                    // The listener removes itself after firing, whether or not the deferred was
                    // still pending.
                    if (deferred.isPending()) {
                        deferred.resolve(null);
                    }

                    preferencesService.unregisterVerifiedPhoneListener(this);
                }
            };
            preferencesService.registerVerifiedPhoneListener(phoneListener);
            // Dismissing the dialog, which also happens on success and on cancel, drops the
            // preferences listener so it cannot fire for a finished attempt.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    preferencesService.unregisterVerifiedPhoneListener(phoneListener);
                }
            });

            userService.triggerVerifyCellPhone(phoneNumber).then(new DoneCallback<VerifyPhoneResponse>() {
                @Override
                public void onDone(VerifyPhoneResponse result) {
                    // A null response or an empty verified number leaves the deferred pending, so
                    // success then depends on the preferences listener.
                    if (result != null && !TextUtils.isEmpty(result.getVerifiedNumber()) && deferred.isPending()) {
                        deferred.resolve(null);
                        preferencesService.unregisterVerifiedPhoneListener(phoneListener);
                    }
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    preferencesService.unregisterVerifiedPhoneListener(phoneListener);
                    displayError();
                    errorService.onError(result);
                }
            });
        }
    }

    /**
     * Changes the dialog only while it is showing, null-checking each view looked up by id. Only
     * the cancel button's label becomes Retry, and the error event is tracked even when no dialog
     * is shown.
     */
    private void displayError() {
        if(dialog != null && dialog.isShowing()){
            TextView alertTitle = (TextView) dialog.findViewById(R.id.alertTitle);
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.verify_phone_progressbar);
            ImageView icon = (ImageView) dialog.findViewById(R.id.verify_phone_icon);
            TextView verifyText =  (TextView) dialog.findViewById(R.id.verify_phone_dialog_text);
            Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

            if(alertTitle != null)
                alertTitle.setText(R.string.error_generic);

            if(progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            if(icon != null)
                icon.setImageResource(R.drawable.img_verify_phone_error);

            if (verifyText != null) {
                verifyText.setText(Html.fromHtml(String.format(getString(R.string.verify_phone_dialog_error), verifyingNumber)));
            }

            if(cancelButton != null)
                cancelButton.setText(R.string.retry);
        }
        trackingService.event("Nav", "VerifyPhoneDialog", "Error");
    }

    private AlertDialog dialog;
    private TextView dialogText;
    /**
     * Replaced on each save; the done callbacks registered in save run when verifyCellPhone
     * resolves it.
     */
    private Deferred<Void, Throwable, Void> deferredVerifyPhone;
    private String verifyingNumber;

    /**
     * The dialog is stored in the field as well as returned, and dialogText points into its custom
     * layout so the format callback can fill it.
     */
    private AlertDialog buildAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_verifiy_phone, null);
        dialogText = (TextView) view.findViewById(R.id.verify_phone_dialog_text);

        builder.setView(view);
        builder.setTitle(R.string.verify_phone_dialog_title);

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                trackingService.event("Nav", "VerifyPhoneDialog", "Cancel");
                dialog.cancel();
            }
        });

        dialog = builder.create();

        // The dialog width is the display width minus 40dp: on a 1080 px wide screen at density 3,
        // 40dp is 120 px, giving 960 px.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        float paddingIsz = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        width = (int) (width - paddingIsz);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
        // Outside taps and the Cancel button both go through cancel, which runs the cancel
        // listener below and then dismisses, dropping the preferences listener when one is
        // registered.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                PhoneVerificationListener listener = getListener();
                if (listener != null) {
                    listener.onUserCancel();
                }
            }
        });
        return dialog;
    }

    /**
     * Looks for a listener on the host activity first, then the target fragment, then this
     * fragment itself, and falls back to a no-op, so it never returns null.
     */
    private PhoneVerificationListener getListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PhoneVerificationListener) {
            return (PhoneVerificationListener) activity;
        }

        Fragment fgg = getTargetFragment();
        if (fgg instanceof PhoneVerificationListener) {
            return (PhoneVerificationListener) fgg;
        }

        if (this instanceof PhoneVerificationListener) {
            return (PhoneVerificationListener) this;
        }

        // default
        return new PhoneVerificationListener() {
            @Override
            public void onPhoneVerified(final String phoneNumber) {
            }

            @Override
            public void onUserCancel() {
            }
        };
    }

    /**
     * Implemented by whoever wants the outcome: the raw joined number on success, or a notice that
     * the user cancelled.
     */
    public interface PhoneVerificationListener {
        void onPhoneVerified(String phoneNumber);

        void onUserCancel();
    }
}
