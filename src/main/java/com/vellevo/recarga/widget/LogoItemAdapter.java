/*
 * Binds items that have a logo and a name into RecyclerView rows, with the summary always hidden.
 * A logo string first looks for a bundled drawable using the "logo_" prefix; failing that, it
 * loads from the network if the string is an absolute URI, and otherwise the icon is hidden.
 * Layout and clickability are fixed at construction; the shorter constructors use the default list
 * layout and clickable rows.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.obvatia.android.widgets.SimpleItemViewHolder;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.LogoItem;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LogoItemAdapter<I extends LogoItem> extends RecyclerViewArrayAdapter<I, SimpleItemViewHolder<I>> {
    private final Context context;
    private final ImageLoader imageLoader;
    private final int layoutResource;

    /**
     * Every constructor ends in the five-argument one, which overwrites this initial value.
     */
    private boolean clickable = true;

    public LogoItemAdapter(Context context, ImageLoader imageLoader) {
        this(context, new ArrayList<I>(), imageLoader);
    }

    public LogoItemAdapter(Context context, List<I> objects, ImageLoader imageLoader) {
        this(context, objects, imageLoader, R.layout.list_item, true);
    }

    public LogoItemAdapter(Context context, List<I> objects, ImageLoader imageLoader, int layoutResource, boolean clickable) {
        super(objects);
        this.context = context;
        this.imageLoader = imageLoader;
        this.layoutResource = layoutResource;
        this.clickable = clickable;
    }

    @Override
    public SimpleItemViewHolder<I> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutResource, parent, false);

        // Every holder gets the clickable flag given at construction.
        return new SimpleItemViewHolder<>(itemView, clickable);
    }

    @Override
    public void onBindViewHolder(SimpleItemViewHolder holder, LogoItem item) {
        String logoUrl = item.getLogoUrl();
        // Visibility is reset first, because a recycled holder may have been hidden for an earlier
        // item.
        holder.icon.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(logoUrl)) {
            // A nonzero id means a bundled drawable matched the logo string; it is shown as the
            // default image with a null URL, so no network request is made.
            int resourceId = Utils.getLocalResourceId(context, logoUrl, "logo_");
            if (resourceId != 0) {
                ((NetworkImageView) holder.icon).setDefaultImageResId(resourceId);
                ((NetworkImageView) holder.icon).setImageUrl(null, imageLoader);
            } else if (!TextUtils.isEmpty(logoUrl) && Uri.parse(logoUrl).isAbsolute()) {
                ((NetworkImageView) holder.icon).setImageUrl(logoUrl, imageLoader);
            } else {
                // Reached when no bundled drawable matches and the string is not an absolute URI,
                // such as a relative path with no scheme.
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.title.setText(item.getName());
        holder.summary.setVisibility(View.GONE);
    }
}
