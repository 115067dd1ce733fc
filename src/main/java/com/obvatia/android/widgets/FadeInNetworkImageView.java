/*
 * Swaps Volley's instant bitmap display for a fade-in. Each bitmap given to setImageBitmap becomes
 * the second layer of a two-layer TransitionDrawable whose first layer is transparent. The
 * transition starts as soon as the drawable is set, so the image fades in over 250 ms.
 */
package com.obvatia.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // Layer 0 is a transparent colour and layer 1 is the bitmap, so the forward transition
        // blends from nothing to the image.
        final TransitionDrawable td =
            new TransitionDrawable(new Drawable[] {
                new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)),
                new BitmapDrawable(getContext().getResources(), bm) });

        setImageDrawable(td);

        // Begin transition
        td.startTransition(250);
    }
}
