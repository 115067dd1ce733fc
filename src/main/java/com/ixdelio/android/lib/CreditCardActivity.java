/*
 * Runs the card payment step of a checkout. It reads a ShoppingCart from JSON in the intent extra
 * named by the ShoppingCart class name. When the cart has a total, it shows that amount and adds
 * an InstallmentsFragment. The card entry fragment, a NewCardFragment, sits in content_frame, and
 * the activity answers the installments fragment's questions from the cart. done gets a card and
 * security code, either passed in or requested from that fragment, then builds a NewOrder. The
 * order is passed to routerService to start the receipt screen, and this activity finishes when
 * that promise resolves. Parse and fatal errors go to errorService and then send the user to the
 * home screen.
 */
package com.ixdelio.android.lib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdelio.android.lib.entities.NewOrder;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.util.CustomCurrencyFormat;
import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.payments.android.activity.NewCardFragment;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.CardAndSecurityCode;
import com.vellevo.payments.android.model.FakeBoleto;
import com.vellevo.payments.android.model.Installment;
import com.vellevo.payments.android.service.CardAndSecurityCodeSelector;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.Promise.State;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CreditCardActivity extends AbstractFragmentActivity implements AbstractInstallmentsFragment.OnInstallmentSelectedListener, CardAndSecurityCodeSelector.Callback {

	@javax.inject.Inject
	PreferencesService preferencesService;

	/**
	 * Row that holds the finish button; onActionVisibilityChange shows or hides it.
	 */
	private View actionView;
	private Button creditCardFinishButton;

	/**
	 * Set by handleIntent, and replaced when onNewIntent delivers a new intent.
	 */
	private ShoppingCart shoppingCart;

	private AbstractInstallmentsFragment installmentsFragment;

	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void home() {
		// The up arrow acts like the back button here.
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixdelio_activity_credit_card);

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.credit_card_header);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Must run before the cart is read below; if parsing fails the cart stays null and the
		// setup under the null check is skipped.
		handleIntent(getIntent());
		this.actionView = findViewById(R.id.table_row_button_recharge);
		this.creditCardFinishButton = (Button) findViewById(android.R.id.button1);

		final TextView amountLabel = (TextView) findViewById(R.id.amountLabel);

		if (this.shoppingCart != null) {
			// The installments fragment is created only when the cart has a total. getNewOrder
			// uses it later when it exists and the cart has installments.
			if (this.shoppingCart.getTotalAmount() != null) {
				this.installmentsFragment = new InstallmentsFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.credit_card_installments, this.installmentsFragment).commit();

				final String text;
				// Uses the selected installment's total description when there is one, otherwise
				// the cart total formatted in its currency.
				if (this.installmentsFragment.getSelectedInstallment() != null) {
					text = this.installmentsFragment.getSelectedInstallment().getTotalDescription();
				} else {
					text = CustomCurrencyFormat.format(this.shoppingCart.getCurrency(),
							this.shoppingCart.getTotalAmount());
				}

				amountLabel.setText(text);
				this.creditCardFinishButton.setText(getString(R.string.credit_card_finish_button, text));
			}

			this.creditCardFinishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					done();
				}
			});

		}
	}

	@Override
	protected Fragment getMainFragment() {
		final NewCardFragment fragment = new NewCardFragment();
		Bundle args = new Bundle();
		// The fragment receives ApplicationModule's class under EXTRA_MODULE in its arguments.
		args.putSerializable(NewCardFragment.EXTRA_MODULE, ApplicationModule.class);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the cart field is re-read; the labels set in onCreate stay as they were.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		try {
			this.shoppingCart = this.preferencesService.fromJson(
					intent.getStringExtra(ShoppingCart.class.getName()),
					ShoppingCart.class);

			// A null result is tracked and then thrown into the same catch, so it ends like a
			// parse error: report, then go home.
			if (this.shoppingCart == null) {
				trackingService.error("shoppingCart == null", CreditCardActivity.class.getName());
				throw new Exception(getString(R.string.error_msg));
			}
		} catch (Exception e) {
			errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
				@Override
				public void onAlways(State state, Void resolved, Throwable rejected) {
					routerService.startHomeActivity(CreditCardActivity.this);
				}
			});
		}
	}

	@Override
	public void onFatalError(Throwable t) {
		errorService.onError(t).always(new AlwaysCallback<Void, Throwable>() {
			@Override
			public void onAlways(State state, Void resolved, Throwable rejected) {
				routerService.startHomeActivity(CreditCardActivity.this);
			}
		});
	}

	@Override
	public void onActionVisibilityChange(boolean visible) {
		this.actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected CardAndSecurityCodeSelector getCardAndSecurityCodeSelector() {
		// Cast of whatever fragment is in content_frame; it has to implement
		// CardAndSecurityCodeSelector or a ClassCastException is thrown.
		return (CardAndSecurityCodeSelector) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Override
	public void onCardAndSecurityCode(CardAndSecurityCode cardAndSecurityCode) {
		done(cardAndSecurityCode);
	}

	@Override
	public Promise<Void, Throwable, Void> onCardChanged(Card card) {
		// Resolves at once, so changing the card needs no extra step before continuing.
		return new DeferredObject<Void, Throwable, Void>().resolve(null);
	}

	protected void done() {
		done(null);
	}

	protected void done(CardAndSecurityCode cardAndSecurityCode) {
		// Progress is stopped only in failCallback; on success the activity finishes instead.
		startProgress();

		final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable result) {
				stopProgress();
				errorService.onError(result);
			}
		};

		final DoneCallback<CardAndSecurityCode> doneCallback = new DoneCallback<CardAndSecurityCode>() {
			@Override
			public void onDone(CardAndSecurityCode cardAndSecurityCode) {
				getNewOrder(cardAndSecurityCode)
						.then(new DoneCallback<NewOrder>() {
							@Override
							public void onDone(final NewOrder newOrder) {
								routerService
										.startReceiptActivity(CreditCardActivity.this, newOrder)
										.then(new DoneCallback<Void>() {
											@Override
											public void onDone(Void result) {
												finish();
											}
										}, failCallback);
							}
						}, failCallback);
			}
		};

		// The selector callback already supplies the card, so the fragment is asked only when
		// done() is called without one.
		if (cardAndSecurityCode != null) {
			doneCallback.onDone(cardAndSecurityCode);
		} else {
			final CardAndSecurityCodeSelector cardAndSecurityCodeSelector = getCardAndSecurityCodeSelector();
			cardAndSecurityCodeSelector.getCardAndSecurityCode()
					.then(doneCallback, failCallback);
		}
	}

	private Promise<NewOrder, Throwable, Void> getNewOrder(final CardAndSecurityCode cardAndSecurityCode) {
		Deferred<NewOrder, Throwable, Void> deferred = new DeferredObject<NewOrder, Throwable, Void>();
		// A FakeBoleto card makes an order from the cart alone, with no card, code or installment.
		if (cardAndSecurityCode.getCard() instanceof FakeBoleto) {
			deferred.resolve(new NewOrder(this.shoppingCart));
		} else {
			final NewOrder newOrder = new NewOrder(this.shoppingCart, cardAndSecurityCode.getCard(),
					cardAndSecurityCode.getSecurityCode());
			// Installments apply only if the cart offers them and the fragment exists, i.e. the
			// cart had a total in onCreate.
			if (this.shoppingCart.hasInstallments() && this.installmentsFragment != null) {
				return this.installmentsFragment.getInstallment()
						.then(new org.jdeferred.DoneFilter<Installment, NewOrder>() {
							@Override
							public NewOrder filterDone(Installment result) {
								// A null installment leaves the order without one rather than
								// failing.
								if (result != null) {
									newOrder.setInstallment(result);
								}
								return newOrder;
							}
						});
			} else {
				deferred.resolve(newOrder);
			}
		}
		// Reached by the boleto path and the no-installment path; the installment path returned
		// its own filtered promise above.
		return deferred.promise();
	}

	@Override
	public void onInstallmentSelected(Installment installment) {
		// The string resource is rendered as HTML, unlike the plain text set in onCreate.
		this.creditCardFinishButton.setText(Html.fromHtml(getString(R.string.shopping_cart_button_order,
				installment.getTotalDescription())));
	}

	@Override
	public List<Installment> getInstallments() {
		// These three callbacks serve the installments fragment straight from the cart, which must
		// already be parsed.
		return this.shoppingCart.getInstallments();
	}

	@Override
	public boolean hasInstallments() {
		return this.shoppingCart.hasInstallments();
	}

	@Override
	public String getInstallmentsLabel() {
		return this.shoppingCart.getInstallmentsLabel();
	}

}
