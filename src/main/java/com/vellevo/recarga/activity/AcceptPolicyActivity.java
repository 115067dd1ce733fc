package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

/**
 * First-run screen that hosts AcceptPolicyDirectFragment. The router sends the user here while the
 * privacy policy is not accepted.
 */
public class AcceptPolicyActivity extends AbstractNoActionbarFragmentActivity {

    @Override
    protected Fragment getMainFragment() {
        return new AcceptPolicyDirectFragment();
    }
}
