/*
 * Opens the Helpshift FAQ list and finishes at once, so it never shows a screen of its own and
 * leaves the back stack.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;

import com.vellevo.recarga.util.HelpshiftWrapper;

public class IntermediateFAQActivity extends AbstractRecargaActivity {

    private static final String FAQ_ACTIVITY = "IntermediateFAQActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpshiftWrapper.showFAQs(this);
        finish();
    }

}
