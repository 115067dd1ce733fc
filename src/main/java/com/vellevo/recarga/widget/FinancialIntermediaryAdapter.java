/*
 * A RecyclerView adapter listing FinancialIntermediaryInfo items, each bound to a
 * SimpleItemViewHolder that shows the title, the description and a logo. The logo is resolved in
 * order: first a local drawable found from the logo URL with the "logo_" prefix, then an absolute
 * URL loaded through the Volley ImageLoader, and otherwise the icon is hidden. The row layout and
 * clickability are fixed at construction and default to list_item and clickable.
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
import com.vellevo.recarga.entities.FinancialIntermediaryInfo;
import com.vellevo.recarga.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FinancialIntermediaryAdapter
        extends RecyclerViewArrayAdapter<FinancialIntermediaryInfo, SimpleItemViewHolder<FinancialIntermediaryInfo>> {

    private final Context context;
    private final ImageLoader imageLoader;
    private final int layoutResource;
    /**
     * Passed to every holder created by onCreateViewHolder.
     */
    private final boolean clickable;

    public FinancialIntermediaryAdapter(Context context, ImageLoader imageLoader) {
        // Starts with an empty, modifiable list.
        this(context, new ArrayList<FinancialIntermediaryInfo>(), imageLoader);
    }

    public FinancialIntermediaryAdapter(Context context,
                                        List<FinancialIntermediaryInfo> products, ImageLoader imageLoader) {
        this(context, products, imageLoader, R.layout.list_item, true);
    }

    public FinancialIntermediaryAdapter(Context context, List<FinancialIntermediaryInfo> items,
                                        ImageLoader imageLoader, int layoutResource, boolean clickable) {
        super(items);
        this.context = context;
        this.imageLoader = imageLoader;
        this.layoutResource = layoutResource;
        this.clickable = clickable;
    }

    @Override
    public void onBindViewHolder(SimpleItemViewHolder<FinancialIntermediaryInfo> holder, FinancialIntermediaryInfo item) {
        String logoUrl = item.getIntermediary().getLogoUrl();
        // Recycled holders may have been hidden for a previous item, so visibility is reset before
        // deciding.
        holder.icon.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(logoUrl)) {
            int resId = Utils.getLocalResourceId(context, logoUrl, "logo_");
            // A resource id of 0 means no local match. With a local match, the URL is set to null
            // so the NetworkImageView shows the default image instead of a previous item's
            // download.
            if (resId != 0) {
                ((NetworkImageView) holder.icon).setDefaultImageResId(resId);
                ((NetworkImageView) holder.icon).setImageUrl(null, imageLoader);
            } else {
                if (!TextUtils.isEmpty(logoUrl) && Uri.parse(logoUrl).isAbsolute()) {
                    ((NetworkImageView) holder.icon).setImageUrl(logoUrl, imageLoader);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.title.setText(item.getTitle());
        holder.summary.setText(item.getDescription());
    }

    @Override
    public SimpleItemViewHolder<FinancialIntermediaryInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new SimpleItemViewHolder<FinancialIntermediaryInfo>(view, clickable);
    }
}
