/*
 * LinearLayoutManager subclass that adds nothing; it forwards context, orientation and
 * reverse-layout flag to the superclass.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
