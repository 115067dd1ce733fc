/*
 * Gathers view helpers for Android screens: closing the soft keyboard when a non-EditText view is
 * touched, fading views in, showing HTML text or hiding empty text views, and form validators.
 * Each validator follows the same pattern: a hidden input always passes, while a failing visible
 * one shows the message on txtError when given or on the TextInputLayout otherwise, takes focus
 * and returns false.
 */
package com.obvatia.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class UIUtils {

    public static void setupUI(Activity activity, View view) {
        setupUI(activity, view, (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static void setupUI(Activity activity, View view, final InputMethodManager im) {
        if (!(view instanceof EditText)) {
            // setOnTouchListener replaces any listener the view already had; returning false
            // leaves the touch unconsumed, so normal handling still runs.
            view.setOnTouchListener((v, event) -> {
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(activity, innerView, im);
            }
        }
    }

    public static Animation makeInAnimation(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        return animation;
    }

    public static void toggleVisible(Context context, View view) {
        toggleVisible(context, view, null);
    }

    /**
     * The view to hide is removed first; the fade-in runs only when the target is not already
     * visible, so repeated calls do not restart the animation.
     */
    public static void toggleVisible(Context context, View view, View hide) {
        if ((hide != null) && (hide.getVisibility() != View.GONE)) {
            hide.setVisibility(View.GONE);
        }
        if (view.getVisibility() != View.VISIBLE) {
            Animation animIn = makeInAnimation(context);
            view.startAnimation(animIn);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set text Html
     * <p/>
     * If text is null or empty, hide element
     */
    public static void setHtmlTextOrHide(TextView txtView, String htmlText) {
        if (txtView != null) {
            // Utils.isEmpty treats null and whitespace-only text alike, so "  " also hides the
            // view.
            if (Utils.isEmpty(htmlText)) {
                txtView.setVisibility(View.GONE);
            } else {
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(Html.fromHtml(htmlText));

                // Html.fromHtml alone does not render strike tags here, so the whole view gets the
                // paint flag when the markup contains one.
                if (htmlText.contains("<strike>")) {
                    txtView.setPaintFlags(txtView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }
    }

    public static boolean validateNotEmpty(TextInputLayout input, String errorMessage) {
        return validateNotEmpty(input, errorMessage, null);
    }

    public static boolean validateNotEmpty(TextInputLayout input, String errorMessage, TextView txtError) {
        boolean valid = true;
        // The comparison is with exactly "", so text made only of spaces counts as filled.
        if (input.getVisibility() == View.VISIBLE && "".equals(input.getEditText().getText().toString())) {
            if (txtError != null) {
                txtError.setText(errorMessage);
                txtError.setVisibility(View.VISIBLE);
            } else {
                input.setError(errorMessage);
            }
            input.requestFocus();
            valid = false;
        }
        return valid;
    }

    public static boolean validateLength(TextInputLayout input, int min, int max, String errorMessage, TextView txtError) {
        boolean valid = true;
        int length = input.getEditText().getText().toString().length();
        // Both bounds are inclusive: with min 3 and max 5, "ab" fails and "abcde" passes.
        if (input.getVisibility() == View.VISIBLE && (length < min || length > max)) {
            if (txtError != null) {
                txtError.setText(errorMessage);
                txtError.setVisibility(View.VISIBLE);
            } else {
                input.setError(errorMessage);
            }
            input.requestFocus();
            valid = false;
        }
        return valid;
    }

    public static boolean validateCpf(TextInputLayout input, String errorMessage, TextView txtError) {
        boolean valid = true;
        String cpf = input.getEditText().getText().toString();
        // DocumentUtils removes punctuation, so "111.444.777-35" and "11144477735" are judged
        // alike.
        if (input.getVisibility() == View.VISIBLE && !DocumentUtils.isValidCpf(cpf)) {
            if (txtError != null) {
                txtError.setText(errorMessage);
                txtError.setVisibility(View.VISIBLE);
            } else {
                input.setError(errorMessage);
            }
            input.requestFocus();
            valid = false;
        }
        return valid;
    }

    public static boolean validatePersonalName(TextInputLayout input, String errorMessage, TextView txtError) {
        boolean valid = true;
        String firstName = input.getEditText().getText().toString();
        // Accepts letters from any script, spaces, dots, apostrophes and hyphens: "Anne-Marie
        // O'Neil" passes, "R2" fails, and empty text fails because the pattern needs at least one
        // character.
        if (input.getVisibility() == View.VISIBLE && !Pattern.matches("^[\\p{L} .'-]+$", firstName)) {
            if (txtError != null) {
                txtError.setText(errorMessage);
                txtError.setVisibility(View.VISIBLE);
            } else {
                input.setError(errorMessage);
            }
            input.requestFocus();
            valid = false;
        }
        return valid;
    }
}
