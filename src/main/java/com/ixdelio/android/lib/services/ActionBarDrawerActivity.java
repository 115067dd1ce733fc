package com.ixdelio.android.lib.services;

/**
 * An activity whose action bar can show a drawer indicator or an up button.
 */
public interface ActionBarDrawerActivity {

    public void setDrawerIndicatorEnabled(boolean enabled);
    /**
     * Callback the activity invokes for its up button.
     */
    public void setUpButtonCallback(Callback callback);

    public static interface Callback {
        public void call();
    }
}
