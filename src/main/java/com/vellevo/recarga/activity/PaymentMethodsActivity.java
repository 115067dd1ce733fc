/*
 * Reuses the offline payment methods screen but hosts PaymentMethodsFragment, which adds extra
 * entries.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

import com.vellevo.recarga.entities.ShoppingCart;

public class PaymentMethodsActivity extends OfflinePaymentMethodsActivity {
	private ShoppingCart shoppingCart;

	@Override
	protected Fragment getMainFragment() {
		return new PaymentMethodsFragment();
	}

}
