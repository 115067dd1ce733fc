/*
 * Builds one order's detail page as a single RecyclerView. Its ConcatAdapter is given six section
 * adapters: header, product, a state and detail card, a payment card, the bill's raw text, and the
 * reminder. The order comes from the host activity through a cast, so this fragment only works
 * inside OrderDetailActivity. The two card lists are derived here from the order's fields. The
 * raw-text and reminder adapters also get the services they need to share, track and route.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.widget.ConcatAdapter;
import com.vellevo.recarga.widget.OrderDetailCardAdapter;
import com.vellevo.recarga.widget.OrderDetailHeaderAdapter;
import com.vellevo.recarga.widget.OrderDetailProductAdapter;
import com.vellevo.recarga.widget.OrderDetailUtilitiesRawAdapter;
import com.vellevo.recarga.widget.OrderDetailUtilityReminderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One order of the history, as OrderDetailActivity holds it: a header (number, date, what was
 * bought), the product, the order's state and details, the payment, a bill's raw text and
 * receipt, and its reminder. Each part shows only when the order has it.
 */
public class OrderDetailFragment extends AbstractRecargaFragment {

    @Inject
    ImageLoader imageLoader;

    @Inject
    ShareService shareService;

    /**
     * This app-package TrackingService is the one handed to the raw bill adapter.
     */
    @Inject
    TrackingService recargaTrackingService;

    @Override
    protected String getViewName() {
        return "OrderDetail";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.order_detail_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_generic_recyclerview, container);

        // The activity reports an order it cannot read and goes home.
        Order order = ((OrderDetailActivity) getActivity()).getOrder();
        // Without an order, no adapter is attached and the wrapper layout is returned blank.
        if (order == null) {
            return view;
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        // The two OrderDetailCardAdapter instances take the lists built below: the first gets the
        // state and detail lines, the second gets the payment lines.
        recyclerView.setAdapter(new ConcatAdapter(
                new OrderDetailHeaderAdapter(order),
                new OrderDetailProductAdapter(getActivity(), imageLoader, order),
                new OrderDetailCardAdapter(getActivity(), getDetailItems(order)),
                new OrderDetailCardAdapter(getActivity(), getPaymentItems(order)),
                new OrderDetailUtilitiesRawAdapter(getActivity(), order, errorService, shareService, recargaTrackingService),
                new OrderDetailUtilityReminderAdapter(getActivity(), routerService, order)));

        return view;
    }

    /**
     * The order's state with its icon, then the detail lines the server sent.
     */
    private List<OrderDetailCardAdapter.CardItem> getDetailItems(Order order) {
        List<OrderDetailCardAdapter.CardItem> items = new ArrayList<>();
        // An order with only details text still gets a state card. When its state is null the icon
        // is 0, so getImage is called only with a state present. Every state line uses the error
        // color, whatever the state.
        if (!TextUtils.isEmpty(order.getStatusDescription()) || !TextUtils.isEmpty(order.getStatusDetails())) {
            int icon = order.getState() != null ? order.getImage(getActivity()) : 0;
            items.add(new OrderDetailCardAdapter.CardItem(icon, R.color.error_color, order.getStatusDescription(), order.getStatusDetails()));
        }
        if (order.getExtraDetails() != null && order.getExtraDetails().getItems() != null) {
            // Each extra detail item becomes a plain line with icon 0 and color 0, placed after
            // the state line.
            for (Order.ExtraDetails.Item item : order.getExtraDetails().getItems()) {
                items.add(new OrderDetailCardAdapter.CardItem(0, 0, item.getTitle(), item.getValue()));
            }
        }
        return items;
    }

    /**
     * The payment lines the server sent; without them, the order's payment summary.
     */
    private List<OrderDetailCardAdapter.CardItem> getPaymentItems(Order order) {
        List<OrderDetailCardAdapter.CardItem> items = new ArrayList<>();
        Order.ExtraDetails details = order.getExtraDetails();
        // The server's payment lines take precedence: if paymentItems exists, even as an empty
        // list, paySumma is ignored. For example, an empty list plus paySumma "Visa 1234" gives no
        // payment lines.
        if (details != null && details.getPaymentItems() != null) {
            for (Order.ExtraDetails.Item item : details.getPaymentItems()) {
                items.add(new OrderDetailCardAdapter.CardItem(0, 0, item.getTitle(), item.getValue()));
            }
        } else if (!TextUtils.isEmpty(order.getPaySumma())) {
            // The fallback line uses paySumma as its title, shows the credit card icon, and has no
            // value.
            items.add(new OrderDetailCardAdapter.CardItem(R.drawable.ic_credit_card_black_36dp, 0, order.getPaySumma(), null));
        }
        return items;
    }
}
