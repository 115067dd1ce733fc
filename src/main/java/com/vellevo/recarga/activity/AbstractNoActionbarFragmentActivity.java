/*
 * Fragment activity whose support action bar, when present, is hidden right after the parent
 * onCreate has set up the layout and the main fragment.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;

public abstract class AbstractNoActionbarFragmentActivity extends AbstractFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar!= null){
            actionbar.hide();
        }
    }
}
