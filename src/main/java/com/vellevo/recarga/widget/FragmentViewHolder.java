/*
 * A plain RecyclerView holder with no extra state; FragmentAdapter uses it to wrap its shared
 * frame.
 */
package com.vellevo.recarga.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FragmentViewHolder extends RecyclerView.ViewHolder {
    public FragmentViewHolder(View itemView) {
        super(itemView);
    }
}
