/*
 * Fills the cart footer from ShoppingCartActivity's current mode and the cart. It sets an optional
 * summary, the main button label, a second button shown only in bonus top-up mode that removes the
 * bonus, and an optional HTML footer message.
 */
package com.vellevo.recarga.widget;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.ShoppingCart;

public class ShoppingCartFooterAdapter extends FooterAdapter<ShoppingCart> {

    private final ShoppingCartActivity context;

	public ShoppingCartFooterAdapter(ShoppingCartActivity context, ShoppingCart item) {
		super(item);
        this.context = context;
	}

	@Override
    public void onBindViewHolder(FooterViewHolder<ShoppingCart> viewHolder, ShoppingCart item) {

        boolean hasNewShoppingCartcCreditRequest = item.getNewShoppingCart() != null && item.getNewShoppingCart().getCreditRequest() != null;

		// && binds tighter than ||. The summary therefore shows either for a final, paid,
		// non-debit-card, non-utility cart with no credit request, or whenever the cart has a
		// hint.
		if (context.isFinal() && !context.isFree() && !context.isDebitCardTopupMode() && !hasNewShoppingCartcCreditRequest && !item.isUtility() || !TextUtils.isEmpty(item.getHint())) {
            // Offline mode shows a fixed message. In bonus mode no text is set, so the view keeps
            // whatever text it already had.
            if (context.isOfflineTopupMode()) {
                viewHolder.summary.setText(R.string.shopping_cart_footer_offline_message);
            } else if (!context.isBonusTopupMode()){
                // Outside those modes the hint is rendered as HTML; a null hint leaves the text
                // unchanged.
                if (item.getHint() != null) {
                    viewHolder.summary.setText(Html.fromHtml(item.getHint()));
                }
            }
            viewHolder.summary.setVisibility(View.VISIBLE);
		} else {
			viewHolder.summary.setVisibility(View.GONE);
		}

        // Only a final, paid, online cart gets the order label.
        if (context.isFinal() && !context.isFree() && !context.isOfflineTopupMode()) {
			viewHolder.button1.setText(R.string.shopping_cart_button_order);
		} else {
            viewHolder.button1.setText(R.string.shopping_cart_button_label);
        }

        if (context.isBonusTopupMode()) {
            viewHolder.button2.setVisibility(View.VISIBLE);
            viewHolder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.removeBonusTopup();
                }
            });
        } else {
            viewHolder.button2.setVisibility(View.GONE);
        }
        String message = item.getFooter();
		if (!TextUtils.isEmpty(message)) {
			viewHolder.message.setVisibility(View.VISIBLE);
			viewHolder.message.setText(Html.fromHtml(message));
		} else {
			viewHolder.message.setVisibility(View.GONE);
		}
	}
}
