/*
 * Overrides the pre-IME key hook so that any back key event goes to the listener and is reported
 * handled, which stops the base EditText and the input method from acting on it. All other keys
 * take the normal path.
 */
package com.vellevo.recarga.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Extends EditText to catch the back key before it reaches the input method and report it
 * to an {@link OnKeyPreImeListener}.
 */
public class CustomEditText extends EditText {

    private OnKeyPreImeListener onKeyPreImeListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from API 21, so callers must guard its use
     * on older versions.
     */
    @SuppressLint("NewApi")
    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The pre-IME hook receives both the down and the up event of a key, so one back press
        // reaches the listener twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // There is no null check, so setOnKeyPreImeListener must be called before a back key
            // can reach this view.
            onKeyPreImeListener.onKeyPreIme(keyCode, event);
            handled = true;
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }

        return handled;
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }


    public interface OnKeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }
}
