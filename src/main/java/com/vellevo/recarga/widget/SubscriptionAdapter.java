/*
 * Fills each row of a plain list from a Subscription: the product title, a summary built from the
 * price and, when one is set, the next renewal date, and an icon fetched through a Volley
 * ImageLoader. getView reuses the recycled row it is given and otherwise inflates a new one. The
 * icon view's tag holds the pending image request, so the next bind of that row can cancel it
 * before starting its own. Items live in the ArrayAdapter's own list, which starts empty.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Subscription;

/**
 * Subscriptions list: the product's title and icon, then its price and next renewal date.
 */
public class SubscriptionAdapter extends ArrayAdapter<Subscription> {

    /**
     * Layout inflated for new rows. It must contain views with android.R.id.title, summary and
     * icon, because getView looks them up and uses them without null checks.
     */
    private final int resource;
    private final ImageLoader imageLoader;

    /**
     * super(context, resource) is given no items, so the list stays empty until items are added
     * through the ArrayAdapter methods.
     */
    public SubscriptionAdapter(Context context, int resource, ImageLoader imageLoader) {
        super(context, resource);
        this.resource = resource;
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list view attaches the returned row itself.
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);

        Subscription subscription = getItem(position);
        Subscription.Product product = subscription.getProduct();

        // A subscription without a product gets a null title, which clears whatever text a
        // recycled row still held.
        title.setText(product != null ? product.getTitle() : null);

        // An empty or null renewal date leaves the price alone. Otherwise the summary string
        // formats the price as its first argument and the date as its second.
        String details = subscription.getPrice();
        if (!TextUtils.isEmpty(subscription.getNextRenewalDate())) {
            details = getContext().getString(R.string.subscription_item_summary, details, subscription.getNextRenewalDate());
        }
        summary.setText(details);

        // Only an absolute icon URL is loaded; a recycled row never keeps another row's icon.
        String iconUrl = product != null ? product.getIcon() : null;
        // Only this method sets the tag, and it stores an ImageContainer there, so a container
        // found here is this row's earlier request. Cancelling it stops a late response from
        // drawing into the row.
        Object previous = icon.getTag();
        if (previous instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) previous).cancelRequest();
        }
        if (!TextUtils.isEmpty(iconUrl) && Uri.parse(iconUrl).isAbsolute()) {
            icon.setVisibility(View.VISIBLE);
            // Clears the previous drawable so the row shows nothing until the new bitmap arrives.
            icon.setImageDrawable(null);
            // Both resource ids are 0, so no placeholder or error image is set. The returned
            // container is kept in the tag for the cancel above.
            icon.setTag(imageLoader.get(iconUrl, ImageLoader.getImageListener(icon, 0, 0)));
        } else {
            // Rows without a usable URL hide the icon. Any earlier request was already cancelled
            // above.
            icon.setVisibility(View.GONE);
        }
        return view;
    }
}
