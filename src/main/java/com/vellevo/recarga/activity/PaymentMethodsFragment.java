/*
 * Builds the payment methods list by extending the offline list with extra entries added on the
 * client. The list from contextService passes through a filter that adds credit card first,
 * request credit only when the "RequestCredit1" test is on, and earn credit last. Clicks are
 * tracked, then routed to the intermediaries screen, to the entry's own onclick, or to the offline
 * handling in the parent.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.PaymentMethod;

import java.util.LinkedList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneFilter;

/**
 * Include the Credit Card option
 */
public class PaymentMethodsFragment extends OfflinePaymentMethodsFragment {


	@Override
	protected Promise<List<PaymentMethod>, Throwable, Void> getPaymentMethods(String key) {
		return contextService.getPaymentMethods(key).then(new DoneFilter<List<PaymentMethod>, List<PaymentMethod>>() {
			@Override
			public List<PaymentMethod> filterDone(List<PaymentMethod> paymentMethods) {

				// Copied so the service's list is not changed. Example: [A, B] becomes
				// [CREDITCARD, A, B, REQUESTCREDIT, EARNCREDIT] when the test is on.
				List<PaymentMethod> result = new LinkedList<PaymentMethod>(paymentMethods);
				addCreditCardmethod(result);

				if(preferencesService.abTest("RequestCredit1")) {
					addRequestCreditMethod(result);
				}

				addEarnCreditMethod(result);

				return result;
			}
		});
	}

	private void addCreditCardmethod(List<PaymentMethod> paymentMethods) {
		PaymentMethod paymentMethod = new PaymentMethod();
		paymentMethod.setId("CREDITCARD");
		paymentMethod.setName(getString(R.string.payment_methods_credit_card_name));
		paymentMethod.setSubtitle(getString(R.string.payment_methods_action_bar_subtitle));
		paymentMethod.setOnclick(new RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod>() {
			@Override
			public void onItemClick(View v, PaymentMethod data) {
				routerService.startCreditCardActivity(getActivity(), shoppingCart, Intent.ACTION_VIEW);
			}
		});
		// Index 0 puts credit card at the top, ahead of the methods from the service.
		paymentMethods.add(0, paymentMethod);
	}

	private void addRequestCreditMethod(List<PaymentMethod> paymentMethods) {
		PaymentMethod paymentMethod = new PaymentMethod();
		paymentMethod.setId("REQUESTCREDIT");
		paymentMethod.setName(getString(R.string.action_request_credit));
		paymentMethod.setSubtitle(getString(R.string.payment_methods_request_credit_subtitle));
		paymentMethod.setOnclick(new RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod>() {
			@Override
			public void onItemClick(View v, PaymentMethod data) {
				routerService.startRequestCreditActivity(getActivity());
			}
		});
		paymentMethods.add(paymentMethod);
	}

	private void addEarnCreditMethod(List<PaymentMethod> paymentMethods) {
		PaymentMethod paymentMethod = new PaymentMethod();
		paymentMethod.setId("EARNCREDIT");
		paymentMethod.setName(getString(R.string.mywallet_earn_credit));
		paymentMethod.setSubtitle(getString(R.string.mywallet_earn_credit_subtitle));
		paymentMethod.setOnclick(new RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod>() {
			@Override
			public void onItemClick(View v, PaymentMethod data) {
				routerService.startWinCreditActivity(getActivity(), "no_creditcard");
			}
		});
		paymentMethods.add(paymentMethod);
	}

	@Override
	protected void trackNavEvent(String category, String label) {
		// The category passed in is ignored, so every nav event from here is filed under
		// "PaymentMethods".
		super.trackNavEvent("PaymentMethods", label);
	}

	@Override
	protected String getViewName() {
		return "PaymentMethods";
	}

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getString(R.string.payment_methods_action_bar_title);
	}

	@Override
	public void onItemClick(View v, PaymentMethod data) {
		// The label carries the method id, for example "Click-CREDITCARD".
		trackingService.event("Nav", "PaymentMethods", "Click-" + data.getId());
		// A debit card, or a method with financial intermediaries, opens the intermediaries
		// screen. The methods added here run their own onclick; any other offline method (boleto)
		// goes the offline methods' way.
		if("DEBIT_CARD".equals(data.getId()) || ( data.getFinancialIntermediaries() != null &&
				!data.getFinancialIntermediaries().isEmpty())){
			routerService.startOfflinePaymentIntermediariesActivity(getActivity(), data, shoppingCart);
		} else if (data.getOnclick() != null) {
				data.getOnclick().onItemClick(v, data);
		} else {
			super.onItemClick(v, data);
		}
	}
}
