/*
 * Builds a one-row header for an order showing its id, a date and a description line. The date
 * uses the order's text date when present and otherwise formats the millisecond timestamp. The
 * description source depends on whether the order is a shopping or utility order and whether it
 * has extra details.
 */
package com.vellevo.recarga.widget;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailHeaderAdapter extends RecyclerViewItemAdapter<Order, OrderDetailHeaderAdapter.OrderDetailHeaderViewHolder<Order>> {
	public OrderDetailHeaderAdapter(Order item) {
		super(item);
	}

	@Override
	public OrderDetailHeaderViewHolder<Order> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_detail_header, parent, false);
		return new OrderDetailHeaderViewHolder<Order>(view, false);
	}

	@Override
	public int getItemCount() {
		// There is one header row when an order is present and none when it is null.
		return getItem() != null ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(OrderDetailHeaderViewHolder holder, Order item) {
		// The order id is dereferenced directly, so a null id fails here.
		holder.text1.setText(item.getOrderId().toString());

		// A non-empty text date takes priority over the timestamp, and with neither the date view
		// is hidden. An empty text date with a timestamp of 0 still shows, because 0 is not null,
		// so it is formatted as the epoch.
		if (!TextUtils.isEmpty(item.getCreationDate())) {
			holder.text2.setText(item.getCreationDate());
			holder.text2.setVisibility(View.VISIBLE);
		} else if (item.getCreationDateMillis() != null) {
			// `DateFormat.getInstance()` gives the default locale's short date and time style.
			DateFormat format = SimpleDateFormat.getInstance();
			String dateString = format.format(new Date(item.getCreationDateMillis()));
			holder.text2.setText(dateString);
			holder.text2.setVisibility(View.VISIBLE);
		} else {
			holder.text2.setVisibility(View.GONE);
		}

		String description = null;
		// The description is chosen in order. Shopping orders get none, so the line is hidden.
		// Otherwise, with extra details, utility orders use the company and other orders use the
		// extra title. Without extra details the plain details text is used.
		if (item.isShopping()) {
			description = null;
		} else if (item.getExtraDetails() != null) {
			if (item.isUtility()) {
				description = item.getExtraDetails().getCompany();
			} else {
				description = item.getExtraDetails().getTitle();
			}
		} else {
			description = item.getDetails();
		}

		if (!TextUtils.isEmpty(description)) {
			holder.title.setText(Html.fromHtml(description));
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the two text views `text1` and `text2` from the header layout to the base holder's
	 * views.
	 */
	public class OrderDetailHeaderViewHolder<I> extends SimpleItemViewHolder<I> {
		public final TextView text1;
		public final TextView text2;

		public OrderDetailHeaderViewHolder(View itemView, boolean rightAlign) {
			super(itemView, rightAlign);
			text1 = (TextView) itemView.findViewById(android.R.id.text1);
			text2 = (TextView) itemView.findViewById(android.R.id.text2);
		}
	}
}
