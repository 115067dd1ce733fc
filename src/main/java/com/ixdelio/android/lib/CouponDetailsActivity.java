/*
 * Shows one coupon that arrives as a JSON string in the EXTRA_COUPON intent extra, parsed with
 * preferencesService.formJson. A missing or unparsable extra is reported through errorService, and
 * the activity finishes once that report's promise settles either way. On success it fills the
 * deal title, delivery code, validity and owner name. It hides the reservation-code and
 * owner-document rows when those values are empty. A resend button asks usersService to email the
 * coupon again, with the sendingEmail flag blocking repeat requests while one is pending.
 */
package com.ixdelio.android.lib;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdelio.android.lib.entities.Coupon;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.UsersService;

import org.jdeferred.Promise.State;
import org.jdeferred.AlwaysCallback;

public class CouponDetailsActivity extends AbstractActivity {

	/**
	 * Intent extra key whose value is the coupon serialized as JSON.
	 */
	public static final String EXTRA_COUPON = "com.ixdelio.android.lib.CouponDetailsActivity.EXTRA_COUPON";

	@javax.inject.Inject
	UsersService usersService;

	@javax.inject.Inject
	PreferencesService preferencesService;

	/**
	 * True from the moment a resend request starts until its promise settles, whether it succeeds
	 * or fails.
	 */
	private boolean sendingEmail;

	/**
	 * Set only after a successful parse; the view setup below relies on it being non-null.
	 */
	private Coupon coupon;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_details);

		final Bundle extras = getIntent().getExtras();
		final String couponJson = extras.getString(EXTRA_COUPON);
		// An empty string and a missing extra are both treated as an error, and no views are
		// filled.
		if (TextUtils.isEmpty(couponJson) == true) {
			errorService.onError(new Exception("Missing Coupon JSON")).always(
					new AlwaysCallback<Void, Throwable>() {
						@Override
						public void onAlways(State state, Void resolved, Throwable rejected) {
							CouponDetailsActivity.this.finish();
						}
					});
		} else {
			try {
				this.coupon = (Coupon) preferencesService.formJson(couponJson, Coupon.class);
			} catch (Exception e) {
				errorService.onError(e).always(new AlwaysCallback<Void, Throwable>() {
					@Override
					public void onAlways(State state, Void resolved, Throwable rejected) {
						CouponDetailsActivity.this.finish();
					}
				});
				// Returning here keeps the view setup from running with a null coupon while the
				// error is shown.
				return;
			}

			final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(this.coupon.getDeal().getTitle());

			final TextView couponDetailsDealTitle = (TextView) findViewById(R.id.coupondetails_deal_title);
			final TextView couponDetailsCode = (TextView) findViewById(R.id.coupondetails_delivery_code);
			final TextView couponDetailsConfirmationCode = (TextView) findViewById(R.id.coupondetails_reservation_code);
			final View couponDetailsConfirmationCodeContainer = findViewById(R.id.coupondetails_reservation_code_container);
			final TextView couponDetailsValidity = (TextView) findViewById(R.id.coupondetails_validity);
			final TextView couponDetailsOwnerName = (TextView) findViewById(R.id.coupondetails_owner_name);
			final View couponDetailsOwnerDocContainer = findViewById(R.id.coupondetails_owner_doc_container);
			final TextView couponDetailsOwnerDoc = (TextView) findViewById(R.id.coupondetails_owner_doc);

			couponDetailsDealTitle.setText(this.coupon.getCouponText());
			couponDetailsCode.setText(this.coupon.getDeliveryCode());

			String reservationCode = this.coupon.getReservationCode();
			// The whole row, label included, is hidden when there is no reservation code.
			if (TextUtils.isEmpty(reservationCode)) {
				couponDetailsConfirmationCodeContainer.setVisibility(View.GONE);
			} else {
				couponDetailsConfirmationCode.setText(this.coupon.getReservationCode());
			}

			couponDetailsValidity.setText(this.coupon.getValidToString(CouponDetailsActivity.this));
			// First and last name joined by one space, e.g. "Ana" and "Lima" give "Ana Lima".
			couponDetailsOwnerName.setText(this.coupon.getOwner().getFirstName() + " "
					+ this.coupon.getOwner().getLastName());

			String ownerDocument = this.coupon.getOwner().getDocument();
			// Same pattern as the reservation code: an empty document hides its entire container.
			if (TextUtils.isEmpty(ownerDocument)) {
				couponDetailsOwnerDocContainer.setVisibility(View.GONE);
			} else {
				couponDetailsOwnerDoc.setText(ownerDocument);
			}

			findViewById(R.id.coupondetails_resend_email).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps while a request is pending are ignored; the flag is set inside the lock
					// before the request starts.
					if (sendingEmail == false) {
						synchronized (CouponDetailsActivity.this) {
							sendingEmail = true;
							// The toast appears when the request is sent, not when the server
							// confirms it.
							Toast.makeText(
									CouponDetailsActivity.this,
									R.string.mycoupons_details_email_sent,
									Toast.LENGTH_LONG).show();

							// Failures go to errorService; the always callback clears the flag so
							// the button works again.
							usersService.resendCouponEmail(coupon.getId())
									.fail(errorService).always(new AlwaysCallback<Void, Throwable>() {
										@Override
										public void onAlways(State state, Void resolved,
												Throwable rejected) {
											sendingEmail = false;
										}
									});
						}
					}
				}
			});
		}
	}

	@Override
	protected void home() {
		finish();
	}

	@Override
	protected String getActivityName() {
		return "CouponDetails";
	}
}
