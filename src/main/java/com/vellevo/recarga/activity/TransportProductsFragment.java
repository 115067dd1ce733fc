/*
 * Lists the product groups for one user transport card. It reads the list from the fragment
 * arguments and, when a group is tapped, picks the next screen from the group's first product. A
 * null list or an empty group shows the generic error. A custom-amount product opens the amount
 * activity. Any other product puts TransportIntegrationsFragment in place of this one, inside the
 * same activity.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.entities.TransportProductsGroup;
import com.vellevo.recarga.entities.TransportProductsList;
import com.vellevo.recarga.widget.TransportProductsGroupAdapter;

public class TransportProductsFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<TransportProductsGroup> {

    /**
     * Set only in onCreateView. onItemClick reads its user-card id, so taps depend on a non-null
     * list.
     */
    private TransportProductsList products;
    private RecyclerView recyclerView;

    public static TransportProductsFragment newInstance(TransportProductsList products) {
        Bundle bundle = new Bundle();
        TransportProductsFragment f = new TransportProductsFragment();
        // The same key that TransportRechargeActivity uses for its intent extra.
        bundle.putSerializable("productsList", products);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.wrapLayout(inflater, R.layout.fragment_generic_recyclerview, container);

        UIUtils.setupUI(getActivity(), view);

        // Requires the host to be an AppCompatActivity.
        setActionBarTitle();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        products = (TransportProductsList) getArguments().getSerializable("productsList");

        // With no list, no adapter is set and an error is reported, so the RecyclerView stays
        // empty.
        if (products == null) {
            errorService.onError(R.string.error_msg);
        } else {
            setupAdapter(products);
        }

        return view;
    }

    private void setupAdapter(TransportProductsList products){

        TransportProductsGroupAdapter adapter = new TransportProductsGroupAdapter(products.getProducts(), this);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }



    private void setActionBarTitle() {
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(getActivity()));
        }
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_products_header);
    }

    @Override
    protected String getViewName() {
        return "TransportProducts";
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public void onItemClick(View view, TransportProductsGroup item) {

        if (item.getProducts() != null && !item.getProducts().isEmpty()) {

           // Only the first product decides the route. The rest of the group is seen on the
           // integrations screen.
           TransportProduct product = item.getProducts().get(0);

            if (product.isCustomAmount()){
                routerService.startTransportRechargeAmountActivity(getActivity(), products.getUserTransportCardid(), product);
            }else{

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the view in the activity's content_frame. Adding it to the back stack
                // lets Back return to this list.
                fragmentTransaction.replace(R.id.content_frame, TransportIntegrationsFragment.newInstance(products.getUserTransportCardid(), item));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        } else {
            errorService.onError(R.string.error_msg);
        }
    }
}
