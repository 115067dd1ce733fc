/*
 * Builds and launches share intents and SMS invitations, and reads the device's contacts. Referral
 * flows first load the referral context through UserService.getRafContext, then build the
 * invitation text with buildRafText and, where the context lists a matching method, post a
 * referral tracking. Contact reads run on background threads through the AndroidDeferredManager
 * and resolve with lists of Contact built from Contacts provider cursors. WhatsApp invitations are
 * launched with REQUEST_CODE_WHATSAPP, and the activity must pass its results to onActivityResult
 * for the return to be tracked.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.AbstractRecargaActivity;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.NewReferralTracking;
import com.vellevo.recarga.entities.RafContext;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.entities.ShareInfo;
import com.vellevo.recarga.util.SharedUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * Sharing (referral links, receipts, waiting lists) through Android intents and SMS, and the
 * device's contacts from the Contacts provider.
 */
@Singleton
public class ShareService {

    /**
     * The referral context types the app keeps: the default one and the WinCredit blocker's.
     */
    public static final String[] RAF_CONTEXT_TYPES = {"", "blocker"};

    /**
     * The code onActivityResult matches to tell a WhatsApp return apart from other results.
     */
    private static final int REQUEST_CODE_WHATSAPP = 127;
    /**
     * Base of the invitation link; buildRafText adds the coupon and campaign parameters to it.
     */
    private static final String SHARE_URL = "http://topup.example/share";

    /**
     * Package names used both by the isInstalled checks below and by the PACKAGES map.
     */
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String GMAIL_PACKAGE = "com.google.android.gm";
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * Share methods, as links name them, to the packages of their apps.
     */
    private static final Map<String, String> PACKAGES = new HashMap<>();

    static {
        // Keys are lower case because getPackageName lowercases the method before the lookup.
        PACKAGES.put("whatsapp", WHATSAPP_PACKAGE);
        PACKAGES.put("gmail", GMAIL_PACKAGE);
        PACKAGES.put("twitter", TWITTER_PACKAGE);
        PACKAGES.put("fmessenger", FACEBOOK_MESSENGER_PACKAGE);
        // Both "fmessenger" and "messenger" lead to the same Messenger package.
        PACKAGES.put("messenger", FACEBOOK_MESSENGER_PACKAGE);
        PACKAGES.put("facebook", FACEBOOK_PACKAGE);
    }

    /**
     * A screen that lists contacts and invites the chosen ones.
     */
    public interface InviteCallback {
        /**
         * Resolves with the contacts the screen shows.
         */
        Promise<List<Contact>, Throwable, Void> get();

        /**
         * Resolves once the chosen contacts have been invited.
         */
        Promise<Void, Throwable, Void> invite(List<Contact> contacts);
    }

    private final Context context;
    private final UserService userService;
    private final TrackingService trackingService;
    private final AndroidDeferredManager deferredManager;

    @Inject
    public ShareService(Context context, UserService userService, TrackingService trackingService,
                        AndroidDeferredManager deferredManager) {
        this.context = context;
        this.userService = userService;
        this.trackingService = trackingService;
        this.deferredManager = deferredManager;
    }

    /**
     * Goes through UserService's one-argument form, which uses the LOCAL_OR_REMOTE strategy.
     */
    public Promise<RafContext, Throwable, Void> getContext(String type) {
        return userService.getRafContext(type);
    }

    public SharedUri buildSharedUri(Uri uri) {
        return new SharedUri(uri, context);
    }

    /**
     * The package of the app behind a share method ("whatsapp" gives "com.whatsapp"), or null.
     */
    public String getPackageName(String method) {
        // Locale.US keeps the lowercasing independent of the device language, so "WhatsApp" maps
        // to "whatsapp" everywhere; an unknown method also gives null.
        return method == null ? null : PACKAGES.get(method.toLowerCase(Locale.US));
    }

    public boolean isWhatsappInstalled() {
        return isInstalled(WHATSAPP_PACKAGE);
    }

    public boolean isGmailInstalled() {
        return isInstalled(GMAIL_PACKAGE);
    }

    public boolean isTwitterInstalled() {
        return isInstalled(TWITTER_PACKAGE);
    }

    public boolean isFacebookMessengerInstalled() {
        return isInstalled(FACEBOOK_MESSENGER_PACKAGE);
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not on the device,
            // which is the only way this reports false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**************************************************************
     CONTACTS
     **************************************************************/

    public Promise<List<Contact>, Throwable, Void> getContactsWithPhone() {
        // Each contact appears once, with its first number in the query's order.
        return getContactsWithPhone(false);
    }

    /**
     * Contacts with a phone number, by name. With allNumbers every number of a contact is listed,
     * the ones after the first marked secondary; otherwise each contact appears once. Read off the
     * main thread.
     */
    public Promise<List<Contact>, Throwable, Void> getContactsWithPhone(final boolean allNumbers) {
        // The callable runs on a background thread; an exception thrown by the query rejects the
        // promise instead of reaching the caller.
        return deferredManager.when(new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() {
                return queryContactsWithPhone(allNumbers);
            }
        });
    }

    /**
     * The contacts that have the given email address.
     */
    public Promise<List<Contact>, Throwable, Void> getContactsWithEmail(final String email) {
        return deferredManager.when(new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() {
                return queryContactsWithEmail(email);
            }
        });
    }

    /**
     * One row per phone number. Rows come sorted by localized name, and within a name the
     * super-primary number first, so the row that marks a contact as seen is its default number
     * where one is set.
     */
    private List<Contact> queryContactsWithPhone(boolean allNumbers) {
        List<Contact> contacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                        ContactsContract.CommonDataKinds.Phone.STARRED,
                        ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
                        ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY},
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC, "
                        + ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
        // The provider can return null; the caller then gets an empty list.
        if (cursor == null) {
            return contacts;
        }
        try {
            // Contact ids already listed; the first row of each id is the primary entry.
            Set<Long> seen = new HashSet<>();
            // Initial of the previous listed row, used to mark where each letter section begins.
            String lastInitial = null;
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                String number = cursor.getString(2);
                // Skipped before the contact is marked seen, so a contact whose first row has no
                // number takes its first non-empty one as primary.
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                // Set.add returns false for an id already seen, which makes this row a secondary
                // number.
                boolean secondary = !seen.add(contactId);
                if (secondary && !allNumbers) {
                    continue;
                }
                Contact contact = new Contact(cursor.getString(1));
                contact.setPhone(number);
                contact.setPhotoUri(cursor.getString(3));
                contact.setStarred(cursor.getInt(4) != 0);
                // Any contact count above zero counts as frequent.
                contact.setFrequent(cursor.getInt(5) > 0);
                contact.setLastTimeContacted(cursor.getLong(6));
                // getTypeLabel gives the localized type name, such as the label for TYPE_MOBILE,
                // or the custom LABEL when the type is custom.
                contact.setPhoneType(ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        context.getResources(), cursor.getInt(7), cursor.getString(8)).toString());
                String lookupKey = cursor.getString(9);
                contact.setAndroidLookupKey(lookupKey);
                contact.setLookupUri(ContactsContract.Contacts.getLookupUri(contactId, lookupKey));
                contact.setSecondary(secondary);
                // First character upper-cased in the device locale; an empty name gives "" so it
                // never throws.
                String initial = TextUtils.isEmpty(contact.getName()) ? "" : contact.getName().substring(0, 1).toUpperCase(Locale.getDefault());
                // Example: Ana, Alberto, Bruno gives true, false, true. A secondary row is never
                // first, yet it still updates lastInitial.
                contact.setSectionFirst(!secondary && !initial.equals(lastInitial));
                lastInitial = initial;
                contacts.add(contact);
            }
        } finally {
            // Closed in finally, so a failure in the loop does not leak the cursor.
            cursor.close();
        }
        return contacts;
    }

    /**
     * Selection argument with ?, so the email is bound as a value; only exact address matches come
     * back.
     */
    private List<Contact> queryContactsWithEmail(String email) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI},
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{email}, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                // Built from display name and address, the two first columns.
                Contact contact = new Contact(cursor.getString(0), cursor.getString(1));
                contact.setPhotoUri(cursor.getString(2));
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**************************************************************
     SHARING
     **************************************************************/

    /**
     * Texts the referral invitation to each contact's phone by SMS, then reports the share.
     */
    public Promise<Void, Throwable, Void> shareContactsWithPhone(final List<Contact> contacts, final String source) {
        // The referral context loads first; if it fails, the promise rejects and no SMS is sent.
        return getContext("").then(new DonePipe<RafContext, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(final RafContext rafContext) {
                return deferredManager.when(new Callable<Void>() {
                    @Override
                    public Void call() {
                        SmsManager smsManager = SmsManager.getDefault();
                        // divideMessage splits the text into parts that each fit one SMS; the same
                        // parts go to every contact.
                        ArrayList<String> parts = smsManager.divideMessage(buildRafText(rafContext, "sms"));
                        int sent = 0;
                        for (Contact contact : contacts) {
                            if (!TextUtils.isEmpty(contact.getPhone())) {
                                // No sent or delivery intents, so the count is of messages handed
                                // to SmsManager, not of messages delivered.
                                smsManager.sendMultipartTextMessage(contact.getPhone(), null, parts, null, null);
                                sent++;
                            }
                        }
                        // Example: three contacts with one lacking a phone send two SMS and log
                        // the value 2.
                        trackingService.event("Nav", "InviteSms", source, (long) sent);
                        // The tracking is posted only when the context lists a method with id
                        // "sms".
                        RafContext.Method method = findMethod(rafContext, "sms");
                        if (method != null) {
                            userService.postReferralTracking(new NewReferralTracking(method, sent));
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Opens WhatsApp with the referral invitation.
     */
    public void whatsappShare(final Activity activity) {
        // Only a done callback: if the context fails to load, WhatsApp is not opened.
        getContext("").done(new DoneCallback<RafContext>() {
            @Override
            public void onDone(RafContext rafContext) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(WHATSAPP_PACKAGE);
                intent.putExtra(Intent.EXTRA_TEXT, buildRafText(rafContext, "whatsapp"));
                // Started for a result so onActivityResult can count the return.
                activity.startActivityForResult(intent, REQUEST_CODE_WHATSAPP);
            }
        });
    }

    public void otherShare(Activity activity, ShareInfo shareInfo) {
        otherShare(activity, shareInfo.getShareData());
    }

    /**
     * The system chooser with the text and link; its result comes back under the data's request
     * code.
     */
    public void otherShare(Activity activity, ShareData shareData) {
        // A null text is treated as empty so the contains check cannot throw.
        String text = shareData.getText() != null ? shareData.getText() : "";
        if (!TextUtils.isEmpty(shareData.getUrl()) && !text.contains(shareData.getUrl())) {
            // Example: text "Hi" and url U give "Hi U"; an empty text gives just U; a text that
            // already holds U stays as it is.
            text = TextUtils.isEmpty(text) ? shareData.getUrl() : text + " " + shareData.getUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The request code comes from the ShareData, so the caller can tell which share returned.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)),
                shareData.getRequestCode());
    }

    /**
     * A WhatsApp invitation counts as shared once WhatsApp returns.
     */
    public void onActivityResult(AbstractRecargaActivity activity, int requestCode, int resultCode, Intent data) {
        // Any result code counts, since WhatsApp's return does not say whether the message went
        // out.
        if (requestCode == REQUEST_CODE_WHATSAPP) {
            trackingService.event("Nav", "InviteWhatsapp", "Return");
            getContext("").done(new DoneCallback<RafContext>() {
                @Override
                public void onDone(RafContext rafContext) {
                    RafContext.Method method = findMethod(rafContext, "whatsapp");
                    if (method != null) {
                        userService.postReferralTracking(new NewReferralTracking(method));
                    }
                }
            });
        }
    }

    /**
     * The invitation with the referral coupon and a link that carries it.
     */
    private String buildRafText(RafContext rafContext, String medium) {
        // A missing context or coupon gives an empty coupon rather than a null in the text.
        String coupon = rafContext != null && rafContext.getCoupon() != null ? rafContext.getCoupon() : "";
        // appendQueryParameter encodes each value. Example: coupon C and medium "sms" give
        // discount_coupon=C&utm_source=MobileApp&utm_medium=sms&utm_campaign=RAF.
        String link = Uri.parse(SHARE_URL).buildUpon()
                .appendQueryParameter("discount_coupon", coupon)
                .appendQueryParameter("utm_source", "MobileApp")
                .appendQueryParameter("utm_medium", medium)
                .appendQueryParameter("utm_campaign", "RAF")
                .build().toString();
        // The raf_share_text string resource receives coupon first, then link.
        return context.getString(R.string.raf_share_text, coupon, link);
    }

    /**
     * Returns the first method whose id equals id; a null context or method list gives null.
     */
    private static RafContext.Method findMethod(RafContext rafContext, String id) {
        if (rafContext != null && rafContext.getMethods() != null) {
            for (RafContext.Method method : rafContext.getMethods()) {
                if (id.equals(method.getId())) {
                    return method;
                }
            }
        }
        return null;
    }
}
