/*
 * Binds a list of Referred entries into rows inflated from a caller-supplied layout, each held by
 * a ReferredItemViewHolder. For each row, onBindViewHolder picks either a loaded contact photo or
 * a lettered placeholder, and chooses a display name. It fills in the amount summary and the
 * last-action hint. It then resets the two action indicators to their pending look and marks the
 * ones the entry lists as completed.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Referred;
import com.vellevo.recarga.entities.ReferredAction;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.Utils;

import java.util.List;

public class ReferredAdapter extends RecyclerViewArrayAdapter<Referred, ReferredItemViewHolder<Referred>> {

	private final Context context;

    private final ContactImageLoader mImageLoader;

    /**
     * Layout resource inflated for every row, so the same adapter can serve different row layouts.
     */
    private final int resource;

	public ReferredAdapter(Context context, ContactImageLoader imageLoader, List<Referred> referredList, int resource) {
		super(referredList);
		this.context = context;
		this.mImageLoader = imageLoader;
        this.resource = resource;
	}

	@Override
    public ReferredItemViewHolder<Referred> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(resource, parent, false);
        // Rows are always created non-selectable.
        return new ReferredItemViewHolder<>(view, false);
    }

	@Override
    public void onBindViewHolder(ReferredItemViewHolder<Referred> holder, Referred item) {

        // Computed on every bind but only shown in the placeholder branch.
        String first = Utils.getFirstLetter(item.getName());

        // With a non-empty photo URI, the image is shown and the placeholder is hidden; otherwise
        // the reverse. A recycled row therefore never shows both.
        if (!TextUtils.isEmpty(item.getPhotoUri())) {
            mImageLoader.loadImage(item.getPhotoUri(), holder.icon);
            holder.icon.setVisibility(View.VISIBLE);
            holder.defaultIcon.setVisibility(View.GONE);
        } else {

            Utils.setBackground(holder.defaultIcon, R.drawable.default_contact_bkg3, context);

            holder.defaultIconText.setText(first);
            holder.icon.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.VISIBLE);
        }

        // This list has no section separators, so the container is hidden on every bind.
        holder.sectionSeparatorContainer.setVisibility(View.GONE);

        // The title falls back in this order: the name, then the email when there is no phone,
        // else the formatted phone. For example, with an empty name and an empty phone the email
        // is used. If that is also empty, the title becomes INVISIBLE and keeps its space.
        String name = "";
        if (!TextUtils.isEmpty(item.getName())) {
            name = item.getName();
        } else if (TextUtils.isEmpty(item.getPhone())) {
            name = item.getEmail();
        } else {
            name = item.getFormattedPhone();
        }

        if (!TextUtils.isEmpty(name)) {
            holder.title.setText(name);
            holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.INVISIBLE);
		}

        holder.summary.setText(context.getString(R.string.referrals_friends_referred_summary, item.getFormattedAmount()));

        if (!TextUtils.isEmpty(item.getLastActionDate())) {
            holder.hint.setText(item.getLastActionDate());
            holder.hint.setVisibility(View.VISIBLE);
        } else {
            holder.hint.setVisibility(View.GONE);
        }

        // Both indicators are reset to the not-done state on every bind, because a recycled holder
        // may still show an earlier entry's done state. The loop below only upgrades them.
        holder.downloadAppActionIcon.setImageResource(R.drawable.ic_not_available_circle_24dp);
        holder.downloadAppActionText.setTextColor(context.getResources().getColor(R.color.secondary_text_disabled_material_light));

        holder.topupActionIcon.setImageResource(R.drawable.ic_pending_circle_24dp);
        holder.topupActionPending.setVisibility(View.VISIBLE);

        List<ReferredAction> completedActions = item.getCompletedActions();
        if (completedActions != null && !completedActions.isEmpty()) {
            for (ReferredAction referredAction : completedActions) {
                // Null ids are skipped. Unknown ids match no case and change nothing, and a
                // repeated id just reapplies the same update.
                if ( referredAction.getId() != null)
                switch (referredAction.getId()) {
                    case "download_app":
                        holder.downloadAppActionIcon.setImageResource(R.drawable.ic_done_circle_primary_24dp);
                        holder.downloadAppActionText.setTextColor(context.getResources().getColor(R.color.primary_text));
                        break;

                    case "topup":
                        holder.topupActionIcon.setImageResource(R.drawable.ic_done_circle_primary_24dp);
                        holder.topupActionPending.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }
}
