/*
 * Hosts OfflinePaymentMethodsFragment, configured with a tracking name and a header string. It
 * shows the up arrow, makes up behave like back, and resets the top-up mode each time it resumes.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;
import com.vellevo.recarga.services.PreferencesService;

public class OfflinePaymentMethodsActivity extends AbstractFragmentActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
    if( mActionBar != null){
      mActionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  @Override
  protected Fragment getMainFragment() {
    OfflinePaymentMethodsFragment fragment = new OfflinePaymentMethodsFragment();
    fragment.setTrackingName("OfflinePaymentMethods");
    fragment.setHeaderResourceId(R.string.offline_payment_methods_header);
    return fragment;
  }

  @TargetApi(8)
  @Override
  protected void home() {
    onBackPressed();
  }

  @Override
  public void onResume() {
      super.onResume();
      // Runs on every resume, including a return from later screens, so any other top-up mode goes
      // back to DEFAULT while this screen is shown.
      preferencesService.setTopupMode(PreferencesService.TopupMode.DEFAULT);
  }
}
