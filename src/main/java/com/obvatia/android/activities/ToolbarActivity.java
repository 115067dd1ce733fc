package com.obvatia.android.activities;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;

/**
 * An activity whose toolbar and app bar its fragments adjust.
 */
public interface ToolbarActivity {
    Toolbar getToolbar();

    AppBarLayout getAppBar();
}
