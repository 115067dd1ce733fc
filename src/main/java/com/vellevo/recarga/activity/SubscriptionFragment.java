/*
 * Shows one subscription supplied by the hosting SubscriptionActivity and lets the user cancel it.
 * onAttach copies the subscription into a field. onCreateView, which the fragment lifecycle runs
 * afterwards, reads that field to fill in the product icon, the optional credit card line, the
 * price, the period and the next renewal date. The cancel button opens a yes/no dialog. Confirming
 * starts progress and calls userService.cancelSubscription; on success it goes home, and on
 * failure it stops progress and passes the error to errorService.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CreditCard;
import com.vellevo.recarga.entities.Subscription;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SubscriptionFragment extends AbstractRecargaFragment {

    @Inject
    UserService userService;
    @Inject
    ErrorService errorService;
    @Inject
    PreferencesService preferencesService;
    @Inject
    ImageLoader imageLoader;

    /**
     * Set in onAttach from the host activity and read by onCreateView and the cancel callback, so
     * it must be non-null before the view is built.
     */
    private Subscription subscription;

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.wrapLayout(inflater, R.layout.activity_subscription, container);

        // product is used below without a null check, so a subscription with no product fails
        // here.
        Subscription.Product product = subscription.getProduct();

        final NetworkImageView subscriptionIcon = (NetworkImageView) v.findViewById(R.id.subscription_icon);
        String icon = product.getIcon();
        // The icon loads only for a non-empty absolute URI, meaning one with a scheme; a relative
        // value such as "icons/a.png" is not absolute, so the view is hidden instead.
        if (!TextUtils.isEmpty(icon) && Uri.parse(icon).isAbsolute()) {
            subscriptionIcon.setImageUrl(icon, imageLoader);
            subscriptionIcon.setVisibility(View.VISIBLE);
        } else {
            subscriptionIcon.setVisibility(View.GONE);
        }

        final View creditCardContainer = v.findViewById(R.id.subscription_credit_card);
        CreditCard creditCard = subscription.getCreditcard();
        // With a card, the line shows the name followed by the last four digits in parentheses:
        // name X and last4 1234 give "X (1234)". Without a card, the whole block is hidden.
        if (creditCard != null) {
            creditCardContainer.setVisibility(View.VISIBLE);
            final TextView details = (TextView) v.findViewById(R.id.subscription_credit_card_details);
            details.setText(creditCard.getName() + " (" + creditCard.getLast4() + ")");
        } else {
            creditCardContainer.setVisibility(View.GONE);
        }

        TextView txtView;

        txtView = (TextView) v.findViewById(R.id.subscription_price_details);
        txtView.setText(subscription.getPrice());

        txtView = (TextView) v.findViewById(R.id.subscription_subscription_period_details);
        txtView.setText(product.getSubscriptionPeriod());

        txtView = (TextView) v.findViewById(R.id.subscription_next_renewal_date_details);
        txtView.setText(subscription.getNextRenewalDate());

        // The listener's View parameter shadows the fragment's root view v; this listener only
        // builds and shows the dialog.
        v.findViewById(R.id.subscription_button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // On success, control passes to home(); on failure, progress is
                                // stopped before errorService reports the throwable.
                                startProgress();
                                userService
                                    .cancelSubscription(subscription)
                                    .then(new DoneCallback<Void>() {
                                        @Override
                                        public void onDone(Void result) {
                                            home();
                                        }
                                    }, new FailCallback<Throwable>() {
                                        @Override
                                        public void onFail(Throwable throwable) {
                                            stopProgress();
                                            errorService.onFail(throwable);
                                        }
                                    });
                            }

                        });

                // Declining only dismisses the dialog and leaves the subscription untouched.
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

                builder.setTitle(R.string.subscription_dialog_cancel_title);
                builder.setMessage(R.string.subscription_dialog_cancel_message);

                builder.show();
            }

        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a SubscriptionActivity; onAttach
        // precedes onCreateView, so the field is ready when the view is built.
        this.subscription = ((SubscriptionActivity)activity).getSubscription();
    }

    @Override
    protected String getViewName() {
        return "SubscriptionProduct";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.subscriptions_header);
    }
}
