package com.obvatia.android.util;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.obvatia.android.R;
import com.obvatia.android.entities.BalanceSummary;

public class Utils {

    /**
     * @param refViewId id of the element that will be replaced
     * @param view      that will replace
     * @param params    used to insert the view
     */
    public static View wrapLayout(LayoutInflater inflater, int layoutRes, @IdRes int refViewId, View view, ViewGroup.LayoutParams params, ViewGroup root) {
        View wrappedView = inflater.inflate(layoutRes, root, false);
        View refView = wrappedView.findViewById(refViewId);
        ViewParent parent = refView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            int idx = parentGroup.indexOfChild(refView);
            // The removal requests no layout pass; the addView below requests one.
            parentGroup.removeViewInLayout(refView);

            // Without params, view fills the placeholder's parent in both dimensions.
            parentGroup.addView(view, idx, (params != null) ? params : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return wrappedView;
    }

    /**
     * Returns true if the string is null or contains only whitespace.
     *
     * @param str the string to be examined
     * @return true if str is null or blank
     */
    public static boolean isEmpty(CharSequence str) {
        // The text is trimmed first, so whitespace-only input counts as empty.
        if (str == null || TextUtils.getTrimmedLength(str) == 0)
            return true;
        else
            return false;
    }

    /**
     * @param input   the input layout
     * @param error   the error box on the layout
     * @param context used to get resources
     * @param res     the key for the max length resource
     * @param next    next input to focus when the text reaches the max length
     */

    public static void addTextListener(TextInputLayout input, TextView error, Context context, int res, TextInputLayout next) {
        input.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                input.setError(null);
                error.setVisibility(View.GONE);

                // The check uses >=, so pasting text longer than the limit also moves focus. With
                // next null, the listener only clears errors.
                if (s.length() >= context.getResources().getInteger(res) && next != null) {
                    next.requestFocus();
                }
            }
        });
    }

    /**
     * @param input the input layout
     */

    public static void addTextListener(TextInputLayout input) {
        input.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                input.setError(null);
            }
        });
    }

    public static String getCashBackSummary(Context context, BalanceSummary balanceSummary) {
        // Returns null when there is no cashback account. setHtmlTextOrHide hides its view for
        // null.
        return (balanceSummary.hasCashbackAccount() ? context.getString(R.string.cashback_balance_summary, balanceSummary.getCashbackBalance().getFormattedAmount()) : null);
    }
}
