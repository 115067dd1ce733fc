// Stand-in for the Facebook Android SDK: com.facebook.share.widget.AppInviteDialog; not the real SDK.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * App invites can never be shown, so canShow() is false and the callers never open the dialog.
 */
public class AppInviteDialog {

    public static final class Result {
        private Result() {
        }
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }

    public void show(AppInviteContent content) {
        throw new UnsupportedOperationException("App invites are not available");
    }
}
