/*
 * Extends FullItemViewHolder with a referral row's two action views, download-app and top-up, each
 * with an icon and a text view. They are looked up once by id so ReferredAdapter can restyle them
 * on every bind.
 */
package com.vellevo.recarga.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevo.recarga.R;

public class ReferredItemViewHolder<I> extends FullItemViewHolder<I> {

    public final View dowloadAppAction;

    public final TextView downloadAppActionText;

    public final ImageView downloadAppActionIcon;

    public final View topupAction;

    public final ImageView topupActionIcon;

    public final TextView topupActionPending;

    public ReferredItemViewHolder(View view, boolean isSelectable) {
        super(view, isSelectable);
        // The two container views are found without a cast, and ReferredAdapter does not use them.
        dowloadAppAction =      view.findViewById(R.id.referred_action_download_app);
        downloadAppActionText = (TextView)  view.findViewById(R.id.referred_action_download_app_text);
        downloadAppActionIcon = (ImageView) view.findViewById(R.id.referred_action_download_app_icon);

        topupAction = view.findViewById(R.id.referred_action_topup);
        topupActionIcon =       (ImageView) view.findViewById(R.id.referred_action_topup_icon);
        topupActionPending =    (TextView) view.findViewById(R.id.referred_action_topup_pending);
    }
}
