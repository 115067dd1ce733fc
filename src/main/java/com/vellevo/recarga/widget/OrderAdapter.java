/*
 * Feeds a classic list view from a list of orders, one row per order, showing products, payment
 * sum and creation date. Orders that report available details get a click handler that asks the
 * router service to open the order detail screen. Orders without details get no handler.
 */
package com.vellevo.recarga.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.RouterService;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private List<Order> data;
	private Activity context;
	private final LayoutInflater inflater;
	protected RouterService routerService;

	public OrderAdapter(List<Order> data, Activity context, RouterService routerService) {
		// The list is kept by reference, so changes made to it elsewhere show up in the next count
		// and row lookups.
		this.data = data;
		this.context = context;
		this.routerService = routerService;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids follow positions and change when the list is
		// reordered.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View itemView;

		// The view passed in for reuse is ignored, so a new row is inflated on every call. It is
		// inflated with no parent, so layout parameters from the row's root are not applied.
		itemView = inflater.inflate(R.layout.list_item_full, null);

		TextView product = (TextView) itemView.findViewById(android.R.id.title);
		TextView payment = (TextView) itemView.findViewById(android.R.id.summary);
		TextView date = (TextView) itemView.findViewById(android.R.id.hint);

		View t1 = itemView.findViewById(android.R.id.icon);
		t1.setVisibility(View.GONE);

		View t2 = itemView.findViewById(android.R.id.icon1);
		t2.setVisibility(View.GONE);

		final Order order = data.get(i);
		product.setText(order.getProducts());
		payment.setText(order.getPaySumma());
		date.setText(order.getCreationDate());

		// Rows without details get no listener, so tapping them does nothing. The order id is
		// converted to a string before routing.
		if (order.hasDetailsAvailable()) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					routerService.startOrderDetailActivity(context, order.getOrderId().toString());
				}
			});
		}

		return itemView;
	}
}
