/*
 * Shows the invite-a-friend screen as a list of share options under one section header.
 * onCreateView wraps the detail layout, sets up the header and coupon parts and prepares the
 * RecyclerView. onResume then calls loadData, which builds the options from which apps are
 * installed, network state and two A/B flags, and sets a fresh sectioned adapter. Each option's
 * click handler checks that the fragment is still attached before it shares.
 */
package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvatia.android.widgets.SimpleItemAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.widget.DividerItemDecoration;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class WinCreditDetailFragment extends AbstractWinCreditDetailFragment {
    /**
     * Assigned in onCreateView and read by loadData; loadData runs only from onResume, which comes
     * after view creation, so it is set by then.
     */
    RecyclerView recyclerView;

    /**
     * The view name, version and version name below are fixed values returned to the abstract
     * parent.
     */
    @Override
    protected String getWinCreditDetailViewName() {
        return "WinCreditDetail";
    }

    @Override
    protected String getWinCreditDetailVersion() {
        return "3";
    }

    @Override
    protected String getWinCreditDetailVersionName() {
        return RafContext.VERSION3;
    }

    @Override
    protected int getWrapperLayout() {
        return R.layout.layout_nested_scroll_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_win_credit_detail, container);
        setRafHeader(view);
        setCopyCoupon(view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, new int[]{0}, true));
        // Turns off nested scrolling for the list, so it does not send its own scroll events to a
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume runs each install and flag check again, so the options match
        // apps added or removed while the screen was in the background.
        loadData();
    }

    private void loadData() {

        // Items are shown in insertion order, so the order of the add calls below is the order on
        // screen.
        List<SimpleItemAdapter.SimpleItem> items = new ArrayList<>();

        // Two layouts: with WhatsApp installed the list stays short (WhatsApp first), otherwise it
        // offers SMS, Facebook and the other installed apps.
        if (shareService.isWhatsappInstalled()) {
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_whatsapp, getString(R.string.wincredit_detail_whatsapp_text), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click handler repeats this guard so nothing starts once the fragment
                    // is detached or its activity is finishing, when getActivity() may be null.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        whatsappShare();
                    }
                }
            }));

            // The RAFCopy flag picks the second entry: a Facebook option when it is on, a WhatsApp
            // group option when it is off.
            if (preferencesService.abTest("RAFCopy")) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_facebook, getString(R.string.wincredit_detail_facebook_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            facebookShare();
                        }
                    }
                }));
            } else {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_whatsapp, getString(R.string.wincredit_detail_whatsapp_group_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            // The group option logs two tracking events and then shares through
                            // shareService directly, not through the parent's whatsappShare.
                            trackingService.event("Nav", "InviteWhatsapp", "Group");
                            trackingService.event("Nav", "InviteUnique", "Click");
                            shareService.whatsappShare(getActivity());
                        }
                    }
                }));
            }

            if (shareService.isGmailInstalled()) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_gmail, getString(R.string.wincredit_detail_gmail_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            gmailShare();
                        }
                    }
                }));
            }
        } else {
            // SMS is offered only in the non-WhatsApp branch, and only when the device has network
            // and the RAFSms flag is on.
            if (userService.hasNetwork() && preferencesService.abTest("RAFSms")) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_sms, getString(R.string.wincredit_detail_sms_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            trackingService.event("Nav", "InviteSmsFrom", "Click");
                            Intent it = new Intent(getActivity(), WinCreditSmsActivity.class);
                            it.putExtra("com.vellevo.recarga.RafSource", "raf");
                            // Started on the host activity with request code 2, so the result goes
                            // to the activity's onActivityResult rather than to this fragment; the
                            // RafSource extra becomes WinCreditSmsFragment's source.
                            getActivity().startActivityForResult(it, 2);
                        }
                    }
                }));
            }

            // In this branch Facebook is always added, whatever apps are installed.
            items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_facebook, getString(R.string.wincredit_detail_facebook_text), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        facebookShare();
                    }
                }
            }));

            if (shareService.isFacebookMessengerInstalled()) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_face_msg, getString(R.string.wincredit_detail_facebook_messenger_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            facebookMessengerShare();
                        }
                    }
                }));
            }

            if (shareService.isGmailInstalled()) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_gmail, getString(R.string.wincredit_detail_gmail_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            gmailShare();
                        }
                    }
                }));
            }

            if (shareService.isTwitterInstalled()) {
                items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_twitter, getString(R.string.wincredit_detail_twitter_text), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            twitterShare();
                        }
                    }
                }));
            }
        }

        // The catch-all option is added in both branches and always last, so the list has at least
        // one item.
        items.add(new SimpleItemAdapter.SimpleItem(R.drawable.ic_share_more, getString(R.string.wincredit_detail_other_text), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    otherShare();
                }
            }
        }));

        SimpleItemAdapter adapter = new SimpleItemAdapter(getActivity(), items, R.layout.list_item_small);
        List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
        // One section starting at position 0 puts a single title above all items; for example
        // WhatsApp installed, RAFCopy off and no Gmail gives title, WhatsApp, WhatsApp group,
        // other.
        sections.add(new SimpleSectionedAdapter.Section(0, getActivity().getString(R.string.receipt_new_raf_code_title)));
        SimpleSectionedAdapter simpleSectionedAdapter = new SimpleSectionedAdapter(getActivity(), adapter);
        simpleSectionedAdapter.setSections(sections);
        // A new adapter replaces the old one on each resume rather than updating it in place.
        recyclerView.setAdapter(simpleSectionedAdapter);

    }


}
