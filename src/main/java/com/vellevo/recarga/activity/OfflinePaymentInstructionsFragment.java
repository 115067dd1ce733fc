/*
 * Reads an OfflinePayment from the host activity's intent JSON and lays it out: the title, the
 * method's instruction, the amount, the description, and a list of tappable instruction rows. If
 * no payment results, it reports an error and sends the user home. A new payment (EXTRA_IS_NEW)
 * fires the ongoing reminder notification on first creation. Rows copy their value to the
 * clipboard. Share joins the amount and all rows into plain text. Done hands off to the activity's
 * back handling.
 */
package com.vellevo.recarga.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.PaymentInstruction;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.ShareService;

import java.util.ArrayList;
import java.util.List;

/**
 * How to pay an offline payment (boleto, deposit, transfer): what to do, how much, and the data to
 * pay with (a boleto's line, an account). Tapping a line copies its value; the instructions can be
 * shared. The payment comes from the host's intent as JSON under
 * OfflinePaymentInstructionsActivity.EXTRA_ENTITY.
 */
public class OfflinePaymentInstructionsFragment extends AbstractRecargaFragment {

    @Inject
    protected ShareService shareService;
    @Inject
    protected PreferencesService preferencesService;
    @Inject
    protected NotificationService notificationService;

    /**
     * Set in onCreateView and read later by share(). The share listener is attached only after the
     * null check, so share() never runs without a payment.
     */
    private OfflinePayment offlinePayment;

    @Override
    protected String getViewName() {
        return "OfflinePaymentInstructions";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.offline_payments_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_offline_payment_instructions, container);

        Intent intent = getActivity().getIntent();
        // The payment is parsed again from the intent extra each time the view is created, for
        // example after a rotation.
        offlinePayment = preferencesService.fromJson(intent.getStringExtra(OfflinePaymentInstructionsActivity.EXTRA_ENTITY), OfflinePayment.class);

        if (offlinePayment == null) {
            errorService.onError(R.string.error_msg);
            routerService.startHomeActivity(getActivity());
            // Returning the bare wrapper gives the fragment a view while the home screen starts.
            // No listeners are attached, so copy and share are unreachable.
            return view;
        }

        // A null method becomes "", so tracking and the PaymentMethod lookups get a string. A new
        // payment with no method tracks as "New-".
        String method = offlinePayment.getPaymentMethod() != null ? offlinePayment.getPaymentMethod() : "";
        boolean isNew = intent.getBooleanExtra(OfflinePaymentInstructionsActivity.EXTRA_IS_NEW, false);
        trackingService.event("Nav", "OfflinePaymentInstructions", (isNew ? "New-" : "View-") + method);

        // A new payment is pending from now on, which the ongoing notification reminds of; only
        // once, not when the screen is recreated.
        if (isNew && savedInstanceState == null) {
            notificationService.sendOfflinePaymentOnGoingNotification();
        }

        UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.offline_instructions_title), offlinePayment.getTitle());
        UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.offline_instructions_header), PaymentMethod.getInstruction(getActivity(), method));
        // With a raw amount, PaymentMethod builds method-specific wording from the amount and
        // currency. Without one, the payment's preformatted amount is shown as it is.
        String amount = offlinePayment.getAmount() != null
                ? PaymentMethod.getAmountInstructions(getActivity(), method, offlinePayment.getAmount(), offlinePayment.getCurrency())
                : offlinePayment.getFormattedAmount();
        UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.offline_instructions_amount), amount);
        UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.offline_instructions_description), offlinePayment.getDescription());

        List<SimpleItemAdapter.SimpleItem> items = new ArrayList<>();
        // A payment without instruction rows gives an empty adapter rather than a null list.
        if (offlinePayment.getPaymentInstructions() != null) {
            for (final PaymentInstruction instruction : offlinePayment.getPaymentInstructions()) {
                // instruction is final per iteration, so each row's listener copies its own
                // instruction.
                items.add(new SimpleItemAdapter.SimpleItem(instruction.getName(), instruction.getValue(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copy(instruction);
                    }
                }));
            }
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        // Nested scrolling is off because the list sits inside the nested scroll view wrapper from
        // getWrapperLayout, so the outer view scrolls the whole page together.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(new SimpleItemAdapter(getActivity(), items, R.layout.list_item_small));

        view.findViewById(R.id.offline_instructions_share).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        }));

        // Back decides between the previous screen and home (see the activity).
        view.findViewById(R.id.offline_instructions_done).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        }));

        return view;
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    private void copy(PaymentInstruction instruction) {
        // A row without a value has nothing to copy. A detaching fragment is also skipped, because
        // the clipboard and toast need getActivity().
        if (notReadyOrFinishing() || instruction.getValue() == null) {
            return;
        }
        trackingService.event("Nav", "OfflinePaymentInstructions", "Copy-" + instruction.getId());
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The instruction's name becomes the clip label and its value the clip text.
        clipboard.setPrimaryClip(ClipData.newPlainText(instruction.getName(), instruction.getValue()));
        Toast.makeText(getActivity(), R.string.offline_instructions_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares the amount and every instruction line as plain text.
     */
    private void share() {
        trackingService.event("Nav", "OfflinePaymentInstructions", "Share-" + offlinePayment.getPaymentMethod());
        // With amount "10.00" and rows (Bank, 001) and (Note, null), the text becomes
        // "10.00\nBank: 001\nNote\n", and trim removes the last newline. A row without a value
        // shows only its name.
        StringBuilder text = new StringBuilder();
        if (offlinePayment.getFormattedAmount() != null) {
            text.append(offlinePayment.getFormattedAmount()).append('\n');
        }
        if (offlinePayment.getPaymentInstructions() != null) {
            for (PaymentInstruction instruction : offlinePayment.getPaymentInstructions()) {
                text.append(instruction.getName());
                if (instruction.getValue() != null) {
                    text.append(": ").append(instruction.getValue());
                }
                text.append('\n');
            }
        }
        ShareData shareData = new ShareData();
        shareData.setSubject(offlinePayment.getTitle() != null ? offlinePayment.getTitle() : getString(R.string.offline_payments_title));
        shareData.setText(text.toString().trim());
        shareService.otherShare(getActivity(), shareData);
    }
}
