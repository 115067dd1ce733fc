/*
 * Hosts WinCreditSmsFragment with multi-selection and a contact-loading image turned on. Its
 * arguments carry no RafSource or ReceiptFlow, so the fragment reads those from this activity's
 * intent.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class WinCreditSmsActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment getMainFragment() {
        WinCreditSmsFragment winCreditSmsFragment = new WinCreditSmsFragment();
        Bundle b = new Bundle();
        b.putBoolean("com.vellevo.recarga.MultiSelection", true);
        b.putBoolean("com.vellevo.recarga.ContactLoadingImg", true);
        winCreditSmsFragment.setArguments(b);

        return winCreditSmsFragment;
    }

    @Override
    protected void home() {
        // Up navigation behaves like the back button here
        onBackPressed();
    }

}
