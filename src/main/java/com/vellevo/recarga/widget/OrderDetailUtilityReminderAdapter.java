/*
 * Shows one row when the order's extra details carry a utility reminder. The row shows a label, a
 * summary with the reminder day, and an edit link. Tapping it asks the router service to open the
 * reminders fragment into the activity's content frame, passing that reminder.
 */
package com.vellevo.recarga.widget;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.UtilityReminder;
import com.vellevo.recarga.services.RouterService;

public class OrderDetailUtilityReminderAdapter extends RecyclerViewItemAdapter<Order, SimpleItemViewHolder<Order>> {
	private final FragmentActivity activity;
	private final RouterService routerService;

	public OrderDetailUtilityReminderAdapter(FragmentActivity activity, RouterService routerService, Order item) {
		super(item);
		this.activity = activity;
		this.routerService = routerService;
	}

	@Override
	public int getItemCount() {
		// `hasReminder` dereferences the item, so this adapter requires a non-null order.
		return hasReminder(getItem()) ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(SimpleItemViewHolder<Order> holder, Order item) {
		// The count is 0 without a reminder, so this guard only matters if a bind happens anyway.
		// In that case the holder keeps its previous text.
		if (hasReminder(item)) {
			UtilityReminder reminder = item.getExtraDetails().getReminder();
			holder.title.setText(activity.getString(R.string.utility_reminders_receipt_label));
			holder.summary.setText(activity.getString(R.string.utility_reminders_receipt_summary, reminder.getDay()));
			holder.rightLabel.setText(activity.getString(R.string.utility_reminders_receipt_edit));

			// The listener is stored on the holder. It reads the reminder from the item it
			// receives at click time, not from the one captured at bind.
			holder.onItemClickListener = new RecyclerViewArrayAdapter.OnItemClickListener<Order>() {
				@Override
				public void onItemClick(View v, Order item) {
					routerService.startUtilityRemindersFragment(activity, R.id.content_frame, item.getExtraDetails().getReminder());
				}
			};
		}
	}

	private boolean hasReminder(Order item) {
		Order.ExtraDetails extraDetails = item.getExtraDetails();
		return extraDetails != null && extraDetails.getReminder() != null;
	}

	@Override
	public SimpleItemViewHolder<Order> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small_inverse_with_link, parent, false);
		// `true` is passed as the holder's `rightAlign` flag.
		return new SimpleItemViewHolder<Order>(view, true);
	}
}
