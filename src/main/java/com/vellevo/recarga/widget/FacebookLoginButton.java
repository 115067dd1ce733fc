/*
 * A Facebook SDK login button built on FacebookButtonBase, which receives fixed create and tap
 * event names from every constructor. configureButton lets the base class apply its styling first,
 * then forces centred bold text, the Facebook blue background, the Facebook icon and padding from
 * dimension resources. It then chooses a default label when none is set.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import com.facebook.FacebookButtonBase;
import com.vellevo.recarga.R;

public class FacebookLoginButton extends FacebookButtonBase {
    public FacebookLoginButton(Context context) {
        super(context, null, 0, 0, "fb_login_button_create", "fb_login_button_did_tap");
    }

    public FacebookLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0, "fb_login_button_create", "fb_login_button_did_tap");
    }

    public FacebookLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0, "fb_login_button_create", "fb_login_button_did_tap");
    }

    /**
     * Returns a fixed constant as the default request code for the base class.
     */
    @Override
    protected int getDefaultRequestCode() {
        return 2332230;
    }

    @Override
    protected int getDefaultStyleResource() {
        return R.style.com_facebook_loginview_default_style;
    }

    @Override
    protected void configureButton(final Context context, final AttributeSet attrs,
                                   final int defStyleAttr, final int defStyleRes) {
        // The base configuration runs first, so the settings below override whatever the style
        // applied.
        super.configureButton(context, attrs, defStyleAttr, defStyleRes);
        final Resources resources = getResources();
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.DEFAULT_BOLD);

        setBackgroundColor(getResources().getColor(R.color.com_facebook_blue));
        setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.com_facebook_share_button_compound_drawable_padding));
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.com_facebook_button_icon, 0, 0, 0);
        setPadding(
                getResources().getDimensionPixelSize(R.dimen.com_facebook_share_button_padding_left),
                getResources().getDimensionPixelSize(R.dimen.com_facebook_share_button_padding_top),
                getResources().getDimensionPixelSize(R.dimen.com_facebook_share_button_padding_right),
                getResources().getDimensionPixelSize(R.dimen.com_facebook_share_button_padding_bottom));

        // A label is supplied only when none came from attributes. The long label is the default,
        // and the short one replaces it only when the view already has a width and the long text
        // would not fit. At width 0 (not yet laid out) the long label is used without measuring.
        if (TextUtils.isEmpty(getText())) {
            String text = resources.getString(R.string.com_facebook_loginview_log_in_button_long);
            int width = getWidth();
            if (width != 0) {
                // We have a width, so use our text, unless it will cause us to
                // overflow
                boolean textFits = (measureButtonWidth(text) <= width);
                if (!textFits) {
                    text = resources.getString(R.string.com_facebook_loginview_log_in_button);
                }
            }
            setText(text);
        }
    }

    /**
     * Adds the text width, the left compound padding, the drawable padding and the right compound
     * padding. For text 200, left 40, drawable padding 8 and right 16 the result is 264, which
     * fits only if the width is at least 264.
     */
    private int measureButtonWidth(String text) {
        int textWidth = measureTextWidth(text);
        int compoundPaddingLeft = getCompoundPaddingLeft() + getCompoundDrawablePadding();
        return textWidth + compoundPaddingLeft + getCompoundPaddingRight();
    }

}
