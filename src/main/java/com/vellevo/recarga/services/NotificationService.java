/*
 * Turns push payloads, held as `Bundle` extras, into Android notifications, and also builds
 * app-side notifications (low or no credit, SIM change, app install, win-credit unblock) by
 * filling extras and sending them down the same path. `handleNotification` drops expired or
 * already-handled payloads. It then asks `checkWaitStrategy` whether to show the notification now.
 * If not, `delayNotification` re-broadcasts the same extras later through an alarm.
 * `sendNotification` applies the cache and preference side effects, waits for the intent, icon,
 * image and contact promises, and `createAndSendNotification` posts, cancels or stores the result.
 * Stored notifications form a per-user inbox list in `localObjectStore`, capped at 20, and
 * listeners hear about each change. `userService` and `contextService` come from setters and must
 * be set before any path that uses them.
 */
package com.vellevo.recarga.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import javax.inject.Singleton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.entities.ClientConfig;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.objectstore.ObjectEntry;
import com.obvatia.android.services.AbstractService;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.HomeActivity;
import com.vellevo.recarga.activity.InstallRecommendedAppsFragment;
import com.vellevo.recarga.activity.MyWalletActivity;
import com.vellevo.recarga.activity.ProgrammedTopUpActivity;
import com.vellevo.recarga.activity.ReceiptActivity;
import com.vellevo.recarga.activity.SplashActivity;
import com.vellevo.recarga.activity.WinCreditDetailActivity;
import com.vellevo.recarga.entities.AppInstallNotification;
import com.vellevo.recarga.entities.AppOffer;
import com.vellevo.recarga.entities.Contact;
import com.vellevo.recarga.entities.FreeTopupProgress;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.entities.MessagesContext;
import com.vellevo.recarga.entities.Notification;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.Order;
import com.vellevo.recarga.entities.ProgrammedTopUp;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.notification.GcmBroadcastReceiver;
import com.vellevo.recarga.notification.OngoingNotificationReciever;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.ContactImageLoader;
import com.vellevo.recarga.util.HelpshiftWrapper;
import com.vellevo.recarga.util.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;

@Singleton
public class NotificationService extends com.obvatia.android.services.NotificationService {

	/**
	 * A copy-on-write set lets `onNotification` iterate while listeners add or remove themselves,
	 * and adding the same listener twice has no effect.
	 */
	private Set<Listener> listeners = new CopyOnWriteArraySet<>();


	/**
	 * Filled by field injection after the constructor returns, so it is null inside the
	 * constructor.
	 */
	@javax.inject.Inject
	protected NetworkHealthService networkHealthService;
	/**
	 * Assigned in the constructor, not field-injected.
	 */
	TrackingService trackingService;

	/**
	 * Null until `setUserService` runs; the contact lookup, the recharge wait strategy,
	 * `updateCache` and the offline-payment paths all dereference it.
	 */
	private UserService userService;
	/**
	 * Gson type token used to store and read the `List<Notification>` inbox in `localObjectStore`.
	 */
	private static final Type NOTIFICATIONS_TYPE = new TypeToken<List<Notification>>() {}.getType();
	/**
	 * `saveNotifications` persists only the first 20 entries after sorting.
	 */
	public static final int MAX_NOTIFICATIONS = 20;
	/**
	 * Null until the first `updateBadger` call, so the first count is always recorded.
	 */
	private Integer lastUnseenNotifications;

	/**
	 * Gson type used by `getActions` to parse the JSON array in the `actions` extra.
	 */
	private final Type ACTIONS_SPEC_TYPE = new TypeToken<List<ActionSpec>>() { }.getType();

    /**
     * `EXTRA_NOTIFICATION_ID` and `ACTION_CANCEL` are the extra and action of the dismiss
     * broadcast built in `sendOnGoingNotification`.
     */
    public static final String EXTRA_NOTIFICATION_ID = "com.vellevo.recarga.NotificationId";
    public static final String ACTION_FLASH = "com.vellevo.recarga.flash";
    public static final String ACTION_CANCEL = "com.vellevo.recarga.ongoing.cancel";
    /**
     * `ACTION_CALL` and `ACTION_CALL_TEXT` are the action and SMS-text extra used by
     * `OngoingNotificationProviderCallback` for the balance-check button.
     */
    public static final String ACTION_CALL = "com.vellevo.recarga.call";
    public static final String ACTION_CALL_TEXT = "com.vellevo.recarga.call.text";

	/**
	 * Set to true on the intent of the pending offline payments ongoing notification.
	 */
	public static final String EXTRA_FROM_NOTIFICATION = "NotificationService.fromNotification";

    /**
     * Fixed Android notification ids. Other order notifications use the order id itself (see
     * `getOrderNotificationId`), and the balance/flash ongoing notification uses 2000.
     */
    public static final int NOTIFICATION_ID_ORDER_OFFLINE = 4008;
    public static final int NOTIFICATION_ID_FREE_TOPUP = 4009;
    public static final int NOTIFICATION_ID_PENDING_OFFLINE_PAYMENT = 4010;
	public static final int NOTIFICATION_ID_WINCREDIT_BLOCK = 4011;



	@javax.inject.Inject
    protected CachedObjectStore localObjectStore;
	@javax.inject.Inject
	RecargaEventsService eventsService;
	/**
	 * Kept in this class as well as passed to the superclass constructor, because this class reads
	 * it directly.
	 */
	final PreferencesService preferencesService;
	@javax.inject.Inject
	protected AndroidDeferredManager deferredManager;

	@javax.inject.Inject
	HelpshiftWrapper helpshiftWrapper;
	/**
	 * Null until `setContextService`; the message-context, general-context and SIM-provider
	 * lookups go through it.
	 */
	ContextService contextService;

	/**
	 * Volley loader used only by `getBitmap`, which posts its calls to the main looper.
	 */
	private ImageLoader imageLoader;
	/**
	 * Created lazily on the first contact that has a photo URI, sized to the `list_item_height`
	 * dimension.
	 */
	private ContactImageLoader contactImageLoader;
	/**
	 * Decoded once in the constructor; `sendNotification` uses it as the large icon only before
	 * Lollipop when no other icon was loaded.
	 */
	private final Bitmap defaultLargeIcon;

	@javax.inject.Inject
	NotificationService(Context context, TrackingService trackingService, PreferencesService preferencesService, ImageLoader imageLoader) {
		super(context, preferencesService, trackingService);
		this.preferencesService = preferencesService;
		this.imageLoader = imageLoader;
		defaultLargeIcon = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.ic_launcher);
		this.trackingService = trackingService;
	}

	@Override
	protected String getSenderId() {
		return "YOUR_GCM_SENDER_ID";
	}

	/**
	 * Routes pushes whose `origin` extra equals "helpshift" to `helpshiftWrapper` and resolves at
	 * once. Any exception there is swallowed, so such pushes never reach the superclass handling.
	 * All other intents, including a null intent or one without extras, go to the superclass.
	 */
	@Override
	public Promise<Void, Throwable, Void> onHandleIntent(Intent intent) {
		if (intent != null && intent.getExtras()!= null && intent.getExtras().getString("origin") != null && intent.getExtras().getString("origin").equals("helpshift")) {
			try {
				eventsService.track("Push / Helpshift");
				helpshiftWrapper.handlePush(context, intent);
			} catch (Exception e) {
			}

			return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
		}
		return super.onHandleIntent(intent);
	}

	/**
	 * Entry point for a push payload. The `expires` value defaults to the current time, and
	 * because the test is strictly `expires < now`, a payload without `expires` never counts as
	 * expired. For example, `expires` = now − 1 drops the payload. The receive event is tracked
	 * before the drop check, so dropped payloads are counted too.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public Promise<Void, Throwable, Void> handleNotification(final Bundle extras) {
		long now = System.currentTimeMillis();

	    long expires = Long.parseLong(Utils.getString(extras, "expires", Long.toString(now)));

		eventsService.trackReceivePushNotification(extras);

		// `preferencesService.handleNotificacion` returning true consumes the payload, and the
		// method resolves without building a notification.
		if (preferencesService.handleNotificacion(extras) || expires < now) {
			return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
		}

		final Notification notification = new Notification(extras, context, this);


		// True from the wait check shows the notification now. False or null reschedules it
		// through an alarm. A failed check (for example, the online probe rejecting) still shows
		// it.
		final Promise<Void, Throwable, Void> action =
				checkWaitStrategy(notification, extras)
				.then(new DonePipe<Boolean, Void, Throwable, Void>() {
					@Override
					public Promise<Void, Throwable, Void> pipeDone(Boolean shouldDisplay) {
						if (shouldDisplay != null && shouldDisplay) {
							return sendNotification(notification, extras);
						} else {
							return delayNotification(notification, extras);
						}
					}
				}, new FailPipe<Throwable, Void, Throwable, Void>() {
					@Override
					public Promise<Void, Throwable, Void> pipeFail(Throwable throwable) {
						return sendNotification(notification, extras);
					}
				});

		return action;
	}

	/**
	 * Side effects run in a fixed order before display: optional data sync, app-offer install
	 * tracking, offline payment confirmation, win-credit unblock, pushed client config, then cache
	 * refresh. These run even if the later display step fails.
	 */
	private Promise<Void, Throwable, Void> sendNotification(final Notification notification, final Bundle extras) {
		if (isFlagOn(extras, "refreshContext")) {
            context.startService(new Intent(context, DataSyncService.class));
        }

		AppOffer offer = notification.getAppOffer();
		String timeStamp = extras.getString("timeStamp");
		// Install tracking needs both an app offer and a `timeStamp` extra; a non-numeric
		// `timeStamp` throws `NumberFormatException` out of this method.
		if (offer != null && timeStamp != null) {
			preferencesService.setAppInstallTracking(offer, Long.parseLong(timeStamp));
		}

		handleOfflinePayment(extras);
		// May write `cancel=true` into the same extras bundle, after the `Notification` was
		// already built from it.
		handleBlockWinCredit(notification, extras);
		handleUpdateApp(extras);
		updateCache(notification, extras);

		// The order of these four promises fixes the result indices read in
		// `createAndSendNotification`: 0 is the intent, 1 the large icon, 2 the big picture and 3
		// the contact.
		final Promise<Intent, Throwable, Void> intent = notification.getIntent(false);
		final Promise<Bitmap, Throwable, Void> icon = notification.getIcon();
		final Promise<Bitmap, Throwable, Void> image = notification.getImage();
		final Promise<Contact, Throwable, Void> contact = notification.getContact();

		// Built before waiting on the promises; null when there is no `actions` extra or it fails
		// to parse.
		final List<NotificationCompat.Action> actions = getActions(extras, notification.getId());

		// `when` rejects as soon as any one of the four promises rejects. The fail pipe unwraps
		// that single rejection into a plain `Throwable`, so one failed image load means nothing
		// is shown.
		return deferredManager.when(intent, icon, image, contact)
					.then(new DonePipe<MultipleResults, Void, Throwable, Void>() {
						@Override
						public Promise<Void, Throwable, Void> pipeDone(MultipleResults result) {
							try {

								createAndSendNotification(notification, result, actions);

							} catch (Exception ex) {
								return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().reject(ex);
							}
							return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
						}
                    }, new FailPipe<org.jdeferred.multiple.OneReject, Void, Throwable, Void>() {
                        @Override
						public Promise<Void, Throwable, Void> pipeFail(org.jdeferred.multiple.OneReject result) {
                            return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().reject((Throwable)result.getReject());
                        }
                    });
	}

	/**
	 * Three outcomes. A removal note only updates the stored inbox through `postNotification`. A
	 * cancel note removes the shown notification by id. Anything else needs a non-null intent to
	 * be displayed; with a null intent nothing is shown or stored.
	 */
	private void createAndSendNotification(Notification notification, MultipleResults result, List<NotificationCompat.Action> actions) {
		int id = notification.getAndroidNotificationId();
		if (notification.isRemove()) {
			postNotification(notification);
		} else {
			boolean cancel = notification.isCancel();
			if (!cancel) {
				Intent intent = (Intent)result.get(0).getResult();
				if (intent != null) {
					String title = notification.getTitle();
					Bitmap largeIcon = (Bitmap)result.get(1).getResult();
					Bitmap image = (Bitmap)result.get(2).getResult();
					Contact contact = (Contact)result.get(3).getResult();


					// Contact outcomes are tracked only when a contact was found; a non-empty
					// photo URI without `isContactHasImage` counts as "without photo".
					if (contact != null) {
						if (!TextUtils.isEmpty(contact.getPhotoUri())) {
							if (notification.isContactHasImage()) {
								trackingService.event("Misc", "Notification", "ContactData-FoundWithPhoto");
							} else {
								trackingService.event("Misc", "Notification", "ContactData-FoundWithoutPhoto");
							}
						} else {
							trackingService.event("Misc", "Notification", "ContactData-FoundWithoutPhoto");
						}
					}

					// Use the contact's name as title, unless the notification unblocks WinCredit.
					if (contact != null && !TextUtils.isEmpty(contact.getName()) && !notification.isUnblockWinCredit()) {
						title = contact.getName();
					}

					// The tracking label comes from the intent's `Notification` extra and is null
					// if the intent lacks it.
					trackingService.event("Notification", "notify", intent.getStringExtra("Notification"));
					// `NEW_TASK` is needed to start an activity from a non-activity context, and
					// `CLEAR_TASK` makes the tapped notification open a fresh task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					if (notification.isOngoing()) {
                        if (id != NOTIFICATION_ID_PENDING_OFFLINE_PAYMENT) {
                            sendOnGoingNotification(id, title, notification.getMessage(), largeIcon, intent);
                        }
					} else {
						// Inbox-only notes and notes already marked clicked are stored but not
						// shown.
						boolean shouldNotify = !notification.isInbox() && notification.getStatus() != Notification.Status.CLICKED;

						// While win credit is blocked, display is suppressed unless the note
						// ignores the block; the note is still stored below either way.
						if (!preferencesService.isWinCreditBlocked() || notification.shouldIgnoreBlock()) {
							if (shouldNotify) {
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

								sendNotification(title, notification.getMessage(), id, contentIntent, largeIcon, image, actions);
							}
						}

						postNotification(notification);
					}
				}
			} else {
				cancelNotification(id);
			}

			// The visibility flag follows the cancel decision: a cancel push for id 4010 records
			// it as hidden, any other push with that id as visible.
			if (NOTIFICATION_ID_PENDING_OFFLINE_PAYMENT == id) {
                preferencesService.setOfflinePaymentOnGoingVisibility(!cancel);
            }
		}
	}

	/**
	 * Empty or null `data` resolves to null without any lookup. Otherwise a background task parses
	 * the JSON into a `Contact`. It resolves with that contact only when
	 * `userService.fillContactData` reports a match, and with null when there is no match.
	 */
	public Promise<Contact, Throwable, Void> getContactPromise(final String data) {

		Promise<Contact, Throwable, Void> promise;
		if (TextUtils.isEmpty(data)) {
			promise = new org.jdeferred.impl.DeferredObject<Contact, Throwable, Void>().resolve(null);
		} else {
			trackingService.event("Misc", "Notification", "ContactData-Search");

			promise = deferredManager.when(new DeferredAsyncTask<Void, Void, Contact>() {
				@Override
				protected Contact doInBackgroundSafe(Void... voids) throws Exception {

					Contact result = getContactFromNotification(data);

					if (userService.fillContactData(result, "Notification")) {
						trackingService.event("Misc", "Notification", "ContactData-Found");
						return result;
					} else {
						trackingService.event("Misc", "Notification", "ContactData-NotFound");
						return null;
					}
				}
			});
		}

		return promise;
	}

	/**
	 * `contact` must be non-null because its photo URI is read at once; without a photo URI the
	 * promise resolves to null.
	 */
	public Promise<Bitmap, Throwable, Void> getContactPhotoBitmap(Contact contact) {
		Promise<Bitmap, Throwable, Void> promise;
		if (!TextUtils.isEmpty(contact.getPhotoUri())) {
			if (contactImageLoader == null) {
				contactImageLoader = new ContactImageLoader(context, (int) context.getResources().getDimension(R.dimen.list_item_height));
			}

			promise = contactImageLoader.getImage(contact.getPhotoUri());

		} else {
			promise = new org.jdeferred.impl.DeferredObject<Bitmap, Throwable, Void>().resolve(null);
		}
		return promise;
	}

	/**
	 * Parse failures are logged and turn into null instead of an exception.
	 */
	private Contact getContactFromNotification(String value) {
		Contact result = null;

		try {
			result = preferencesService.fromJson(value, Contact.class);
		} catch (Exception e) {
			trackingService.error(e);
		}
		return result;
	}

	/**
	 * Returns whether to show the notification now. `waitUntil` defaults to the current time.
	 * Strategy `NO`, or a `waitUntil` in the past, means show. Outside the allowed time window
	 * means delay. Otherwise `RECHARGE` shows when online and falls back to offline-recharge
	 * availability, and other strategies show when online. For example, a payload first delayed
	 * without `waitUntil` gets now + 24 h, so a retry after that day shows it without further
	 * checks.
	 */
	private Promise<Boolean, Throwable, Void> checkWaitStrategy(final Notification note, Bundle extras) {
		long now = System.currentTimeMillis();
		long waitUntil = Long.parseLong(Utils.getString(extras, "waitUntil", Long.toString(now)));

		Notification.WaitStrategy waitStrategy = note.getWaitStrategy();

		// The expiry check comes before the window check, so an overdue payload is shown even at
		// night.
		if (waitStrategy == Notification.WaitStrategy.NO || waitUntil < now) {
			return new org.jdeferred.impl.DeferredObject<Boolean, Throwable, Void>().resolve(true);
		} else if (!isValidWindow(extras)) {
			return new org.jdeferred.impl.DeferredObject<Boolean, Throwable, Void>().resolve(false);
		}

		if (waitStrategy == Notification.WaitStrategy.RECHARGE) {
			return networkHealthService.isOnline().then(new DonePipe<Boolean, Boolean,Throwable,Void>() {
				@Override
				public Promise<Boolean, Throwable, Void> pipeDone(Boolean b) {
					if (b != null && b) {
						return new org.jdeferred.impl.DeferredObject<Boolean, Throwable, Void>().resolve(true);
					} else {
						return userService.isOfflineRechargeAvailable();
					}
				}
			});
		}

		return networkHealthService.isOnline();
	}

	/**
	 * The window rule applies only when the "NotificationWindow" A/B test is on; otherwise every
	 * time is valid. `validWindows` is a comma-separated list of `HH:mm-HH:mm` ranges, defaulting
	 * to 09:00-23:00, and the time is valid if any range contains it. Unparsable times count as
	 * valid.
	 */
	private boolean isValidWindow(Bundle extras) {
		boolean isValid = true;
		try {
			if (preferencesService.abTest("NotificationWindow")) {

				String validWindows = extras.getString("validWindows");

				if (TextUtils.isEmpty(validWindows)) {
					validWindows = "09:00-23:00";
				}

				String[] windows = validWindows.split(",");
				isValid = false;
				for (String window : windows) {
					String[] parts = window.split("-");

					if (isTimeBetweenTwoTime(parts[0], parts[1], new Date())) {
						isValid = true;
						break;
					}
				}
			}
		} catch (ParseException e) {
			trackingService.error(e);
			isValid = true;
		}

		return isValid;
	}

	/**
	 * All three values go through the same `HH:mm` format, so they fall on the same reference day
	 * and only hours and minutes are compared, with the current time cut to the minute. The
	 * comparisons are strict: for 09:00-23:00, 09:00 and 23:00 are outside, while 09:01 and 22:59
	 * are inside.
	 */
	private boolean isTimeBetweenTwoTime (String start, String end, Date current) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		//Start Time
		Date startTime = formatter.parse(start);

		//Current Time
		String stringValue = formatter.format(current);
		Date currentTime = formatter.parse(stringValue);

		//End Time
		Date endTime = formatter.parse(end);

		if (currentTime.after(startTime) && currentTime.before(endTime))
			return true;
		else
			return false;
	}

	/**
	 * The attempt counter lives in the `dtries` extra, so it travels with the re-broadcast
	 * payload. The first delay uses attempt 1, the next retry of the same payload attempt 2, and
	 * each attempt's wait comes from `Utils.getBackoffMilliseconds`.
	 */
	private Promise<Void, Throwable, Void> delayNotification(Notification note, Bundle extras) {
		long currentAttempt = 0;
		if (extras.containsKey("dtries")) {
			currentAttempt = extras.getLong("dtries");
		}
		long attempt = currentAttempt + 1;
		extras.putLong("dtries", attempt);
		return delayNotification(note, extras, Utils.getBackoffMilliseconds(context, attempt));
	}

    /**
     * Schedules a broadcast to `GcmBroadcastReceiver` with the same extras and the push receive
     * action, so the payload re-enters the normal push path when the alarm fires. The promise
     * resolves as soon as the alarm is set, not when it fires.
     */
    private Promise<Void, Throwable, Void> delayNotification(Notification note, Bundle extras, long millis) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtras(extras);
        // Without `waitUntil`, a deadline 24 hours away (86,400,000 ms) is added; once it passes,
        // `checkWaitStrategy` shows the payload regardless of window or connectivity.
        if (extras.getString("waitUntil") == null) {
            intent.putExtra("waitUntil", Long.toString(System.currentTimeMillis() + 86400000l));
        }

        // The request code derives from the Android notification id. With `FLAG_UPDATE_CURRENT`,
        // delaying the same id again reuses the `PendingIntent`, and `AlarmManager.set` replaces
        // the earlier alarm instead of adding a second.
        int requestCode = note.getAndroidNotificationId() + 2207;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // `RTC_WAKEUP` uses wall-clock time and wakes the device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);

        return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
    }


	/**
	 * An empty or null URL resolves to null. Otherwise the load is posted to the main looper
	 * because Volley's `ImageLoader` must be used on the main thread. The returned deferred
	 * settles once, guarded by `isPending`.
	 */
	public Promise<Bitmap, Throwable, Void> getBitmap(final String url) {

		final Deferred<Bitmap, Throwable, Void> deferred = new org.jdeferred.impl.DeferredObject<Bitmap, Throwable, Void>();

		if (TextUtils.isEmpty(url)) {
			deferred.resolve(null);
		} else {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
	            public void run() {
					imageLoader.get(url, new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
							// `b` is the immediate flag. An immediate callback with no bitmap (a
							// cache miss) is ignored, and the resolve waits for the network
							// callback. An immediate hit or any later response resolves, even with
							// a null bitmap.
							if (deferred.isPending() && (imageContainer.getBitmap() != null && b || !b)) {
								deferred.resolve(imageContainer.getBitmap());
							}
						}

						@Override
						public void onErrorResponse(VolleyError volleyError) {
							Log.d("Error", volleyError.toString());
							trackingService.event("Error", "Notification", "GetBitmap - " + url);
							if (deferred.isPending()) {
								deferred.reject(volleyError);
							}
						}
					});
				}
			});
		}
		return deferred;
	}

	/**
	 * Sends a fixed recharge payload through the full `handleNotification` path, including the
	 * drop, wait and window checks.
	 */
	public void sendTestRechargeNotification() {
		Bundle extras = new Bundle();
		extras.putString("defaultAction", "RECHARGE");
		extras.putString("title", "title");
		extras.putString("message", "message");
		extras.putString("orderId", "1");
		extras.putString("discountCoupon", "discountCoupon");

		handleNotification(extras);
	}

	/**
	 * Sends a payload with a serialized `ClientConfig` update through the normal path, using a
	 * market URI as its `uri` extra.
	 */
	public void sendTestUpdateNotification() {

		Bundle extras = new Bundle();
		extras.putString("title", "update lalala");
		extras.putString("uri", "market://details?id=com.vellevo.recarga");

		ClientConfig clientConfig = new ClientConfig();
		ClientConfig.Update update = new ClientConfig.Update();
		update.setTitle("LALALALALLA");
		clientConfig.setUpdate(update);
		extras.putString("clientConfig", preferencesService.toJson(clientConfig));

		handleNotification(extras);
	}


	/**
	 * Builds a standard auto-cancelling notification. The large icon is the loaded one, or before
	 * Lollipop the launcher icon. A big picture style is used when an image exists, with the
	 * message as summary, and a big text style otherwise. It then plays the default sound, uses
	 * maximum priority, adds any actions and is posted through `notifyNotification`.
	 */
	private void sendNotification(String title, String message, int id, PendingIntent contentIntent, Bitmap largeIcon, Bitmap bigPicture, List<NotificationCompat.Action> actions) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_icon_notification)
				.setContentTitle(title)
				.setContentText(message);

		mBuilder.setColor(context.getResources().getColor(R.color.accent));

		if (largeIcon != null) {
			mBuilder.mLargeIcon = largeIcon;
		} else if (!Utils.hasLollipop()) {
			mBuilder.mLargeIcon = defaultLargeIcon;
		}

		if (bigPicture != null) {
			NotificationCompat.BigPictureStyle bStyle = new NotificationCompat.BigPictureStyle();
			bStyle.bigPicture(bigPicture);

			mBuilder.setStyle(bStyle.setSummaryText(message));

		} else {
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(defaultSoundUri);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setTicker(title);
		mBuilder.setAutoCancel(true);

		// The LED settings are written on the builder's internal `Notification` object, which
		// `build()` starts from.
		android.app.Notification o = mBuilder.mNotification;
		o.ledARGB = Color.BLUE;
		o.ledOnMS = 500;
		o.ledOffMS = 500;

		// With both durations at 500 ms, the show-lights flag is set; the expression clears the
		// bit first so it reflects only this check.
		boolean turnOnLed = (o.ledOnMS != 0 && o.ledOffMS != 0);
		o.flags = (o.flags & ~android.app.Notification.FLAG_SHOW_LIGHTS)
				| (turnOnLed ? android.app.Notification.FLAG_SHOW_LIGHTS : 0);
		mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

		if (actions != null) {
			for (NotificationCompat.Action action: actions) {
				mBuilder.addAction(action);
			}
		}

		notifyNotification(id, mBuilder);
	}

	/**
	 * Chooses the tap target by notification type. Receipts open `ReceiptActivity` directly with
	 * the order as JSON. The other types open `rootActivityClass`, with a route extra naming the
	 * screen to forward to (or a type marker for recharges). Unknown types open the root with no
	 * extras.
	 */
	public Intent createActionIntent(Notification notification, Class<? extends Activity> rootActivityClass) {

		Intent intent;
		switch (notification.getType()) {
			case RECEIPT:
				intent = new Intent(context, ReceiptActivity.class);
				Order order = notification.getOrder();

				intent.putExtra(Order.class.getName(), preferencesService.toJson(order));
				break;
			case PTOPUP:
				intent = new Intent(context, rootActivityClass);
				ProgrammedTopUp programmedTopUp = notification.getProgrammedTopUp();

				intent.putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", ProgrammedTopUpActivity.class.getName());
				intent.putExtra(ProgrammedTopUp.class.getName(), preferencesService.toJson(programmedTopUp));
				break;
			case RECHARGE:
				intent = new Intent(context, rootActivityClass);
				intent.putExtra("com.vellevo.recarga.activity.NOTIFICATION_TYPE", Notification.Type.RECHARGE.toString());
				break;
			case RAF:
				intent = new Intent(context, rootActivityClass);
				intent.putExtra("com.vellevo.recarga.RafSource", "notification");
				intent.putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", WinCreditDetailActivity.class.getName());
				break;
			case WALLET:
				intent = new Intent(context, rootActivityClass);
				intent.putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", MyWalletActivity.class.getName());
				break;
			case HOME:
				intent = new Intent(context, rootActivityClass).putExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY", HomeActivity.class.getName());
				break;
			default:
				intent = new Intent(context, rootActivityClass);
				break;
		}

		return intent;
	}

	/**
	 * Refreshes cached user data that the push makes stale. An accepted receipt order updates the
	 * accepted-order cache, and programmed top-ups and referral (RAF) context are refetched. The
	 * wallet and bonus flags then independently refetch or mark dirty. A `RECEIPT` note must carry
	 * an order, because its state is read directly.
	 */
	private void updateCache(Notification notification, Bundle extras) {
		switch (notification.getType()) {
			case RECEIPT:
				Order order = notification.getOrder();
                if (Order.State.ORDER_ACCEPTED == order.getState()) {
                    userService.updateCacheAcceptedOrder();
                }
				break;
			case PTOPUP:
				userService.getProgrammedTopUps(AbstractService.Strategy.REFRESH);
				break;
			case RAF:
				userService.getRafContext(AbstractService.Strategy.REFRESH, "");
				break;
		}

        if (isFlagOn(extras, "refreshWallet")) {
            userService.getBalance(AbstractService.Strategy.REFRESH);
        }
        if (isFlagOn(extras, "dirtyWallet")) {
            userService.setBalanceDirty();
        }

        if (isFlagOn(extras, "refreshBonus")) {
            userService.getBonus(AbstractService.Strategy.REFRESH);
        }
        if (isFlagOn(extras, "dirtyBonus")) {
            userService.setBonusDirty();
        }
	}

    private void handleOfflinePayment(Bundle extras) {
        // Only the literal flag value true (any case) clears the pending offline payment cache.
        if (isFlagOn(extras, "confirmPendingOfflinePayment")) {
            userService.removePendingOfflinePaymentCache();
        }
    }

	/**
	 * An order with no usable id (−1) cancels nothing. Otherwise both the order's own notification
	 * and the shared offline-order notification (4008) are cancelled.
	 */
	public void cancelOngoingNotification(Order order) {
		int id = getOrderNotificationId(order);
		if (id != -1) {
			cancelNotification(id);
            cancelNotification(NOTIFICATION_ID_ORDER_OFFLINE);
		}
	}

    public void cancelOfflinePaymentOnGoing() {
        cancelNotification(NOTIFICATION_ID_PENDING_OFFLINE_PAYMENT);
        preferencesService.setOfflinePaymentOnGoingVisibility(false);
    }

	/**
	 * The message joins every `TOPUP` item as "description (title)" with no separator, e.g. two
	 * items give "A (x)B (y)". A null cart or item list leaves it empty. The ongoing notification
	 * opens the receipt screen with the order JSON.
	 */
	public void sendOrderPendingNotification(ShoppingCart shoppingCart, Order order) {
		int id = getOrderNotificationId(order);
		if (id != -1) {
			String title = order.getTitle();
			String message = "";

			if (shoppingCart != null && shoppingCart.getItems() != null) {
				for (ShoppingCart.Item item : shoppingCart.getItems()) {
					if (ShoppingCart.Item.Type.TOPUP.getName().equals(item.getType())) {
						message = message + item.getDescription() + " (" + item.getTitle() + ")";
					}
				}
			}

			Intent intent = new Intent(context, ReceiptActivity.class);
			intent.putExtra(Order.class.getName(), preferencesService.toJson(order));

			sendOnGoingNotification(id, title, message, null, intent);
		}
	}

    /**
     * Offline orders share the fixed id 4008. Other orders use their numeric order id, and a null
     * order id gives −1, which callers treat as "no notification".
     */
    private int getOrderNotificationId(Order order) {
        int result = -1;
        if (order.getState().equals(Order.State.ORDER_OFFLINE)) {
            result = NOTIFICATION_ID_ORDER_OFFLINE;
        } else if (order.getOrderId() != null) {
            result = order.getOrderId().intValue();
        }
        return result;
    }

	/**
	 * Progress −1 and `cancellable` false mean no progress bar and no dismiss button.
	 */
	private void sendOnGoingNotification(int id, String title, String message, Bitmap largeIcon, Intent intent) {
        sendOnGoingNotification(id, title, message, largeIcon, intent, -1, false, null);
    }

    private void sendOnGoingNotification(int id, String title, String message, Bitmap largeIcon, Intent intent, Integer progress, boolean cancellable, NotificationCompat.Action action) {
		NotificationCompat.Builder builder = buildOnGoingNotification(title, message, largeIcon, intent);

        // A bar is drawn only for 1–99, so 0 and 100 show none; null is also accepted.
        if (progress != null && progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);
        }

        // The dismiss button broadcasts to `OngoingNotificationReciever` and always carries the
        // free top-up id (4009), whatever `id` is being posted.
        if (cancellable) {
            Intent cancelIntent = new Intent(context, OngoingNotificationReciever.class);
            cancelIntent.putExtra("Notification", "ongoing-cancel");
            cancelIntent.putExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID_FREE_TOPUP);
            cancelIntent.setAction(ACTION_CANCEL);

            int requestCode = 2005;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String text = context.getString(R.string.dismiss);
            // The dismiss action is appended directly to the builder's action list, ahead of the
            // optional extra action.
            builder.mActions.add(
                    new NotificationCompat.Action(R.drawable.ic_cancel_white_18dp, text, pendingIntent));
        }

		if (action != null) {
			builder.addAction(action);
		}

		notifyNotification(id, builder);
		trackingService.event("Notification", "notify", "ongoing-" + id);
	}

    /**
     * Marks the notification ongoing, so the user cannot swipe it away, and gives it a tap intent.
     * The caller's `intent` gets its flags overwritten here, and every ongoing tap intent uses
     * request code 0.
     */
    private NotificationCompat.Builder buildOnGoingNotification(String title, String message, Bitmap largeIcon, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_icon_notification)
				.setContentTitle(title)
				.setContentText(message);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);

		builder.setOngoing(true);
		if (largeIcon != null) {
			builder.mLargeIcon = largeIcon;
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setTicker(title);

        return builder;
    }

	/**
	 * Cancelling before notifying makes an update to an existing id appear as a new alert.
	 * Failures are logged under a general key and an id-specific key instead of being thrown to
	 * callers.
	 */
	final void notifyNotification(int id, NotificationCompat.Builder builder) {
		try {
			NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
			mgr.cancel(id);

			android.app.Notification not = builder.build();
			mgr.notify(id, not);

		} catch (Exception ex) {
			trackingService.error("Notification", ex);
			trackingService.error("Notification-" + id, ex);
		}
	}

	public void cancelNotification(int id) {
		try {
			NotificationManagerCompat.from(context).cancel(id);
		} catch (Exception ex) {
			trackingService.error("Notification", ex);
		}
	}

    /**
     * Resolves with nothing when the messages context has no SIM-change config. Otherwise it sends
     * that config as a recharge push, with a default `hid` when none is set. No `expires` is
     * added, so it does not expire.
     */
    public Promise<Void, Throwable, Void> sendSimCardChangedNotification() {
        return contextService.getMessagesContext().then(new DonePipe<MessagesContext, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(MessagesContext result) {
                Promise<Void, Throwable, Void> promise;

                if (result != null && result.getSimCardChangedNotif() != null) {

                    Bundle extras = new Bundle();
                    extras.putString("defaultAction", "RECHARGE");

                    MessagesContext.NotificationConfig config = result.getSimCardChangedNotif();
                    if (TextUtils.isEmpty(config.getKid())) {
                        // The default is written back into the config object itself, not only into
                        // the extras.
                        config.setKid("32xSimSwapNotification");
                    }

                    extras.putString("hid", config.getKid());
                    extras.putString("title", config.getTitle());
                    extras.putString("message", config.getMessage());

                    promise = handleNotification(extras);

                } else {
                    promise = new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
                }

                return promise;
            }
        });
    }

	/**
	 * Checks the preference and the interval first; when either says no, the promise resolves
	 * without sending.
	 */
	public Promise<Void, Throwable, Void> sendLowCreditNotificationIfPossible(final String suffixKid) {
		return canSendLowCreditNotification().then(new DonePipe<Boolean, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(Boolean aBoolean) {
				if (aBoolean) {
					return sendLowCreditNotification(suffixKid);
				} else {
					return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
				}
			}
		});
	}

    private Promise<Void, Throwable, Void> sendLowCreditNotification(final String suffixKid) {
        return contextService.getMessagesContext().then(new DonePipe<MessagesContext, Void, Throwable, Void>() {
            @Override
            public Promise<Void, Throwable, Void> pipeDone(MessagesContext result) {
                Promise<Void, Throwable, Void> promise;

                if (result != null && result.getLowCreditNotif() != null) {
                    // The last-sent time is recorded only after `handleNotification` resolves,
                    // which also happens when the payload was delayed or dropped rather than
                    // shown.
                    promise = sendNotification(result.getLowCreditNotif(), "32xLowCreditNotification", suffixKid)
							.then(new DonePipe<Void, Void, Throwable, Void>() {
								@Override
								public Promise<Void, Throwable, Void> pipeDone(Void aVoid) {
									preferencesService.setLastLowCreditNotifications();
									return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
								}
							});

                } else {
                    promise = new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
                }

                return promise;
            }
        });
    }

	/**
	 * Same flow as the low-credit path, but with the no-credit config and its own last-sent
	 * timestamp.
	 */
	private Promise<Void, Throwable, Void> sendNoCreditNotification(final String suffixKid) {
		return contextService.getMessagesContext().then(new DonePipe<MessagesContext, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(MessagesContext result) {
				Promise<Void, Throwable, Void> promise;

				if (result != null && result.getNoCreditNotif() != null) {
					promise = sendNotification(result.getNoCreditNotif(), "32xNoCreditNotification", suffixKid)
							.then(new DonePipe<Void, Void, Throwable, Void>() {
								@Override
								public Promise<Void, Throwable, Void> pipeDone(Void aVoid) {
									preferencesService.setLastNoCreditNotifications();
									return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
								}
							});

				} else {
					promise = new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
				}

				return promise;
			}
		});
	}

	/**
	 * Acts only when `unblockWinCredit` is literally true. For the win-credit block notification
	 * (4011), if an unblock already happened, `cancel=true` is written into the extras. The stored
	 * block is then lifted on every unblock push.
	 */
	private void handleBlockWinCredit(Notification notification, Bundle extras) {
		String unblockWinCredit = Utils.getString(extras, "unblockWinCredit", "false");
		boolean parsedUnblock = Boolean.parseBoolean(unblockWinCredit);
		if (parsedUnblock) {
			if (NOTIFICATION_ID_WINCREDIT_BLOCK == notification.getAndroidNotificationId() && preferencesService.wasUnblockWinCredit()) {
				extras.putString("cancel", "true");
			}
			preferencesService.unblockWinCredit();
		}

	}

	/**
	 * A malformed `updatePayload` is ignored, leaving the previously stored pushed config in
	 * place.
	 */
	private void handleUpdateApp(Bundle extras) {
		String updatePayload = extras.getString("updatePayload");
		if (!TextUtils.isEmpty(updatePayload)) {
			try {
				ClientConfig clientConfig = preferencesService.fromJson(updatePayload, ClientConfig.class);
				preferencesService.setPushedClientConfig(clientConfig);
			} catch (Exception e) {
				// Not interested in this
			}
		}
	}

	/**
	 * Builds the unblock-timeout notification under id 4011 and schedules it `delay` ms from now.
	 * No `waitUntil` is set, so the alarm payload gets the 24-hour deadline from
	 * `delayNotification`.
	 */
	public Promise<Void, Throwable, Void> sendDelayedUnblockWinCreditTimeout(long delay) {
		Bundle extras = new Bundle();
		extras.putString("defaultAction", "RECHARGE");

		String kid = "32xUnblockWinCreditTimeNotification";
		extras.putString("hid", kid);

		String title = context.getString(R.string.unblock_notification_timeout_title);
		extras.putString("title", title);

		String message = context.getString(R.string.unblock_notification_timeout_message);
		extras.putString("message", message);

		extras.putString("notificationId", Integer.toString(NOTIFICATION_ID_WINCREDIT_BLOCK));

		Notification notification = new Notification(extras, context, this);
		return delayNotification(notification, extras, delay);
	}

    /**
     * Fills a recharge payload from a server config. The `hid` is the kid plus a suffix, e.g. the
     * default "32xNoCreditNotification" with suffix "Check" gives "32xNoCreditNotificationCheck".
     * `expires` is set one hour ahead (3,600,000 ms), so a payload delayed past that is dropped.
     */
    private Promise<Void, Throwable, Void> sendNotification(MessagesContext.NotificationConfig model, String defaultKid, String suffixKid) {
        Bundle extras = new Bundle();
        extras.putString("defaultAction", "RECHARGE");

        if (TextUtils.isEmpty(model.getKid())) {
            model.setKid(defaultKid);
        }
        extras.putString("hid", model.getKid() + suffixKid);

        extras.putString("title", model.getTitle());
        extras.putString("message", model.getMessage());
		extras.putString("expires", Long.toString(System.currentTimeMillis() + 3600000l));


		return handleNotification(extras);
    }

	/**
	 * False unless the user preference is on and the general context has a low-balance config
	 * whose interval has elapsed.
	 */
	private Promise<Boolean, Throwable, Void> canSendLowCreditNotification() {
        Promise<Boolean, Throwable, Void> promise;

        if (preferencesService.getLowCreditNotifications()) {
			promise = contextService.getGeneralContext().then(new org.jdeferred.DoneFilter<GeneralContext, Boolean>() {
				@Override
				public Boolean filterDone(GeneralContext result) {
					return result.getLowBalanceNotificationsConfig() != null && checkCreditInterval(
									result.getLowBalanceNotificationsConfig().getIntervalLowBalanceNotifications(),
                                    preferencesService.getLastLowCreditNotifications());
				}
			});

        } else {
            promise = new org.jdeferred.impl.DeferredObject<Boolean, Throwable, Void>().resolve(false);
        }

        return promise;
    }

    /**
     * Uses the same user preference as the low-credit check, but the no-balance interval and its
     * own last-sent time.
     */
    private Promise<Boolean, Throwable, Void> canSendNoCreditNotification() {
        Promise<Boolean, Throwable, Void> promise;

        if (preferencesService.getLowCreditNotifications()) {
            promise = contextService.getGeneralContext().then(new org.jdeferred.DoneFilter<GeneralContext, Boolean>() {
                @Override
                public Boolean filterDone(GeneralContext result) {
                    return result.getLowBalanceNotificationsConfig() != null && checkCreditInterval(
                            result.getLowBalanceNotificationsConfig().getIntervalNoBalanceNotifications(),
                            preferencesService.getLastNoCreditNotifications());
                }
            });

        } else {
            promise = new org.jdeferred.impl.DeferredObject<Boolean, Throwable, Void>().resolve(false);
        }

        return promise;
    }

	/**
	 * A missing or zero interval always allows sending. Otherwise the last send plus the interval
	 * must be in the past. For example, with interval = 3,600,000 and last = 1,000, sending is
	 * allowed once the clock passes 3,601,000.
	 */
	private boolean checkCreditInterval(Long interval, Long last) {
		return interval == null || interval == 0
                || last + interval < System.currentTimeMillis();
	}

	/**
	 * The no-credit notification is sent only when the interval allows it and a credit check
	 * reports `NO_CREDIT`; any other status resolves with nothing.
	 */
	public Promise<Void, Throwable, Void> checkNoCreditAndSendNotification() {

		return canSendNoCreditNotification().then(new DonePipe<Boolean, Void, Throwable, Void>() {
			@Override
			public Promise<Void, Throwable, Void> pipeDone(Boolean aBoolean) {
				if (aBoolean) {
					return networkHealthService.checkCredit().then(new DonePipe<NetworkHealthService.CreditStatus, Void, Throwable, Void>() {
						@Override
						public Promise<Void, Throwable, Void> pipeDone(NetworkHealthService.CreditStatus creditStatus) {
							if (creditStatus.equals(NetworkHealthService.CreditStatus.NO_CREDIT)) {
								return sendNoCreditNotification("Check");
							} else {
								return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
							}
						}
					});
				} else {
					return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
				}
			}
		});
	}

	public Promise<Void, Throwable, Void> sendAppInstalledNotification(AppInstallNotification notification) {
		return sendAppInstalledNotification(null, notification);
	}

	/**
	 * With a package name the notification targets that package; without one it falls back to the
	 * app's install-apps URI. A null or non-positive delay sends now. A positive delay sets
	 * `waitUntil` to the alarm time, so the rescheduled payload is shown without window or
	 * connectivity checks once that time has passed.
	 */
	public Promise<Void, Throwable, Void> sendAppInstalledNotification(String packageName, AppInstallNotification notification) {
		Bundle extras = new Bundle();
		if (packageName != null) {
			extras.putString("packageName", packageName);
		} else {
			extras.putString("uri", "recarga:///install_apps");
		}
		extras.putString("title", notification.getTitle());
		extras.putString("message", notification.getMessage());

		if (!TextUtils.isEmpty(notification.getImage())) {
			extras.putString("image", notification.getImage());
		}
		Promise<Void, Throwable, Void> result;
		if (notification.getDelay() == null || notification.getDelay() <= 0) {
			result = handleNotification(extras);
		} else {
			extras.putString("waitUntil", "" + (System.currentTimeMillis() + notification.getDelay()));
			Notification note = new Notification(extras, context, this);
			result = delayNotification(note, extras, notification.getDelay());
		}

		return result;
	}

	// Flash
	private static Camera camera;
	static boolean on = false;

	/**
	 * The result is cached in preferences, so the camera probe runs only while nothing is stored
	 * yet. The probe checks the system feature, then opens the camera to look for torch mode, then
	 * releases it. Any failure, including the camera being unavailable, stores false.
	 */
	public boolean isFlashSupported() {
		Boolean flashSupported = preferencesService.isFlashSupported();

		if (flashSupported == null) {
			try {
				flashSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
				if (flashSupported) {
					if (camera == null) {
						camera = Camera.open();
					}
					if (camera != null) {
						Camera.Parameters parameters = camera.getParameters();
						List<String> flashModes = parameters.getSupportedFlashModes();
						flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
						camera.stopPreview();
						camera.release();
						camera = null;
					} else {
						flashSupported = false;
					}
				}
			} catch (Throwable t) {
				trackingService.error("isFlashSupported", t);
				flashSupported = false;
			}

			preferencesService.setIsFlashSupported(flashSupported);
		}

		return flashSupported;
	}

	/**
	 * False on devices older than Ice Cream Sandwich, or when neither ongoing A/B test is on.
	 * Otherwise true when the SIM's provider offers a balance check over a channel whose test is
	 * on: a USSD number for the USSD test, or an SMS number for the SMS test.
	 */
	public Promise<Boolean, Void, Throwable> isOngoingNotificationEnabled() {
		if (!preferencesService.abTest("OngoingNotificationSms") && !preferencesService.abTest("OngoingNotificationUssd") || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new org.jdeferred.impl.DeferredObject<Boolean, Void, Throwable>().resolve(false);
		}

		return contextService.getProviderFromSim().then(new org.jdeferred.DoneFilter<Provider, Boolean>() {
			@Override
			public Boolean filterDone(Provider providerContext) {
				boolean hasBalanceCheck = false;
				if (providerContext != null && providerContext.getBalanceCheck() != null) {
					Provider.BalanceCheck balanceCheck = providerContext.getBalanceCheck();


					hasBalanceCheck = (preferencesService.abTest("OngoingNotificationUssd") && balanceCheck.getUssd() != null && balanceCheck.getUssd().getNumber() != null)
							|| (preferencesService.abTest("OngoingNotificationSms") && balanceCheck.getSms() != null && balanceCheck.getSms().getNumber() != null);
				}

				return hasBalanceCheck;
			}
		});
	}

	/**
	 * When enabled, the ongoing notification is built on a background task; when disabled, id 2000
	 * is cancelled, which is the id `OngoingNotificationProviderCallback` posts under.
	 */
	public void toggleOngoingNotification() {
		if (preferencesService.getOngoingNotifications()) {
			OngoingNotificationTask task = new OngoingNotificationTask(this);
			AsyncTaskInstrumentation.execute(task, new Void[0]);
		}
		else {
			cancelNotification(2000);
		}
	}

	/**
	 * Turning the torch on sets torch mode, starts the preview and keeps the camera open in the
	 * static field. Turning it off releases the camera and clears the field. The state flips and
	 * the ongoing notification is rebuilt only when a camera was obtained.
	 */
	public void toggleFlash() {
		if (camera == null) {
			camera = Camera.open();
		}
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			if (on) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				camera.stopPreview();
				camera.release();
				camera = null;
			} else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				camera.startPreview();
			}
			on = !on;

			toggleOngoingNotification();
		}
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void setContextService(ContextService contextService) {
		this.contextService = contextService;
	}

	/**
	 * Gets the install-recommended-apps intent from the router and hands it to the private
	 * overload, which reads the progress from it.
	 */
	public Promise<Void, Throwable, Void> sendAppInstalledOnGoingNotification() {
        return userService.getRouterService()
				.getInstallRecommendedAppsIntent(
						context, InstallRecommendedAppsFragment.SOURCE_ONGOING)
        		.then(new DonePipe<Intent, Void, Throwable, Void>() {
					@Override
					public Promise<Void, Throwable, Void> pipeDone(Intent intent) {
						return sendAppInstalledOnGoingNotification(intent);
					}
				});
	}

    /**
     * The intent must carry a serialized `FreeTopupProgress`. Below 100% the method posts an
     * ongoing notification under id 4009 with a progress bar, a dismiss button and a continue
     * action; at 100% or more nothing is posted. Errors are logged and the promise still resolves.
     */
    private Promise<Void, Throwable, Void> sendAppInstalledOnGoingNotification(Intent intent) {
        try {
            FreeTopupProgress freeTopupProgress = preferencesService.fromJson(intent.getStringExtra(FreeTopupProgress.class.getName()), FreeTopupProgress.class);

			if (freeTopupProgress == null) {
				trackingService.error("freeTopupProgress == null", this.getClass().getName());
				throw new Exception(context.getString(R.string.error_msg));
			}

            FreeTopupProgress.ProgressInfo progressInfo = freeTopupProgress.getProgressInfo();
            if (progressInfo.getProgress() < 100) {
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Action action = new NotificationCompat.Action(
                        R.drawable.ic_get_app_white_18dp,
                        context.getString(R.string.direct_login_continue),
                        contentIntent);

                sendOnGoingNotification(
                        NOTIFICATION_ID_FREE_TOPUP,
                        progressInfo.getNotificationTitle(),
                        progressInfo.getNotificationMsg(),
                        null,
                        intent,
                        progressInfo.getProgress(),
                        true,
                        action);
            }
        }
        catch (Exception ex) {
            trackingService.error("sendAppInstalledOnGoingNotification", ex);
        }
        return new org.jdeferred.impl.DeferredObject<Void, Throwable, Void>().resolve(null);
    }

	/**
	 * With no pending payments nothing happens. Otherwise the pending-payments intent is fetched,
	 * and the title and message switch to plural strings when count > 1, e.g. 3 payments use the
	 * count-formatted title. The returned promise resolves before that inner intent lookup and the
	 * posting finish.
	 */
	public Promise<Void, Throwable, Void> sendOfflinePaymentOnGoingNotification() {
		return userService.getPendingOfflinePayments().then(new org.jdeferred.DoneFilter<List<OfflinePayment>, Void>() {
			@Override
			public Void filterDone(final List<OfflinePayment> offlineRecharges) {
				final int count = offlineRecharges.size();
				if (count > 0) {
					userService.getRouterService().getPendingOfflinePaymentsIntent(context, false).then(new org.jdeferred.DoneCallback<Intent>() {
						@Override
						public void onDone(Intent intent) {

							String title = context.getString(R.string.pending_offline_payments_notification_title);
							String message = context.getString(R.string.pending_offline_payments_notification_message);

							if (count > 1) {
								title = context.getString(R.string.pending_offline_payments_notification_title_n, count);
								message = context.getString(R.string.pending_offline_payments_notification_message_n);
							}

							try {
								intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
								Bitmap bm = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.ic_stat_push_pending_payment);
								sendOnGoingNotification(NOTIFICATION_ID_PENDING_OFFLINE_PAYMENT, title, message, bm, intent);
								preferencesService.setOfflinePaymentOnGoingVisibility(true);
							}
							catch (Exception ex) {
								trackingService.error("sendOfflinePaymentOnGoingNotification", ex);
							}
						}
					});
				}
				return null;
			}
		});
	}



	public final void addListener(Listener listener) {
		listeners.add(listener);

	}

	public final void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run before the badge count is updated, on the caller's thread.
	 */
	protected void onNotification(Notification notification, int unseen) {
		for (Listener listener : listeners) {
			listener.onNotification(notification);
		}
		updateBadger(unseen);
	}

	/**
	 * Only records the count and skips calls where the value is unchanged.
	 */
	protected void updateBadger(int unseen) {
		if (lastUnseenNotifications == null || lastUnseenNotifications != unseen) {
			try {
				lastUnseenNotifications = unseen;
			} catch (Throwable t) {
				trackingService.error("ShortcutBadger", t);
			}
		}
	}

	public Promise<Integer, Throwable, Void> unseenNotifications() {
		return getNotifications(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new org.jdeferred.DoneFilter<List<Notification>, Integer> () {
			@Override
			public Integer filterDone(List<Notification> result) {
				return unseenNotifications(result);
			}
		});
	}


	/**
	 * Counts only entries still in the `NOTIFIED` state; viewed and clicked ones are excluded.
	 */
	private int unseenNotifications(List<Notification> notifications) {
		int unseen = 0;
		for (Notification notification : notifications) {
			unseen = notification.getStatus() == Notification.Status.NOTIFIED ? unseen + 1 : unseen;
		}
		updateBadger(unseen);
		return unseen;
	}

	/**
	 * Moves every `NOTIFIED` entry to `VIEWED`. Only when at least one changed does it notify
	 * listeners, passing the last changed entry in sorted order, and save the list.
	 */
	public Promise<Void, Throwable, Void> notificationsSeen() {
		return getNotifications(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new org.jdeferred.DoneFilter<List<Notification>, Void> () {
			@Override
			public Void filterDone(List<Notification> result) {
				Notification last = null;
				for (Notification note: result) {
					if (note.getStatus() == Notification.Status.NOTIFIED) {
						note.setStatus(Notification.Status.VIEWED);
						last = note;
					}
				}
				if (last != null) {
					onNotification(last, unseenNotifications(result));
					saveNotifications(result);
				}
				return null;
			}
		});
	}

	/**
	 * The store key includes the user id, so each user's inbox is kept under a separate key.
	 */
	private String getNotificationsUrl() {
		return String.format(Locale.getDefault(), "%s/users/me/notifications", preferencesService.getUserId());
	}

	/**
	 * For a regular note, an entry with the same id is replaced at its old position; a new note is
	 * inserted at the front. For example, a match at index 2 is removed and the note re-added at
	 * index 2. `saveNotifications` then sorts the list in place, so the final order comes from
	 * `Notification.Comparator`.
	 */
	public Promise<Notification, Throwable, Void> postNotification(final Notification note) {
		return getNotifications(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new org.jdeferred.DoneFilter<List<Notification>, Notification>() {
			@Override
			public Notification filterDone(List<Notification> list) {

				if (!note.isRemove()) {
					boolean found = false;
					Iterator<Notification> iterator = list.iterator();

					int i = 0;
					for (; iterator.hasNext(); i++) {
						Notification other = iterator.next();
						if (note.getId().equals(other.getId())) {
							found = true;
							iterator.remove();
							break;

						}
					}
					list.add(found ? i : 0, note);
				}
				else {
					Iterator<Notification> iterator = list.iterator();
					while (iterator.hasNext()) {
						Notification other = iterator.next();
						if (note.shouldRemove(other)) {
							iterator.remove();
						}
					}
				}
				saveNotifications(list);
				onNotification(note, unseenNotifications(list));
				return note;
			}
		});
	}

	/**
	 * Sorts the caller's list in place, then stores at most the first 20. For example, a 25-entry
	 * list persists its first 20 after sorting, while the caller's list keeps all 25.
	 */
	public void saveNotifications(List<Notification> notifications) {
		Collections.sort(notifications, new Notification.Comparator());

		if (notifications.size() > MAX_NOTIFICATIONS) {
			notifications = notifications.subList(0, MAX_NOTIFICATIONS);
		}
		localObjectStore.set(getNotificationsUrl(), notifications, NOTIFICATIONS_TYPE);
	}

	/**
	 * Missing data yields a new empty `ArrayList`, so callers can always add to or remove from the
	 * result; stored lists are returned sorted.
	 */
	public Promise<List<Notification>, Throwable, Void> getNotifications(AbstractService.Strategy strategy) {

		return localObjectStore.<List<Notification>>get(getNotificationsUrl(), NOTIFICATIONS_TYPE).then(new org.jdeferred.DoneFilter<ObjectEntry<List<Notification>>, List<Notification>>() {
			@Override
			public List<Notification> filterDone(ObjectEntry<List<Notification>> listObjectEntry) {
				List<Notification> result;
				if (listObjectEntry == null || listObjectEntry.getData() == null) {
					result = new ArrayList<>();
				} else {
					result = listObjectEntry.getData();
					Collections.sort(result, new Notification.Comparator());
				}
				return result;
			}
		});
	}

	/**
	 * Runs when a notification is opened. Nothing happens without the `Notification` tracking
	 * label. With a non-empty `nid`, the matching stored entry is marked `CLICKED` and saved. Its
	 * shown notification is cancelled unless ongoing, and listeners and the badge are updated.
	 */
	public void trackNotificacion(Bundle extras) {
		final String label = extras.getString("Notification");
		if (label != null) {
			trackingService.event("Notification", "open", label);
			preferencesService.trackNotificacion(extras);
			trackingService.identifyAppEventsFromPreferences();
			eventsService.trackOpenPushNotification(label);

			final String nid = extras.getString("nid");
			if (!TextUtils.isEmpty(nid)) {
				getNotifications(AbstractService.Strategy.LOCAL_XOR_REMOTE).then(new org.jdeferred.DoneCallback<List<Notification>>() {
					@Override
					public void onDone(List<Notification> notifications) {
						for (Notification notification : notifications) {
							if (nid.equals(notification.getId())) {
								notification.setStatus(Notification.Status.CLICKED);
								saveNotifications(notifications);
								if (!notification.isOngoing()) {
									cancelNotification(notification.getAndroidNotificationId());
								}
								onNotification(notification, unseenNotifications(notifications));
								updateBadger(unseenNotifications(notifications));
								break;
							}
						}
					}
				});
			}
		}
	}

    /**
     * Uses the same `Notification` extra as `trackNotificacion`, so both agree on what counts as
     * opened from a notification.
     */
    public boolean fromNotification(Bundle extras) {
        return extras != null && extras.getString("Notification") != null;
    }

    public String getNotificationTrackingLabel(Bundle extras) {
        return extras == null ? null : extras.getString("Notification");
    }

	/**
	 * Gson-filled description of one notification button: `icon` is a drawable resource name,
	 * `text` the label and `uri` the target opened on tap.
	 */
	public static class ActionSpec {
		private String icon;
		private String text;
		private String uri;

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}

	/**
	 * Parses the `actions` JSON into buttons, resolving each icon name to a drawable in this
	 * package. An action with a missing or unknown icon is logged and skipped. Any exception, such
	 * as bad JSON, returns null so the notification shows no buttons at all.
	 */
	private List<NotificationCompat.Action> getActions(Bundle extras, String nid) {

		List<NotificationCompat.Action> actions = null;

		try {
			if (extras.containsKey("actions")) {
				List<ActionSpec> spec = (List<ActionSpec>) preferencesService.formJson(extras.getString("actions"), ACTIONS_SPEC_TYPE);
				actions = new ArrayList<>(spec.size());
				for (ActionSpec action: spec) {

					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, createUriIntent(action.getUri(), nid), PendingIntent.FLAG_UPDATE_CURRENT);

					int icon = 0;
					if (action.getIcon() != null) {
						icon = context.getResources().getIdentifier(action.getIcon(), "drawable", context.getPackageName());
					}
					if (icon == 0) {
						trackingService.error("MissingNotificationActionIcon", action.getIcon());
					} else {
						actions.add(new NotificationCompat.Action(icon, action.getText(), pendingIntent));
					}
				}
			}
		} catch (Exception e) {
			actions = null;
		}

		return actions;
	}

	/**
	 * URIs the app itself handles open `SplashActivity` with the URI as data; any other URI
	 * becomes a generic `ACTION_VIEW`. The `nid` extra is the key `trackNotificacion` reads to
	 * mark the stored entry clicked.
	 */
	private Intent createUriIntent(String string, String nid) {
		Uri uri = Uri.parse(string);
		Intent intent;
		if (RouterService.isRecargaUri(uri)) {
			intent = new Intent(context, SplashActivity.class);
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW);
		}

		intent.setData(uri);
		if (!TextUtils.isEmpty(nid)) {
			intent.putExtra("nid", nid);
		}
		return intent;
	}

	/**
	 * A missing key defaults to "false", and `Boolean.parseBoolean` accepts only "true" in any
	 * case: "TRUE" is on, but "1" or "yes" are off.
	 */
	private boolean isFlagOn(Bundle extras, String name) {
		String flag = Utils.getString(extras, name, "false");
		return Boolean.parseBoolean(flag);
	}

	/**
	 * Called from `onNotification` for each stored, viewed or clicked change, once per registered
	 * listener.
	 */
	public static interface Listener {
		void onNotification(Notification notification);
	}
}
