/*
 * Shows the outcome of a placed order: the order arrives as JSON in an intent extra, and one of
 * five status panels is filled in and made visible. handleIntent parses the order in onCreate and
 * onNewIntent and stores it in the order field that loadData and getActivityName read. loadData
 * runs from onResume once an order is present. If parsing fails or yields null, the error is
 * reported and the user is routed to the home activity. The injected preferencesService both
 * decodes the JSON and supplies the user's e-mail shown in the panel texts.
 */
package com.ixdelio.android.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ixdelio.android.lib.entities.Order;
import com.ixdelio.android.lib.services.PreferencesService;

import java.util.Locale;

import javax.inject.Inject;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class ReceiptActivity extends AbstractActivity
{
    @Inject
    public PreferencesService preferencesService;

    /**
     * Holds the order parsed by the latest handleIntent call; it stays null when decoding yields
     * nothing, and in that case onResume skips loadData.
     */
    public Order order;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixdelio_activity_receipt);
        // Parsing runs right after the layout is set, so the order field is filled before the
        // first onResume reads it.
        handleIntent(getIntent());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.receipt_header);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The panels are rebuilt on every resume that has an order. onResume follows onNewIntent,
        // so an order delivered by a new intent is shown without extra work.
        if (order != null)
        {
            loadData();
        }
    }

    /**
     * Toggles five panels by an exact, case-sensitive match of the order status against completed,
     * failed, pending, fraud_control and offline. The matching panel becomes visible and its texts
     * are filled, and every other panel is set GONE, so a status outside these five leaves all
     * panels hidden. It expects a non-null order, which onResume checks.
     */
    public void loadData()
    {
        // The panels are looked up afresh on each call, so a repeated resume resets their
        // visibility from the current status.
        View receiptCompleted = findViewById(R.id.receipt_completed);
        View receiptFailed = findViewById(R.id.receipt_failed);
        View receiptFraudControl = findViewById(R.id.receipt_fraud_control);
        View receiptPending = findViewById(R.id.receipt_pending);
        View receiptOffline = findViewById(R.id.receipt_offline);

        if (order.getStatus().equals("completed"))
        {
            receiptCompleted.setVisibility(View.VISIBLE);
            TextView receiptCompletedText1 = (TextView) receiptCompleted.findViewById(R.id.receipt_completed_text1);
            receiptCompletedText1.setText(getString(R.string.receipt_completed_texto1, preferencesService.getEmail()));
            TextView receiptCompletedText2 = (TextView) receiptCompleted.findViewById(R.id.receipt_completed_text2);
            // Html.fromHtml turns the formatted string into styled text with links, and
            // LinkMovementMethod on the next line makes those links respond to taps; without it
            // they would render but do nothing.
            receiptCompletedText2.setText(Html.fromHtml(getString(R.string.receipt_completed_texto2, getString(R.string.url_my_coupons))));
            receiptCompletedText2.setMovementMethod(LinkMovementMethod.getInstance());
            TextView receiptCompletedText3 = (TextView) receiptCompleted.findViewById(R.id.receipt_completed_text3);
            // The same receipt_texto3 footer, built from the FAQ and contact URLs, is placed in
            // each of the five panels.
            receiptCompletedText3.setText(Html.fromHtml(getString(R.string.receipt_texto3, getString(R.string.url_about_faqs), getString(R.string.url_about_contact))));
            receiptCompletedText3.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            receiptCompleted.setVisibility(View.GONE);
        }

        if (order.getStatus().equals("failed"))
        {
            receiptFailed.setVisibility(View.VISIBLE);
            TextView receiptFailedText3 = (TextView) receiptFailed.findViewById(R.id.receipt_failed_text3);
            receiptFailedText3.setText(getString(R.string.receipt_failed_texto3, preferencesService.getEmail()));
            TextView receiptFailedText6 = (TextView) receiptFailed.findViewById(R.id.receipt_failed_text6);
            receiptFailedText6.setText(Html.fromHtml(getString(R.string.receipt_texto3, getString(R.string.url_about_faqs), getString(R.string.url_about_contact))));
            receiptFailedText6.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            receiptFailed.setVisibility(View.GONE);
        }

        if (order.getStatus().equals("pending"))
        {
            receiptPending.setVisibility(View.VISIBLE);
            TextView receiptPendingText1 = (TextView) receiptPending.findViewById(R.id.receipt_pending_text1);
            receiptPendingText1.setText(getString(R.string.receipt_pending_texto1, preferencesService.getEmail()));
            TextView receiptPendingText5 = (TextView) receiptPending.findViewById(R.id.receipt_pending_text5);
            // The e-mail is passed as the first format argument and the coupons URL as the second,
            // so the string resource must use its placeholders in that order.
            receiptPendingText5.setText(Html.fromHtml(getString(R.string.receipt_pending_texto5, preferencesService.getEmail(), getString(R.string.url_my_coupons))));
            receiptPendingText5.setMovementMethod(LinkMovementMethod.getInstance());
            TextView receiptPendingText6 = (TextView) receiptPending.findViewById(R.id.receipt_pending_text6);
            receiptPendingText6.setText(Html.fromHtml(getString(R.string.receipt_texto3, getString(R.string.url_about_faqs), getString(R.string.url_about_contact))));
            receiptPendingText6.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            receiptPending.setVisibility(View.GONE);
        }

        if (order.getStatus().equals("fraud_control"))
        {
            receiptFraudControl.setVisibility(View.VISIBLE);
            TextView receiptFraudControlText1 = (TextView) receiptFraudControl.findViewById(R.id.receipt_fraud_control_text1);
            receiptFraudControlText1.setText(getString(R.string.receipt_fraud_control_texto1, preferencesService.getEmail()));
            TextView receiptFraudControlText2 = (TextView) receiptFraudControl.findViewById(R.id.receipt_fraud_control_text2);
            receiptFraudControlText2.setText(Html.fromHtml(getString(R.string.receipt_fraud_control_texto2, getString(R.string.url_my_coupons))));
            receiptFraudControlText2.setMovementMethod(LinkMovementMethod.getInstance());
            TextView receiptFraudControlText3 = (TextView) receiptFraudControl.findViewById(R.id.receipt_fraud_control_text3);
            receiptFraudControlText3.setText(Html.fromHtml(getString(R.string.receipt_texto3, getString(R.string.url_about_faqs), getString(R.string.url_about_contact))));
            receiptFraudControlText3.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            receiptFraudControl.setVisibility(View.GONE);
        }

        if (order.getStatus().equals("offline"))
        {
            receiptOffline.setVisibility(View.VISIBLE);
            TextView receiptOfflineText10 = (TextView) receiptOffline.findViewById(R.id.receipt_offline_text10);
            receiptOfflineText10.setText(Html.fromHtml(getString(R.string.receipt_offline_texto10, preferencesService.getEmail(), getString(R.string.url_my_coupons))));
            receiptOfflineText10.setMovementMethod(LinkMovementMethod.getInstance());
            TextView receiptOfflineText4 = (TextView) receiptOffline.findViewById(R.id.receipt_offline_text4);
            receiptOfflineText4.setText(Html.fromHtml(getString(R.string.receipt_offline_texto4, preferencesService.getEmail(), getString(R.string.url_my_coupons))));

            TextView receiptOfflineText11 = (TextView) receiptOffline.findViewById(R.id.receipt_offline_text11);
            receiptOfflineText11.setText(Html.fromHtml(getString(R.string.receipt_texto3, getString(R.string.url_about_faqs), getString(R.string.url_about_contact))));
            receiptOfflineText11.setMovementMethod(LinkMovementMethod.getInstance());

            TextView receiptOfflineText8 = (TextView) receiptOffline.findViewById(R.id.receipt_offline_text8);
            receiptOfflineText8.setText(Html.fromHtml(getString(R.string.receipt_offline_texto8, preferencesService.getEmail())));
            receiptOfflineText8.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            receiptOffline.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        handleIntent(intent);
    }

    /**
     * Decodes the order from the extra keyed by Order's fully qualified class name. A null result
     * is turned into an exception, so it takes the same error path as a parsing failure.
     */
    private void handleIntent(Intent intent)
    {
        try
        {
            order = preferencesService.fromJson(intent.getStringExtra(Order.class.getName()), Order.class);
            if (order == null)
            {
                // The null case is tracked before throwing, so it can be told apart from other
                // failures in the tracking data.
                trackingService.error("Order == null", ReceiptActivity.class.getName());
                throw new Exception(getString(R.string.error_msg));
            }
        }
        catch (Exception e)
        {
            // always runs the callback whether error handling resolves or rejects, so the user is
            // sent home after any failure here.
            errorService.onError(e)
                    .always(new AlwaysCallback<Void, Throwable>()
                    {
                        @Override
                        public void onAlways(Promise.State state, Void resolved, Throwable rejected)
                        {
                            routerService.startHomeActivity(ReceiptActivity.this);
                        }
                    });
        }
    }

    @Override
    protected String getActivityName()
    {
        // Builds a screen name by upper-casing the first letter of the status: completed gives
        // ReceiptCompleted and fraud_control gives ReceiptFraud_control. A null order, or a status
        // of one character or fewer, gives plain Receipt.
        return (order != null && order.getStatus().length() > 1) ? "Receipt" + order.getStatus().toUpperCase(Locale.US).charAt(0) + order.getStatus().substring(1) : "Receipt";
    }

    @Override
    protected void home()
    {
        // The home action is delegated to the base class's up() rather than to its own home
        // handling.
        super.up();
    }
}
