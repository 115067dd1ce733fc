package com.ixdelio.android.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always draws its text struck through.
 */
public class StrikedTextView extends TextView {
    public StrikedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // OR-ing keeps the existing paint flags and only adds strike-through.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
