package com.obvatia.android.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.Utils;

/**
 * Base Activity whose content view is optionally wrapped in a wrapper layout.
 * All content views go through {@link #setContentView(View view, ViewGroup.LayoutParams params)}, which does the
 * wrapping.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * @return The id of the layout used to wrap existing view
     */
    protected abstract int getWrapperLayout();

    /**
     * @return The id of the stub used by the wrapped layout. Return -1 if no wrapping is needed
     */
    protected int getStubId() {
        // The default of -1 turns wrapping off. Wrapping needs both this method and
        // getWrapperLayout overridden with ids other than -1.
        return -1;
    }

    /**
     * Helper method to be implemented in sub-classes. Used to init action bar title, etc.
     */
    protected abstract void initActionBar();

    @Override
    public void setContentView(int layoutResID) {
        this.setContentView(layoutResID, null);
    }

    protected void setContentView(int layoutResID, ViewGroup.LayoutParams params) {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        // The view is inflated with no parent, so its root layout params are ignored. Only the
        // params passed in are applied.
        this.setContentView(layoutInflater.inflate(layoutResID, null, false), params);
    }

    @Override
    public void setContentView(View view) {
        this.setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // If either id is -1, the view is set unwrapped and initActionBar is not called.
        if (getWrapperLayout() != -1 && getStubId() != -1) {
            super.setContentView(Utils.wrapLayout(getLayoutInflater(), getWrapperLayout(), getStubId(), view, params, null));
            // initActionBar is called only on the wrapping path, after the wrapped view has been
            // set as content.
            initActionBar();
        } else if (params != null) {
            super.setContentView(view, params);
        } else {
            super.setContentView(view);
        }
    }
}
