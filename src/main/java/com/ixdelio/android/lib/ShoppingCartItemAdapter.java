/*
 * Renders each shopping-cart item as a list row, in one of two modes fixed at construction: the
 * cart itself or a list of optional extras. getView inflates or reuses a row, then sets each child
 * view's visibility and content from the item, its type string and the mode. It wires the row's
 * buttons back to the owning ShoppingCartFragment, which adds and removes items and, through its
 * shoppingCartContainer, moves to the delivery step. The fragment also supplies the activity for
 * the inflater and the strings and resources used to style the delivery row.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.util.CustomCurrencyFormat;

import java.util.List;

public class ShoppingCartItemAdapter extends BaseAdapter {


    private static final String ITEM_TYPE_DELIVERY = "Delivery";
    private static final String ITEM_TYPE_DEAL_OPTION = "DealOption";
    private List<ShoppingCart.Item> items;
    protected LayoutInflater inflater;
    private ImageLoader imageLoader;
    protected ShoppingCartFragment context;
    /**
     * When true, rows show the unit price, hide details and the delete button, and show the add
     * button; when false they show the total price and may offer delete.
     */
    private boolean isOptionalList;
    private String currency;

    public ShoppingCartItemAdapter(final ShoppingCartFragment context,
                             final List<ShoppingCart.Item> items,
                                   final ImageLoader imageLoader, boolean isOptionalList, String currency) {
        this.items = items;
        this.context = context;
        this.imageLoader = imageLoader;
        this.isOptionalList = isOptionalList;
        this.currency = currency;
        // The fragment must already be attached to an activity here, since getActivity() supplies
        // the inflater.
        inflater = (LayoutInflater) context.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShoppingCart.Item getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Row ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        // Recycled rows keep whatever the previous item set, so each section below sets visibility
        // explicitly in both directions.
        View rowView = view;
        if (view == null) {
            rowView = inflater.inflate(R.layout.ixdelio_shopping_cart_list_item, null);
        }
        final ShoppingCart.Item item = items.get(position);
        rowView.findViewById(R.id.shopping_cart_item_image).setVisibility(View.GONE);
        final TextView titleView = (TextView) rowView.findViewById(R.id.shopping_cart_item_title);
        if (!TextUtils.isEmpty(item.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            CharSequence title = item.getTitle();
            // Delivery rows get a short change-zipcode label appended after two spaces and styled
            // like a link: primary color, the txtXXXS dimension as an absolute pixel size, and an
            // underline, each spanning the whole label; TextUtils.concat keeps these spans.
            if (ITEM_TYPE_DELIVERY.equals(item.getType())) {
                Spannable change = new SpannableString(context.getString(R.string.change_zipcode_short));
                Resources resources = context.getResources();
                int linkColor = resources.getColor(R.color.primary);
                change.setSpan(new ForegroundColorSpan(linkColor), 0, change.length(), 0);
                int linkSize = (int) resources.getDimension(R.dimen.txtXXXS);
                change.setSpan(new AbsoluteSizeSpan(linkSize), 0, change.length(), 0);
                change.setSpan(new UnderlineSpan(), 0, change.length(), 0);
                title = TextUtils.concat(title, "  ", change);
            }
            titleView.setText(title);
        }
        else {
            titleView.setVisibility(View.GONE);
        }
        final TextView detailsView = (TextView) rowView.findViewById(R.id.shopping_cart_item_details);
        // Details are hidden in the optional list, for empty descriptions and for DealOption
        // items; otherwise the description is rendered as HTML.
        if (isOptionalList || TextUtils.isEmpty(item.getDescription()) || ITEM_TYPE_DEAL_OPTION.equals(item.getType())) {
            detailsView.setVisibility(View.GONE);
        }
        else {
            detailsView.setText(Html.fromHtml(item.getDescription()));
            detailsView.setVisibility(View.VISIBLE);
        }
        // For example, an item with unit price 5 and total price 15 shows 15 in the cart and 5 in
        // the optional list; a null amount hides the amount view.
        Double amount = isOptionalList ? item.getUnitPrice() : item.getTotalPrice();
        final TextView amountView = (TextView) rowView.findViewById(R.id.shopping_cart_item_amount);
        if (amount != null && !TextUtils.isEmpty(amount.toString())) {
            amountView.setText(CustomCurrencyFormat.format(currency, amount));
            amountView.setVisibility(View.VISIBLE);
        }
        else {
            amountView.setVisibility(View.GONE);
        }
        final Button deleteButton = (Button) rowView.findViewById(R.id.shopping_cart_item_delete);
        // Delete appears only in the cart list and only for removable items; the listener captures
        // this row's item and is set again each time the button is shown.
        if (isOptionalList || !item.isRemovable()) {
            deleteButton.setVisibility(View.GONE);
        }
        else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    context.removeItem(item);
                }
            });
        }
        final Button addButton = (Button) rowView.findViewById(R.id.shopping_cart_item_add);
        // Add mirrors delete: it is shown only in the optional list and forwards this row's item
        // to the fragment.
        if (!isOptionalList) {
            addButton.setVisibility(View.GONE);
        }
        else {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    context.addItem(item);
                }
            });
        }
        // Only delivery rows have a clickable title; tapping anywhere on it, including the
        // appended label, asks the container for the delivery items step. Other rows disable the
        // title so it takes no clicks.
        if (ITEM_TYPE_DELIVERY.equals(item.getType())) {
            titleView.setEnabled(true);
            titleView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(final View currentView) {
                    context.shoppingCartContainer.nextStep("com.ixdelio.lib.android.DELIVERY_ITEMS");
                }
            });
        }
        else {
            titleView.setClickable(false);
            titleView.setEnabled(false);
            titleView.setOnTouchListener(null);
        }
        return rowView;
    }
}
