// Stand-in for ms-square's ExpandableTextView: com.ms.square.android.expandabletextview.ExpandableTextView; not the real SDK.
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView (a leaf view, with no child views) that shows at most MAX_COLLAPSED_LINES lines
 * until it is tapped, and toggles between collapsed and expanded on each tap.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 8;

    private boolean collapsed = true;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(MAX_COLLAPSED_LINES);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        collapsed = !collapsed;
        setMaxLines(collapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
    }
}
