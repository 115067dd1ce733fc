/*
 * Shows a single cart row that opens a dialog for typing a discount coupon, or hides the row when
 * the cart cannot take one. onBindViewHolder reads the cart's modes from ShoppingCartActivity. The
 * click handler builds an AlertDialog whose confirm button stays disabled until the field has
 * text, then passes that text to ShoppingCartActivity.addCoupon. The open, submit and cancel steps
 * are each reported to TrackingService.
 */
package com.vellevo.recarga.widget;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.services.TrackingService;
import com.obvatia.android.services.events.EventsService;
import com.obvatia.android.widgets.RecyclerViewItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.ShoppingCartActivity;
import com.vellevo.recarga.entities.ShoppingCart;

public class ShoppingCartCouponAdapter extends RecyclerViewItemAdapter<ShoppingCart, ShoppingCartCouponViewHolder<ShoppingCart>> {

    /**
     * The hosting activity: it is queried for cart modes on each bind, used to build the dialog,
     * and receives the entered coupon.
     */
    protected ShoppingCartActivity context;

    private final TrackingService trackingService;

    public ShoppingCartCouponAdapter(ShoppingCartActivity context, ShoppingCart item, TrackingService service) {
        super(item);
        this.context = context;
        this.trackingService = service;
    }

    @Override
    public ShoppingCartCouponViewHolder<ShoppingCart> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_list_coupon, parent, false);
        return new ShoppingCartCouponViewHolder<>(view);
    }

    @Override
    public void onBindViewHolder(ShoppingCartCouponViewHolder<ShoppingCart> holder, final ShoppingCart item) {
        // True when the cart carries a new cart with a credit request; that case also hides the
        // coupon row.
        boolean hasNewShoppingCartcCreditRequest = item.getNewShoppingCart() != null && item.getNewShoppingCart().getCreditRequest() != null;

        // case where we should not show coupon layout
        if (context.isBonusTopupMode() || context.isOfflineTopupMode() || context.isFree() || hasCoupon(item)|| hasNewShoppingCartcCreditRequest || context.isDebitCardTopupMode()) {
            holder.couponLayout.setVisibility(View.GONE);
            return;
        }
        holder.couponLayout.setVisibility(View.VISIBLE);
        // A new listener is attached on every bind, so a tap always runs the flow of the latest
        // bind.
        holder.couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.trackAppEvent(new EventsService.Event().withName("Shopping Cart - Click Add Coupon"));
                // The dialog and its layout are built fresh on each tap, so no typed text survives
                // between taps.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shopping_cart_coupon, null);
                alertBuilder.setView(dialogView);
                //noinspection ConstantConditions
                final TextInputLayout coupon = (TextInputLayout) dialogView.findViewById(R.id.discount_coupon);
                alertBuilder.setTitle(R.string.dialog_shopping_cart_coupon_title);
                alertBuilder.setPositiveButton(R.string.simple_dialog_confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again even though confirm is disabled while the field is empty;
                        // with an empty field nothing is submitted or tracked.
                        if (couponNotEmpty(coupon)) {
                            trackingService.event("Nav", "DiscountCouponDialog", "OK");
                            trackingService.trackAppEvent(new EventsService.Event().withName("Shopping Cart - Submit Add Coupon"));
                            context.addCoupon(coupon.getEditText().getText().toString());
                        }
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackingService.event("Nav", "DiscountCouponDialog", "Cancel");
                        trackingService.trackAppEvent(new EventsService.Event().withName("Shopping Cart - Cancel Add Coupon"));
                        dialog.dismiss();
                    }
                });

                // Created before the watcher is attached, so the watcher can reach the positive
                // button through this reference.
                final AlertDialog alertDialog = alertBuilder.create();
                coupon.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit clears any error on the field and enables confirm only while
                        // text is present.
                        coupon.setError(null);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(couponNotEmpty(coupon));
                    }
                });
                // AlertDialog's buttons exist only once the dialog is shown, so confirm is
                // disabled after this call. The dialog therefore opens with confirm off until the
                // user types.
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                alertDialog.setCanceledOnTouchOutside(true);
            }
        });
    }

    /**
     * A null cart counts as having no coupon.
     */
    private boolean hasCoupon(ShoppingCart item) {
        if (item != null) {
            return item.hasCouponItem();
        }
        return false;
    }

    /**
     * A layout without an EditText counts as empty, so confirm stays disabled.
     */
    private boolean couponNotEmpty(TextInputLayout coupon) {
        return coupon.getEditText() != null && !TextUtils.isEmpty(coupon.getEditText().getText());
    }
}
