/*
 * Singleton error service that turns failures, mostly Volley errors that carry a JSON response
 * body, into user feedback: a dialog, a toast or a redirect to an error screen. onError is the
 * main entry point. It reports the error to tracking, runs a server-requested cache action and
 * stops the progress display. It then posts the UI work to the handler and returns a promise that
 * resolves when the feedback is done. Flags, buttons and profile requirements are read from the
 * response details, through helpers inherited from the parent class. routerService and userService
 * arrive through setters, not the constructor, and stay null until those setters are called.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.AuthenticationException;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.recarga.R;
import com.vellevo.recarga.activity.UserProfileActivity;
import com.vellevo.recarga.entities.CallToAction;
import com.vellevo.recarga.entities.UserProfile;
import com.vellevo.recarga.util.DialogHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ErrorService extends com.obvatia.android.services.ErrorService {

	/**
	 * Set only through setRouterService; every redirect and profile-screen launch goes through it.
	 */
	private RouterService routerService;
	private UiLifecycleHelper uiLifecycleHelper;
	/**
	 * Set only through setUserService and used only when a response asks for the refresh-caches
	 * action.
	 */
	private UserService userService;
	private PreferencesService preferencesService;

	@Inject
	ErrorService(Context context, TrackingService trackingService, UiLifecycleHelper uiLifecycleHelper, PreferencesService preferencesService) {
		super(context, trackingService);
		this.uiLifecycleHelper = uiLifecycleHelper;
		this.preferencesService = preferencesService;
	}
	
	/**
	 * Called from inside the posted runnables in onError, and uses the context held by the parent
	 * class.
	 */
	protected void toast(CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The message is ignored: an error counts as a redirect only when the parent class finds a
	 * redirect URL in it.
	 */
	protected boolean isRedirectError(CharSequence message, Throwable e) {
		return getRedirectUrl(e) != null;
	}

	/**
	 * A modal dialog needs a current activity. A Volley error is modal only for status 502, 503 or
	 * 403, so a 401 or an error with no response becomes a toast. Any other error is modal if
	 * getTitle finds a title, which includes SecurityException through the override below, or if
	 * it is an AuthenticationException.
	 */
	protected boolean isModalError(CharSequence message, Throwable e) {

		if(uiLifecycleHelper.currentActivity() != null) {

			if(e instanceof VolleyError) {
				VolleyError error = (VolleyError) e;

				if(error.networkResponse != null) {

					switch (error.networkResponse.statusCode) {
					case 502:
					case 503:
					case 403:
						return true;
					}
				}
			} else {
				return getTitle(e) != null || e instanceof AuthenticationException;
			}
		}
		return false;

	}

	/**
	 * For a body of {"message":"x"} this returns x. It returns null when the key is missing, and a
	 * body that is not JSON throws JSONException to the caller.
	 */
	@Override
	protected CharSequence getResponseMessage(String message) throws JSONException {

		JSONObject json = new JSONObject(message);

		if(json.has("message")) {
			return json.getString("message");
		}

		return null;
	}

	/**
	 * Override that take SecurityException for Security SMS exceptions
	 */
	public CharSequence getTitle(Throwable e) {

		// The SMS security title is used only when the parent gives a null or empty title and the
		// error is a SecurityException.
		CharSequence title = super.getTitle(e);

		if(TextUtils.isEmpty(title)) {

			if(e instanceof SecurityException) {
				title = context.getText(R.string.security_error_sms_title);
			}
		}

		return title;
	}

	/**
	 * Override that take SecurityException for Security SMS exceptions
	 */
	public CharSequence getMessage(Throwable e) {

		// A SecurityException always gets the fixed SMS message, whatever the parent class would
		// return.
		if(e instanceof SecurityException) {
			return context.getText(R.string.security_error_sms_messaje);
		}

		return super.getMessage(e);
	}

	protected boolean isAutoRedirectError(Throwable e) {

		// A missing or unreadable flag counts as false, so auto-redirect needs an explicit true.
		Boolean auto = getBooleanParam(e, "autoRedirect");

		return auto != null && auto;
	}

	private boolean isCancelableError(Throwable e) {

		// The default is the opposite: only an explicit {"cancelable":false} makes the dialog
		// non-cancelable.
		Boolean result = getBooleanParam(e, "cancelable");

		return result == null || result;
	}

	/**
	 * This and the next method pass on the three-valued result, so callers get null when the flag
	 * is absent and must check for it before unboxing.
	 */
	public Boolean showOfflinePaymentsOptions(Throwable e) {
		return getBooleanParam(e, "showOfflinePaymentOptions");
	}

	public Boolean showFreeTopupUnavailableDialog(Throwable e) {
		return getBooleanParam(e, "showFreeTopupUnavailableDialog");
	}

	/**
	 * Returns null when there is no details object, when the key is absent, or when the value
	 * cannot be read as a boolean by JSONObject.getBoolean.
	 */
	private Boolean getBooleanParam(Throwable e, String param) {

		JSONObject details = getResponseObject(e);

		if(details != null) {

			if(details.has(param)) {

				try {

					return details.getBoolean(param);

				} catch(JSONException ex) {

					return null;
				}

			}
		}

		return null;
	}

	/**
	 * The list is never null. For [{"label":"A","url":"u"},{"url":"v"}] only A is kept, because
	 * entries without a label are skipped. A malformed entry stops the loop but keeps the actions
	 * already collected.
	 */
	public List<CallToAction> getCallToActions(Throwable e) {

		List<CallToAction> actions = new ArrayList<>();
		JSONObject details = getResponseObject(e);

		if(details != null) {

			if(details.has("callToActions")) {

				try {
					JSONArray actionsArray = details.getJSONArray("callToActions");

					for(int i = 0; i < actionsArray.length(); i++) {

						JSONObject jsonObject = actionsArray.getJSONObject(i);

						if(jsonObject.has("label")) {

							CallToAction action = new CallToAction();
							action.setLabel(jsonObject.getString("label"));

							if(jsonObject.has("url")) {
								action.setUrl(jsonObject.getString("url"));
							}

							actions.add(action);
						}
					}

				} catch (JSONException ex) {
					Log.e("ErrorService", "JSONException", ex);
				}
			}

		}

		return actions;

	}

	@Override
	public Promise<Void, Throwable, Void> onError(final CharSequence message, final Throwable e) {

		// The promise resolves after a modal dialog is dismissed, or right after the toast. It
		// rejects only if posting the work fails.
		final DeferredObject<Void, Throwable, Void> promise = new DeferredObject<Void, Throwable, Void>();

		// Cancellations by the user are not tracked, but they still go through the UI handling
		// below.
		if(!(e instanceof UserCanceledException)) {
			trackingService.error(message != null ? message.toString() : null, e);
		}

		// The action runs before any UI. A refresh-caches action needs userService to be set
		// already.
		checkAction(e);

		uiLifecycleHelper.stopProgress();

		try {
			
			// The UI work runs later on the handler, so the promise is returned before the user
			// sees anything.
			getHandler().post(new Runnable() {

				@Override
				public void run() {

					final Activity activity = uiLifecycleHelper.currentActivity();

					if(activity != null && !activity.isFinishing()){

						if(isModalError(message, e)) {

							AlertDialog.Builder builder = getDialogBuilder(activity, message, e);

							boolean cancelable = isCancelableError(e);
							builder.setCancelable(cancelable);

							// An AlertDialog is dismissed after a button click, a cancel or
							// dismiss, so this one listener resolves the promise in each of those
							// cases.
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									promise.resolve(null);
								}
							});

							builder.show();

						} else {
							toast(message);

							if(isRedirectError(message, e)) {
								routerService.startErrorActivity(activity, newError(message, e, getRedirectUrl(e)));
							}

							promise.resolve(null);
						}

					} else {

						// When no live activity is available, the same toast and optional redirect
						// run, and the current activity value is passed to the router as it is.
						toast(message);

						if(isRedirectError(message, e)) {
							routerService.startErrorActivity(activity, newError(message, e, getRedirectUrl(e)));
						}

						promise.resolve(null);

					}
				}
			});
		} catch (Exception ex) {
			// A failure while posting rejects the promise with that posting exception, not with
			// the original error.
			trackingService.error(ex);
			promise.reject(ex);
		}

		return promise;
	}

	public Promise<Boolean, Throwable, Void> onConfirmationError(final Throwable e) {

		// Resolves true on confirm and false on cancel or back. It rejects with the original error
		// when no live activity exists or posting fails.
		final DeferredObject<Boolean, Throwable, Void> promise = new DeferredObject<Boolean, Throwable, Void>();

		try {

			getHandler().post(new Runnable() {

				@Override
				public void run() {

					final Activity activity = uiLifecycleHelper.currentActivity();

					if(activity != null && !activity.isFinishing()){

						DialogHelper dialogHelper = new DialogHelper(activity);

						AlertDialog.Builder builder = dialogHelper.getSimpleMessageDialog(getTitle(e), getMessage(e), null);

						builder.setPositiveButton(R.string.confirm_action, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								promise.resolve(true);
							}
						});

						builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								promise.resolve(false);
							}
						});

						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								promise.resolve(false);
							}
						});

						builder.show();

					} else {
						promise.reject(e);
					}
				}
			});
		} catch (Exception ex) {
			trackingService.error(ex);
			// Unlike onError, this path rejects with the original error e and not with the posting
			// exception.
			promise.reject(e);
		}

		return promise;
	}

	public Promise<Void, Throwable, Void> onRequireProfileInformationError(final Throwable e) {

		// The promise is given to UserProfileActivity as its callback; this method settles it only
		// on the failure path below.
		final DeferredObject<Void, Throwable, Void> promise = new DeferredObject<>();

		final JSONObject actionDetails = getActionDetails(e);

		try {

			// These default required fields are used when the action details give none, or give an
			// empty value.
			final String VALID_VALUES = "name, document";

			String required = VALID_VALUES;
			String optional = null;

			UserProfileActivity.setCallback(promise);

			if (actionDetails != null) {

				// The details must hold a profile string. If it is missing, getString throws and
				// the catch below handles it. Non-empty required and read-only values replace the
				// defaults, and read-only is passed as the optional list.
				UserProfile newProfile = preferencesService.fromJson(actionDetails.getString("profile"), UserProfile.class);

				if (!TextUtils.isEmpty(actionDetails.optString("required"))) {
					required = actionDetails.optString("required");
				}

				if (!TextUtils.isEmpty(actionDetails.optString("read-only"))) {
					optional = actionDetails.optString("read-only");
				}

				routerService.startUserProfileActivity(uiLifecycleHelper.currentActivity(), newProfile, required, optional, "verify");

			} else {
				// With no action details, the profile screen opens with the default required
				// fields, no profile and no read-only list.
				routerService.startUserProfileActivity(uiLifecycleHelper.currentActivity(), VALID_VALUES, null, "verify");
			}

		} catch (Exception ex) {
			// The static callback is cleared so that the activity no longer holds this promise
			// once it has been rejected.
			UserProfileActivity.setCallback(null);
			trackingService.error(ex);
			promise.reject(e);
		}

		return promise;

	}

	private void checkAction(Throwable e) {

		String action = getAction(e);

		if(action != null && action.equals("refresh-caches")) {
			userService.updateCacheAcceptedOrder();
		}
	}

	private AlertDialog.Builder getDialogBuilder(Activity activity, CharSequence message, final Throwable e) {

		// The dialog is chosen by the number of call-to-actions: 0 gives the simple dialog, 1 or 2
		// give the button dialog, and 3 or more give the multiple dialog, which also shows only
		// the first two. For example, 4 actions show buttons for the first two.
		List<CallToAction> availableCTA = getCallToActions(e);

		if(availableCTA.size() > 2) {

			return getMultipleDialogBuilder(activity, availableCTA, message, e);

		} else if (availableCTA.size() > 0 && availableCTA.size() < 3) {

			return getComplexDialogBuilder(activity, availableCTA, message, e);

		} else {

			return getSimpleDialogBuilder(activity, message, e);
		}

	}

	private AlertDialog.Builder getSimpleDialogBuilder(final Activity activity, final CharSequence message, final Throwable e) {

		// For a redirect error, pressing the dialog's button opens the error screen with the
		// redirect URL; otherwise the button only closes the dialog.
		if(isRedirectError(message, e)) {

			DialogHelper dialogHelper = new DialogHelper(activity);

			return dialogHelper.getSimpleMessageDialog(getTitle(e), message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					routerService.startErrorActivity(activity, newError(message, e, getRedirectUrl(e)));
				}
			});

		} else {
			DialogHelper dialogHelper = new DialogHelper(activity);

			return dialogHelper.getSimpleMessageDialog(getTitle(e), message, null);
		}

	}

	private AlertDialog.Builder getComplexDialogBuilder(final Activity activity, List<CallToAction> ctas, final CharSequence message, final Throwable e) {

		DialogHelper dialogHelper = new DialogHelper(activity);

		AlertDialog.Builder builder = dialogHelper.getSimpleMessageDialog(getTitle(e), message, null);

		// The first action becomes the positive button. It opens the error screen only when it has
		// a URL, and the dialog closes in either case.
		final CallToAction ok = ctas.get(0);

		builder.setPositiveButton(ok.getLabel(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(ok.getUrl() != null) {
					routerService.startErrorActivity(activity, newError(message, e, ok.getUrl()));
				}

			}
		});

		// A second action, when present, becomes the negative button with the same rule for its
		// URL.
		if(ctas.size() > 1) {

			final CallToAction cancel = ctas.get(1);

			builder.setNegativeButton(cancel.getLabel(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if(cancel.getUrl() != null) {
						routerService.startErrorActivity(activity, newError(message, e, cancel.getUrl()));
					}

				}
			});

		}

		return builder;

	}

	private AlertDialog.Builder getMultipleDialogBuilder(final Activity activity, List<CallToAction> ctas, final CharSequence message, final Throwable e) {

		// Only the first two call to actions are shown
		return getComplexDialogBuilder(activity, ctas, message, e);
	}

	/**
	 * Uses the redirect URL found in the error itself, while the three-argument form lets button
	 * handlers pass a URL taken from a call-to-action.
	 */
	protected com.vellevo.recarga.entities.Error newError(CharSequence message, Throwable e) {

		String redirectUrl = getRedirectUrl(e);

		return newError(message, e, redirectUrl);

	}

	private com.vellevo.recarga.entities.Error newError(CharSequence message, Throwable e, String redirectUrl) {

		com.vellevo.recarga.entities.Error error = new com.vellevo.recarga.entities.Error();

		// The message and the title may be null, and they are stored as null rather than
		// converted.
		error.setMessage(message != null ? message.toString() : null);

		CharSequence title = getTitle(e);
		error.setTitle(title != null ? title.toString() : null);

		error.setAction(getAction(e));
		error.setDescription(getDescription(e));

		error.setRedirectUrl(redirectUrl);

		return error;

	}

	public void setRouterService(RouterService routerService) {
		this.routerService = routerService;
	}

	/**
	 * Offline means no connection, a timeout, or any Volley error that has no network response.
	 */
	public boolean isOfflineError(Throwable error) {

		if (error instanceof NoConnectionError ||
			error instanceof TimeoutError) {
			return true;
		}

		if(error instanceof VolleyError) {
			VolleyError volleyError = (VolleyError) error;

			if(( volleyError != null) && (volleyError.networkResponse == null) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for status 401 or 403 together with the require-pin action. A 403 with
	 * refresh-token returns false here, and isTokenExpiredError matches it instead.
	 */
	public boolean isPinError(Throwable e) {

		if(e instanceof VolleyError) {
			VolleyError volleyError = (VolleyError) e;

			if(volleyError.networkResponse != null) {

				return (HttpURLConnection.HTTP_UNAUTHORIZED == volleyError.networkResponse.statusCode ||
						HttpURLConnection.HTTP_FORBIDDEN == volleyError.networkResponse.statusCode ) &&
						"require-pin".equals(getAction(e));

			}
		}
		return false;
	}

	/**
	 * Only status 403 qualifies here; a 401 with require-confirm returns false.
	 */
	public boolean isConfirmationError(Throwable e) {

		if(e instanceof VolleyError) {
			VolleyError volleyError = (VolleyError) e;

			if(volleyError.networkResponse != null) {

				return (HttpURLConnection.HTTP_FORBIDDEN == volleyError.networkResponse.statusCode ) &&
						"require-confirm".equals(getAction(e));

			}
		}
		return false;
	}

	/**
	 * Status 401 or 403 with the refresh-token action; an error without a response is never
	 * counted as token expiry.
	 */
	public boolean isTokenExpiredError(Throwable error) {

		if(error instanceof VolleyError) {
			VolleyError volleyError = (VolleyError) error;

			if(volleyError.networkResponse != null) {

				return (HttpURLConnection.HTTP_UNAUTHORIZED == volleyError.networkResponse.statusCode ||
						HttpURLConnection.HTTP_FORBIDDEN == volleyError.networkResponse.statusCode ) &&
						"refresh-token".equals(getAction(error));

			}
		}
		return false;
	}

	/**
	 * A missing pinBlocked flag counts as not blocked.
	 */
	public boolean isPinBlocked(Throwable e) {

		Boolean blocked = getBooleanParam(e, "pinBlocked");

		return blocked != null && blocked;
	}

	/**
	 * Status 401 or 403 with the require-profile-information action;
	 * onRequireProfileInformationError then reads the details for this case.
	 */
	public boolean isRequireProfileInformationError(Throwable error) {

		if(error instanceof VolleyError) {

			VolleyError volleyError = (VolleyError) error;

			if(volleyError.networkResponse != null) {

				return (HttpURLConnection.HTTP_UNAUTHORIZED == volleyError.networkResponse.statusCode ||
						HttpURLConnection.HTTP_FORBIDDEN == volleyError.networkResponse.statusCode ) &&
						"require-profile-information".equals(getAction(error));

			}
		}

		return false;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * actionDetails is a string parameter that holds JSON text, so it is parsed a second time.
	 * Invalid JSON returns null, the same as a missing value.
	 */
	public JSONObject getActionDetails(Throwable e) {

		CharSequence params = getStringParam(e, "actionDetails");

		if(params != null) {

			try {
				return new JSONObject(params.toString());
			} catch (JSONException ignored) { }
		}

		return null;
	}
}
