/*
 * Holds the views of one install-offer row, adding the status button, status text, star container
 * and the pending and verified labels to the views the base holder provides. Each lookup searches
 * the inflated row, so a layout without one of these ids leaves that field null.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.AppOffer;

public class InstallAppViewHolder extends SimpleItemViewHolder<AppOffer> {
    public final TextView button1;
    public final TextView text1;
    public final LinearLayout stars;
    public final LinearLayout pendingLabel;
    public final LinearLayout verifiedLabel;

    public InstallAppViewHolder(View itemView, boolean clickable) {
        super(itemView, clickable);
        button1 = (TextView) itemView.findViewById(android.R.id.button1);
        text1 = (TextView) itemView.findViewById(android.R.id.text1);
        stars = (LinearLayout) itemView.findViewById(R.id.rate_stars);
        pendingLabel = (LinearLayout) itemView.findViewById(R.id.label_status_pending);
        verifiedLabel = (LinearLayout) itemView.findViewById(R.id.label_status_verified);
    }
}
