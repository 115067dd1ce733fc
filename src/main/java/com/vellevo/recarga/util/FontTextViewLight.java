/*
 * A TextView drawn in the light sans-serif family, whether it is built in code or inflated from
 * XML.
 */
package com.vellevo.recarga.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the light weight of the system sans-serif font.
 */
public class FontTextViewLight extends TextView {

    public FontTextViewLight(Context context) {
        super(context);
        init();
    }

    public FontTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontTextViewLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called last in every constructor, so this typeface replaces any that XML attributes or
     * styles applied.
     */
    private void init() {
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
