/*
 * A FrameLayout that inflates the dot indicator layout into itself from every constructor and
 * starts in the on state. turnOff plays the fade-out animation once. Later calls do nothing
 * because isOn stays false, and nothing here turns it back on.
 */
package com.vellevo.recarga.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.vellevo.recarga.R;

public class DotIndicatorView extends FrameLayout {
    private boolean isOn;

    public DotIndicatorView(Context context) {
        super(context);
        initialize();
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_dot_indicator, this);
        isOn = true;
    }

    public void turnOff() {
        if (!isOn) return;

        isOn = false;
        // Only the animation is started. This method does not change the view's visibility.
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_counter));
    }
}
