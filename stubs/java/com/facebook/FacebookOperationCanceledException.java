// Stand-in for the Facebook Android SDK: com.facebook.FacebookOperationCanceledException; not the real SDK.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
