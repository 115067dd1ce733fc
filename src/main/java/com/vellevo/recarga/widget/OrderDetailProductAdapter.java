/*
 * Shows a single product card for an order when its extra details name a product. The card shows
 * the product name, a "sold by" line built from a string resource, and a remote image fetched
 * through the given Volley image loader.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;

public class OrderDetailProductAdapter extends RecyclerViewItemAdapter<Order, SimpleItemViewHolder<Order>> {

	private ImageLoader imageLoader;
	private Context context;

	public OrderDetailProductAdapter(Context context, ImageLoader imageLoader, Order item) {
		super(item);
		this.imageLoader = imageLoader;
		this.context = context;
	}

	@Override
	public SimpleItemViewHolder<Order> onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_product_cardview, parent, false);
		return new SimpleItemViewHolder<Order>(view, false);
	}

	@Override
	public int getItemCount() {
		Order item = getItem();
		// The row exists only when the order, its extra details and the product are all non-null.
		// That is why the bind step reads the details without a null check. An empty product still
		// gives a row, but the title is hidden.
		return item != null && item.getExtraDetails() != null && item.getExtraDetails().getProduct() != null? 1 : 0;
	}

	@Override
	public void onBindViewHolder(SimpleItemViewHolder holder, Order item) {
		Order.ExtraDetails details = item.getExtraDetails();

		if (!TextUtils.isEmpty(details.getProduct())) {
			holder.title.setText(Html.fromHtml(details.getProduct()));
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(details.getSeller())) {
			// The seller is inserted into the formatted resource string, and the result is then
			// parsed as HTML.
			String str = context.getString(R.string.order_sold_by, details.getSeller());
			holder.summary.setText(Html.fromHtml(str));
			holder.summary.setVisibility(View.VISIBLE);
		} else {
			holder.summary.setVisibility(View.GONE);
		}

		// The icon view must be a `NetworkImageView` in this layout for the cast to hold. The URL
		// and the shared loader handle fetching the image.
		if (!TextUtils.isEmpty(details.getImage())) {
			holder.icon.setVisibility(View.VISIBLE);
			((NetworkImageView) holder.icon).setImageUrl(details.getImage(), imageLoader);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
	}
}
