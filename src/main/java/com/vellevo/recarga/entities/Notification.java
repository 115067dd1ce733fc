/*
 * Wraps a push-message Bundle of string extras as a notification model. The constructor settles
 * the id, date, status and sticky flags at once, writing any generated id and date back into the
 * Bundle, while loadData fills the other fields on the first getter that needs them. loadData
 * chooses the target uri from the extras, an app offer or the notification type, and getIntent
 * turns that target plus the contact, kid and hid data into a launch Intent. One cached contact
 * promise is shared by getIcon, getIntent and isContactHasImage. TypeAdapter persists only the
 * marshalled Bundle, so every derived field is rebuilt from the extras on read.
 */
package com.vellevo.recarga.entities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vellevo.recarga.activity.SplashActivity;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Notification {

    /**
     * Marks that no numeric id came from the extras; an id that parses to exactly 1 is treated the
     * same way and falls back to the nid string.
     */
    private int DEFAULT_ANDROID_NOTIFICATION_ID = 1;
    private int androidNotificationId = DEFAULT_ANDROID_NOTIFICATION_ID;

    private Type type;
    private AppOffer appOffer;
    private String title;
    private String message;
    private String iconUrl;
    private String imageUrl;
    private String packageName;
    private ProgrammedTopUp programmedTopUp;

    private String uri;

    private String defaultAction;

    @Expose(serialize = false, deserialize = false)
    private Bundle extras;

    /**
     * Epoch milliseconds; 0 means unset until the constructor replaces it with the current time.
     */
    private long date = 0;
    private String id;
    /**
     * Mirrored into extras under nstatus by setStatus, so the constructor can restore it after
     * persistence.
     */
    private Status status = Status.NOTIFIED;
    private Order order;
    private String kid;
    private String discountCoupon;
    private String pkid;
    private String hid;
    private boolean sticky;
    private boolean ignoreBlock;
    private boolean cancel;
    private boolean remove;
    private boolean contactData;
    private String contactString;
    /**
     * Null until getIcon or isContactHasImage decides it, so null means not yet known rather than
     * false.
     */
    private Boolean contactHasImage;
    private Contact contact;
    /**
     * Created once by getContact; its callback copies the resolved value into contact.
     */
    private Promise<Contact, Throwable, Void> contactPromise;
    private boolean ongoing;
    private boolean inbox;
    private boolean unblockWinCredit;

    private NotificationService notificationService;
    private Context context;

    public Notification(Bundle extras, Context context, NotificationService notificationService) {
        this.extras = extras;
        this.notificationService = notificationService;
        this.context = context;

        //id
        try {
            // A missing key makes parseInt throw, which is ignored, leaving the default.
            androidNotificationId = Integer.parseInt(extras.getString("notificationId"));
        } catch (Exception ignore) {
        }
        try {
            // Runs after notificationId, so an orderId that parses overrides it; for example,
            // notificationId 7 with orderId 42 gives 42.
            androidNotificationId = Integer.parseInt(extras.getString("orderId"));
        } catch (Exception ignore) {
        }
        // A numeric id becomes the string id; otherwise nid is reused, and a new UUID is stored
        // back into the extras so that the same Bundle yields the same id when TypeAdapter
        // rebuilds it.
        if (androidNotificationId != DEFAULT_ANDROID_NOTIFICATION_ID) {
            id = Long.toString(androidNotificationId);
        } else {
            id = extras.getString("nid");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                extras.putString("nid", id);
            }
        }

        //date
        try {
            date = Long.parseLong(Utils.getString(extras, "ndate", "0"));
        } catch (Exception ignore) {
        }
        // Stamping the first-seen time into ndate keeps the date stable across persistence, which
        // Comparator and shouldRemove rely on.
        if (date == 0) {
            date = System.currentTimeMillis();
            extras.putString("ndate", Long.toString(date));
        }


        //status
        try {
            // An unknown name makes valueOf throw, and the status falls back to NOTIFIED.
            status = Status.valueOf(Utils.getString(extras,"nstatus", Status.NOTIFIED.name()));
        } catch (Exception e) {
            status = Status.NOTIFIED;
        }

        //sticky
        sticky = Boolean.parseBoolean(extras.getString("sticky"));
        // parseBoolean gives false for null or for any text other than true, ignoring case.
        ignoreBlock = Boolean.parseBoolean(extras.getString("ignoreBlock"));
    }

    /**
     * A non-null title is the only marker that this has already run. Order matters here: uri,
     * appOffer and defaultAction must be set before loadNotificationType, and type must be set
     * before uriActionIntent.
     */
    private void loadData() {

        if (this.title == null) {

            //To open an url
            this.uri = extras.getString("uri");

            //If i must download or open an app
            appOffer = getAppOffer(extras);
            // An explicit uri wins over the offer. If the app is not installed, the download uri
            // is used; if it is installed, the open uri is used only when showIfInstalled is true,
            // otherwise uri stays null and may be filled from the type below.
            if (this.appOffer != null && this.uri == null) {
                String packageName = this.appOffer.getPackageName();
                boolean installed = Utils.isPackageInstalled(context, packageName);
                boolean showIfInstalled = Boolean.parseBoolean(extras.getString("showIfInstalled"));

                if (!installed) {
                    this.uri = this.appOffer.getDownloadUri();
                } else if (showIfInstalled) {
                    this.uri = this.appOffer.getOpenUri();
                }
            }

            //To open the app with this package
            this.packageName = extras.getString("packageName");

            //To open an action if not other intent
            this.defaultAction = extras.getString("defaultAction");
            loadNotificationType();

            // With no target yet, an in-app path derived from the type is used; RECEIPT, PTOPUP
            // and DEFAULT give null.
            if (TextUtils.isEmpty(uri)) {
                this.uri = uriActionIntent();
            }

            this.title = Utils.getString(extras, "title", context.getString(context.getApplicationInfo().labelRes));
            // Falls back to mp_message when no message extra exists.
            this.message = Utils.getString(extras, "message", extras.getString("mp_message"));
            this.iconUrl = extras.getString("icon");
            this.imageUrl = extras.getString("image");
            this.contactString = extras.getString("contact");
            // Records that a contact was requested even if the lookup later finds none; getIntent
            // uses this to tag _nocontact.
            if (!TextUtils.isEmpty(this.contactString)) {
                this.contactData = true;
            }
            this.kid = extras.getString("kid");
            //discount code
            this.discountCoupon = extras.getString("discountCoupon");
            this.pkid = extras.getString("pkid");
            this.hid = extras.getString("hid");
            this.ongoing = Boolean.parseBoolean(extras.getString("onGoing"));
            this.cancel = Boolean.parseBoolean(extras.getString("cancel"));
            this.remove = Boolean.parseBoolean(extras.getString("remove"));

            this.inbox = Boolean.parseBoolean(extras.getString("inbox"));
            this.unblockWinCredit = Boolean.parseBoolean(Utils.getString(extras, "unblockWinCredit", "false"));
        }
    }

    public String getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    /**
     * Blocks the caller for up to 5000 ms; if the wait is interrupted it just returns, and contact
     * may still be null.
     */
    private void waitContactPromise() {
        if (getContact().isPending()) {
            try {
                getContact().waitSafely(5000);
            } catch (InterruptedException e) {
                //Failed to get contact until timeout, no contact
            }
        }
    }

    public String getTitle() {
        loadData();

        return title;
    }

    public String getMessage() {
        loadData();

        return message;
    }

    public String getIconUrl() {
        loadData();

        return iconUrl;
    }

    /**
     * Prefers the contact photo. With no contact, no photo uri, or a photo load that resolves to
     * null, it falls back to the iconUrl bitmap. It records contactHasImage along the way so
     * isContactHasImage need not wait again.
     */
    public Promise<Bitmap, Throwable, Void> getIcon() {
        loadData();

        return getContact().then(new DonePipe<Contact, Bitmap, Throwable, Void>() {
            @Override
            public Promise<Bitmap, Throwable, Void> pipeDone(Contact contact) {
                if (contact == null || TextUtils.isEmpty(contact.getPhotoUri())) {
                    contactHasImage = false;
                    return notificationService.getBitmap(getIconUrl());
                } else {
                    return notificationService.getContactPhotoBitmap(contact).then(new DonePipe<Bitmap, Bitmap,Throwable, Void>() {
                        @Override
                        public Promise<Bitmap, Throwable, Void> pipeDone(Bitmap bitmap) {
                            if (bitmap != null) {
                                contactHasImage = true;
                                return new DeferredObject<Bitmap, Throwable, Void>().resolve(bitmap);
                            } else {
                                contactHasImage = false;
                                return notificationService.getBitmap(getIconUrl());
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Double-checked creation under the instance lock, so concurrent callers share one lookup.
     */
    public Promise<Contact, Throwable, Void> getContact() {
        loadData();

        if (contactPromise == null) {
            synchronized (this) {
                if (contactPromise == null) {
                    contactPromise = notificationService.getContactPromise(contactString);
                    contactPromise.then(new DoneCallback<Contact>() {

                        @Override
                        public void onDone(Contact result) {
                            contact = result;
                        }
                    });
                }
            }
        }

        return contactPromise;
    }

    public String getImageUrl() {
        loadData();

        return imageUrl;
    }

    public Promise<Bitmap, Throwable, Void> getImage() {
        loadData();

        return notificationService.getBitmap(getImageUrl());
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Writing nstatus into the extras lets the status survive TypeAdapter round trips, because the
     * constructor reads it back.
     */
    public void setStatus(Status status) {
        this.status = status;

        if (extras != null) {
            extras.putString("nstatus", status.name());
        }
    }

    public AppOffer getAppOffer() {
        loadData();

        return appOffer;
    }

    public boolean isCancel() {
        loadData();

        return cancel;
    }

    public boolean isUnblockWinCredit() {
        loadData();
        return unblockWinCredit;
    }

    public boolean isOngoing() {
        loadData();

        return ongoing;
    }

    public boolean isInbox() {
        loadData();

        return inbox;
    }

    public boolean isRemove() {
        loadData();

        return remove;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isContact() {
        loadData();

        return contactData;
    }

    /**
     * Reuses the value set by getIcon if there is one; otherwise it blocks on the contact lookup
     * and derives the value from the photo uri.
     */
    public boolean isContactHasImage() {
        loadData();

        //Wait for data.
        if (contactHasImage == null) {
            waitContactPromise();
            if (contact != null) {
                contactHasImage = !TextUtils.isEmpty(contact.getPhotoUri());
            } else {
                contactHasImage = false;
            }
        }

        return contactHasImage;
    }

    public boolean shouldIgnoreBlock() {
        return ignoreBlock;
    }

    public int getAndroidNotificationId() {
        return androidNotificationId;
    }

    /**
     * Resolves after the contact lookup so the contact tags are known. Target priority is the
     * launch intent for packageName, then uri, then an action intent when defaultAction is
     * non-null; if none applies, the promise resolves to null.
     */
    public Promise<Intent, Throwable, Void> getIntent(final boolean inbox) {
        loadData();

        return getContact().then(new DoneFilter<Contact, Intent>() {
            @Override
            public Intent filterDone(Contact result) {

                Intent it = null;
                if (!TextUtils.isEmpty(packageName)) {
                    it = context.getPackageManager().getLaunchIntentForPackage(packageName);
                } else if (!TextUtils.isEmpty(uri)) {
                    it = createUriIntent(uri, SplashActivity. class);
                } else if (defaultAction != null) {
                    it = notificationService.createActionIntent(Notification.this, SplashActivity.class);
                }

                if (it != null) {
                    // Suffix that tags tracking ids with the contact outcome; for example, kid abc
                    // with a contact lacking a photo becomes abc_contact_nophoto.
                    String contactStringExtra = "";

                    if (contact != null) {
                        if (isContactHasImage()) {
                            contactStringExtra = "_contact_photo";
                        } else {
                            contactStringExtra = "_contact_nophoto";
                        }
                    } else if (contactData) {
                        contactStringExtra = "_nocontact";
                    }

                    // The inbox argument replaces any contact suffix.
                    if (inbox){
                        contactStringExtra = "_inbox";
                    }

                    if (kid != null && kid.length() > 0) {
                        it.putExtra("kid", kid + contactStringExtra);
                    }

                    if (discountCoupon != null && discountCoupon.length() > 0) {
                        it.putExtra("discountCoupon", discountCoupon);
                    }

                    if (pkid != null && pkid.length() > 0) {
                        it.putExtra("pkid", pkid);
                    }

                    if (!TextUtils.isEmpty(hid)) {
                        it.putExtra("hid", hid + contactStringExtra);
                    }
                    // Text is the contact name, or else the title, plus kid and hid with the same
                    // suffix; for example, title Promo, kid abc and inbox give Promo kid:
                    // abc_inbox.
                    String notificationText;
                    if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                        notificationText = contact.getName();
                    } else {
                        notificationText = getTitle();
                    }

                    if (!TextUtils.isEmpty(kid)) {
                        notificationText += " kid: "+kid + contactStringExtra;
                    }

                    if (!TextUtils.isEmpty(hid)) {
                        notificationText += " hid: "+hid + contactStringExtra;
                    }

                    it.putExtra("Notification", notificationText);
                    it.putExtra("nid", id);
                }

                return it;
            }
        });
    }

    /**
     * Builds an offer only when all three download keys are non-empty; otherwise it returns null,
     * and loadData skips the install check.
     */
    private AppOffer getAppOffer(Bundle extras) {
        String downloadAppDownloadUri = extras.getString("downloadAppDownloadUri");
        String downloadAppOpenUri = extras.getString("downloadAppOpenUri");
        String downloadAppPackageName = extras.getString("downloadAppPackageName");

        if (TextUtils.isEmpty(downloadAppDownloadUri)
                || TextUtils.isEmpty(downloadAppOpenUri)
                || TextUtils.isEmpty(downloadAppPackageName)) {
            return null;
        }

        AppOffer appOffer = new AppOffer();
        appOffer.setDownloadUri(downloadAppDownloadUri);
        appOffer.setOpenUri(downloadAppOpenUri);
        appOffer.setPackageName(downloadAppPackageName);
        return appOffer;
    }


    /**
     * App-internal uris, as judged by RouterService, open the given activity with the uri as data;
     * any other uri becomes a plain ACTION_VIEW for the system to resolve.
     */
    private Intent createUriIntent(String uri, Class<? extends Activity> cls) {
        Uri intentUri = Uri.parse(uri);

        Intent intent;

        if (RouterService.isRecargaUri(intentUri)) {
            intent = new Intent(context, cls);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }

        intent.setData(intentUri);

        return intent;
    }

    public enum Status {NOTIFIED, VIEWED, CLICKED}

    /**
     * A valid waitStrategy extra wins; an absent or unknown name falls back to a type default: NO
     * for RECEIPT, RECHARGE for RECHARGE, and ONLINE for every other type.
     */
    public WaitStrategy getWaitStrategy() {
        String waitStrategyString = extras.getString("waitStrategy");
        if (waitStrategyString != null) {
            try {
                return WaitStrategy.valueOf(waitStrategyString);
            } catch (Exception e) {
                //No valid wait strategy
            }
        }

        switch (getType()) {
            case RECEIPT: return WaitStrategy.NO;
            case RECHARGE: return WaitStrategy.RECHARGE;
            default: return WaitStrategy.ONLINE;
        }
    }

    public enum WaitStrategy {RECHARGE, ONLINE, NO}

    public enum Type {RECEIPT, RECHARGE, RAF, PTOPUP, WALLET, HOME, DEFAULT}

    public Type getType() {
        loadData();

        return type;
    }

    /**
     * A defaultAction that names a Type wins. Otherwise a recognised in-app uri path maps to a
     * type, and anything else becomes DEFAULT, so type is never null afterwards.
     */
    private void loadNotificationType() {

        try {
            if (defaultAction != null) {
                type = Notification.Type.valueOf(defaultAction);
            }
        } catch (Throwable ignore) {
        }


        if (type == null && uri != null) {
            try {
                Uri uri = Uri.parse(this.uri);
                String path = uri.getPath();
                if (path != null && RouterService.isRecargaUri(uri)) {
                    switch (path) {
                        case "/":
                            type = Notification.Type.HOME;
                            break;
                        case "/topup":
                            type = Notification.Type.RECHARGE;
                            break;
                        case "/user/discounts":
                            type = Notification.Type.RAF;
                            break;
                        case "/user/wallet":
                            type = Notification.Type.WALLET;
                            break;
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        if (type == null) {
            type = Type.DEFAULT;
        }
    }

    /**
     * Reverses the path mapping in loadNotificationType. The RAF path adds a query, which getPath
     * drops, so it still maps back to RAF.
     */
    private String uriActionIntent() {
        String uri = null;
        switch (type) {
            case RECHARGE:
                uri = "/topup";
                break;
            case RAF:
                uri = "/user/discounts?source=notification";
                break;
            case WALLET:
                uri = "/user/wallet";
                break;
            case HOME:
                uri = "/";
                break;
        }

        return uri;
    }

    public String getHid(){
        loadData();

        return hid;
    }


    /**
     * Gson adapter that stores only the extras Bundle, marshalled through a Parcel into Base64
     * text; the context and service held here are passed to each rebuilt Notification.
     */
    public static class TypeAdapter extends com.google.gson.TypeAdapter<Notification> {

        private Context context;
        private NotificationService notificationService;

        public TypeAdapter(Context context, NotificationService notificationService) {
            this.context = context;
            this.notificationService = notificationService;
        }

        public void setNotificationService(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        public void write(JsonWriter out, Notification value) throws IOException {
            out.beginObject();
            Parcel parcel = Parcel.obtain();

            try {
                parcel.writeBundle(value.extras);
                byte[] bytes = parcel.marshall();
                String content = Base64.encodeToString(bytes, Base64.DEFAULT);

                out.name("extras").value(content);
            } finally {
                // Recycling in finally returns the parcel even if writing throws.
                parcel.recycle();
            }
            out.endObject();

        }

        @Override
        public Notification read(JsonReader in) throws IOException {
            // Stays null when the object has no extras key.
            Notification notification = null;

            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "extras":
                        Parcel parcel = Parcel.obtain();
                        try {
                            String content = in.nextString();
                            byte[] bytes = Base64.decode(content, Base64.DEFAULT);
                            parcel.unmarshall(bytes, 0, bytes.length);
                            // unmarshall leaves the position at the end, so it is rewound before
                            // readBundle.
                            parcel.setDataPosition(0);
                            Bundle extras = parcel.readBundle(getClass().getClassLoader());

                            notification = new Notification(extras, context, notificationService);
                        } finally {
                            parcel.recycle();
                        }
                }
            }
            in.endObject();

            return notification;
        }
    }

    /**
     * Puts sticky notifications that are not yet CLICKED first; within each group, newer dates
     * come first.
     */
    public static class Comparator implements java.util.Comparator<Notification> {

        @Override
        public int compare(Notification o1, Notification o2) {
            boolean o1IsSticky = o1.isSticky() && (o1.getStatus() == Notification.Status.NOTIFIED || o1.getStatus() == Notification.Status.VIEWED) ;
            boolean o2IsSticky = o2.isSticky() && (o2.getStatus() == Notification.Status.NOTIFIED || o2.getStatus() == Notification.Status.VIEWED) ;

            if (o1IsSticky != o2IsSticky) {
                return o1IsSticky ? -1 : 1;
            } else {
                // Arguments are swapped so larger dates sort first; for example, 200 comes before
                // 100.
                return compare(o2.getDate(), o1.getDate());
            }
        }

        /**
         * Compares without subtraction, which could overflow for values far apart.
         */
        public int compare(long x, long y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    }


    /**
     * Built once from the extras and cached. A parse failure on orderId leaves it unset, and a
     * popup is added only when it names a valid Order.Popup.
     */
    public Order getOrder() {
        if (order == null) {
            Order order = new Order();
            order.setTitle(extras.getString("title"));
            order.setDetails(extras.getString("xmessage"));
            try {
                order.setOrderId(Long.parseLong(extras.getString("orderId")));
            } catch (Exception ignore) {
            }
            order.setState(Order.State.valueOf(extras.getString("type_id")));

            if (extras.containsKey("screen")) {
                order.setReceiptScreen(extras.getString("screen"));
            }

            if (extras.containsKey("popup")) {
                try {
                    Order.PopupOption popupOption = new Order.PopupOption();
                    popupOption.setPopup(Order.Popup.valueOf(extras.getString("popup")));
                    List<Order.PopupOption> popupOptions = new ArrayList<>();
                    popupOptions.add(popupOption);
                    order.setPopupOptions(popupOptions);
                } catch (Exception ignore) {
                }

            }
            this.order = order;
        }
        return this.order;
    }

    /**
     * Cached only when uccId, priceId and topupDay all parse; otherwise each call rebuilds it and
     * returns null.
     */
    public ProgrammedTopUp getProgrammedTopUp() {
        if (programmedTopUp == null) {
            //Notifications without complete data leave it unset
            ProgrammedTopUp programmedTopUp = new ProgrammedTopUp();
            programmedTopUp.setCellNumber(extras.getString("cellNumber"));
            try {
                programmedTopUp.setUccId(Long.parseLong(extras.getString("uccId")));
                programmedTopUp.setPriceId(Long.parseLong(extras.getString("priceId")));
                programmedTopUp.setTopupDay(Integer.parseInt(extras.getString("topupDay")));
                this.programmedTopUp = programmedTopUp;
            } catch (NumberFormatException ignore) {
            }

        }

        return programmedTopUp;
    }

    /**
     * With no expires extra the result is Long.MAX_VALUE, so the notification never expires.
     */
    public long getExpires() {
        return Long.parseLong(Utils.getString(extras,"expires",Long.toString(Long.MAX_VALUE)));
    }

    /**
     * The same id always matches. Otherwise this notification's hid and then kid act as regexes
     * against the other's, and kid decides when both are set. On a match, or with neither set, the
     * other's date must lie strictly between the from and to extras. With a pattern, the defaults
     * 0 to Long.MAX_VALUE admit any date; without one, the defaults Long.MAX_VALUE to 0 admit none
     * unless both bounds are given. Any exception, such as a null value to match, gives false.
     */
    public boolean shouldRemove(Notification notification) {
        if (notification.getId().equals(getId())) {
            return true;
        }

        boolean shouldRemove = false;

        if (extras != null) {
            loadData();
            notification.loadData();
            try {
                Boolean equals = null;
                if (this.hid != null) {
                    equals = Pattern.matches(this.hid, notification.hid);
                }
                if (this.kid != null) {
                    equals = Pattern.matches(this.kid, notification.kid);
                }

                if (equals == null || equals) {

                    long from = Long.parseLong(Utils.getString(extras,"from", equals != null ? "0" : Long.toString(Long.MAX_VALUE)));
                    long to = Long.parseLong(Utils.getString(extras,"to", equals != null ? Long.toString(Long.MAX_VALUE) : "0"));

                    if (notification.getDate() > from && notification.getDate() < to) {
                        shouldRemove = true;
                    }
                }
            } catch (Exception ignore) {}
        }
        return shouldRemove;
    }
}
