/*
 * Reads the request's ShareData from the arguments, shows its text and offers two share buttons.
 * Without data it reports an error and goes home. The request code is stamped on the ShareData
 * before any share, so ShareService.otherShare receives it with the data. Each share path first
 * tracks an event and posts a stats key. The WhatsApp path builds its own send intent and falls
 * back to the generic share when no activity can take it.
 */
package com.vellevo.recarga.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.services.ShareService;

/**
 * Last step of a credit request: the request the server created, and the ways to send it to
 * whoever should pay (WhatsApp when installed, or any app through the system chooser). The
 * request arrives as JSON under ShareData's class name in the arguments.
 */
public class CreditRequestShareFragment extends AbstractRecargaFragment {

    /**
     * The chooser's result comes back under this code.
     */
    private static final int SHARE_REQUEST_CODE = 126;

    @Inject
    ShareService shareService;

    /**
     * Set in onCreateView. While it is null no click handler is installed, so neither share method
     * runs with it unset.
     */
    private ShareData shareData;

    @Override
    protected String getViewName() {
        return "CreditRequestShare";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.request_credit_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_credit_request_share, container);

        // A missing Bundle gives null directly. Otherwise the value is whatever fromJson returns
        // for the stored string.
        shareData = getArguments() != null
                ? preferencesService.fromJson(getArguments().getString(ShareData.class.getName()), ShareData.class) : null;
        if (shareData == null) {
            errorService.onError(R.string.error_msg);
            home();
            // The view is still returned so the fragment has a layout while home() navigates away.
            return view;
        }
        shareData.setRequestCode(SHARE_REQUEST_CODE);

        UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.credit_request_share_text), shareData.getText());

        View whatsapp = view.findViewById(R.id.credit_request_share_whatsapp);
        // When WhatsApp is not installed its button is removed from the layout, leaving only the
        // generic share.
        if (shareService.isWhatsappInstalled()) {
            whatsapp.setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    whatsappShare();
                }
            }));
        } else {
            whatsapp.setVisibility(View.GONE);
        }

        view.findViewById(R.id.credit_request_share_other).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingService.event("Nav", "RequestCreditShare", "Other");
                userService.postStats("request-credit-share-other");
                shareService.otherShare(getActivity(), shareData);
            }
        }));

        return view;
    }

    private void whatsappShare() {
        trackingService.event("Nav", "RequestCreditShare", "Whatsapp");
        userService.postStats("request-credit-share-whatsapp");
        // A null text becomes empty, and the URL is appended only when the text does not already
        // contain it. For example, text "Pay me" with URL U gives "Pay me U", while text that
        // already contains U is sent as is. The trim below drops the leading space left when the
        // text was empty.
        String text = shareData.getText() != null ? shareData.getText() : "";
        if (shareData.getUrl() != null && !text.contains(shareData.getUrl())) {
            text = text + " " + shareData.getUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Setting the package sends the intent straight to WhatsApp instead of showing a chooser.
        intent.setPackage(shareService.getPackageName("whatsapp"));
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            shareService.otherShare(getActivity(), shareData);
        }
    }
}
