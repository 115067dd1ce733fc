package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import b.a.d;

import com.android.volley.VolleyError;
import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.activity.DirectLoginActivity;
import com.vellevo.recarga.activity.HomeActivity;
import com.vellevo.recarga.activity.LoginActivity;
import com.vellevo.recarga.activity.LoginRegisteredUserActivity;
import com.vellevo.recarga.activity.WebViewActivity;
import com.vellevo.recarga.activity.WinCreditBlockerActivity;
import com.vellevo.recarga.entities.Notification;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.PreRegisteredProfile;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdeferred.Promise;
import org.jdeferred.e;
import org.jdeferred.f;
import org.jdeferred.h;

@d
public class RouterService {

	private final ErrorService errorService;
	private final PreferencesService preferencesService;
	private final UserService userService;
	private final AuthenticationService authenticationService;
	private final ContextService contextService;
	private final TrackingService trackingService;

	private boolean hasRegisteredUser(PreRegisteredProfile preRegisteredProfile) {
		return preRegisteredProfile != null && preRegisteredProfile.getProfiles() != null && !preRegisteredProfile.getProfiles().isEmpty();
	}

	public Promise<Intent, Throwable, Void> routeUnLogged(final Activity activity, final String loginEmail) {
		return getRecargaUriIntent(activity, false)
				.then(new e<Intent, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
						Promise<Intent, Throwable, Void> deferred;

						if (intent != null && intent.getComponent() != null && !needsLogin(intent.getComponent().getClassName())) {
							getInstallUri(activity, true);
							deferred = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
						} else if (preferencesService.isLogout() && !forceDirectLoginShow()) { // Already logged out: show login screen
							deferred = routeToLogin(activity);
						} else {
							deferred = userService.getPreRegisteredProfile(AbstractService.Strategy.LOCAL_OR_REMOTE)
								.then(new e<PreRegisteredProfile, Intent, Throwable, Void>() {
									@Override
									public Promise<Intent, Throwable, Void> pipeDone(PreRegisteredProfile preRegisteredProfile) {
										Promise<Intent, Throwable, Void> deferred;
										if (goToDirectLogin(preRegisteredProfile) && !hasSkipLoginParameter(activity)) {
											if (shouldDoDirectSignupAndResolveInitialIntent(activity)) { // conditions to continue with direct sign-up
												deferred = doDirectSignUpAndResolveInitialIntent(activity, loginEmail);
											} else {
												Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
												deferred = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
											}
										} else {
											deferred = routeToLogin(activity);
										}
										return deferred;
									}

								}, new h<Throwable, Intent, Throwable, Void>() {
									@Override
									public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
										org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
										if (loginEmail == null) {
											trackingService.error(throwable);
											Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
											deferred.resolve(intent);
										} else {
											deferred.reject(throwable);
										}
										return deferred;
									}
								});
						}
						return deferred;
					}
				});
	}

	private boolean shouldDoDirectSignupAndResolveInitialIntent(Activity activity) {
		return !isMagicLink(activity) &&
				(activity.getIntent().getData() != null || preferencesService.abTest("DirectHome"));
	}

	private boolean isMagicLink(Activity activity) {
		String tokenMagicLink = getMagicLinkToken(activity);
		return !TextUtils.isEmpty(tokenMagicLink);
	}

	private boolean hasSkipLoginParameter(Activity activity) {
		Uri uri = getInstallUri(activity, false);
		return Boolean.valueOf((uri != null) ? uri.getQueryParameter("skiplogin") : null);
	}

	private boolean forceDirectLoginShow() {
		return false;
	}

	private boolean goToDirectLogin(PreRegisteredProfile preRegisteredProfile) {
		return !hasRegisteredUser(preRegisteredProfile) || forceDirectLoginShow();
	}

	private Promise<Intent, Throwable, Void> doDirectSignUpAndResolveInitialIntent(final Activity activity, final String loginEmail) {
		final org.jdeferred.a.d<Intent, Throwable, Void> intentPromise = new org.jdeferred.a.d<Intent, Throwable, Void>();

		String email = loginEmail;
		if (email == null) {
			List<String> emailsInDevice = userService.getGoogleEmailsInDevice();
			if (emailsInDevice.isEmpty()) {
				trackingService.event("Nav", "DirectHomeSignUp", "NoEmail");
				return routeToLogin(activity);
			} else {
				email = emailsInDevice.remove(0); // first email of the list
			}
		}

		String password = new BigInteger(130, new SecureRandom()).toString(32);
		String phoneNumber = preferencesService.getTelephonyInfo().getLine1Number();
		if (phoneNumber == null || phoneNumber.length() == 0) {
			phoneNumber = "1111111111"; // placeholder when the line number is unknown
		}
		String signUpSource = TextUtils.isEmpty(loginEmail) ? "DirectHomeSignUpWithNoEmail" : "DirectHomeSignUp";
		authenticationService
				.directSignUp(email, password, phoneNumber, signUpSource)
				.then(new org.jdeferred.c_2<com.obvatia.android.services.AuthenticationService.State>() {
					@Override
					public void onDone(com.obvatia.android.services.AuthenticationService.State state) {
						trackingService.trackRegistration();

						authenticationService
								.refreshToken()
								.then(new org.jdeferred.c_2<Void>() {
									@Override
									public void onDone(Void aVoid) {
										routeLogged(activity, true)
												.then(new org.jdeferred.c_2<Intent>() {
													@Override
													public void onDone(Intent intent) {
														intentPromise.resolve(intent);
													}
												}, new f<Throwable>() {
													@Override
													public void onFail(Throwable throwable) {
														errorService.onError(throwable).always(new org.jdeferred.a_2<Void, Throwable>() {
															@Override
															public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
																Intent intent = resolveInitialIntentFor(activity, HomeActivity.class);
																intentPromise.resolve(intent);
															}
														});
													}
												});
									}
								});
					}
				}, new f<Throwable>() {
					@Override
					public void onFail(final Throwable throwable) {
						errorService.onError(throwable).always(new org.jdeferred.a_2<Void, Throwable>() {
							@Override
							public void onAlways(Promise.State state, Void aVoid, Throwable throwable1) {
								if (throwable instanceof VolleyError) {
									VolleyError err = (VolleyError) throwable;
									if (err.networkResponse != null && err.networkResponse.a == 403) {
										routeToLogin(activity)
												.then(new org.jdeferred.c_2<Intent>() {
													@Override
													public void onDone(Intent intent) {
														intentPromise.resolve(intent);
													}
												});
										return;
									}
								}
								if (loginEmail == null) { // fall back to direct login
									Intent intent = resolveInitialIntentFor(activity, DirectLoginActivity.class);
									intentPromise.resolve(intent);
								} else {
									intentPromise.reject(throwable);
								}
							}
						});
					}
				});
		return intentPromise;
	}

	private Intent resolveInitialIntentFor(Activity activity, Class class1) {
		return resolveInitialIntentFor(activity, class1, null);
	}

	private Intent resolveInitialIntentFor(Activity activity, Class class1, Bundle bundle) {
		return prepareInitialIntent(activity, class1, bundle);
	}

	public Promise<Intent, Throwable, Void> routeToLogin(Activity activity) {
		return routeToLogin(activity, false);
	}

	public Promise<Intent, Throwable, Void> routeToLogin(final Activity activity, final boolean recover) {
		return userService
				.getPreRegisteredProfile(AbstractService.Strategy.LOCAL_OR_REMOTE)
				.then(new e<PreRegisteredProfile, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(PreRegisteredProfile preRegisteredProfile) {
						Intent intent;

						if (hasRegisteredUser(preRegisteredProfile)) {
							PreRegisteredProfile.Profile googleOrFB = getGoogleOrFBAccount(preRegisteredProfile);
							if (googleOrFB != null) {
								Bundle bundle = new Bundle();
								bundle.putString(PreRegisteredProfile.Profile.class.getName(), preferencesService.toJson(googleOrFB));
								intent = resolveInitialIntentFor(activity, LoginRegisteredUserActivity.class, bundle);
							} else {
								StringBuilder sb = new StringBuilder();
								for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
									if (sb.length() > 0) {
										sb.append(",");
									}
									sb.append(profile.getType());
								}
								trackingService.event("Login", "RegisteredUser-UnknownAccount", sb.toString());
								intent = resolveInitialIntentFor(activity, LoginActivity.class);
							}
						} else if (recover && preferencesService.abTest("LoginRecoverAccountFlow")) {
							intent = getRecoveryAccountIntent(activity);
						} else {
							intent = resolveInitialIntentFor(activity, LoginActivity.class);
						}

						return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
					}
				}, new h<Throwable, Intent, Throwable, Void>() {

					@Override
					public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
						Intent intent = resolveInitialIntentFor(activity, LoginActivity.class);
						return new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);

					}
				});
	}



	private PreRegisteredProfile.Profile getGoogleOrFBAccount(PreRegisteredProfile preRegisteredProfile) {
		if (hasRegisteredUser(preRegisteredProfile)) {
			for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
				if ("com.google".equals(profile.getType())) {
					return profile;
				}
			}
			for (PreRegisteredProfile.Profile profile : preRegisteredProfile.getProfiles()) {
				if ("com.facebook.auth.login".equals(profile.getType())) {
					return profile;
				}
			}
		}
		return null;
	}

	private Intent prepareInitialIntent(Activity activity, Class clazz, Bundle extras) {
		return prepareInitialIntent(activity, new Intent(activity, clazz), extras);
	}

	private Intent prepareInitialIntent(Activity activity, Intent intent, Bundle extras) {
		if (extras != null) {
			intent.putExtras(extras);
		}

		Uri data = activity.getIntent().getData();
		if (data != null) {
			intent.setData(data);
		}
		Bundle activityExtras = activity.getIntent().getExtras();
		if (activityExtras != null) {
			intent.putExtras(activityExtras);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private Promise<Intent, Throwable, Void> routeLogged(final Activity activity, final boolean splash) {
		if (splash) {
			userService.getCreditCards(AbstractService.Strategy.LOCAL_XOR_REMOTE);
			userService.getBalance(AbstractService.Strategy.LOCAL_OR_REMOTE);
			userService.getRafContext(AbstractService.Strategy.LOCAL_OR_REMOTE, "");
		}

		final Promise<List<Phone>, Throwable, Void> phonesPromise = userService.getPhones(AbstractService.Strategy.LOCAL_OR_REMOTE);

		final h<Throwable, Intent, Throwable, Void> failCallback = new h<Throwable, Intent, Throwable, Void>() {
			@Override
			public Promise<Intent, Throwable, Void> pipeFail(Throwable throwable) {
				final Intent intent;
				org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
				if (splash) {
					intent = new Intent(activity, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					deferred.resolve(intent);
				} else {
					deferred.reject(throwable);
				}
				return deferred;
			}
		};

		return getRoutedIntent(activity)
				.then(new e<Intent, Intent, Throwable, Void>() {
					@Override
					public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
						Promise<Intent, Throwable, Void> deferred;
						if (intent != null) {
							deferred = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
						} else {
							String notificationType = activity.getIntent().getStringExtra("com.vellevo.recarga.activity.NOTIFICATION_TYPE");
							if (Notification.Type.RECHARGE.toString().equals(notificationType)) {
								deferred = phonesPromise
										.then(new e<List<Phone>, Intent, Throwable, Void>() {
											@Override
											public Promise<Intent, Throwable, Void> pipeDone(List<Phone> phones) {
												org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
												Intent intent = getRechargeStartIntent(activity, phones);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												deferred.resolve(intent);
												return deferred;
											}
										}, failCallback);
							} else {
								org.jdeferred.a.d<Intent, Throwable, Void> homeDeferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
								deferred = homeDeferred;
								intent = new Intent(activity, HomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								homeDeferred.resolve(intent);
							}
						}
						return deferred;
					}
				}, failCallback);
	}

	public Promise<Intent, Throwable, Void> getRoutedIntent(final Activity activity) {
		if (preferencesService.isWinCreditBlocked()) {
			return getBlockedWinCreditIntent(activity);
		} else {
			return getRecargaUriIntent(activity)
					.then(new e<Intent, Intent, Throwable, Void>() {
						@Override
						public Promise<Intent, Throwable, Void> pipeDone(Intent intent) {
							Promise<Intent, Throwable, Void> deferred;
							if (intent == null) {
								deferred = getDefaultRoutedIntent(activity);
							} else {
								deferred = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(intent);
							}
							return deferred;
						}
					});
		}
	}

	private Promise<Intent, Throwable, Void> getDefaultRoutedIntent(final Activity activity) {
		Promise<Intent, Throwable, Void> promise;
		Intent intent = activity.getIntent();

		final org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
		final Bundle extras = intent.getExtras();
		Intent initialIntent;
		if (extras == null) {
			deferred.resolve(null);
			promise = deferred.promise();
		} else {
			String name = extras.getString("com.vellevo.recarga.activity.ROUTE_ACTIVITY");
			if (!TextUtils.isEmpty(name) && !activity.getClass().getName().equals(name)) {
				try {
					initialIntent = new Intent(activity, Class.forName(name));
					initialIntent.putExtras(extras);
					initialIntent.removeExtra("com.vellevo.recarga.activity.ROUTE_ACTIVITY");
					initialIntent.removeExtra("com.vellevo.recarga.activity.PARENT_ROUTE_ACTIVITY");
					deferred.resolve(initialIntent);
					promise = deferred.promise();
				} catch (ClassNotFoundException e) {
					trackingService.error("ClassNotFoundException", e);
					deferred.resolve(null);
					promise = deferred.promise();
				}
			} else {
				deferred.resolve(null);
				promise = deferred.promise();
			}
		}
		return promise;
	}

	private Promise<Intent, Throwable, Void> getBlockedWinCreditIntent(Activity activity) {
		org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
		Intent initialIntent = new Intent(activity, WinCreditBlockerActivity.class);
		initialIntent.putExtra("com.vellevo.recarga.RafSource", "home");
		initialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		deferred.resolve(initialIntent);
		return deferred.promise();
	}

	private Promise<Intent, Throwable, Void> getRecargaUriIntent(final Activity activity) {
		return getRecargaUriIntent(activity,true);
	}

	private Promise<Intent, Throwable, Void> getRecargaUriIntent(final Activity activity, boolean fromInstallUri) {
		Promise<Intent, Throwable, Void> promise;
		Intent callerIntent = activity.getIntent();

		Uri uri = getInstallUri(activity,fromInstallUri);
		if (uri == null) {
			uri = callerIntent.getData();
		}

		promise = new org.jdeferred.a.d<Intent, Throwable, Void>().resolve(null);

		if (uri != null) {
			final String path = uri.getPath();
			if (path != null) {
				final org.jdeferred.a.d<Intent, Throwable, Void> deferred = new org.jdeferred.a.d<Intent, Throwable, Void>();
				if (isRecargaUri(uri)) {
					final Uri finalUri = uri;
					contextService.getWebViewRedirects().done(new org.jdeferred.c_2<List<String>>() {
						@Override
						public void onDone(List<String> pathsToWebView) {
							Class clazz = null;
							for (String webViewUrl : pathsToWebView) {
								if (Pattern.compile(webViewUrl).matcher(path).matches()) {
									clazz = WebViewActivity.class;
									break;
								}
							}
							if (clazz == null) {
								for (Map.Entry<Class<? extends Activity>, Pattern> classPatternEntry : getUrlPatterns().entrySet()) {
									if (classPatternEntry.getValue().matcher(path).matches()) {
										clazz = classPatternEntry.getKey();
										break;
									}
								}
							}
							if (clazz == null) {
								deferred.resolve(null);
							} else {
								getRoutedIntent(activity, finalUri, clazz)
										.done(new org.jdeferred.c_2<Intent>() {
											@Override
											public void onDone(Intent intent) {
												deferred.resolve(intent);
											}
										}).fail(new f<Throwable>() {
									@Override
									public void onFail(Throwable throwable) {
										deferred.reject(throwable);
									}
								});
							}
						}
					}).fail(new f<Throwable>() {
						@Override
						public void onFail(Throwable throwable) {
							deferred.reject(throwable);
						}
					});
				} else {
					deferred.resolve(null);
				}
				promise = deferred.promise();
			}
		}

		return promise;
	}

}
