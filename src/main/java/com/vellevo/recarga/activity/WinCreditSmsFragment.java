/*
 * Lets the user pick phone contacts and invite them by SMS. onCreate reads the receipt-flow flag
 * and invite source from the intent, with arguments taking precedence. onActivityCreated can fetch
 * the referral context to fill a header and show a confirmation dialog, both driven by intent
 * extras. The fragment registers itself as the invite callback, so the contact list calls
 * invite(contacts) with the selection. Contacts come from get(), and the send button label follows
 * the selection count through syncTitle.
 */
package com.vellevo.recarga.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.services.ShareService;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class WinCreditSmsFragment extends ContactsListFragment implements ShareService.InviteCallback {

    /**
     * These keys name intent extras that onActivityCreated reads to decide whether to show the
     * header and the dialog and what text they use.
     */
    public static final String RAF_HEADER = "com.vellevo.recarga.RafHeader";
    public static final String RAF_DIALOG = "com.vellevo.recarga.RafDialog";
    public static final String RAF_DIALOG_MESSAGE_AUTO_INVITE = "com.vellevo.recarga.RafDialogAutoInvite";
    public static final String RAF_DIALOG_TITLE = "com.vellevo.recarga.RafDialogTitle";
    public static final String RAF_DIALOG_MESSAGE = "com.vellevo.recarga.RafDialogMessage";
    public static final String RAF_DIALOG_OK = "com.vellevo.recarga.RafDialogOk";
    public static final String RAF_DIALOG_CANCEL = "com.vellevo.recarga.RafDialogCancel";
    @Inject
    ShareService shareService;
    /**
     * The send button's label inside the menu action view; it stays null until onCreateOptionsMenu
     * finds it.
     */
    private TextView sendView;
    /**
     * Passed to shareContactsWithPhone with each invite; may be null if neither the intent nor the
     * arguments supply it.
     */
    private String source;
    /**
     * When true, getViewName returns null instead of the list's view name.
     */
    private boolean receiptFlow;

    public WinCreditSmsFragment() {
        // Registered in the constructor so the callback exists before any lifecycle method of the
        // parent list runs.
        setInviteCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiptFlow = getActivity().getIntent().getBooleanExtra("com.vellevo.recarga.ReceiptFlow", false);
        if (getArguments() != null) {
            // The intent value is read first and passed as the default, so an argument overrides
            // it only when that key is present.
            receiptFlow = getArguments().getBoolean("com.vellevo.recarga.ReceiptFlow", receiptFlow);
        }

        source = getActivity().getIntent().getStringExtra("com.vellevo.recarga.RafSource");
        // Arguments override the intent only with a non-empty value: intent "raf" plus an empty
        // argument string keeps "raf".
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("com.vellevo.recarga.RafSource"))) {
            source = getArguments().getString("com.vellevo.recarga.RafSource");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the header if it exists
        final View winCreditView = getActivity().findViewById(R.id.win_credit_header);
        if (winCreditView != null) {
            // The header starts hidden and is shown again only once the referral context arrives
            // and the RAF_HEADER extra is true.
            winCreditView.setVisibility(View.GONE);
        }

        final boolean header = getActivity().getIntent().getBooleanExtra(RAF_HEADER, false);
        final boolean dialog = getActivity().getIntent().getBooleanExtra(RAF_DIALOG, false);

        // The context is fetched only when the header or the dialog was asked for; otherwise the
        // screen shows just the contact list.
        if (header || dialog) {
            shareService.getContext("").then(new DoneCallback<RafContext>() {
                @Override
                public void onDone(final RafContext context) {
                    // The callback arrives asynchronously, so the fragment may be detached by
                    // then; the UI work and tracking are skipped in that case.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        userService.postReferralTracking(new NewReferralTracking(context, "sms"));

                        if (winCreditView != null && header) {
                            winCreditView.setVisibility(View.VISIBLE);
                            TextView subtitleView = (TextView) getActivity().findViewById(R.id.win_credit_header_subtitle);
                            if (subtitleView != null) {
                                // A null subtitle hides the view; otherwise it is rendered as
                                // HTML.
                                if (context.getSubtitle() != null) {
                                    subtitleView.setText(Html.fromHtml(context.getSubtitle()));
                                    subtitleView.setVisibility(View.VISIBLE);
                                } else {
                                    subtitleView.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (dialog) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            String rafDialogTitle = getActivity().getIntent().getStringExtra(RAF_DIALOG_TITLE);
                            // Only a missing extra falls back to the context title; an empty extra
                            // string blocks the fallback, so the dialog has no title.
                            if (rafDialogTitle == null) {
                                rafDialogTitle = context.getTitle();
                            }
                            if (!TextUtils.isEmpty(rafDialogTitle)) {
                                builder.setTitle(Html.fromHtml(rafDialogTitle));
                            }

                            String rafDialogMessage = getActivity().getIntent().getStringExtra(RAF_DIALOG_MESSAGE);
                            if (rafDialogMessage == null) {
                                rafDialogMessage = context.getSubtitle();
                            }
                            if (!TextUtils.isEmpty(rafDialogMessage)) {
                                builder.setMessage(Html.fromHtml(rafDialogMessage));
                            }

                            // Without auto-invite the positive button has a null listener, which
                            // only closes the dialog.
                            DialogInterface.OnClickListener onClickListener = null;
                            boolean rafDialogAutoInvite = getActivity().getIntent().getBooleanExtra(RAF_DIALOG_MESSAGE_AUTO_INVITE, false);
                            if (rafDialogAutoInvite) {
                                onClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        trackingService.event("Nav", "SmsDialog", "Yes");
                                        invite();
                                    }
                                };
                            }

                            String rafDialogOk = getActivity().getIntent().getStringExtra(RAF_DIALOG_OK);
                            builder.setPositiveButton(TextUtils.isEmpty(rafDialogOk) ? getString(R.string.yes) : rafDialogOk, onClickListener);

                            String rafDialogNok = getActivity().getIntent().getStringExtra(RAF_DIALOG_CANCEL);
                            // Declining logs the choice and finishes the whole activity, not just
                            // the dialog.
                            builder.setNegativeButton(TextUtils.isEmpty(rafDialogNok) ? getString(R.string.no) : rafDialogNok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    trackingService.event("Nav", "SmsDialog", "No");
                                    // Dismiss the dialog too
                                    getActivity().finish();
                                }
                            });

                            // Not cancelable, so back or an outside touch cannot close it; the
                            // user must press one of the two buttons.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        // Failures go to errorService only while the fragment is still attached.
                        errorService.onFail(result);
                    }
                }
            });
        }
    }

    @Override
    public Promise<Void, Throwable, Void> invite(final List<Contact> contacts) {
        // Logs the number of selected contacts as the event value, then a separate unique-invite
        // event.
        trackingService.event("Nav", "InviteSmsSelected", "Click", ((Integer) contacts.size()).longValue());
        trackingService.event("Nav", "InviteUnique", "Click");
        // The application context is taken before the async share, so the toast does not depend on
        // the activity still being alive when the share finishes.
        final Context context = getActivity().getApplicationContext();
        // The promise returned by then(...) is handed back to the caller, so a failed share
        // reaches it and no toast is shown.
        return shareService.shareContactsWithPhone(contacts, source).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.wincredit_contacts_invited_message, Toast.LENGTH_LONG).show();
                    }
                };

                if (getView() != null) {
                    // The toast waits 500 ms per contact, capped at 12 contacts: 3 contacts wait
                    // 1500 ms, 20 contacts wait 6000 ms; with no view it shows at once.
                    getView().postDelayed(r, Math.min(12, contacts.size()) * 500);
                } else {
                    r.run();
                }
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.win_credit_contact_list_fragment;
    }

    @Override
    public Promise<List<Contact>, Throwable, Void> get() {
        return shareService.getContactsWithPhone();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_send);
        if (item != null && item.getActionView() != null) {
            sendView = (TextView) item.getActionView().findViewById(R.id.action_invite_text);
        }
        // sendView is looked up before sync() is called, because syncTitle leaves the label alone
        // while sendView is null.
        sync();
    }

    @Override
    protected void syncTitle(boolean selectAll, int selectedCount) {
        super.syncTitle(selectAll, selectedCount);
        if (sendView != null) {
            sendView.setText(getString(R.string.send_selected_text, selectedCount));
            // The send button is disabled when nothing is selected; for example 4 selected gives
            // the formatted label with 4 and an enabled button.
            sendView.setEnabled(selectedCount == 0 ? false : true);
        }
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.wincredit_detail_sms_text);
    }

    @Override
    public CharSequence getActionBarSubtitle(Context context) {
        return context.getString(R.string.win_credit_contact_list_sms);
    }

    @Override
    public CharSequence getActionBarTitle(Context context, boolean selectAll, int selectedCount) {
        return null;
    }

    @Override
    protected String getViewName() {
        // In the receipt flow no view name is returned.
        return receiptFlow ? null : "WinCreditSmsList";
    }

}
