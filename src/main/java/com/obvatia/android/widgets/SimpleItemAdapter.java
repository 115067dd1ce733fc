/*
 * Shows SimpleItem rows, each with an optional tinted icon, an HTML title and summary, and a
 * disabled look. An item's type picks its layout: type 0, or any type with no registered resource,
 * uses the constructor's layout, and other types use the layout registered with
 * setItemTypeResource. The constructor installs a single click listener that forwards row taps to
 * the tapped item's own OnClickListener.
 */
package com.obvatia.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleItemAdapter extends RecyclerViewArrayAdapter<SimpleItemAdapter.SimpleItem,SimpleItemViewHolder<SimpleItemAdapter.SimpleItem>> {

    private final Context context;

    /**
     * Maps view types to layout resources. Register a type before holders of that type are
     * created, because a holder's layout is chosen only once, in onCreateViewHolder.
     */
    private final Map<Integer,Integer> itemTypeResources = new HashMap<Integer, Integer>();

    private final int resource;

    public SimpleItemAdapter(Context context, List<SimpleItem> items) {
        this(context, items, R.layout.list_item_large);
    }

    public SimpleItemAdapter(Context context, List<SimpleItem> items, int resource) {
        super(items);

        this.resource = resource;
        this.context = context;

        // Set here so every holder receives it through the base-class binding; an item with a null
        // listener simply ignores taps.
        setOnItemClickListener(new OnItemClickListener<SimpleItem>() {
            @Override
            public void onItemClick(View view, SimpleItem item) {
            View.OnClickListener onClickListener = item.getOnClickListener();

            if (onClickListener != null) onClickListener.onClick(view);
        }
        });
    }

    @Override
    public SimpleItemViewHolder<SimpleItem> onCreateViewHolder(ViewGroup parent, int type) {

        int itemResource = resource;

        // Type 0 skips the lookup. Example: after setItemTypeResource(2, X), a type 2 item
        // inflates X, while type 0 or an unregistered type 5 inflates the default layout.
        if (type != 0) {

            final Integer itemTypeResource = itemTypeResources.get(type);

            if (itemTypeResource != null) itemResource = itemTypeResource;
        }

        View convertView = LayoutInflater.from(parent.getContext())
            .inflate(itemResource, parent, false);

        // Passing true makes the row view itself clickable and routes its taps through the base
        // holder.
        return new SimpleItemViewHolder<SimpleItem>(convertView, true);
    }

    @Override
    public int getItemViewType(int position) {

        final SimpleItem item = getItem(position);

        // A null entry falls back to type 0 and so to the default layout.
        return (item == null ? 0 : item.getType());
    }

    @Override
    public void onBindViewHolder(final SimpleItemViewHolder holder, final SimpleItem item) {

        // An icon id of 0 means no icon, and the icon view is hidden. Likewise a tint id of 0
        // leaves the drawable untinted.
        if (item.getIcon() > 0) {

            final Resources resources = context.getResources();
            // Wrapping with DrawableCompat lets setTint work on platform versions without native
            // drawable tinting.
            final Drawable drawableIconAll =
                DrawableCompat.wrap(resources.getDrawable(item.getIcon()));

            if (item.getTintColor() > 0) {

                DrawableCompat.setTint(drawableIconAll, resources.getColor(item.getTintColor()));
            }

            holder.icon.setImageDrawable(drawableIconAll);
            holder.icon.setVisibility(View.VISIBLE);

        } else {
            // Both branches set visibility because a recycled holder may still show the previous
            // item's icon; the summary is handled the same way.
            holder.icon.setVisibility(View.GONE);
        }

        // Title and summary are parsed as HTML, so markup renders as styled text, and a literal <
        // or & must be escaped.
        holder.title.setText(Html.fromHtml(item.getTitle()));

        if (item.getSummary() != null) {
            holder.summary.setText(Html.fromHtml(item.getSummary()));
            holder.summary.setVisibility(View.VISIBLE);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        if (item.disabled) {

            // A disabled row is drawn at half opacity and set not enabled, so it stops handling
            // taps.
            ViewCompat.setAlpha(holder.itemView, 0.5f);

            holder.itemView.setEnabled(false);
        } else {
            // Recycled views may still carry the disabled state of a previous item
            ViewCompat.setAlpha(holder.itemView, 1.0f);

            holder.itemView.setEnabled(true);
        }
    }

    public void setItemTypeResource(int type, int resource) {

        itemTypeResources.put(type, resource);
    }

    /**
     * Data for one row. icon and tintColor are resource ids, with 0 meaning none. disabled can be
     * set only through the six-argument constructor. type defaults to 0, the default layout, until
     * setType picks a registered one.
     */
    public static class SimpleItem
    {
        private int icon;

        private int tintColor;

        private String title;

        private String summary;

        private View.OnClickListener onClickListener;

        private boolean disabled;

        private int type = 0;

        public SimpleItem(int icon, String title, String summary, View.OnClickListener onClickListener) {
            this(icon, 0, title, summary, onClickListener, false);
        }

        public SimpleItem(int icon, int tintColor, String title, String summary, View.OnClickListener onClickListener) {
            this(icon, tintColor, title, summary, onClickListener, false);
        }

        public SimpleItem(String title, String summary, View.OnClickListener onClickListener) {
            this(0, 0, title, summary, onClickListener, false);
        }

        public SimpleItem(int icon, int tintColor, String title, String summary, View.OnClickListener onClickListener, boolean disabled) {
            this.icon = icon;
            this.tintColor = tintColor;
            this.title = title;
            this.summary = summary;
            this.onClickListener = onClickListener;
            this.disabled = disabled;
        }

        public int getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        /**
         * Changes only the data; the row shows the new summary after it is bound again.
         */
        public void setSummary(String summary) {
            this.summary = summary;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public int getTintColor() {
            return tintColor;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
