/*
 * Version 2 of the win-credit detail screen: it gives the base class its view name, version and
 * version name, then builds the view with header, coupon copy and share buttons. The WhatsApp
 * button is wired only when WhatsApp is installed, otherwise hidden with a tracking event.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.RafContext;

public class WinCreditDetail2Fragment extends AbstractWinCreditDetailFragment {

    @Override
    protected String getWinCreditDetailViewName() {
        return "WinCreditDetail";
    }

    @Override
    protected String getWinCreditDetailVersion() {
        return "2";
    }

    @Override
    protected String getWinCreditDetailVersionName() {
        return RafContext.VERSION2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_win_credit_detail2, container);

        super.setRafHeader(view);

        // setCopyCoupon comes from the base class and is applied to the wrapped view.
        setCopyCoupon(view);

        View whatsappView = view.findViewById(R.id.raf_share_via_whatsapp);

        // The layout may lack either share view, so each is wired only when found.
        if (whatsappView != null) {
            if (shareService.isWhatsappInstalled()) {
                whatsappView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks arriving after detach or while the activity finishes are ignored.
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            whatsappShare();
                        }
                    }
                });
            } else {
                // With WhatsApp missing its button is hidden and the tracking event records that
                // it was not shown.
                whatsappView.setVisibility(View.GONE);
                trackingService.event("Nav","InviteWhatsapp","NotInstalled-NotShowed");
            }
        }

        View otherView = view.findViewById(R.id.raf_other_button);

        if (otherView != null) {
            otherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        otherShare();
                    }
                }
            });
        }

        return view;
    }
}
