/*
 * Checks Android runtime permissions for an activity, asks for the missing ones, and reports the
 * outcome through a jdeferred promise. Every hasPermissions overload ends in the four-argument
 * version, which stores a fresh DeferredObject in a shared field and then either resolves it at
 * once or starts a system request. The host must forward the system callback to
 * onRequestPermissionsResult, which logs each result and settles that same field as GRANTED,
 * REJECTED or BLOCKED, or rejects it with PermissionDeniedException. A new check made before the
 * previous one settles replaces the field, so the earlier promise is no longer settled by this
 * class.
 */
package com.vellevo.recarga.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.obvatia.android.services.PermissionDeniedException;
import com.vellevo.recarga.R;
import com.vellevo.recarga.UiLifecycleHelper;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.Promise;

@Singleton
public class PermissionsService {

    /**
     * This request code is sent with every ActivityCompat.requestPermissions call made by this
     * class.
     */
    private static final int REQUEST_CODE = 1234;
    /**
     * These are the result labels passed to trackPermissionResult.
     */
    private static final String DENIED = "denied";
    private static final String BLOCKED = "blocked";
    private static final String GRANTED = "granted";

    /**
     * REJECTED means a mandatory permission was denied but can still be asked for again, and
     * BLOCKED means the system will no longer show the request. A denied non-mandatory permission
     * instead rejects the promise with PermissionDeniedException.
     */
    public enum PermissionState {GRANTED, REJECTED, BLOCKED}

    @Inject
    UiLifecycleHelper uiLifecycleHelper;
    @Inject
    TrackingService trackingService;
    @Inject
    PreferencesService preferencesService;
    @Inject
    RecargaEventsService eventsService;

    /**
     * There is one pending request per service instance. Every path that settles it first checks
     * isPending, because a jdeferred DeferredObject throws IllegalStateException when it is
     * resolved or rejected a second time.
     */
    org.jdeferred.impl.DeferredObject<PermissionState, Throwable, Void> deferred;

    /**
     * Mandatory permissions get stricter handling: a denial resolves REJECTED instead of
     * rejecting, and the blocked dialog cannot be dismissed with back.
     */
    private static Set<String> mandatory = new HashSet<>();
    /**
     * These map permissions to string resources for the blocked dialog's message.
     * showBlockedPermissionDialog unboxes the looked-up value, so every permission that can end up
     * blocked needs an entry here.
     */
    private static Map<String, Integer> permissionFriendlyNames = new HashMap<>();

    static {
        mandatory.add(Manifest.permission.READ_CONTACTS);
        permissionFriendlyNames.put(Manifest.permission.READ_CONTACTS, R.string.permissions_contacts);
        permissionFriendlyNames.put(Manifest.permission.SEND_SMS, R.string.permissions_sms);
        permissionFriendlyNames.put(Manifest.permission.READ_SMS, R.string.permissions_sms);
        permissionFriendlyNames.put(Manifest.permission.CAMERA, R.string.permissions_camera);
    }

    public Promise<PermissionState, Throwable, Void> hasPermissions(String... permissions) {
        return hasPermissions(false, permissions);
    }

    public Promise<PermissionState, Throwable, Void> hasPermissions(Activity activity, String... permissions) {
        return hasPermissions(activity, false, permissions);
    }

    /**
     * The activity comes from uiLifecycleHelper, and if no current activity is available the
     * promise is rejected.
     */
    public Promise<PermissionState, Throwable, Void> hasPermissions(boolean ignoreChecked, String... permissions) {
        return hasPermissions(uiLifecycleHelper.currentActivity(), ignoreChecked, permissions);
    }

    public Promise<PermissionState, Throwable, Void> hasPermissions(Activity activity, boolean ignoreChecked, String... permissions) {

        // The field is replaced before any check, so onRequestPermissionsResult always settles the
        // newest request.
        deferred = new org.jdeferred.impl.DeferredObject<>();

        if (activity == null) {
            // DeferredObject.reject returns the deferred itself, which is a Promise, so the caller
            // receives one that has already failed.
            return deferred.reject(new RuntimeException("hasPermissions activity == null"));
        } else {

            // For example, with CAMERA and READ_CONTACTS requested and only CAMERA held, the list
            // is [READ_CONTACTS].
            List<String> ungranted = getUngrantedPermissions(activity, permissions);

            // Skip permissions that were already asked for, unless asked to ignore that
            Iterator<String> iterator = ungranted.iterator();
            while (iterator.hasNext()) {
                String p = iterator.next();
                if (!ignoreChecked && preferencesService.hasCheckedForPermission(p)) {
                    iterator.remove();
                }
            }

            // GRANTED here means nothing is left to ask for, not that every permission is held.
            // With READ_CONTACTS ungranted but already marked as checked and ignoreChecked false,
            // the list empties and the promise resolves GRANTED.
            if (ungranted.size() > 0) {
                requestPermissions(activity, ungranted);
            } else {
                deferred.resolve(PermissionState.GRANTED);
            }

            return deferred.promise();
        }
    }

    /**
     * The input order is kept and duplicates are not removed.
     */
    private List<String> getUngrantedPermissions(final Activity activity, String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(p);
            }
        }
        return ungranted;
    }

    /**
     * When contacts is among the permissions, a full-screen explanation dialog comes first, built
     * on the UI thread. The system request is made only when the dialog's button1 is clicked; if
     * the layout has no such view, no request is made and the promise stays pending.
     */
    private void requestPermissions(final Activity activity, final List<String> permissions) {
        if (permissions.contains(Manifest.permission.READ_CONTACTS)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_App_Dialog_FullScreen);
                    // With cancelable off, back cannot dismiss the dialog, so the only way out is
                    // the button.
                    dialogBuilder.setCancelable(false);
                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                    // The content view is set after show() so that it replaces the layout the
                    // dialog installs when it is first shown.
                    dialog.setContentView(R.layout.dialog_request_permissions);
                    View button = dialog.findViewById(android.R.id.button1);
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] strArray = new String[0];
                                android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions.toArray(strArray), REQUEST_CODE);
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        } else {
            String[] strArray = new String[0];
            // Without contacts, the request goes out at once on the calling thread, with no
            // explanation dialog.
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions.toArray(strArray), REQUEST_CODE);
        }
    }

    /**
     * Entries are read in order and the first denial returns, so later entries are not examined.
     * GRANTED resolves only after every entry was granted. An empty result or a null activity
     * leaves the promise pending.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {

        // permissions[i] is paired with grantResults[i], so both arrays are expected to be the
        // same length.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (activity != null) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // A true rationale after a denial means the system will still show the
                    // request, so the denial is recorded as DENIED. False means the request is
                    // blocked.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        trackPermissionResult(permission, DENIED);
                        // Mandatory denials resolve REJECTED without stopping progress; any other
                        // denial stops progress and rejects.
                        if (mandatory.contains(permission)) {
                            showDeniedPermissionDialog(activity, permission);
                            return;
                        } else {
                            uiLifecycleHelper.stopProgress();
                            if (deferred != null && deferred.isPending()) {
                                deferred.reject(new PermissionDeniedException());
                            }
                            return;
                        }
                    } else {
                        trackPermissionResult(permission, BLOCKED);
                        // The promise stays pending here; it resolves BLOCKED when the user opens
                        // settings from the dialog or dismisses it with back.
                        showBlockedPermissionDialog(activity, permission, mandatory.contains(permission));
                        uiLifecycleHelper.stopProgress();
                        return;
                    }
                } else {
                    // Granted entries are only tracked, and the loop moves on to the next entry.
                    trackPermissionResult(permission, GRANTED);
                }
            }
        }
        // For example, [GRANTED, GRANTED] tracks both entries and resolves GRANTED. [GRANTED,
        // DENIED] for SEND_SMS with rationale tracks granted, then denied, and rejects at the
        // second entry.
        if (activity != null && grantResults.length > 0 && deferred != null && deferred.isPending()) {
            deferred.resolve(PermissionState.GRANTED);
        }
    }

    /**
     * Only resolves the pending promise with REJECTED; no dialog is built here.
     */
    private void showDeniedPermissionDialog(Activity activity, String permission) {
        if (deferred != null && deferred.isPending()) {
            deferred.resolve(PermissionState.REJECTED);
        }
    }

    /**
     * Nothing is shown for a null or finishing activity, and in that case the pending promise is
     * left as it is. Opening settings, or cancelling when cancel is allowed, resolves BLOCKED.
     */
    public void showBlockedPermissionDialog(final Activity activity, final String permission, boolean withBackbutton) {
        if (activity != null && !activity.isFinishing()) {
            final DialogHelper dialogHelper = new DialogHelper(activity);
            dialogHelper.getSimpleMessageDialog(
                    "",
                    String.format(activity.getString(R.string.permissions_dontaskagain_message), activity.getString(permissionFriendlyNames.get(permission))),
                    activity.getString(R.string.permissions_open_settings_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(23)
                        public void onClick(DialogInterface dialog, int which) {
                            startAppSettingsScreen(activity);
                            if (deferred != null && deferred.isPending()) {
                                deferred.resolve(PermissionState.BLOCKED);
                            }
                        }
                    })
                    .setCancelable(!withBackbutton)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (deferred != null && deferred.isPending()) {
                                deferred.resolve(PermissionState.BLOCKED);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Reports to both trackers. For android.permission.CAMERA with "blocked", the event is
     * "Permissions - blocked CAMERA", and an empty or null permission becomes "EMPTY".
     */
    private void trackPermissionResult(String permission, String result) {
        trackingService.event("Misc", permission, result);
        String event = TextUtils.isEmpty(permission) ? "EMPTY" : permission;
        // The anchored regex strips the prefix only from the start of the name.
        eventsService.track(String.format("Permissions - %s %s", result, event.replaceAll("^android\\.permission\\.", "")));
    }

    public void startAppSettingsScreen(Activity activity) {
        // Uri.fromParts builds "package:" followed by this app's package name, which opens the
        // details screen for this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // NEW_TASK starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
