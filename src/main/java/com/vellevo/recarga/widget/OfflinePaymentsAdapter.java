/*
 * Lists offline payments as rows showing a title, a description and a creation date, each parsed
 * as HTML. The adapter starts with no rows. Tapping a row sends the activity and the payment to
 * the router service: payments with status 2 go to the confirmation screen and every other payment
 * goes to the instructions screen.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.services.RouterService;

import java.util.ArrayList;

public class OfflinePaymentsAdapter extends RecyclerViewArrayAdapter<OfflinePayment, FullItemViewHolder<OfflinePayment>> {
	private final Activity context;

	public OfflinePaymentsAdapter(final Activity context, final RouterService routerService) {
		// The backing list starts empty, so no rows appear until items are added to it.
		super(new ArrayList<OfflinePayment>());
		this.context = context;
		setOnItemClickListener(new OnItemClickListener<OfflinePayment>() {
			@Override
			public void onItemClick(View v, OfflinePayment item) {
				// Only status 2 opens the confirmation screen. Any other value, including one the
				// app does not recognize, falls through to the instructions screen with the flags
				// false and true.
				if (item.getStatus() == 2) {
					routerService.startOfflinePaymentConfirmationActivity(context, item);
				} else {
					routerService.startOfflineInstructionsActivity(context, item, false, true);
				}
			}
		});
	}

	@Override
	public FullItemViewHolder<OfflinePayment> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_full, parent, false);
		return new FullItemViewHolder<OfflinePayment>(view, true);
	}

	@Override
	public void onBindViewHolder(FullItemViewHolder holder, OfflinePayment item) {
		// Each text field is shown only when its value is non-empty. A null or empty value hides
		// the view, so setting visibility in both branches is needed for a recycled holder to drop
		// the previous row's state.
		if (!TextUtils.isEmpty(item.getTitle())) {
			holder.title.setText(Html.fromHtml(item.getTitle()));
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(item.getDescription())) {
			holder.summary.setText(Html.fromHtml(item.getDescription()));
			holder.summary.setVisibility(View.VISIBLE);
		} else {
			holder.summary.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(item.getCreationDate())) {
			holder.hint.setText(Html.fromHtml(item.getCreationDate()));
			holder.hint.setVisibility(View.VISIBLE);
		} else {
			holder.hint.setVisibility(View.GONE);
		}

		// Both icons are hidden on every bind, so a row never shows one.
		holder.icon.setVisibility(View.GONE);
		holder.icon1.setVisibility(View.GONE);
	}
}
