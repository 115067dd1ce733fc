/*
 * Every constructor runs init, which sets the help label, makes the button focusable with a
 * transparent background and adds the click handler. The label is set in code, so any text given
 * in XML is overwritten.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.vellevo.recarga.R;
import com.vellevo.recarga.util.HelpshiftWrapper;

/**
 * Button that opens the Helpshift FAQs when clicked.
 */

public class HelpButton extends Button {


    public HelpButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HelpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpButton(Context context) {
        super(context);
        init();
    }


    private void init() {
        setText(R.string.help);
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is cast to Activity, so the button must be inflated with an Activity
                // context or the click throws ClassCastException.
                HelpshiftWrapper.showFAQs((Activity) getContext());
            }
        });
    }
}
