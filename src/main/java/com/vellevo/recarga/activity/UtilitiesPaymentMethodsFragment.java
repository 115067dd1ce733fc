/*
 * Shows the utilities payment screen: a list of three entry points (barcode scan, manual code
 * entry, reminders), an optional card for repaying the last stored utility cart, and links to
 * supported utilities and to terms and conditions. onCreateView builds the views and stores
 * reuseView. onResume then calls loadData, which reads the last cart from preferences into
 * lastShoppingCart and shows or hides that card, so the card is refreshed each time the screen
 * resumes. A click on the card sends the stored cart through postLastShoppingCart and opens the
 * resulting cart. Click handlers log to both trackingService and eventsService before navigating.
 */
package com.vellevo.recarga.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.MessagesContext;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PermissionsService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.DialogHelper;
import com.vellevo.recarga.util.IntentIntegrator;
import com.vellevo.recarga.util.Utils;
import com.vellevo.recarga.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;

/**
 * Class that lets you get a list of the different payment methods
 * that will lead us to reuse or ask about a payment method.
 */
public class UtilitiesPaymentMethodsFragment extends AbstractRecargaFragment {

    /**
     * Filled by the injection adapter before the fragment is used; contextService is also handed
     * to IntentIntegrator for scanning.
     */
    @Inject ContextService contextService;
    @Inject PermissionsService permissionsService;
    @Inject RecargaEventsService eventsService;

    /**
     * Set in onCreateView and read by loadData and hideReuse, which run from onResume after the
     * view exists.
     */
    private View reuseView;
    /**
     * Reloaded on every resume by loadData; postLastShoppingCart reads it, so a tap posts whatever
     * cart was loaded most recently.
     */
    private ShoppingCart lastShoppingCart;

    @Override
    protected String getViewName() {
        return "UtilitiesPaymentMethods";
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.utilities_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        Bundle savedInstanceState
    ) {
        final View rootView = super.wrapLayout(inflater, R.layout.activity_utilities_payment_methods, container);

        // Init reuse view
        reuseView = rootView.findViewById(R.id.utilities_reuse);
        reuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler returns early when notReadyOrFinishing reports that the
                // fragment cannot act, so a late tap does no tracking or navigation.
                if (notReadyOrFinishing()) return;

                trackingService.event(
                    "Nav",
                    "UtilitiesPaymentMethodsReuse",
                    "Click"
                );

                eventsService.track("UtilitiesPaymentMethods - Click Retry Bill");

                postLastShoppingCart();
            }
        });
        // Init list
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Item order matters: the divider decoration below skips positions 0 and 2, which are the
        // scan and reminders items in the order they are added here.
        final List<SimpleItemAdapter.SimpleItem> itemList = new ArrayList<>();
        itemList.add(new SimpleItemAdapter.SimpleItem(
            R.drawable.ic_barcode_scanner_white_36dp,
            R.color.primary_text,
            getString(R.string.utilities_scan_code_text),
            null,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notReadyOrFinishing()) return;
                    // Asks for the camera permission first. The scan flow starts only when the
                    // promise resolves to GRANTED; any other state leaves the screen as is, and a
                    // rejection goes to errorService.
                    permissionsService.hasPermissions(getActivity(), true, new String[]{Manifest.permission.CAMERA})
                            .then(new DoneCallback<PermissionsService.PermissionState>() {
                                @Override
                                public void onDone(PermissionsService.PermissionState result) {
                                    if (result == PermissionsService.PermissionState.GRANTED) {
                                        startBarCodeScanFlow();
                                    }
                                }
                            }, errorService);
                }
            }
        ));
        itemList.add(new SimpleItemAdapter.SimpleItem(
                R.drawable.ic_input_white_36dp,
                R.color.primary_text,
                getString(R.string.utilities_manual_code_text),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notReadyOrFinishing()) return;
                        trackingService.event(
                                "Nav",
                                "UtilitiesPaymentMethodsManual",
                                "Click"
                        );
                        eventsService.track("UtilitiesPaymentMethods - Click Manual Input");
                        routerService.startUtilityActivity(getActivity());
                    }
                }
        ));
        itemList.add(new SimpleItemAdapter.SimpleItem(
                R.drawable.ic_reminder_36dp,
                getString(R.string.utilities_reminders_text),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notReadyOrFinishing()) return;
                        trackingService.event(
                                "Nav",
                                "UtilitiesPaymentMethodsReminders",
                                "Click"
                        );
                        eventsService.track("UtilitiesPaymentMethods - Click Reminders");
                        routerService.startUtilityRemindersActivity(getActivity());
                    }
                }
        ));
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
            getActivity(),
            1,
            true
        );
        // These positions refer to itemList order, so inserting or reordering items changes which
        // rows lose their divider.
        dividerItemDecoration.setIgnored(0, true);
        dividerItemDecoration.setIgnored(2, true);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(new SimpleItemAdapter(getActivity(), itemList));

        // Get data
        contextService
            .getMessagesContext()
            .then(new DoneCallback<MessagesContext>() {
                @Override
                public void onDone(MessagesContext result) {
                   // Runs when the messages context arrives. The terms text is replaced only when
                   // a non-empty message exists; otherwise the layout's own text stays.
                   final TextView tcTextView = (TextView) rootView.findViewById(R.id.terms_and_conditions_text);
                   final MessagesContext.TermsAndConditions tc = result.getTermsAndConditions();
                    if (tc != null && !TextUtils.isEmpty(tc.getMessage())) {
                        tcTextView.setText(tc.getMessage());
                    }
                }
            }, errorService);

        // Init action listeners
        rootView.findViewById(R.id.utilities_methods_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header and the full-list link both open the same supported utilities screen.
                routerService.startSupportedUtilitiesActivity(getActivity());
            }
        });

        rootView.findViewById(R.id.utilities_full_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routerService.startSupportedUtilitiesActivity(getActivity());
            }
        });

        rootView.findViewById(R.id.utilities_terms_and_conditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTermsAndConditionsFragment();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on resume, rather than only in onCreateView, lets the reuse card reflect any
        // change to the stored cart since the last resume.
        loadData();
    }

    /**
     * Sets the reuse card's state in three cases. A stored utility cart with the
     * ReuseLastNewShoppingCart test on and a non-null first item fills and shows the card. A
     * utility cart with the test off, or with a null first item, hides the card and deletes the
     * stored cart. No cart, or a non-utility cart, hides the card but keeps whatever is stored.
     */
    private void loadData() {
        lastShoppingCart = preferencesService.getLastNewShoppingCart();

        if (this.lastShoppingCart != null && lastShoppingCart.isUtility()) {
            if (preferencesService.abTest("ReuseLastNewShoppingCart")) {
                reuseView.setVisibility(View.VISIBLE);

                // Configure view
                final ShoppingCart.Item item = this.lastShoppingCart.getItems().get(0);
                if (item != null) {
                    trackingService.event(
                        "Nav",
                        "UtilitiesPaymentMethodsReuse",
                        "View"
                    );
                    // Title
                    final TextView titleView = (TextView) reuseView.findViewById(android.R.id.title);
                    // Title, description and amount are each set only when non-empty, so empty
                    // fields keep the layout's defaults; the description is parsed as HTML.
                    if (!TextUtils.isEmpty(item.getTitle())) {
                        titleView.setText(item.getTitle());
                    }
                    // Description
                    final TextView summaryView = (TextView) reuseView.findViewById(android.R.id.summary);
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        summaryView.setText(Html.fromHtml(item.getDescription()));
                    }
                    // Amount
                    final TextView contentView = (TextView) reuseView.findViewById(android.R.id.content);
                    if (!TextUtils.isEmpty(item.getAmount())) {
                        final String text = item.getAmount();
                        contentView.setText(text);
                    }
                    // Hiding any unnecessary elements for list item view
                    reuseView.findViewById(android.R.id.icon).setVisibility(View.GONE);
                    reuseView.findViewById(android.R.id.hint).setVisibility(View.GONE);
                    reuseView.findViewById(android.R.id.button1).setVisibility(View.GONE);
                    reuseView.findViewById(android.R.id.button2).setVisibility(View.GONE);
                    reuseView.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
                }
                else {
                    hideReuse(true);
                }
            }
            else {
                hideReuse(true);
            }
        } else {
            hideReuse(false);
        }
    }

    /**
     * Always hides the card. The flag decides whether the stored cart is also removed from
     * preferences, which keeps later resumes from offering it again.
     */
    private void hideReuse(boolean clearLastNewShoppingCart) {
        reuseView.setVisibility(View.GONE);
        if (clearLastNewShoppingCart) {
            preferencesService.removeLastNewShoppingCart();
        }
    }

    /**
     * Reached only after camera permission is granted. When Utils.hasBarcodeScanner is true, a
     * help dialog with an example image is shown and scanning starts from the dialog's button;
     * otherwise scanning starts at once without the dialog.
     */
    private void startBarCodeScanFlow() {
        trackingService.event(
                "Nav",
                "UtilitiesPaymentMethodsScan",
                "Click"
        );

        eventsService.track("UtilitiesPaymentMethods - Click Scan Barcode");
        final String title = getString(R.string.utility_scan_help_dialog_title);
        final String text = getString(R.string.utility_scan_help_dialog_body);
        if (Utils.hasBarcodeScanner(getActivity())) {
            new DialogHelper(getActivity()).showHelpDialogWithImage(
                    title,
                    R.drawable.utilities_example_scan,
                    text,
                    "BarCodeScanHelpDialog",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startBarCodeScanActivity();
                        }
                    },
                    3
                    );
        }
        else {
            startBarCodeScanActivity();
        }
    }

    private void startBarCodeScanActivity() {
        // Builds a new IntentIntegrator for each scan, passing the fragment's activity and
        // services, and starts it.
        new IntentIntegrator(
            getActivity(),
            this.preferencesService,
            this.contextService,
            this.errorService
        )
        .initiateScan();
    }

    private void startTermsAndConditionsFragment() {
        // Replaces the content frame with the terms fragment and adds the step to the back stack,
        // so that fragment's confirm button can pop back to this screen instead of finishing the
        // activity.
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new UtilitiesTermsAndConditionsFragment());
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commit();
    }

    private void postLastShoppingCart() {
        // Returns before showing progress when no cart is loaded or the cart has no new-cart
        // payload to send.
        if (this.lastShoppingCart == null || this.lastShoppingCart.getNewShoppingCart() == null) return;

        startProgress();

        // Posts the stored payload and, on success, opens the shopping cart screen with the cart
        // returned by the call rather than the stored one; failures go to errorService.
        userService.postShoppingCart(this.lastShoppingCart.getNewShoppingCart())
                .then(new DoneCallback<ShoppingCart>() {
                    @Override
                    public void onDone(ShoppingCart result) {
                        routerService.startShoppingCartActivity(getActivity(), result);
                    }
                }, errorService);
    }
}
