package com.obvatia.android.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.obvatia.android.activities.UpdateActivity;
import com.obvatia.android.entities.ClientConfig;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Deferred;

/**
 * Shows UpdateActivity while an applicable update exists and reports the result through a promise.
 */
public class UpdateService {

    public static final int UPDATE_DISPLAY_ACTIVITY = 1547;
    public static final String TITLE_KEY = "title";
    public static final String TEXT_KEY = "description";
    public static final String MANDATORY_KEY = "skipEnabled";

    private PreferencesService preferencesService;
    /**
     * Non-null only while an UpdateActivity result is still awaited.
     */
    private Deferred<Boolean, Throwable, Void> deferredUpdate;

    private ClientConfig updateableConfig;
    private boolean isMandatory;

    public UpdateService(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    /**
     * Checks if the app should update ({@link #shouldUpdate()}). If so, it starts the {@link UpdateActivity}
     * and the promise is resolved later from {@link #onActivityResult(Activity, int, int, Intent)}.
     * <p>
     * If there is no update, the promise is resolved with true right away.
     * @return A promise when the methods are finished
     */
    public Promise<Boolean, Throwable, Void> checkUpdate(Activity activity) {
        Deferred<Boolean, Throwable, Void> deferred = new DeferredObject<Boolean, Throwable, Void>();
        if (shouldUpdate()) {
            // Stored before the activity starts so onActivityResult can resolve this promise
            // later.
            deferredUpdate = deferred;
            startUpdateActivity(activity);
        } else {
            deferred.resolve(Boolean.TRUE);
        }
        return deferred.promise();
    }

    private void startUpdateActivity(Activity activity) {
        Intent i = new Intent(activity, UpdateActivity.class);
        // Relies on shouldUpdate() having just set updateableConfig and isMandatory.
        ClientConfig.Update updateParams = updateableConfig.getUpdate();
        i.putExtra(MANDATORY_KEY, isMandatory);
        i.putExtra(TITLE_KEY, updateParams.getTitle());
        i.putExtra(TEXT_KEY, isMandatory ? updateParams.getMandatoryText() : updateParams.getText());
        activity.startActivityForResult(i, UPDATE_DISPLAY_ACTIVITY);
    }

    /**
     * @return true if the client config or, failing that, the pushed client config has an update
     * (mandatory or optional) for the current SDK int and the stored version code.
     */
    public boolean shouldUpdate() {
        // Side effect: sets updateableConfig. The client config wins over the pushed one.
        boolean shouldUpdate = true;

        ClientConfig clientConfig = preferencesService.getClientConfig();
        ClientConfig pushedClientConfig = preferencesService.getPushedClientConfig();
        if (hasUpdate(clientConfig)) {
            updateableConfig = clientConfig;
        } else if (hasUpdate(pushedClientConfig)) {
            updateableConfig = pushedClientConfig;
        } else {
            shouldUpdate = false;
        }
        return shouldUpdate;
    }

    private boolean hasUpdate(ClientConfig config) {
        boolean hasOptionalUpdate = false;
        int lastVersionCode = preferencesService.getVersionCode();
        if (config != null && config.getUpdate() != null) {
            // isMandatory is overwritten on every call. It ends up reflecting the last config that
            // had an update object to check.
            isMandatory = config.getUpdate().hasMandatoryUpdate(Build.VERSION.SDK_INT, lastVersionCode);
            boolean hasOptional = config.getUpdate().hasOptionalUpdate(Build.VERSION.SDK_INT, lastVersionCode);
            hasOptionalUpdate = isMandatory || hasOptional;
        }
        return hasOptionalUpdate;
    }

    /**
     * If the requestCode is pertinent and the deferred has not been solved, considering:<ul>
     * <li>If the result code is {@link Activity#RESULT_CANCELED}, it finishes the activity and does NOT resolve the deferred</li>
     * <li>If the result code is 2 (skip) or there is no longer an update, it resolves the deferred</li>
     * <li>Otherwise it starts the {@link UpdateActivity} again</li>
     * </ul>
     */
    public void onActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        if (deferredUpdate != null && requestCode == UPDATE_DISPLAY_ACTIVITY) {
            // Cancelling finishes the host activity and leaves the promise pending.
            if (resultCode == Activity.RESULT_CANCELED) {
                activity.finish();
            } else if (resultCode == 2 || !shouldUpdate()) {
                deferredUpdate.resolve(Boolean.TRUE);
                deferredUpdate = null;
            } else {
                startUpdateActivity(activity);
            }
        }
    }

}
