/*
 * Declares a login helper: opening or fetching the active session, forwarding an activity result
 * into it, and opening or reopening a session for read or publish permission sets, with completion
 * reported through StatusCallback.
 */
package com.obvatia.android.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;

public interface FacebookHelper {
    Session openActiveSession(Activity activity, boolean b, StatusCallback statusCallback);
    Session getOrCreateActiveSession();
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
    boolean isPublishPermission(String permission);
    void openForPublish(Activity activity, Session session1, Set<String> permisions, StatusCallback statusCallback);
    void openForRead(Activity activity, Session session, Set<String> permissions, StatusCallback statusCallback);
    void reopenForRead(Activity activity, Session session1, Set<String> permisions, StatusCallback statusCallback);

    /**
     * A minimal session view: the granted permissions, whether it is open, its access token, and a
     * way to close it and drop its stored token.
     */
    interface Session {
        Set<String> getPermissions();
        void closeAndClearTokenInformation();
        boolean isOpened();
        String getAccessToken();
    }

    interface StatusCallback {
        void call(Session session, Exception ex);
    }
}
