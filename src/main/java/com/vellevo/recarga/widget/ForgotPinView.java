/*
 * A FrameLayout that inflates the forgot-PIN layout, underlines its text and sets the label, and
 * opens the reset-PIN dialog through DialogHelper when that text is tapped. All four constructors
 * run initialize, so every instance is wired the same way.
 */
package com.vellevo.recarga.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.util.DialogHelper;

public class ForgotPinView extends FrameLayout {
    private TextView text;

    public ForgotPinView(Context context) {
        super(context);
        initialize();
    }

    public ForgotPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ForgotPinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ForgotPinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_forgotpin, this);
        text = (TextView) findViewById(R.id.forgot_pin_text);
        // OR keeps the existing paint flags and only adds underlining.
        text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text.setText(getResources().getString(R.string.pin_forgot_it));
        // The click listener sits on the text only, not on the whole frame.
        text.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to Activity, so the view must be inflated with an Activity
                // context. Any other context throws ClassCastException on click, not at inflation.
                new DialogHelper((Activity) getContext()).showResetPINDialog();
            }
        };
    }


}
