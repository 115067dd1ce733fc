package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatia.android.entities.BalanceSummary;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;

import org.jdeferred.DoneCallback;

/**
 * A strip under the toolbar with the wallet's balance. It is embedded in other screens, so it
 * has no menu and is not tracked as a screen of its own.
 */
public class MyWalletToolbarFragment extends AbstractRecargaFragment {

    @Override
    protected String getViewName() {
        return null;
    }

    @Override
    protected int getActionBarMenuId() {
        return NO_MENU;
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_wallet_toolbar, container, false);
        setWalletBalance(view, AbstractService.Strategy.LOCAL_AND_REMOTE);
        return view;
    }

    /**
     * Loads the balance with the given strategy and shows it in the view's balance field.
     */
    protected void setWalletBalance(final View view, AbstractService.Strategy strategy) {
        userService.getBalance(strategy).then(new DoneCallback<BalanceSummary>() {
            @Override
            public void onDone(BalanceSummary balance) {
                if (notReadyOrFinishing() || balance == null) return;
                TextView amount = (TextView) view.findViewById(R.id.wallet_toolbar_balance);
                amount.setText(balance.getFormattedAmount());
            }
        }, errorService);
    }
}
