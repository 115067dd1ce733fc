// Stand-in for the Facebook Android SDK: com.facebook.applinks.AppLinkData; not the real SDK.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * There is never a deferred app link: the handler is told so at once.
 */
public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return null;
    }
}
