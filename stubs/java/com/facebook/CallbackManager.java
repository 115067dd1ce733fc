// Stand-in for the Facebook Android SDK: com.facebook.CallbackManager; not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
