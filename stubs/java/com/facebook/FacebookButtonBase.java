// Stand-in for the Facebook Android SDK: com.facebook.FacebookButtonBase; not the real SDK.
package com.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button that lets its subclass configure itself; it logs no analytics events.
 */
public abstract class FacebookButtonBase extends Button {

    protected FacebookButtonBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
                                 String analyticsButtonCreatedEventName, String analyticsButtonTappedEventName) {
        super(context, attrs, 0);
        defStyleRes = (defStyleRes == 0 ? getDefaultStyleResource() : defStyleRes);
        configureButton(context, attrs, defStyleAttr, defStyleRes);
    }

    protected abstract int getDefaultRequestCode();

    protected int getDefaultStyleResource() {
        return 0;
    }

    protected void configureButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    protected int measureTextWidth(String text) {
        return (int) Math.ceil(getPaint().measureText(text));
    }
}
