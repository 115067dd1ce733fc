/*
 * Opens a RecoverAccountFragment as the main screen of an activity without an action bar.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

public class RecoverAccountActivity extends AbstractNoActionbarFragmentActivity {

  @Override
  protected Fragment getMainFragment() {
    return new RecoverAccountFragment();
  }

}
