/*
 * Inflates a check-marked item layout into this frame and passes a title to
 * UIUtils.setHtmlTextOrHide for its text view. Every constructor runs initialize, but only the
 * Context-and-title one sets the title first, so views built from XML pass a null title until
 * setTitle is called.
 */
package com.vellevo.recarga.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;

public class CheckMarkedView extends FrameLayout {

    private String title;
    private TextView textView;

    public CheckMarkedView(Context context, String title) {
        super(context);
        this.title = title;
        initialize();
    }

    public CheckMarkedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CheckMarkedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public CheckMarkedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        // The layout must be inflated into this frame before the lookup below, or textView would
        // be null and every later title update would fail.
        inflate(getContext(), R.layout.view_check_marked_item, this);
        textView = (TextView) findViewById(R.id.item_title);
        // For the XML constructors title is still null at this point.
        UIUtils.setHtmlTextOrHide(textView, title);
    }

    /**
     * Keeps the field and the view in step; textView is already set because every constructor ran
     * initialize.
     */
    public void setTitle(String title) {
        this.title = title;
        UIUtils.setHtmlTextOrHide(textView, title);
    }
}
