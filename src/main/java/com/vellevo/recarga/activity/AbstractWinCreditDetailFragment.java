/*
 * Every step that needs the referral context goes through withRafContext, which asks UserService
 * for the context of getRafType, keeps the first non-null result, and afterwards hands it back at
 * once. Subclasses supply the view name and version strings used in tracking, and call
 * setRafHeader, setCopyCoupon and the channel methods from their own views. Each channel logs to
 * both trackingService and eventsService, and after a send, trackShare posts a referral record for
 * each context method whose id matches the channel. A direct share named in the arguments runs on
 * the first onResume only.
 */
package com.vellevo.recarga.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.obvatia.android.services.events.EventsService;
import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import org.jdeferred.DoneCallback;

/**
 * Base of the invite-friends screens: the referral header, the coupon with its copy button, and
 * one share action per channel. Each action is tracked, then handed to the channel's app. The
 * screen reads its source, a package to share with at once, the tabs flag and the receipt flag
 * from its arguments, falling back to the activity's intent.
 */
public abstract class AbstractWinCreditDetailFragment extends AbstractRecargaFragment {

    /**
     * The share channels a referral can come from, by the names the server gives them.
     */
    public static final String[] RAF_SHARE_SERVICES = {"whatsapp", "facebook", "fmessenger", "gmail", "twitter", "sms", "other"};

    /**
     * These keys are read from both the arguments and the intent; EXTRA_RAF_SOURCE is also written
     * into the SMS screen's intent.
     */
    private static final String EXTRA_RAF_SOURCE = "com.vellevo.recarga.RafSource";
    private static final String EXTRA_RAF_SHARE_PACKAGE_NAME = "com.vellevo.recarga.RafSharePackageName";
    private static final String EXTRA_USE_TABS = "com.vellevo.recarga.UseTabs";

    /**
     * Request code for the SMS invite screen that smsShare starts.
     */
    private static final int SMS_REQUEST_CODE = 2;

    @Inject
    protected ShareService shareService;

    @Inject
    protected RecargaEventsService eventsService;

    /**
     * Stays null until the first non-null context arrives while the screen is ready; it is not
     * saved with the instance state, so a recreated screen fetches it again.
     */
    private RafContext rafContext;

    private String source;
    /**
     * A package to share with straight away; read only on first creation and cleared by onResume
     * before use.
     */
    private String sharePackageName;
    private boolean useTabs;
    private boolean receiptFlow;

    /**
     * The screen's name for tracking; getViewName returns it too.
     */
    protected abstract String getWinCreditDetailViewName();

    /**
     * Sent as the "Version-" label of the Nav event in onCreate.
     */
    protected abstract String getWinCreditDetailVersion();

    /**
     * Sent as the Version property of the view event in onCreate.
     */
    protected abstract String getWinCreditDetailVersionName();

    /**
     * The referral context type this screen shows ("" is the default one).
     */
    protected String getRafType() {
        return "";
    }

    /**
     * Prefix of every eventsService name in this class, as in "RAF - Click Copy".
     */
    protected String getTrackingGroupName() {
        return "RAF";
    }

    @Override
    protected String getViewName() {
        return getWinCreditDetailViewName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Missing arguments become an empty Bundle so that each read falls back to the intent
        // extra; a key present in the arguments wins over the intent.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        source = args.getString(EXTRA_RAF_SOURCE, intent.getStringExtra(EXTRA_RAF_SOURCE));
        useTabs = args.getBoolean(EXTRA_USE_TABS, intent.getBooleanExtra(EXTRA_USE_TABS, false));
        receiptFlow = args.getBoolean(ReceiptFragment.RECEIPT_FLOW, intent.getBooleanExtra(ReceiptFragment.RECEIPT_FLOW, false));
        // The direct share runs once, not again when the screen is recreated.
        if (savedInstanceState == null) {
            sharePackageName = args.getString(EXTRA_RAF_SHARE_PACKAGE_NAME, intent.getStringExtra(EXTRA_RAF_SHARE_PACKAGE_NAME));
        }

        // String.valueOf sends the text "null" as Source when no source was given.
        trackingService.event("Nav", getWinCreditDetailViewName(), "Version-" + getWinCreditDetailVersion());
        eventsService.track(new EventsService.Event(getTrackingGroupName() + " - View")
                .withProperty("Version", getWinCreditDetailVersionName())
                .withProperty("Source", String.valueOf(source)));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(sharePackageName)) {
            String packageName = sharePackageName;
            // Cleared before sharing, so coming back from the other app, which resumes this screen
            // again, does not repeat the share.
            sharePackageName = null;
            // WhatsApp has its own flow in ShareService; any other package goes through share with
            // channel "Package" and the method that getShareMethod maps it to.
            if (packageName.equals(shareService.getPackageName("whatsapp"))) {
                whatsappShare();
            } else {
                share(packageName, "Package", getShareMethod(packageName));
            }
        }
    }

    @Override
    protected boolean showTabs() {
        return useTabs;
    }

    /**
     * Fills the header with the referral context's title and subtitle once it is loaded.
     */
    protected void setRafHeader(final View view) {
        withRafContext(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext raf) {
                UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.raf_header_title), raf.getTitle());
                UIUtils.setHtmlTextOrHide((TextView) view.findViewById(R.id.raf_header_subtitle), raf.getSubtitle());
            }
        });
    }

    /**
     * Shows the user's referral coupon; its button copies the coupon to the clipboard.
     */
    protected void setCopyCoupon(final View view) {
        final TextView couponView = (TextView) view.findViewById(R.id.raf_coupon);
        final View copyButton = view.findViewById(R.id.raf_copy_coupon);
        // Layouts without the coupon view or the copy button skip the coupon entirely.
        if (couponView == null || copyButton == null) {
            return;
        }
        withRafContext(new DoneCallback<RafContext>() {
            @Override
            public void onDone(final RafContext raf) {
                // With no coupon, both views are hidden and no click listener is set.
                if (TextUtils.isEmpty(raf.getCoupon())) {
                    couponView.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    return;
                }
                couponView.setText(raf.getCoupon());
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click after the screen has stopped being ready does nothing.
                        if (notReadyOrFinishing()) return;
                        trackingService.event("Nav", "InviteCopy", "Click");
                        eventsService.track(getTrackingGroupName() + " - Click Copy");
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The coupon is both the clip's label and its text.
                        clipboard.setPrimaryClip(ClipData.newPlainText(raf.getCoupon(), raf.getCoupon()));
                        Toast.makeText(getActivity(), R.string.wincredit_contacts_text_copied, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    protected void whatsappShare() {
        trackingService.event("Nav", "InviteWhatsapp", "Click");
        trackingService.event("Nav", "InviteUnique", "Click");
        eventsService.track(getTrackingGroupName() + " - Click WhatsApp");
        shareService.whatsappShare(getActivity());
    }

    protected void facebookShare() {
        share(shareService.getPackageName("facebook"), "Facebook", "facebook");
    }

    protected void facebookMessengerShare() {
        share(shareService.getPackageName("fmessenger"), "FacebookMessenger", "fmessenger");
    }

    protected void gmailShare() {
        share(shareService.getPackageName("gmail"), "Gmail", "gmail");
    }

    protected void twitterShare() {
        share(shareService.getPackageName("twitter"), "Twitter", "twitter");
    }

    /**
     * Opens the contacts screen to invite friends by SMS.
     */
    protected void smsShare() {
        trackingService.event("Nav", "InviteSmsFrom", "Click");
        eventsService.track(getTrackingGroupName() + " - Click SMS");
        Intent intent = new Intent(getActivity(), WinCreditSmsActivity.class);
        // The SMS screen receives "raf" as its source when none was given, plus the receipt flag
        // read in onCreate.
        intent.putExtra(EXTRA_RAF_SOURCE, source != null ? source : "raf");
        intent.putExtra(ReceiptFragment.RECEIPT_FLOW, receiptFlow);
        startActivityForResult(intent, SMS_REQUEST_CODE);
    }

    /**
     * The system chooser with the invitation.
     */
    protected void otherShare() {
        trackingService.event("Nav", "InviteOther", "Click");
        trackingService.event("Nav", "InviteUnique", "Click");
        eventsService.track(getTrackingGroupName() + " - Click Other");
        // The events above are logged at once; the chooser opens only once the context is
        // available.
        withRafContext(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext raf) {
                shareService.otherShare(getActivity(), getShareData(raf));
                trackShare(raf, "other");
            }
        });
    }

    /**
     * Sends the invitation to one app. When that app cannot take it, the system chooser opens
     * instead.
     */
    private void share(final String packageName, String channel, final String method) {
        trackingService.event("Nav", "Invite" + channel, "Click");
        trackingService.event("Nav", "InviteUnique", "Click");
        eventsService.track(getTrackingGroupName() + " - Click " + channel);
        withRafContext(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext raf) {
                ShareData shareData = getShareData(raf);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The intent targets this one package; if that package has no activity for
                // ACTION_SEND with text/plain, startActivity throws ActivityNotFoundException and
                // the chooser opens with the same subject and text.
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, shareData.getText());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    shareService.otherShare(getActivity(), shareData);
                }
                // Runs whichever way the invitation went out, so a fallback to the chooser is
                // still tracked under the requested method.
                trackShare(raf, method);
            }
        });
    }

    private String getShareMethod(String packageName) {
        // Maps a package back to its service name: a package equal to getPackageName("gmail")
        // yields "gmail". An unknown package comes back as is, and trackShare then matches only a
        // context method whose id is that package name.
        for (String service : RAF_SHARE_SERVICES) {
            if (packageName.equals(shareService.getPackageName(service))) {
                return service;
            }
        }
        return packageName;
    }

    private ShareData getShareData(RafContext raf) {
        ShareData shareData = new ShareData();
        shareData.setSubject(raf.getTitle());
        // A null coupon goes into the share text as an empty string.
        shareData.setText(getString(R.string.wincredit_share_text, raf.getCoupon() != null ? raf.getCoupon() : ""));
        return shareData;
    }

    private void trackShare(RafContext raf, String method) {
        // With no methods nothing is posted; a method id listed twice is posted twice.
        if (raf.getMethods() != null) {
            for (RafContext.Method rafMethod : raf.getMethods()) {
                if (method.equals(rafMethod.getId())) {
                    userService.postReferralTracking(new NewReferralTracking(rafMethod));
                }
            }
        }
    }

    /**
     * Runs the callback with the screen's referral context while the screen is still shown; the
     * context is loaded once.
     */
    private void withRafContext(final DoneCallback<RafContext> callback) {
        // A cached context runs the callback at once on the calling thread; otherwise the callback
        // runs later, when the fetch resolves.
        if (rafContext != null) {
            callback.onDone(rafContext);
            return;
        }
        // Calls made before the first result each start their own fetch; each callback gets its
        // own result, and the last one to arrive is the one kept.
        userService.getRafContext(getRafType()).then(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext result) {
                // A null result, or one arriving after the screen has stopped being ready, is
                // dropped: the callback does not run and nothing is cached, so the next call
                // fetches again. Failures go to errorService.
                if (result != null && !notReadyOrFinishing()) {
                    rafContext = result;
                    callback.onDone(result);
                }
            }
        }, errorService);
    }
}
