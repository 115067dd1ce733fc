/*
 * Shows the product behind the host activity's subscription: an HTML title, an optional icon, an
 * optional header description and an expandable list of detail items, plus a button that swaps
 * SubscriptionFragment into the same content frame. onAttach stores the subscription, and
 * onCreateView builds every view inside one try block. Any exception while filling the screen goes
 * to errorService.onError, and once that promise settles, in any state, the home activity starts.
 * getDetailsItemsAdapter turns each detail item into a group with one child. Both are keyed by
 * NAME and bound to android.R.id.text1, and a child-view override keeps the HTML styling of the
 * details.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.services.RouterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class SubscriptionProductFragment extends AbstractRecargaFragment {

    @Inject
    RouterService routerService;
    @Inject
    ImageLoader imageLoader;

    /**
     * Filled in onAttach from the host activity, which must be a SubscriptionActivity, and read
     * when the view is built.
     */
    private Subscription subscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.wrapLayout(inflater, R.layout.activity_subscription_product, container);

        try {

            Subscription.Product product = subscription.getProduct();

            TextView txtView;
            txtView = (TextView) v.findViewById(R.id.subscription_product_title);
            txtView.setText(Html.fromHtml(product.getTitle()));

            final NetworkImageView subscriptionIcon = (NetworkImageView) v.findViewById(R.id.subscription_product_icon);
            String icon = product.getIcon();
            // A value is shown only if it is non-empty and has a scheme; a relative path hides the
            // icon view.
            if (!TextUtils.isEmpty(icon) && Uri.parse(icon).isAbsolute()) {
                subscriptionIcon.setImageUrl(icon, imageLoader);
                subscriptionIcon.setVisibility(View.VISIBLE);
            } else {
                subscriptionIcon.setVisibility(View.GONE);
            }

            final TextView description = (TextView) v.findViewById(R.id.subscription_product_description);
            // The header is optional at two levels: a null header, or a header with empty text,
            // hides the description view.
            if (product.getHeader() != null && !TextUtils.isEmpty(product.getHeader().getText())) {
                description.setText(Html.fromHtml(product.getHeader().getText()));
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // Product Details
            final View productDetailsContainer = v.findViewById(R.id.subscription_product_details);
            Subscription.Product.Details productDetails = product.getDetails();
            // The details block shows only when there is at least one item; a null details object,
            // a null list or an empty list hides the whole container.
            if (productDetails != null && productDetails.getItems() != null && productDetails.getItems().size() > 0) {

                txtView = (TextView) v.findViewById(R.id.subscription_product_details_title);
                txtView.setText(Html.fromHtml(productDetails.getTitle()));

                ExpandableListView expandableListView = (ExpandableListView) v.findViewById(R.id.subscription_product_details_items);
                expandableListView.setAdapter(getDetailsItemsAdapter(productDetails.getItems()));

                productDetailsContainer.setVisibility(View.VISIBLE);
            } else {
                productDetailsContainer.setVisibility(View.GONE);
            }

            // Buttons
            ((Button) v.findViewById(R.id.subscription_product_button_subscription)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SubscriptionFragment f = new SubscriptionFragment();
                    // The new fragment reads its subscription from the same host activity in its
                    // own onAttach, so nothing is passed to it here; the router also receives this
                    // fragment's view name.
                    routerService.replaceFrameIn(f, getActivity(), R.id.content_frame, getViewName());
                }

            });

            // Scroll to top
            final ScrollView scrollView = (ScrollView) v.findViewById(R.id.subscription_product_sv);
            // Posting defers fullScroll until the view has been laid out, so the scroll view
            // starts at its top once its children, including the expandable list, have sizes.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            });

        } catch (Exception e) {
            // Any failure while filling the screen, such as a null product, ends up here; the
            // always callback starts the home activity whether the error promise resolved or
            // rejected.
            errorService
                    .onError(e)
                    .always(new AlwaysCallback<Void, Throwable>() {
                        @Override
                        public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                            routerService.startHomeActivity(getActivity());
                        }
                    });
        }

        return v;
    }

    /**
     * Builds parallel structures: one group map per item holding its plain title, and a
     * one-element child list holding its details parsed from HTML. For items A and B, groupData is
     * [{NAME: A title}, {NAME: B title}] and childData is [[{NAME: A details}], [{NAME: B
     * details}]], so each group expands to exactly one row. The caller only invokes this with at
     * least one item.
     */
    private BaseExpandableListAdapter getDetailsItemsAdapter(List<Subscription.Product.Details.Item> items) {

        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, Spanned>>> childData = new ArrayList<List<Map<String, Spanned>>>();

        for (Subscription.Product.Details.Item item : items) {
            Map<String, String> name = new HashMap<String, String>();
            groupData.add(name);
            name.put(NAME, item.getTitle());

            List<Map<String, Spanned>> children = new ArrayList<Map<String, Spanned>>();
            Map<String, Spanned> details = new HashMap<String, Spanned>();
            children.add(details);
            details.put(NAME, Html.fromHtml(item.getDetails()));
            childData.add(children);
        }

        // Set up our adapter
        String[] groupFrom = new String[]{NAME};
        // The group layout and the child layout must each contain a TextView with id
        // android.R.id.text1 to receive the value.
        int[] groupTo = new int[]{android.R.id.text1};

        final String[] childFrom = new String[]{NAME};
        final int[] childTo = new int[]{android.R.id.text1};

        SimpleExpandableListAdapter expandableListAdapter = new SimpleExpandableListAdapter(
                getActivity(),
                groupData,
                R.layout.list_group_subscription_detail_item,
                groupFrom,
                groupTo,
                childData,
                R.layout.list_item_subscription_detail_item,
                childFrom,
                childTo) {
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = newChildView(isLastChild, parent);
                }
                bindView(convertView, (Map<String, ?>) getChild(groupPosition, childPosition), childFrom, childTo);
                return convertView;
            }

            // Sets each target TextView from the matching key, casting to CharSequence so HTML
            // spans survive; ids with no TextView in the row are skipped.
            private void bindView(View v, Map<String, ?> data, String[] from, int[] to) {
                int len = to.length;

                for (int i=0; i<len; i++) {
                    TextView v1 = (TextView) v.findViewById(to[i]);
                    if (v1 != null) {
                        v1.setText((CharSequence) data.get(from[i]));
                    }
                }
            }
        };

        return expandableListAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.subscription = ((SubscriptionActivity)activity).getSubscription();
    }

    @Override
    protected String getViewName() {
        return "SubscriptionProduct";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.subscriptions_header);
    }


    /**
     * A single key shared by the group maps, the child maps and both from arrays; the maps and the
     * adapter must use the same string.
     */
    private final static String NAME = "NAME";
}
