/*
 * Adapts the com.obvatia FacebookHelper session interface to the Facebook SDK's access-token and
 * login-manager API. Sessions are V4Session wrappers around an SDK AccessToken. Read and publish
 * logins register a callback on one shared CallbackManager, check the requested permissions, then
 * start login from the given activity. Login and invite results reach those callbacks only when
 * the activity forwards onActivityResult here, which passes them to that same CallbackManager. It
 * also resolves deferred app links, skipping one equal to the last stored link, shows app-invite
 * dialogs behind promises, and logs purchase events.
 */
package com.vellevo.recarga.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginClient;
import com.facebook.share.model.AppInviteContent;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.recarga.services.PreferencesService;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jdeferred.Promise;
import org.jdeferred.Deferred;

@Singleton
public class FacebookHelper implements com.obvatia.android.facebook.FacebookHelper {

    /**
     * Set once by the constructor. instanceContext is read only by fetchDeferredAppLinkData,
     * trackingService by onActivityResult and preferencesService by fetchDeferredAppLinkData.
     */
    Context instanceContext;
    TrackingService trackingService;
    PreferencesService preferencesService;

    /**
     * Reads everything from the token it was built with, which is null when
     * getOrCreateActiveSession runs with no current token. In that case getAccessToken gives null,
     * isOpened gives false and getPermissions gives an empty set.
     */
    public class V4Session implements Session {

        private AccessToken accessToken;

        public V4Session(final AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void closeAndClearTokenInformation() {
            // Passes null to AccessToken.setCurrentAccessToken and Profile.setCurrentProfile regardless of the token this session
            // holds.
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }

        @Override
        public String getAccessToken() {
            return accessToken != null ? accessToken.getToken() : null;
        }

        @Override
        public boolean isOpened() {
            // Open means the token exists and the current time is not after its expiry. A token
            // expiring at exactly this instant still counts as open.
            return accessToken != null &&  !new Date().after(accessToken.getExpires());
        }

        @Override
        public Set<String> getPermissions() {
            return accessToken != null ? accessToken.getPermissions() : Collections.<String>emptySet();
        }
    }

    /**
     * Returns null when the SDK has no current access token.
     */
    public Session getActiveSession() {
        return findActiveSession();
    }

    @Inject
    public FacebookHelper(final Context context,
                          final TrackingService trackingService,
                          final PreferencesService preferencesService) {
        this.instanceContext = context;
        this.trackingService = trackingService;
        this.preferencesService = preferencesService;
    }
    
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	// Forwards only after getCallbackManager has created the manager, so before any login or
    	// invite this does nothing. Any Throwable from the SDK goes to trackingService instead of
    	// reaching the activity.
    	if (callbackManager != null)
			try {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}catch (Throwable e) {
				trackingService.error(FacebookHelper.class.getSimpleName(), e);
			}
		
	}

	/**
	 * Returns the same as findActiveSession, null without a current token; it does not start a
	 * login.
	 */
	public V4Session openActiveSession(final Activity activity, boolean forceNew,
                                        final StatusCallback statusCallback) {
        return findActiveSession();
    }

    public V4Session findActiveSession() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? new V4Session(accessToken) : null;
    }

    /**
     * Unlike findActiveSession, this never returns null: with no current token the session wraps
     * null. The cancel and error callbacks pass this session to statusCallback.
     */
    @Override
    public V4Session getOrCreateActiveSession() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return new V4Session(accessToken);
    }

    private CallbackManager callbackManager;

    /**
     * Created lazily and kept for the helper's lifetime; synchronized so that concurrent first
     * calls end with a single instance. onActivityResult reads the field directly, so results
     * reach only the callbacks registered on this manager.
     */
    protected synchronized CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = new CallbackManagerImpl();
        }
        return callbackManager;
    }

    @Override
    public void reopenForRead(final Activity activity,
                              final Session session,
                              final Set<String> permissions,
                              final StatusCallback statusCallback)
    {
        // Clears the SDK's current login before the new read login begins.
        com.facebook.login.LoginManager.getInstance().logOut();
        openForRead(activity, session, permissions, statusCallback);
    }

    @Override
    public boolean isPublishPermission(String permission) {
        // Checks whether the current token's granted permissions contain the given one; false when
        // there is no token.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getPermissions().contains(permission) : false;
    }

    @Override
    public void openForRead(Activity activity,
                            Session session,
                            Set<String> permissions,
                            final StatusCallback statusCallback)
    {
        final com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();
        // Success wraps loginResult.getAccessToken() in a new session. Cancel reports UserCanceledException. Both
        // cancel and error hand over the current session.
        loginManager.registerCallback(getCallbackManager(), new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(final com.facebook.login.LoginResult loginResult) {
                statusCallback.call(new V4Session(loginResult.getAccessToken()), null);
            }
            @Override
            public void onCancel() {
                statusCallback.call(getOrCreateActiveSession(), new UserCanceledException());
            }
            @Override
            public void onError(final FacebookException exception) {
                statusCallback.call(getOrCreateActiveSession(), exception);
            }
        });

        // A null set skips the check. Any permission for which com.facebook.login.LoginManager.isPublishPermission is true
        // throws FacebookException before a login request is built.
        if (permissions != null) {
            for (String permission : permissions) {
                if (com.facebook.login.LoginManager.isPublishPermission(permission)) {
                    throw new FacebookException(String.format("Cannot pass a publish or manage permission (%s) to a request for read authorization", permission));
                }
            }
        }

        final LoginClient.Request request = loginManager.createLoginRequest(permissions);
        // Opens the SDK login from the given activity. The result returns through that activity's
        // onActivityResult, which must call this helper's onActivityResult for statusCallback to
        // run.
        loginManager.startLogin(new com.facebook.login.LoginManager.ActivityStartActivityDelegate(activity), request);
    }

    @Override
    public void openForPublish(Activity activity,
                               Session session,
                               Set<String> permissions,
                               final StatusCallback statusCallback)
    {
        final com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();
        // Same callback mapping as openForRead: success wraps the new token, and cancel and error
        // hand over the current session.
        loginManager.registerCallback(getCallbackManager(), new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(final com.facebook.login.LoginResult loginResult) {
                statusCallback.call(new V4Session(loginResult.getAccessToken()), null);
            }
            @Override
            public void onCancel() {
                statusCallback.call(getOrCreateActiveSession(), new UserCanceledException());
            }
            @Override
            public void onError(final FacebookException exception) {
                statusCallback.call(getOrCreateActiveSession(), exception);
            }
        });

        // The reverse of openForRead: every permission must pass com.facebook.login.LoginManager.isPublishPermission, or
        // FacebookException is thrown before the request starts.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!com.facebook.login.LoginManager.isPublishPermission(permission)) {
                    throw new FacebookException(String.format("Cannot pass a read permission (%s) to a request for publish authorization", permission));
                }
            }
        }

        final LoginClient.Request request = loginManager.createLoginRequest(permissions);
        // As in openForRead, statusCallback runs only after the activity forwards its result to
        // onActivityResult.
        loginManager.startLogin(new com.facebook.login.LoginManager.ActivityStartActivityDelegate(activity), request);
    }

    /**
     * Delegates to Bolts AppLinks to read the target URL carried by an inbound app-link intent;
     * static, so no helper instance is needed.
     */
    public static Uri getTargetUrlFromInboundIntent(final Context context, final Intent intent) {
        return bolts.AppLinks.getTargetUrlFromInboundIntent(context, intent);
    }

    /**
     * The returned promise is only ever resolved, never rejected. It resolves with the new link,
     * or with null when there is no data, no target URI, or a link equal to the stored one. Only
     * the last link is kept, so with X stored a fetch of Y resolves Y and replaces X, and a later
     * fetch of X resolves X again.
     */
    public Promise<Uri, Throwable, Void> fetchDeferredAppLinkData() {
        final Deferred deferred = new org.jdeferred.impl.DeferredObject();

        com.facebook.applinks.AppLinkData.fetchDeferredAppLinkData(this.instanceContext, new com.facebook.applinks.AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(final com.facebook.applinks.AppLinkData appLinkData) {
                Uri appLink;
                if (appLinkData != null && (appLink = appLinkData.getTargetUri()) != null) {
                    final String lastFacebookDeferredAppLink = preferencesService.getFacebookDeferredAppLink();
                    if (appLink.toString().equals(lastFacebookDeferredAppLink)) {
                        Log.w("Facebook App Link", "Received " + appLink + " but we already have it. Ignoring");
                        deferred.resolve(null);
                    } else {
                        Log.d("Facebook App Link", "Received " + appLink);
                        // Stored before resolving, so that a repeat delivery of this same link is
                        // ignored.
                        preferencesService.setFacebookDeferredAppLinkUri(appLink.toString());
                        deferred.resolve(appLink);
                    }
                } else {
                    deferred.resolve(null);
                }
            }
        });
        return deferred;
    }

    public static boolean appInviteDialogCanShow() {
        return com.facebook.share.widget.AppInviteDialog.canShow();
    }

    public Promise<Void, Throwable, Void> appInviteDialogShow(final Activity activity, final String appLinkUrl, final String previewImageUrl) {
        // Resolves with null on success and rejects with UserCanceledException on cancel or with
        // the SDK's error. These results arrive only through onActivityResult forwarding to the
        // shared CallbackManager.
        final Deferred deferred = new org.jdeferred.impl.DeferredObject();

        // When com.facebook.share.widget.AppInviteDialog.canShow() is false, the promise is rejected with
        // UnsupportedOperationException and no dialog is shown.
        if (com.facebook.share.widget.AppInviteDialog.canShow()) {
            final AppInviteContent.Builder inviteBuilder = new AppInviteContent.Builder();
            inviteBuilder.setApplinkUrl(appLinkUrl);

            // The preview image is optional; a null or empty URL leaves it unset.
            if(!(TextUtils.isEmpty(previewImageUrl))) inviteBuilder.setPreviewImageUrl(previewImageUrl);

            final com.facebook.share.widget.AppInviteDialog dialog = new com.facebook.share.widget.AppInviteDialog(activity);
            CallbackManager callbackManager = getCallbackManager();

            FacebookCallback callback = new FacebookCallback<com.facebook.share.widget.AppInviteDialog.Result>() {
                @Override public void onSuccess(com.facebook.share.widget.AppInviteDialog.Result result) { deferred.resolve(null); }
                @Override public void onCancel() { deferred.reject(new UserCanceledException()); }
                @Override public void onError(FacebookException error) { deferred.reject(error); }
            };


            // getCallbackManager builds a CallbackManagerImpl, so this exception is reached only
            // when a subclass overrides it with another type. It is thrown before the dialog
            // shows.
            if(callbackManager instanceof CallbackManagerImpl) {
                dialog.registerCallback((CallbackManagerImpl)callbackManager, callback);
            } else {
                throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
            }
            dialog.show(inviteBuilder.build());

        } else {
            // Rejected at once, so callers can test appInviteDialogCanShow beforehand or handle
            // this rejection.
            deferred.reject(new UnsupportedOperationException("appInviteDialogShow"));
        }

        return deferred;
    }

    public static void activateApp(final Application application) {
        // The SDK is initialized before app-event logging is activated, because AppEventsLogger
        // needs an initialized SDK.
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
    }

    public static void activateApp(final Context context) {
    }

    /**
     * Always logs a topup event with valueToSum, the item count and the currency. When
     * logFBPurchaseEvent is true, the same value and parameters are logged again as
     * fb_mobile_purchase. Example: 10.0, 2 items, USD with the flag set gives two events of 10.0,
     * each with fb_num_items 2 and fb_currency USD.
     */
    public static void logOrder(final Context context, final double valueToSum, final int numItems, final String currency, boolean logFBPurchaseEvent) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putInt("fb_num_items", numItems);
        parameters.putString("fb_currency", currency);
        logger.logEvent("topup", valueToSum, parameters);
        
        if (logFBPurchaseEvent) logger.logEvent("fb_mobile_purchase", valueToSum, parameters);
    }
}
