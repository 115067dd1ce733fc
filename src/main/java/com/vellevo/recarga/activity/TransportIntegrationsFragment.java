/*
 * Shows the products of one transport product group for a given user card and starts a purchase
 * when one is tapped. newInstance stores the card id and the group in the fragment arguments, and
 * onCreateView reads them back before it fills the list. A fixed-amount product is posted as a new
 * shopping cart and the cart screen opens. Any other product goes to the trip-recharge screen.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.entities.TransportProductsGroup;
import com.vellevo.recarga.widget.TransportProductAdapter;

import org.jdeferred.DoneCallback;

public class TransportIntegrationsFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<TransportProduct> {

    private static final String TRANSPORT_CARD = "transportCardId";
    private static final String PRODUCTS_GROUP = "productsGroup";
    private int cardId;
    private TransportProductsGroup group;

    /**
     * The only way the shown code creates this fragment, because onCreateView reads both argument
     * keys.
     */
    public static TransportIntegrationsFragment newInstance(int transportCardId, TransportProductsGroup group) {
        Bundle bundle = new Bundle();
        TransportIntegrationsFragment f = new TransportIntegrationsFragment();
        bundle.putInt(TRANSPORT_CARD, transportCardId);
        bundle.putSerializable(PRODUCTS_GROUP, group);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.fragment_generic_recyclerview, container);

        UIUtils.setupUI(getActivity(), view);

        this.cardId = getArguments().getInt(TRANSPORT_CARD);
        // The group must be present. A missing group fails when its products are read below.
        this.group = (TransportProductsGroup) getArguments().getSerializable(PRODUCTS_GROUP);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        TransportProductAdapter adapter = new TransportProductAdapter(group.getProducts(), this);

        recyclerView.setAdapter(adapter);

        setActionBarTitle();

        return view;
    }

    private void setActionBarTitle() {
        // Requires the host to be an AppCompatActivity. The title is set only if an action bar
        // exists.
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(getActivity()));
        }
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_integrations_header);
    }

    @Override
    protected String getViewName() {
        return "TransportIntegrations";
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public void onItemClick(View view, TransportProduct item) {

        // Fixed-amount products are bought at once at their unit price. Other products need the
        // number of trips chosen on another screen.
        if (item.isFixedAmount()) {

            startProgress();

            NewShoppingCart cart = NewShoppingCart.newInstance(cardId, item.getUnit_price(), item);

            userService.postShoppingCart(cart).then(new DoneCallback<ShoppingCart>() {
                @Override
                public void onDone(ShoppingCart result) {
                    // The progress started above is not stopped in this method.
                    routerService.startShoppingCartActivity(getActivity(), result);
                }
            }, errorService);
        } else {
            routerService.startTransportRechargeTripsActivity(getActivity(), cardId, item);
        }
    }
}
