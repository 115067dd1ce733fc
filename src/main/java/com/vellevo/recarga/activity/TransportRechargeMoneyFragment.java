/*
 * Shows a transport product's preset prices as a list and turns the chosen one into a shopping
 * cart for one card. newInstance stores the card id and product in the fragment arguments, and
 * onCreateView reads them back and binds the product's prices to a PricesAdapter whose clicks
 * arrive in onItemClick. A price above zero is posted at once; any other price opens a
 * RechargeAmountDialog bounded by the product's min and max, and its positive button posts the
 * typed amount. save posts the cart through userService and opens the shopping cart screen on
 * success, with failures handed to errorService. The dialog is kept in a field so onPause and
 * onDestroy can dismiss it.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.dialog.RechargeAmountDialog;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.widget.PricesAdapter;

import org.jdeferred.DoneCallback;

public class TransportRechargeMoneyFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<Price> {

    private TransportProduct product;
    private int cardId;
    private RechargeAmountDialog dialog;

    /**
     * The keys "TransportCard" and "TransportProduct" must match the ones read in onCreateView;
     * the product goes in as a Serializable.
     */
    public static TransportRechargeMoneyFragment newInstance(int cardId, TransportProduct product) {
        Bundle args = new Bundle();
        TransportRechargeMoneyFragment fragment = new TransportRechargeMoneyFragment();
        args.putInt("TransportCard", cardId);
        args.putSerializable("TransportProduct", product);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = wrapLayout(inflater, R.layout.fragment_generic_recyclerview, container);
        UIUtils.setupUI(getActivity(), view);

        // Reading from the arguments rather than from constructor fields keeps the values when
        // Android recreates the fragment.
        this.cardId = getArguments().getInt("TransportCard");
        this.product = (TransportProduct) getArguments().getSerializable("TransportProduct");

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        PricesAdapter adapter = new PricesAdapter(getActivity(), product.getPrices(), preferencesService, null, false);
        recyclerView.setAdapter(adapter);

        setActionBarTitle();
        adapter.setOnItemClickListener(this);

        return view;
    }

    private void setActionBarTitle() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(getActivity()));
        }
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_recharge_money_title);
    }

    @Override
    protected String getViewName() {
        return "TransportRechargeAmountMoney";
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public void onItemClick(final View view, final Price price) {
        // A non-positive price acts as an "other amount" entry: a price of 10 posts 10.0 straight
        // away, while a price of 0 opens the amount dialog instead.
        if (price.getValue().floatValue() > 0f) {
            save(price.getValue().floatValue());
        } else {
            dialog = new RechargeAmountDialog(product.getMin(), product.getMax());
            // The dialog is only shown while the host activity exists and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays open when its own validation fails or the amount is 0,
                        // so only a positive, valid amount is posted.
                        if (dialog.validate() && dialog.getAmount() > 0) {
                            save(dialog.getAmount());
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show(getActivity().getSupportFragmentManager(), RechargeAmountDialog.class.getSimpleName());
            }
        }
    }

    private void save(final float amount) {
        // Progress starts before the request; it is not stopped here on success, since the next
        // step is leaving for the cart screen.
        startProgress();
        NewShoppingCart shoppingCart = NewShoppingCart.newInstance(cardId, amount, product);
        // errorService is passed as the fail callback, so request errors are reported there.
        userService.postShoppingCart(shoppingCart).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart result) {
                // The result can arrive after the fragment has been detached, when getActivity
                // returns null; navigation is skipped then.
                if (getActivity() != null) {
                    routerService.startShoppingCartActivity(getActivity(), result);
                }
            }
        }, errorService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause as well as on destroy keeps the dialog from staying attached while
        // the fragment is not in front.
        dismissDialog();
    }

    /**
     * Does nothing when no dialog has been created yet, such as when only preset prices were
     * clicked.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
