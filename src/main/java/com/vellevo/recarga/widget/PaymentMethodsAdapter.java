/*
 * Lists payment methods, starting with an empty backing list. Each row shows a title computed from
 * the context and item, an optional subtitle, and an icon chosen by the method id. Three known ids
 * get an icon; any other id hides it.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.PaymentMethod;

import java.util.ArrayList;

public class PaymentMethodsAdapter extends RecyclerViewArrayAdapter<PaymentMethod, SimpleItemViewHolder<PaymentMethod>> {
	private final Context context;

	public PaymentMethodsAdapter(Context context) {
		super(new ArrayList<PaymentMethod>());
		this.context = context;
	}

	@Override
	public SimpleItemViewHolder<PaymentMethod> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_secondary, parent, false);
		return new SimpleItemViewHolder<>(view, true);
	}

	@Override
	public void onBindViewHolder(SimpleItemViewHolder holder, PaymentMethod item) {
		// The title comes from the static helper `PaymentMethod.getTitle(context, item)`.
		holder.title.setText(PaymentMethod.getTitle(context, item));
		if (!TextUtils.isEmpty(item.getSubtitle())) {
			holder.summary.setText(item.getSubtitle());
			holder.summary.setVisibility(View.VISIBLE);
		} else {
			holder.summary.setVisibility(View.GONE);
		}

		// A switch on a string throws if the id is null. Ids other than the three listed fall to
		// the default case and show no icon.
		switch (item.getId()) {
			case "DEBIT_CARD":
				setIcon(holder.icon, R.drawable.ic_credit_card_black_36dp);
				break;
			case "TRANSFERENCE":
				setIcon(holder.icon, R.drawable.ic_transfer);
				break;
			case "BOLETO_BANCARIO":
				setIcon(holder.icon, R.drawable.ic_boleto_36dp);
				break;
			default:
				holder.icon.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Visibility is set back to visible on every call, because a recycled holder may have had its
	 * icon hidden by the default case.
	 */
	private void setIcon(ImageView imageView, int icon) {
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(icon);
	}
}
