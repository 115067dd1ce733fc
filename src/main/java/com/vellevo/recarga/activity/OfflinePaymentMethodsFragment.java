/*
 * Shows the offline payment methods for one country in a list and sends a tapped method on to the
 * intermediaries screen. onCreateView finds the header views and builds the adapter, wrapping it
 * in a one-section adapter when a header resource is set. Only then does it attach the header
 * click and call loadData, which need those fields. The country comes from the shopping cart JSON
 * in the activity intent, else from preferences, and feeds two independent promises: one fills the
 * list, the other fills or hides the header text. setTrackingName and setHeaderResourceId must be
 * called before the view is created for the header and the "View" event to use them.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.services.AbstractService;
import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.OfflinePaymentOptions;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.widget.PaymentMethodsAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;

/**
 * Fragment for displaying offline payment methods. It can be subclassed for
 * different activities.
 */
public class OfflinePaymentMethodsFragment extends AbstractRecargaFragment implements RecyclerViewArrayAdapter.OnItemClickListener<PaymentMethod> {

    /**
     * Injected by the generated inject adapter before the supertype's members; supplies both the
     * method list and the header texts.
     */
    @Inject
    protected ContextService contextService;

    /**
     * Parses the intent JSON, gives the fallback country code and holds the flag for the one-time
     * pending payments alert.
     */
    @Inject
    protected PreferencesService preferencesService;

    /**
     * Created in onCreateView; loadData later replaces the contents of its item list in place.
     */
    protected PaymentMethodsAdapter paymentMethodsAdapter;
    /**
     * Null until getShoppingCart parses it; while it stays null, each call to getShoppingCart
     * reads the intent again.
     */
    protected ShoppingCart shoppingCart;

    /**
     * Name used when tracking the view and clicks on offline payment methods
     */
    private String trackingName = "OfflinePaymentMethods";

    /**
     * Null or 0 both mean no section header. It is read only in onCreateView.
     */
    private Integer headerResourceId;

    /**
     * Header for text above the offline payment methods
     */
    private LinearLayout methodsHeader;
    /**
     * Filled from the header texts callback; its parent methodsHeader is hidden instead when no
     * text comes back.
     */
    private TextView methodsText;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle state) {
        View view = super.wrapLayout(inf, R.layout.activity_offline_payment_methods, parent);

        UIUtils.setupUI(getActivity(), view);

        // These must be assigned before setListeners and loadData, which dereference them.
        methodsHeader = (LinearLayout) view.findViewById(R.id.offline_methods_header);
        methodsText = (TextView) view.findViewById(R.id.offline_methods_text);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        paymentMethodsAdapter = new PaymentMethodsAdapter(recyclerView.getContext());
        paymentMethodsAdapter.setOnItemClickListener(this);

        // With a resource id of 0 or none set, the plain adapter is used and no section title
        // appears.
        if (headerResourceId != null && headerResourceId != 0) {
            List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
            // Section at position 0, so the title is drawn before the first payment method.
            sections.add(new SimpleSectionedAdapter.Section(0, getString(headerResourceId)));

            SimpleSectionedAdapter simpleSectionedAdapter = new SimpleSectionedAdapter(getActivity(), paymentMethodsAdapter);
            simpleSectionedAdapter.setSections(sections);

            // The RecyclerView shows the wrapper, but clicks and item updates still go through
            // paymentMethodsAdapter.
            recyclerView.setAdapter(simpleSectionedAdapter);
        } else {
            recyclerView.setAdapter(paymentMethodsAdapter);
        }

        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        // Analytics
        trackNavEvent(trackingName, "View");

        // Listeners and data loading come last because they use the views and adapter set up
        // above.
        setListeners();
        loadData();
        return view;
    }

    /**
     * Reads the shopping cart from the activity intent on first use; on failure
     * the error is reported and the home screen is opened
     */
    private ShoppingCart getShoppingCart() {

        if (shoppingCart == null) {
            try {
                // The cart arrives as JSON in an intent extra keyed by the ShoppingCart class's
                // full name.
                shoppingCart = preferencesService.fromJson(getActivity().getIntent().getStringExtra(ShoppingCart.class.getName()), ShoppingCart.class);

            } catch (Exception e) {

                // shoppingCart stays null here, so this call returns null and loadData falls back
                // to the preferences country code.
                errorService.onError(e).always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                        routerService.startHomeActivity(getActivity());
                    }
                });
            }
        }

        return shoppingCart;
    }


    private void setListeners() {
        // Tapping anywhere on the header opens WebViewActivity on a fixed page.
        methodsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.setData(Uri.parse("https://payments.example/webview/wallet"));
                getActivity().startActivity(intent);
            }
        });
    }

    protected void trackNavEvent(String category, String action) {
        // Every event is filed under "Nav", with trackingName as category, e.g. ("Nav",
        // "OfflinePaymentMethods", "Click-BOLETO_BANCARIO").
        trackingService.event("Nav", category, action);
    }

    private void loadData() {

        String countryCode;

        // When the first call succeeds, the second getShoppingCart call returns the cached cart
        // without parsing again.
        if (getShoppingCart() != null) {
            countryCode = getShoppingCart().getNewShoppingCart().getCountryCode();
        } else {
            countryCode = preferencesService.getCountryCode();

        }

        // The method list and the header text are requested separately, so either callback may run
        // first.
        getPaymentMethods(countryCode).then(new DoneCallback<List<PaymentMethod>>() {
            @Override
            public void onDone(List<PaymentMethod> paymentMethods) {

                // The adapter's own list is cleared and refilled rather than replaced, then the
                // adapter is told to redraw.
                List<PaymentMethod> items = paymentMethodsAdapter.getItems();
                items.clear();
                for (PaymentMethod paymentMethod : paymentMethods) {
                    items.add(paymentMethod);
                }

                paymentMethodsAdapter.notifyDataSetChanged();
            }
        });

        getHeaderText(countryCode).then(new DoneCallback<OfflinePaymentOptions.OfflinePaymentTexts>() {

            @Override
            public void onDone(OfflinePaymentOptions.OfflinePaymentTexts offlinePaymentTexts) {
                // The header is hidden when no texts come back or the header text is empty.
                // Otherwise the text is filled in with the learn-more label and rendered as HTML.
                // Nothing is done when the fragment is no longer ready.
                if (notReadyOrFinishing()) {
                    return;
                }
                if (offlinePaymentTexts != null && !TextUtils.isEmpty(offlinePaymentTexts.getMethodsHeader())) {
                    // The format string gets the header text first and the learn-more label
                    // second; the result is rendered as HTML.
                    String text = String.format(getString(R.string.offline_payment_header), offlinePaymentTexts.getMethodsHeader(), getString(R.string.button_learn_more));
                    methodsText.setText(Html.fromHtml(text));

                } else {

                    hideHeader();
                }
            }
        });


    }

    /**
     * GONE also removes the header's space from the layout.
     */
    private void hideHeader() {
        methodsHeader.setVisibility(View.GONE);
    }

    @Override
    protected String getViewName() {
        return "OfflinePaymentMethods";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.offline_payments_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    /**
     * Takes effect for the "View" event only if set before onCreateView; later values apply to
     * click events.
     */
    public void setTrackingName(String trackingName) {
        this.trackingName = trackingName;
    }

    /**
     * Sets the section header shown above the offline payment methods
     */
    public void setHeaderResourceId(int headerResourceId) {
        // Boxed into the Integer field; must be set before onCreateView to affect the list.
        this.headerResourceId = headerResourceId;
    }

    /**
     * Opens the offline payment intermediaries for the chosen method; for boleto,
     * first warns once about pending offline payments
     */
    @Override
    public void onItemClick(View view, final PaymentMethod pm) {

        trackNavEvent(trackingName, "Click-" + pm.getId());

        // The alert path needs both the preference flag and the method id "BOLETO_BANCARIO"; any
        // other id goes straight to the intermediaries.
        if (preferencesService.showPendingPaymentsAlert() && pm.getId().equals("BOLETO_BANCARIO")) {

            // Pending payments are fetched with the LOCAL strategy; a failure is handed to
            // errorService and nothing is opened.
            userService.getPendingOfflinePayments(AbstractService.Strategy.LOCAL).then(new DoneCallback<List<OfflinePayment>>() {
                @Override
                public void onDone(List<OfflinePayment> offlinePayments) {
                    // The promise can resolve after the fragment has gone, so its activity is not
                    // touched then.
                    if (notReadyOrFinishing()) {
                        return;
                    }
                    // An empty list skips the dialog.
                    if (offlinePayments.size() > 0) {

                        // The first button continues with the chosen method and cart; the second
                        // opens the pending payments list instead.
                        new DialogHelper(getActivity()).getSimpleMessageDialog(getText(R.string.offline_payment_methods_alert_pending_title),
                                getText(R.string.offline_payment_methods_alert_pending_message),
                                getText(R.string.offline_payment_methods_alert_pending_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        routerService.startOfflinePaymentIntermediariesActivity(getActivity(), pm, getShoppingCart());
                                    }
                                }, getText(R.string.offline_payment_methods_alert_pending_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                routerService.startPendingOfflinePaymentsActivity(getActivity());
                            }
                        }).show();

                        // Disabled as soon as the dialog is shown, whichever button is pressed, so
                        // the warning appears once.
                        preferencesService.disablePendingPaymentsAlert();

                    } else {
                        routerService.startOfflinePaymentIntermediariesActivity(getActivity(), pm, getShoppingCart());
                    }
                }
            }, errorService);
        } else {
            routerService.startOfflinePaymentIntermediariesActivity(getActivity(), pm, getShoppingCart());
        }

    }

    /**
     * Gets the payment methods available for the given country
     */
    protected Promise<List<PaymentMethod>, Throwable, Void> getPaymentMethods(String countryCode) {

        // Protected hook, so a subclass can supply a different method list for the country.
        return contextService.getPaymentMethods(countryCode);
    }

    protected Promise<OfflinePaymentOptions.OfflinePaymentTexts, Throwable, Void> getHeaderText(String countryCode) {

        // Protected hook for the header texts; a null result hides the header.
        return contextService.getOfflinePaymentTexts(countryCode);
    }
}
