/*
 * Shows a list of card items inside one card. The outer adapter shows at most one row, and that
 * row holds a nested vertical list. The nested list is driven by an inner adapter that draws each
 * item with an optional tinted icon, a title and content. The inner adapter is built once in the
 * constructor from the given items and is set on the nested list whenever the card row is bound.
 * `CardItem` carries resource ids for the icon and tint, where a value of 0 or less means none.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;

import java.util.List;

public class OrderDetailCardAdapter extends RecyclerView.Adapter<OrderDetailCardAdapter.RecycleItemViewHolder<List<OrderDetailCardAdapter.CardItem>>> {

	/**
	 * One inner adapter serves every bind, so the card always shows the items passed to the
	 * constructor.
	 */
	private RecyclerView.Adapter adapter;

	public OrderDetailCardAdapter(Context context, List<CardItem> items) {
		super();
		adapter = new OrderDetailCardItemsAdapter(context, items);
	}

	@Override
	public OrderDetailCardAdapter.RecycleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cardview, parent, false);
		// The layout manager is attached once, when the holder is created. Binding only sets the
		// adapter.
		RecycleItemViewHolder viewHolder = new RecycleItemViewHolder(view);
		// 1 = vertical orientation
		viewHolder.rv.setLayoutManager(new CustomLinearLayoutManager(viewHolder.rv.getContext(), 1, false));
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecycleItemViewHolder<List<CardItem>> holder, int position) {
		// The position is ignored because the card row is always the only row.
		holder.rv.setAdapter(adapter);
	}

	@Override
	public int getItemCount() {
		// Collapses the item list into at most one card. With 3 items the count is 1; with 0 items
		// it is 0, so an empty card is never drawn.
		return adapter.getItemCount() > 0 ? 1 : 0;
	}

	//INNER CLASSES

	public static class OrderDetailCardItemsAdapter extends RecyclerViewArrayAdapter<CardItem, SimpleItemViewHolder<CardItem>> {
		private Context context;

		public OrderDetailCardItemsAdapter(Context context, List<CardItem> items) {
			super(items);
			this.context = context;
		}

		@Override
		public SimpleItemViewHolder<CardItem> onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_small_inverse, parent, false);
			return new SimpleItemViewHolder<>(view, false);
		}

		@Override
		public void onBindViewHolder(SimpleItemViewHolder<CardItem> holder, CardItem item) {
			// The icon is shown only for a resource id above 0. The drawable is wrapped before
			// tinting so the tint applies to the wrapper, and without a tint id above 0 the
			// drawable keeps its own colors.
			if (item.getIcon() > 0) {
				Resources resources = context.getResources();
				Drawable drawable = DrawableCompat.wrap(resources.getDrawable(item.getIcon()));
				if (item.getTint() > 0) {
					DrawableCompat.setTint(drawable, resources.getColor(item.getTint()));
				}
				holder.icon.setImageDrawable(drawable);
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.GONE);
			}

			// Title and content are parsed as HTML and hidden when null or empty, so recycled rows
			// do not keep stale text.
			if (!TextUtils.isEmpty(item.getTitle())) {
				holder.title.setText(Html.fromHtml(item.getTitle()));
				holder.title.setVisibility(View.VISIBLE);
			} else {
				holder.title.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(item.getContent())) {
				holder.summary.setText(Html.fromHtml(item.getContent()));
				holder.summary.setVisibility(View.VISIBLE);
			} else {
				holder.summary.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the nested list found in the card layout under `R.id.recyclerview`.
	 */
	public static class RecycleItemViewHolder<I> extends RecyclerView.ViewHolder {
		public RecyclerView rv;

		public RecycleItemViewHolder(View itemView) {
			super(itemView);
			rv = (RecyclerView) itemView.findViewById(R.id.recyclerview);
		}
	}

	/**
	 * Holds the data for one card line. The icon and tint are drawable and color resource ids,
	 * where 0 or less means unset. The title and content may contain HTML markup.
	 */
	public static class CardItem {
		private int icon;
		private int tint;
		private String title;
		private String content;

		public CardItem(int icon, int tint, String title, String content) {
			this.icon = icon;
			this.tint = tint;
			this.title = title;
			this.content = content;
		}

		public int getIcon() {
			return icon;
		}

		public void setIcon(int icon) {
			this.icon = icon;
		}

		public int getTint() {
			return tint;
		}

		public void setTint(int tint) {
			this.tint = tint;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}
}
