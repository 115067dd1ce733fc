/*
 * Shows a share prompt tied to a share counter kept in preferences. The view offers only a
 * WhatsApp share when WhatsApp is installed and only a generic share otherwise, and each tap
 * counts a share before sharing. On every resume, once the preferences report the share threshold
 * reached, a dialog unblocks win credit and sends the user home through loadData(false). loadData
 * also sends the user home whenever it is called with rafObtained false.
 */
package com.vellevo.recarga.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellevo.recarga.R;
import com.vellevo.recarga.util.DialogHelper;

public class WinCreditBlockerFragment extends AbstractWinCreditBlockerFragment {

    private LinearLayout shareWhatsApp;
    private LinearLayout shareOther;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // wrapLayout comes from the base fragment and wraps the given layout before the share
        // views are looked up in it.
        View view = super.wrapLayout(inflater, R.layout.activity_win_credit_blocker, container);

        shareWhatsApp = (LinearLayout) view.findViewById(R.id.wincredit_blocker_share_whatsapp);
        shareOther = (LinearLayout) view.findViewById(R.id.wincredit_blocker_share_other);

        setRafHeader(view);


        setupViews();

        return view;
    }

    private void setupViews() {
        // Exactly one of the two share views is visible, chosen by whether WhatsApp is installed.
        if (shareService.isWhatsappInstalled()) {

            shareWhatsApp.setVisibility(View.VISIBLE);
            shareOther.setVisibility(View.GONE);

            shareWhatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click can arrive after the fragment is detached or while the activity
                    // finishes; such clicks neither count nor share.
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        preferencesService.countShare();
                        whatsappShare();
                    }
                }
            });

            // The event name records which variant the user saw.
            eventsService.track("RAF Blocker - View with WhatsApp");


        } else {
            shareWhatsApp.setVisibility(View.GONE);
            shareOther.setVisibility(View.VISIBLE);

            shareOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        preferencesService.countShare();
                        otherShare();
                    }
                }
            });

            eventsService.track("RAF Blocker - View without WhatsApp");

        }
    }

    @Override
    protected void loadData(boolean rafObtained) {
        // Only false triggers navigation; true leaves the screen as it is.
        if (!rafObtained) {

            routerService.startHomeActivity(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, which includes coming back from a share app after a counted
        // share.
        if (preferencesService.hasReachedShareThreshold()) {

            DialogHelper dialogHelper = new DialogHelper(getActivity());

            dialogHelper.getSimpleMessageDialog(
                    getString(R.string.win_credit_raf_comeback_title),
                    getString(R.string.win_credit_raf_unlocked),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // unblock win credit and go back home
                            preferencesService.unblockWinCredit();
                            // Reuses loadData(false) to go home once win credit is unblocked.
                            loadData(false);
                        }
                    }).show();
        }
    }

    /**
     * Type and tracking group names below are handed to the base class.
     */
    @Override
    protected String getRafType() {
        return "blocker";
    }

    @Override
    protected String getTrackingGroupName() {
        return "RAF Blocker";
    }
}
