/*
 * Shows at most one Fragment as the single item of a RecyclerView, hosted in one FrameLayout
 * created in the constructor with a generated id. The item count is 1 while a fragment is set and
 * 0 otherwise. Creating or binding a holder commits a replace of the fragment into that frame, and
 * setFragment removes the old fragment first. The same frame instance backs every holder.
 */
package com.vellevo.recarga.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellevo.recarga.util.Utils;

public class FragmentAdapter extends RecyclerView.Adapter<FragmentViewHolder> {

    private final FragmentActivity activity;
    private Fragment fragment;
    private FrameLayout frame;

    public FragmentAdapter(FragmentActivity activity) {
        this(activity, null);
    }

    public FragmentAdapter(FragmentActivity activity, Fragment fragment) {
        this.fragment = fragment;
        frame = new FrameLayout(activity);
        frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // replace needs the container's id to find the frame, so a generated id is assigned here.
        frame.setId(Utils.generateViewId());
        this.activity = activity;
    }

    @Override
    public FragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No transaction is started while the activity is finishing.
        if (!activity.isFinishing()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(frame.getId(), fragment);
            transaction.commit();
        }
        // Always returns the same frame, so it can be attached to only one parent at a time.
        return new FragmentViewHolder(frame);
    }

    @Override
    public void onBindViewHolder(FragmentViewHolder holder, int position) {
        // Binding re-adds the fragment only when it is not already added, so repeated binds do not
        // commit redundant transactions.
        if (fragment != null && !fragment.isAdded() && !activity.isFinishing()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(frame.getId(), fragment);
            transaction.commit();
        }
    }

    /**
     * The item count can change between 0 and 1 here, but the adapter is not notified; the caller
     * must do that.
     */
    public void setFragment(Fragment fragment) {
        if (this.fragment != null && !activity.isFinishing()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this.fragment);
            transaction.commit();
        }
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return fragment != null ? 1 : 0;
    }

    public Fragment getFragment() {
        return fragment;
    }

}
