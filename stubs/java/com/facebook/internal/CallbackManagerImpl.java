// Stand-in for the Facebook Android SDK: com.facebook.internal.CallbackManagerImpl; not the real SDK.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * The stand-ins start no activity of their own, so no activity result is theirs to handle.
 */
public final class CallbackManagerImpl implements CallbackManager {

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
