/*
 * Shows the order history in a ListView, loaded on every resume while a progress indicator runs.
 * The indicator stops whether the load succeeds or fails. A null or empty result shows the empty
 * view and hides the list. Otherwise a new OrderAdapter, given routerService to open orders,
 * replaces the list's adapter.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.widget.OrderAdapter;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

/**
 * The user's order history. Rows with details open the order detail screen (OrderAdapter).
 */
public class OrdersFragment extends AbstractRecargaFragment {

    private ListView listView;
    private View emptyView;

    @Override
    protected String getViewName() {
        return "Orders";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.app_menu_my_orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_orders, container);

        listView = (ListView) view.findViewById(R.id.orders_list);
        emptyView = view.findViewById(R.id.orders_empty);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        // The matching stopProgress runs in the always callback. It fires on success, on failure,
        // and when the done callback returns early for a finishing fragment.
        startProgress();
        userService.getOrders(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<List<Order>>() {
            @Override
            public void onDone(List<Order> orders) {
                if (notReadyOrFinishing()) {
                    return;
                }
                // Null and an empty list both show the empty view; the list appears only with at
                // least one order.
                boolean empty = orders == null || orders.isEmpty();
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (!empty) {
                    // A new adapter is built on each resume instead of updating the old one.
                    listView.setAdapter(new OrderAdapter(orders, getActivity(), routerService));
                }
            }
        }, errorService).always(new AlwaysCallback<List<Order>, Throwable>() {
            @Override
            public void onAlways(Promise.State state, List<Order> resolved, Throwable rejected) {
                stopProgress();
            }
        });
    }
}
