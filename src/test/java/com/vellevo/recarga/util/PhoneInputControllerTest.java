/*
 * A Robolectric test that inflates the phone-verification layout under the app theme and wires a
 * PhoneInputController to it through init, attachViews and addListeners, in that order. It then
 * sets the country to BR, types area codes and a number, and checks what validate() returns and
 * which error text it shows.
 */
package com.vellevo.recarga.util;

import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The phone fields check a number against the country's RegexValidations from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneInputControllerTest {

    @Test
    public void theCountrysRegexValidationAcceptsAndRefusesANumber() throws Exception {
        AppHost.backend();
        View view = LayoutInflater.from(new ContextThemeWrapper(AppHost.context(), R.style.AppTheme))
                .inflate(R.layout.activity_verify_phone, null);
        PhoneInputController controller = new PhoneInputController();
        controller.init((RecargaApplication) AppHost.context());
        controller.attachViews(view);
        controller.addListeners(view.findViewById(R.id.continue_button));
        // The country is synced before any typing, so each validate() call below checks against
        // BR.
        AppHost.outcome(controller.syncUIToCountry("BR"));

        type(view, "11", "987654321");
        assertTrue(controller.validate());

        // Only the area code differs from the accepted case, so the refusal and the error text
        // come from "10" alone.
        type(view, "10", "987654321");
        assertFalse(controller.validate());
        assertEquals("Enter a valid cell number", ((TextView) view.findViewById(R.id.phone_number_error)).getText().toString());
    }

    /**
     * Sets the text directly on each layout's inner EditText; no keys are typed.
     */
    private static void type(View view, String areaCode, String number) {
        ((TextInputLayout) view.findViewById(R.id.phone_area_code)).getEditText().setText(areaCode);
        ((TextInputLayout) view.findViewById(R.id.phone_number)).getEditText().setText(number);
    }
}
