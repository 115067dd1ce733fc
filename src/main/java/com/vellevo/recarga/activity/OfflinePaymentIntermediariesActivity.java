/*
 * Hosts OfflinePaymentIntermediariesFragment, shows the action bar's up arrow and makes up act
 * like back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class OfflinePaymentIntermediariesActivity extends AbstractFragmentActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
    // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
    if( mActionBar != null){
      mActionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  @Override
  protected Fragment getMainFragment() {
    return new OfflinePaymentIntermediariesFragment();
  }

  @TargetApi(8)
  @Override
  protected void home() {
    onBackPressed();
  }

}
