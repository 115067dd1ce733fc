/*
 * Keeps the app's user settings in the default SharedPreferences. These cover the chosen country,
 * city and channel, login profile, notification choices, experiment and segment tags, install URI
 * and per-card CVCs, the last held through the inherited secure storage. Reads and writes go
 * through one lazily created SharedPreferences instance, and every write uses an asynchronous
 * apply. Several setters push matching values to the tracking service as numbered dimensions.
 * Changes to the device id, registration id, city or notification choices call
 * registerForNotifications, which needs setUsersService to have been called first. Values kept
 * under older keys are read as fallbacks and removed when the newer key is written.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixdelio.android.lib.entities.Channel;
import com.ixdelio.android.lib.entities.ChannelsFactory;
import com.ixdelio.android.lib.entities.CitiesFactory;
import com.ixdelio.android.lib.entities.City;
import com.ixdelio.android.lib.entities.CountriesFactory;
import com.ixdelio.android.lib.entities.FeedType;
import com.ixdelio.android.lib.entities.User;
import com.obvatia.android.services.SecurePreferencesService;
import com.vellevo.payments.android.model.Card;
import com.vellevo.payments.android.model.Country;

import java.util.Locale;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.FailCallback;

public class PreferencesService extends SecurePreferencesService {

	private static final String DEVICE_ID = "device_id";
	private static final String ACCESS_TOKEN = "access_token";
    private static final String AUTH_STATE = "auth_state";
    private static final String USER_ID = "userid";
    private static final String EMAIL = "email";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String LAST_LOGIN_TIME = "last_login_time";
	private static final String REGISTERED_NOTIFS = "registered_notifs";
    private static final String NOTIFICATIONS = "notifications_bit";
    private static final String CONNECTED_METHOD = "connected_method";
    private static final String EMAIL_USER_ID = "EMAIL_USER_ID";
    private static final String INSTALL_URI = "install_uri";
    private static final String TAG = "Preferences";

    /**
     * Each notification kind owns one bit of the stored mask, so the mask ranges over 0 to 3; the
     * default of 3 means both daily and weekly are on.
     */
    private static final int NOTIF_DAILY_BIT = 0b1;
    private static final int NOTIF_WEEKLY_BIT = 0b10;
    // Default -- all notifications on
    private static final int DEFAULT_NOTIFICATIONS = NOTIF_DAILY_BIT | NOTIF_WEEKLY_BIT;

    /**
     * Tracking dimension slot that receives getPublished(), next to the fixed slots 1 to 4 set in
     * this class.
     */
    public static final int PUBLISHER_INDEX = 7;
    public static final String COUNTRY_CODE = "country_code";
    public static final String CITY_ID = "city_id";
    public static final String CURRENT_CHANNEL = "current_channel";
    public static final String PREVIOUS_CHANNEL = "previous_channel";
    public static final String PUSHED_CHANNEL = "pushed_channel";
    public static final String SESSIONCOUNT_KEY = "session_count";
    public static final String EXPERIMENT_NO_SHOPPING_CART = "nosc";

    // Legacy keys, superseded by CURRENT_CHANNEL and NOTIFICATIONS
    private static final String DEPRECATED_CHANNEL_NAME = "channel_name";
    private static final String DEPRECATED_CHANNEL_SLUG = "channel_slug";
    private static final String DEPRECATED_NOTIFICATIONS = "notifications";

    private static final String ASK_FOR_FEEDBACK_KEY = "ask_feedback";
    private static final String EXPERIMENTS = "experiments";
    private static final String SEGMENT = "segment";

	/**
	 * Filled on first use by getSharedPreferences, not in the constructor; every accessor goes
	 * through that method rather than this field.
	 */
	private SharedPreferences prefs;
	private Context mContext;
	private UsersService usersService;
	/**
	 * Held in memory only and never written to preferences, so a newly built instance starts with
	 * null until a newsletter link supplies a value.
	 */
	private String mCid;
    /**
     * In-memory copy of the stored experiments string, loaded once in the constructor so that
     * getExperiments and abTest avoid a preference read.
     */
    private String experiments;
    private String segment;

    public PreferencesService(Context context, TrackingService trackingService) {
        this(context, null, trackingService);
    }

	/**
	 * A null country makes the tracking dimension use the stored country code, or the factory
	 * default when none is stored.
	 */
	public PreferencesService(Context context, String country, TrackingService trackingService) {
        super(context, trackingService, "SECURE_PREFS_KEY_PLACEHOLDER", true);
		// Must be set before any preference access below, because getSharedPreferences builds the
		// instance from this context.
		mContext = context;
        trackingService.setDimension(1, Locale.getDefault().getLanguage());
        if (country == null) {
            country = getCurrentCountry().getCode();
        }
        if (country != null) {
            trackingService.setDimension(2, country);
        }

        // The auth state goes to slot 3 as its ordinal in text form, matching what setState sends
        // later.
        trackingService.setDimension(3, Integer.toString(getState().ordinal()));
        trackingService.setDimension(PreferencesService.PUBLISHER_INDEX, getPublished());

        // Dimension 4 is only set when an experiments string has already been stored; otherwise it
        // stays untouched until setExperiments runs.
        experiments = getSharedPreferences().getString(EXPERIMENTS, null);
        if (experiments != null) {
            trackingService.setDimension(4, getExperiments());
        }
        segment = getSharedPreferences().getString(SEGMENT, null);
	}

    public String getPublished() {
        return "ixdelio";
    }

    public void setUsersService(UsersService usersService) {
        this.usersService = usersService;
    }

    /**************************************************************
		SPECIALIZED PREFERENCES GETTERS/SETTERS
	**************************************************************/

    public void increaseSessionCount() {
        // Read-modify-write over two separate steps: a count of 4 is stored as 5. Two callers
        // running at once can both read the same value.
        int count = getSharedPreferences().getInt(SESSIONCOUNT_KEY, 0);
        SharedPreferences.Editor editor = editor();
        editor.putInt(SESSIONCOUNT_KEY, count + 1);
        editor.apply();
    }

    /**
     * Created on first call; later calls return the cached instance without locking.
     */
    public SharedPreferences getSharedPreferences() {
        if (prefs == null) {
            synchronized(this) {
                prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            }
        }

        return prefs;
    }

	public Country getCurrentCountry() {
		// With no stored code, the factory's default code is looked up, so the result depends on
		// the factory holding that code.
		String country = getSharedPreferences().getString(COUNTRY_CODE, CountriesFactory.getInstance().getDefaultCountryCode());
        return CountriesFactory.getInstance().getCountry(country);
	}

	public City getCurrentCity() {
        // The city id is stored as a long and narrowed to int here; 0 means no city was chosen and
        // selects the country's default city.
        Integer cityId = (int) getSharedPreferences().getLong(CITY_ID, 0);
        return cityId == 0 ? CitiesFactory.getInstance().getDefaultCity(getCurrentCountry().getCode()) : CitiesFactory.getInstance().getCityById(cityId);
	}

    public Channel getCurrentChannel() {
        // Computed up front because three paths return it; this needs the country to have at least
        // one default channel, or get(0) throws.
        Channel defaultChannel = ChannelsFactory.getInstance().getDefaultChannels(getCurrentCountry().getCode()).get(0);
        String serializedCurrentChannel = getSharedPreferences().getString(CURRENT_CHANNEL, "");

        if (!TextUtils.isEmpty(serializedCurrentChannel)) {
            try {
                Channel currentChannel = fromJson(serializedCurrentChannel, Channel.class);

                // Checking for channel expiration
                if (currentChannel.isPushed()) {
                    // A live pushed channel takes precedence over the stored one; the stored
                    // pushed channel is only dropped for the default when no live pushed channel
                    // exists and it has expired.
                    Channel pushedChannel = getPushedChannel();
                    if (pushedChannel != null) {
                        return pushedChannel;
                    } else if (currentChannel.hasExpired()) {
                        return defaultChannel;
                    }
                }

                // The stored channel is restored as stored. JSON that fails to parse yields the
                // country's first default channel.
                return currentChannel;
           } catch (Exception e) {
               return defaultChannel;
           }
        }
        return defaultChannel;
    }

    /**
     * Reads the channel stored under the legacy name/slug keys.
     * @return the legacy channel, or null if none is stored
     */
    private Channel getDeprecatedPreferencesChannel() {
        Channel channel = null;
        String channelName = getSharedPreferences().getString(DEPRECATED_CHANNEL_NAME, "");
        if (!TextUtils.isEmpty(channelName)) {
            String channelSlug = getSharedPreferences().getString(DEPRECATED_CHANNEL_SLUG, "");
            // A legacy channel is built only when both the name and the slug are non-empty; either
            // one missing yields null.
            if (!TextUtils.isEmpty(channelSlug)) {
                channel = new Channel(channelName, channelSlug);
            }
        }
        return channel;
    }

    public void setFeedType(FeedType feedType) {
        // Read before the new values are written, so the comparison below sees the city that was
        // active before this call.
        int oldCity = getCurrentCity().getId();

        Log.d(TAG, String.format("New FeedType: %s", feedType));
        SharedPreferences.Editor editor = editor();
        editor.putString(COUNTRY_CODE, feedType.getCountryCode());
        editor.putLong(CITY_ID, feedType.getCityId());
        editor.putString(CURRENT_CHANNEL, toJson(feedType.getChannel()));

        // Removing old preferences
        editor.remove(DEPRECATED_CHANNEL_NAME);
        editor.remove(DEPRECATED_CHANNEL_SLUG);

        editor.apply();
        trackingService.setDimension(2, feedType.getCountryCode());

        // Example: moving from city 5 to city 7 re-registers for notifications, while changing
        // only the channel within city 5 does not.
        if (oldCity != feedType.getCityId()) {
            registerForNotifications();
        }
    }

    public int getSessionCount() {
        return getSharedPreferences().getInt(SESSIONCOUNT_KEY, 0);
    }

    public boolean getAskForFeedback() {
        return getSharedPreferences().getBoolean(ASK_FOR_FEEDBACK_KEY, true);
    }

    public void setAskForFeedback(boolean v) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean(ASK_FOR_FEEDBACK_KEY, v);
        editor.apply();
    }

    /**************************************************************
		END - SPECIALIZED PREFERENCES GETTERS/SETTERS
	**************************************************************/

    @Override
    public void setRegistrationId(String regId) {
        // The id is stored first because registerForNotifications reads it back through
        // getRegistrationId.
        super.setRegistrationId(regId);
        registerForNotifications();
    }

    public Promise<Void, Throwable, Void> registerForNotifications() {
        String registrationId = getRegistrationId();
        String deviceId = getDeviceId();

        // Both the push registration id and the device id must be non-empty; until both have been
        // supplied, every caller gets an already-resolved promise and nothing is sent.
        if (!TextUtils.isEmpty(registrationId) && !TextUtils.isEmpty(deviceId)) {
            // The attempt time is recorded before the request; the fail callback resets it to 0,
            // so a non-zero value means the last attempt did not report failure.
            setRegisteredForNotifications(System.currentTimeMillis());
            return usersService.registerForNotifications()
                    .fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable error) {
                            // Calls the parent setter directly, because the overriding setter in
                            // this class would start another registration.
                            PreferencesService.super.setRegistrationId(null);
                            PreferencesService.this.setRegisteredForNotifications(0);
                            PreferencesService.this.trackingService.error("RegisterForNotifications", error);
                        }
                    });
        } else {
            // Resolved at once with null, so callers can chain on the result the same way whether
            // or not a request was made.
            return new DeferredObject<Void, Throwable, Void>().resolve(null);
        }
    }

	public String getAccessToken() {
		return getSharedPreferences().getString(ACCESS_TOKEN, null);
	}

	public void setAccessToken(String accessToken) {
        editor().putString(ACCESS_TOKEN, accessToken).apply();
	}

    public com.obvatia.android.services.AuthenticationService.State getState() {
        // The state is kept as an int, with 0 passed on when nothing has been stored.
        return com.obvatia.android.services.AuthenticationService.State.make(getSharedPreferences().getInt(AUTH_STATE, 0));
    }

    public void setState(com.obvatia.android.services.AuthenticationService.State state) {
        // Stored as the enum ordinal, so reordering the State constants would change how stored
        // values are read back.
        editor().putInt(AUTH_STATE, state.ordinal()).apply();
        trackingService.setDimension(3, Integer.toString(state.ordinal()));
    }

    public void setUser(User user) {
        SharedPreferences.Editor editor = editor();
        // A user without an id is ignored entirely: no profile field is written and the tracking
        // user id stays as it was.
        if (user.getUserId() != null) {
            editor.putLong(USER_ID, user.getUserId())
                    .putString(EMAIL, user.getEmail())
                    .putString(FIRST_NAME, user.getFirstName())
                    .putString(LAST_NAME, user.getLastName())
                    .apply();
            trackingService.setUserId(user.getUserId().toString());
        }
    }

    public Long getUserId() {
        Long userId = getSharedPreferences().getLong(USER_ID, 0);
        // A stored id of 0, or no stored id, is reported as null, so 0 cannot serve as a real user
        // id.
        return 0 == userId ? null : userId;
    }

    public long getLastLoginTime() {
        return getSharedPreferences().getLong(LAST_LOGIN_TIME, 0);
    }

    public void setLastLoginTime(long ts) {
        editor().putLong(LAST_LOGIN_TIME, ts).apply();
    }

    public void logout() {
        // Profile fields are removed in one commit. Token and connected method are then cleared by
        // their own setters. Putting a null string removes the key, so getConnectedMethod falls
        // back to "ixdelio".
        editor().remove(CONNECTED_METHOD)
                .remove(USER_ID)
                .remove(EMAIL)
                .remove(FIRST_NAME)
                .remove(LAST_NAME)
                .remove(LAST_LOGIN_TIME)
                .apply();
        trackingService.setUserId("");
        // Clearing the token through its setter writes a null string, which removes the key, so
        // getAccessToken then returns null.
        setAccessToken(null);
        setConnectedMethod(null);
    }

    public String getConnectedMethod() {
        return getSharedPreferences().getString(CONNECTED_METHOD, "ixdelio");
    }

    public void setConnectedMethod(String method) {
        editor().putString(CONNECTED_METHOD, method).apply();
    }

    public String getEmail() {
        return getSharedPreferences().getString(EMAIL, "");
    }

    public String getFirstName() {
        return getSharedPreferences().getString(FIRST_NAME, "");
    }

    public String getLastName() {
        return getSharedPreferences().getString(LAST_NAME, "");
    }

    public String getDeviceId() {
        return getSharedPreferences().getString(DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        editor().putString(DEVICE_ID, deviceId).apply();
        registerForNotifications();
    }

    public Long getRegisteredForNotifications() {
        // Returns 0 when no registration has been recorded or the last one failed; otherwise it
        // returns the time of the last attempt in milliseconds.
        return getSharedPreferences().getLong(REGISTERED_NOTIFS, 0);
    }

    public void setRegisteredForNotifications(long registered) {
        editor().putLong(REGISTERED_NOTIFS, registered).apply();
    }

    public Promise<Void, Throwable, Void> setDailyNotifications(boolean dailyBox) {
        Integer bitMask = getNotificationsBitMask();

        // Example: a mask of 2 (weekly only) with dailyBox true gives 2 | 1 = 3; with dailyBox
        // false it gives 2 & ~1 = 2, leaving the weekly bit unchanged.
        Integer newBitMask = dailyBox ? bitMask | NOTIF_DAILY_BIT : bitMask & ~NOTIF_DAILY_BIT;

        // The legacy string is removed in the same write, otherwise getNotificationsBitMask would
        // keep returning the legacy value and ignore the new mask.
        editor().putInt(NOTIFICATIONS, newBitMask)
                .remove(DEPRECATED_NOTIFICATIONS).apply();
        return registerForNotifications();
    }

    public Promise<Void, Throwable, Void> setWeeklyNotifications(boolean weeklyBox) {
        Integer bitMask = getNotificationsBitMask();

        Integer newBitMask = weeklyBox ? bitMask | NOTIF_WEEKLY_BIT : bitMask & ~NOTIF_WEEKLY_BIT;

        editor().putInt(NOTIFICATIONS, newBitMask)
                .remove(DEPRECATED_NOTIFICATIONS).apply();
        return registerForNotifications();
    }

    private SharedPreferences.Editor editor() {
        return getSharedPreferences().edit();
    }

    public boolean getIsDailyNotificationsOn() {
        // Isolates bit 0: a mask of 3 gives 1 (on), a mask of 2 gives 0 (off).
        return 1 == (getNotificationsBitMask() & 0b1);
    }

    public boolean getIsWeeklyNotificationsOn() {
        return 2 == (getNotificationsBitMask() & 0b10);
    }

    public boolean getNotificationsEnabled() {
        return getNotificationsBitMask() != 0;
    }

    public Integer getNotificationsBitMask() {
        // A legacy string, when present, takes precedence over the integer mask: "WEEKLY" maps to
        // 2, "DAILY" to 1 and "OFF" to 0.
        String oldNotifsPreference = getSharedPreferences().getString(DEPRECATED_NOTIFICATIONS, "");
        if (!TextUtils.isEmpty(oldNotifsPreference)) {
            if ("WEEKLY".equals(oldNotifsPreference)) {
                return NOTIF_WEEKLY_BIT;
            } else if ("DAILY".equals(oldNotifsPreference)) {
                return NOTIF_DAILY_BIT;
            } else if ("OFF".equals(oldNotifsPreference)) {
                return 0;
            }
        }
        // Reached when there is no legacy string or it holds some other text; with no mask stored,
        // the default of 3 is returned.
        return getSharedPreferences().getInt(NOTIFICATIONS, DEFAULT_NOTIFICATIONS);
    }

    public Long getLastEmailUserId() {
        return getSharedPreferences().getLong(EMAIL_USER_ID, 0);
    }

    public void setLastEmailUserId(Long l) {
        editor().putLong(EMAIL_USER_ID, l).apply();
    }

    public boolean hasSetNotificationsPreference() {
        String oldNotificationsPreference = getSharedPreferences().getString(DEPRECATED_NOTIFICATIONS, "");
        // -1 marks an absent mask here; the setters only write values from 0 to 3, so any stored
        // mask counts as an explicit choice.
        Integer newNotificationsPreference = getSharedPreferences().getInt(NOTIFICATIONS, -1);
        return !TextUtils.isEmpty(oldNotificationsPreference) || !newNotificationsPreference.equals(-1);
    }

    public void storePushedChannel(Channel channel) {
        editor().putString(PUSHED_CHANNEL, toJson(channel)).apply();
    }

    public Channel getPushedChannel() {
        String serializedPushedChannel = getSharedPreferences().getString(PUSHED_CHANNEL, "");

        Channel channel = null;
        if (!TextUtils.isEmpty(serializedPushedChannel)) {
            try {
                channel = fromJson(serializedPushedChannel, Channel.class);
                // A pushed channel is returned only while it is unexpired and still flagged as
                // pushed; corrupt JSON also yields null.
                if (channel.hasExpired() || !channel.isPushed()) {
                    channel = null;
                }
            } catch(Exception e) {
                return null;
            }
        }
        return channel;
    }

    public Channel getPreviousChannel() {
        String serializedPreviousChannel = getSharedPreferences().getString(PREVIOUS_CHANNEL, "");

        Channel channel = null;
        if (!TextUtils.isEmpty(serializedPreviousChannel)) {
            try {
                channel = fromJson(serializedPreviousChannel, Channel.class);
                // Unlike the pushed channel, only expiry is checked here, so a non-pushed previous
                // channel is returned.
                if (channel.hasExpired()) {
                    channel = null;
                }
            } catch(Exception e) {
                return null;
            }
        }
        return channel;
    }

    public void setPreviousChannel(Channel channel) {
        editor().putString(PREVIOUS_CHANNEL, toJson(channel)).apply();
    }

    @Override public String getCid() {
        return mCid;
    }

    public void updateCidFromNewsletterLink(Uri uri) {
        // A link without a cid parameter leaves the current value in place instead of clearing it.
        String cid = uri.getQueryParameter("cid");
        if (cid != null) {
            mCid = cid;
        }
    }

    @Override
    public int getAb() {
        return 0;
    }

    @Override
    public void setAb(int ab) {
        // noop;
    }

    public String getExperiments() {
        return experiments;
    }

    public void setExperiments(String experiments) {
        // Preferences and the tracking dimension are only written when the value changes; while
        // the cached value is null, every call writes, even a null one.
        if (this.experiments == null || !this.experiments.equals(experiments)) {
            this.experiments = experiments;
            trackingService.setDimension(4, experiments);
            getSharedPreferences().edit().putString(EXPERIMENTS, experiments).apply();
        }
    }

    @Override
    public boolean abTest(String testName) {
        String experiments = getExperiments();
        if (experiments == null) {
            return false;
        }
        // Plain substring match over the whole string, so a test named "no" also matches a stored
        // value containing "nosc".
        return experiments.contains(testName);
    }

    public void setSegment(String segment) {
        if (this.segment == null || !this.segment.equals(segment)) {
            this.segment = segment;
            getSharedPreferences().edit().putString(SEGMENT, segment).apply();
        }
    }

    public String getSegment() {
        return segment;
    }

    @Override public void setFromHeaders(Map<String, String> headers) {
        // Each header is applied only if present; a missing header leaves the stored segment or
        // experiments as they were.
        if (headers.containsKey("X-SEGMENT")) {
            setSegment(headers.get("X-SEGMENT"));
        }
        if (headers.containsKey("X-AB")) {
            setExperiments(headers.get("X-AB"));
        }
    }

    @Override public void setFromCookies(String name, String value) {
        // noop;
    }

    @Override public String getToCookies() {
        String segment = getSegment();
        StringBuilder sb = new StringBuilder();
        if (segment != null) {
            // Produces a single "seg=<segment>" pair, or an empty string when no segment is known.
            sb.append("seg").append("=").append(segment);
        }
        return sb.toString();
    }

    public void setCvc(Card card, String cvc) {
        // The CVC goes into the inherited secure storage, keyed by the card's token, so each card
        // keeps its own entry.
        putSecure("cvc_" + card.getToken(), cvc);
    }

    public String getCvc(Card card) {
        return getSecureString("cvc_" + card.getToken());
    }

    public void setInstallUri(String installUri) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // An empty or null URI removes the key, so getInstallUri then returns null rather than an
        // empty string.
        if (TextUtils.isEmpty(installUri)) {
            editor.remove(INSTALL_URI);
        } else {
            editor.putString(INSTALL_URI, installUri);
        }
        editor.apply();
    }

    public String getInstallUri() {
        return getSharedPreferences().getString(INSTALL_URI, null);
    }

}
