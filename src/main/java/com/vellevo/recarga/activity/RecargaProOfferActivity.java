/*
 * Shows an offer screen for a subscription product: it swaps the inherited toolbar for one from
 * its own layout, lists the user's subscription features as check-marked rows, and wires two
 * buttons. The accept button loads the user again, builds a new shopping cart holding the
 * product's price id, posts it, and opens the returned cart. The wallet button opens the wallet
 * screen and closes this one. The user is fetched with the local-or-remote strategy on each load
 * and on each accept click.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.entities.User;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.widget.CheckMarkedView;

import javax.inject.Inject;

import org.jdeferred.DoneCallback;

public class RecargaProOfferActivity extends AbstractActivity {
    @Inject
    ContextService contextService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recarga_pro_offer);
        // setToolbar also loads the data and sets the listeners, so all setup runs from here once
        // the layout is in place.
        setToolbar();
    }

    private void setToolbar() {
        //hide default toolbar
        if (getToolbar() != null) {
            // The inherited toolbar is hidden so that only the custom toolbar from this layout
            // shows.
            getToolbar().setVisibility(View.GONE);
        }

        //setup custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.recarga_pro_offer_toolbar);

        if (toolbar != null) {
            // The title is cleared so the custom toolbar shows no text; making it the support
            // action bar lets the up arrow be enabled on it.
            toolbar.setTitle("");

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //setup rest of UI

        //populate subscription features
        loadData();

        // set listeners
        setListeners();
    }

    private void loadData() {

        // Rows are added only when the user promise resolves; no failure callback is given here,
        // so a failed load leaves the container empty.
        userService.getUser(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<User>() {
            @Override
            public void onDone(User user) {

                //insert features
                ViewGroup featuresContainer = (ViewGroup) findViewById(R.id.features_container);

                // A user with no subscription or no product gets no rows. Each feature title
                // becomes one check-marked row, and every call appends rows again.
                if (user == null || user.getSubscription() == null
                        || user.getSubscription().getProduct() == null) {
                    return;
                }
                for (Subscription.Product.Details.Item feature :user.getSubscription().getProduct().getFeatures()) {
                    featuresContainer.addView(new CheckMarkedView(RecargaProOfferActivity.this, feature.getTitle()));
                }
            }
        });
    }

    private void setListeners() {
        //accept button && wallet button
        final Button subscribeButton = (Button) findViewById(R.id.accept_btn);
        final ViewGroup walletButton = (ViewGroup) findViewById(R.id.wallet_btn);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //get user product id
                userService.getUser(AbstractService.Strategy.LOCAL_OR_REMOTE).then(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        // Without an available subscription the user gets a generic error message
                        // instead of a cart.
                        if (user != null && user.hasAvailableSubscription()) {
                            Subscription.Product product = user.getSubscription().getProduct();

                            // create a shopping cart with the product price id
                            NewShoppingCart newShoppingCart = new NewShoppingCart();
                            // Only the price id is set on the new cart.
                            newShoppingCart.setPriceId(product.getPriceId());

                            userService.postShoppingCart(newShoppingCart).then(new DoneCallback<ShoppingCart>() {
                                @Override
                                public void onDone(ShoppingCart shoppingCart) {
                                    // The cart returned by the post, not the local one, is handed
                                    // to the cart screen.
                                    routerService.startShoppingCartActivity(RecargaProOfferActivity.this, shoppingCart);
                                }
                            }, errorService);
                        } else {
                            errorService.onError(new Exception(getString(R.string.error_msg)));
                        }
                    }
                }, errorService);
            }
        });

        //when wallet button is clicked
        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start MyWalletActivity
                routerService.startMyWalletActivity(RecargaProOfferActivity.this);
                // finish takes this offer off the back stack, so going back from the wallet does
                // not return here.
                finish();
            }
        });
    }

    @Override
    protected String getActivityName() {
        return "RecargaProDemo";
    }
}
