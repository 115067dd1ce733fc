/*
 * Differs from NavigationView only in state restoration; all three constructors just forward.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;

/**
 * NavigationView that sets the context's class loader on the saved menu state
 * before restoring it.
 */

public class FixedNavigationView extends NavigationView {


    public FixedNavigationView(Context context) {
        super(context);
    }

    public FixedNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable != null) {
            NavigationView.SavedState state = (NavigationView.SavedState) parcelable;
            Bundle bundle = state.menuState;
            if (bundle != null) {
                bundle.setClassLoader(getContext().getClass().getClassLoader());
            }
        }
        super.onRestoreInstanceState(parcelable);
    }
}
