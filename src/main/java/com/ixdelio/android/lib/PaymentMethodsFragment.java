/*
 * Lets the user pick a payment method, boleto or credit card, for the shopping cart held by the
 * hosting activity, which must implement ShoppingCartContainer. onCreateView reads the cart and
 * item from that container. It then fetches the shopping context for the current country and, once
 * that arrives, builds two list entries whose descriptions come from PaymentsTextsHelper and
 * attaches them to a RecyclerView. Tapping an entry records a tracking event and sets the payment
 * type on the cart through the orders service. It then stores the returned cart back in the
 * container and asks the container to advance to the next step.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.ShoppingCartContainer;
import com.ixdelio.android.lib.util.PaymentsTextsHelper;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.SimpleItemAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jdeferred.DoneCallback;

public class PaymentMethodsFragment extends AbstractMainFragment {

	@Inject
	PreferencesService preferencesService;
	@Inject
	ContextService contextService;
	@Inject
	OrdersService ordersService;
	/**
	 * The cart, container and item are all taken from the hosting activity in onCreateView, and
	 * the cart is replaced after each successful payment-type update.
	 */
	private ShoppingCart shoppingCart;
	private ShoppingCartContainer shoppingCartContainer;
	private Item deal;

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.shopping_cart_payment_method_title);
	}

	@Override
	protected String getViewName() {
		return "ShoppingCartPaymentMethods";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_payment_methods, container, false);

		// A host activity that does not implement ShoppingCartContainer makes this cast throw
		// ClassCastException.
		shoppingCartContainer = (ShoppingCartContainer) getActivity();
		shoppingCart = shoppingCartContainer.getShoppingCart();
		deal = shoppingCartContainer.getItem();

		final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

		// The credit card entry is disabled unless the launching intent carries this extra as
		// true, and a missing extra counts as false.
		final boolean disableCreditCard = !getActivity().getIntent().getBooleanExtra("com.ixdelio.lib.android.SHOPPING_CREDIT_CARD", false);
		final List<SimpleItemAdapter.SimpleItem> items = new ArrayList<>();
		// The items are filled only inside this callback, so the RecyclerView has no adapter and
		// shows nothing until the shopping context arrives.
		contextService.getContext(preferencesService.getCurrentCountry().getCode()).then(new DoneCallback<ShoppingContext>() {
			@Override
			public void onDone(ShoppingContext result) {
				PaymentsTextsHelper paymentsTextsHelper = new PaymentsTextsHelper(getActivity());
				String boletoDesc = paymentsTextsHelper.getGeneralPaymentsText(R.string.payment_method_boleto_desc, result, deal);
				// The credit description stays empty when the deal has no credit card description.
				String creditDesc = "";
				if (deal.getCCDescription() != null) {
					creditDesc = paymentsTextsHelper.getGeneralPaymentsText(R.string.payment_method_card_desc, result, deal);
				}
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_boleto_white_24dp, R.color.primary_text, getString(R.string.payment_method_boleto), boletoDesc, getOnClickListener("PaymentMethodBoleto", ShoppingCart.PaymentType.boleto)));

                String creditDescription = creditDesc;
					// When credit card is disabled, the disabled-option text replaces any
					// description built above.
					if (disableCreditCard) {
						creditDescription = getString(R.string.shopping_cart_payment_method_option_disabled);
					}
                // Unlike the boleto entry, this one also receives the disabled flag as its last
                // argument.
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_credit_card_white_24dp, R.color.primary_text, getString(R.string.payment_method_credit_card), creditDescription, getOnClickListener("PaymentMethodCreditCard", ShoppingCart.PaymentType.credit), disableCreditCard));

				recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
				SimpleItemAdapter adapter = new SimpleItemAdapter(getActivity(), items);
				recyclerView.setAdapter(adapter);
			}
		});
		UIUtils.setupUI(getActivity(), rootView);

		return rootView;
	}

	private View.OnClickListener getOnClickListener(final String label, final ShoppingCart.PaymentType paymentType) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are dropped while notReadyOrFinishing reports true, so no event is
				// tracked and no request is sent.
				if (notReadyOrFinishing())
					return;

				trackingService.event("Nav", label, "Click");
				// The label becomes the tracking event's action, and a failed update goes to
				// errorService, leaving the cart and step unchanged.
				ordersService.setShoppingCarPaymentType(shoppingCart , paymentType).then(new DoneCallback<ShoppingCart>() {
					@Override
					public void onDone(ShoppingCart result) {
						// The service's returned cart replaces the local one and is handed to the
						// container before nextStep, so the next step sees the updated payment
						// type.
						shoppingCart = result;
						shoppingCartContainer.setShoppingCart(shoppingCart);
						shoppingCartContainer.nextStep("com.ixdelio.lib.android.SHOPPING_CART");
					}
				}, errorService);

			}
		};
	}

}
