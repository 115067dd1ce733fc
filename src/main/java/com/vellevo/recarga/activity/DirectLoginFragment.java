/*
 * Signs a user up with a Google account email found on the device, a generated password and the
 * phone number from the inherited phone form, then routes to the next screen. onCreateView picks
 * the first device email and, when others exist, lets the user swap it through
 * ChangeEmailDialogFragment, whose result comes back in onActivityResult; with no emails it hands
 * off to the login route and finishes. save resolves the phone, signs up unless already logged in,
 * and then chooses between the home screen, a routed intent or the providers screen based on a
 * stored install URI. Each asynchronous callback rechecks that the fragment is attached and its
 * activity is not finishing before touching UI.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import javax.inject.Inject;

import com.android.volley.VolleyError;
import com.obvatia.android.services.events.EventsService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.dialog.ChangeEmailDialogFragment;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class DirectLoginFragment extends PhoneFragment {

	/**
	 * Matches the email-picker result in onActivityResult; the login screen is started with
	 * request code 12 instead.
	 */
	private static final int CHANGE_EMAIL_REQUEST_CODE = 1345;

	@Inject
	RouterService routerService;
	@Inject
	ErrorService errorService;
	@Inject
	TrackingService trackingService;
	@Inject
	AuthenticationService authenticationService;
	@Inject
	UserService userService;
	@Inject
	ContextService contextService;
	@Inject
	RecargaEventsService eventsService;

	/**
	 * Regenerated in every onCreate and never shown to the user; it is only sent as the password
	 * for directSignUp.
	 */
	private String randomPassword;
	/**
	 * Holds the device emails other than selectedEmail; the two are kept disjoint by the swap in
	 * onActivityResult.
	 */
	private LinkedList<String> availableEmails;
	private String selectedEmail;
	private TextView emailLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BigInteger(130, random) is uniform in [0, 2^130), and base-32 output uses 5 bits per
		// digit, so the result is at most 26 characters from 0-9 and a-v.
		randomPassword = new BigInteger(130, new SecureRandom()).toString(32);

		// On small screens the window resizes so the keyboard does not hide the form
		if (Configuration.SCREENLAYOUT_SIZE_SMALL == (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	@Override
	public CharSequence getActionBarTitle(Context context) {
		return context.getText(R.string.app_name);
	}

	@Override
	protected String getViewName() {
		return "DirectLogin";
	}

	@Override
	protected int getContentViewId() {
		return R.layout.fragment_direct_login;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		trackingService.event("Nav", "DirectLogin", "View");

		List<String> googleEmails = userService.getGoogleEmailsInDevice();
		// Copied into a LinkedList so removing the chosen email does not change the list returned
		// by the service.
		availableEmails = new LinkedList<String>(googleEmails);

		if (availableEmails == null || availableEmails.isEmpty()) {
			trackingService.event("Error", "DirectLoginActivity", "NoAvailableEmails");
			// Without a device email there is nothing to sign up with, so the user is sent to the
			// login route and this activity finishes.
			startLoginActivity();
		} else {
			// The first email becomes the default and the rest stay as alternatives; for [a, b,
			// c], selectedEmail becomes a and availableEmails [b, c].
			selectedEmail = availableEmails.remove(0);

			emailLabel = (TextView) v.findViewById(R.id.direct_login_mail_label);
			View emailContainer = v.findViewById(R.id.direct_login_mail_container);
			TextView changeEmailLabel = (TextView) v.findViewById(R.id.direct_login_change_mail_label);
			v.findViewById(R.id.login_logo_recarga);
			TextView already = (TextView) v.findViewById(R.id.direct_login_have_account);
			// The change-account link is offered only when at least one alternative remains after
			// the default was taken.
			if (availableEmails.size() > 0) {
				emailLabel.setText(Html.fromHtml(getString(R.string.direct_login_email_label, selectedEmail,
						getString(R.string.direct_login_change_account))));

				emailContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
							trackingService.event("Nav", "ChangeEmail", "Click");
							eventsService.track("DirectLogin - Click ChangeEmail");
							ChangeEmailDialogFragment changeEmailReceiver = new ChangeEmailDialogFragment();
							changeEmailReceiver.setEmails(availableEmails);
							// The target fragment and request code make the dialog's choice arrive
							// in this fragment's onActivityResult with code 1345.
							changeEmailReceiver.setTargetFragment(DirectLoginFragment.this, CHANGE_EMAIL_REQUEST_CODE);
							try {
								// FragmentManager throws IllegalStateException when a transaction
								// runs after state was saved; the exception is swallowed, so the
								// dialog simply does not appear.
								changeEmailReceiver.show(getActivity().getSupportFragmentManager(), "ChangeEmailDialog");
							} catch (IllegalStateException e) {
								// nothing to do here for now
							}
						}
					}
				});
			} else {
				// With a single email the change-account text is blank and its label is hidden.
				emailLabel.setText(Html.fromHtml(getString(R.string.direct_login_email_label, selectedEmail, "")));
				changeEmailLabel.setVisibility(View.GONE);
			}

			already.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackingService.event("Nav", "AlreadyHaveAccount", "Click");
					eventsService.track("DirectLogin - Click AlreadyHaveAccount");
					// The A/B test chooses between the router's login intent and a direct
					// LoginActivity intent. Both are started for result with code 12, so a
					// RESULT_OK from login finishes this activity.
					if(preferencesService.abTest("LoginRecoverAccountFlow")) {
						routerService.routeToLogin(getActivity(), true).then(new DoneCallback<Intent>() {
							@Override
							public void onDone(Intent intent) {
								if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
									// Clearing all flags lets the login run as an ordinary
									// sub-activity that returns its result here.
									intent.setFlags(0);
									startProgress();
									startActivityForResult(intent, 12);
								}
							}
						});
					} else {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.setFlags(0);
						startProgress();
						startActivityForResult(intent, 12);
					}
				}
			});

			already.setText(Html.fromHtml(getString(R.string.direct_login_already_a_user, getString(R.string.app_name))));
		}

		return v;
	}

	/**
	 * Opens the login route and finishes this activity. It is used when the device has no email
	 * and when sign-up fails with HTTP 403.
	 */
	private void startLoginActivity() {
		DoneCallback<Intent> callback = new DoneCallback<Intent>() {
			@Override
			public void onDone(Intent intent) {
				if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
					startActivity(intent);
					getActivity().finish();
				}
			}
		};
		routerService.routeToLogin(getActivity()).then(callback);
	}

	@Override
	protected void save() {
		// Progress is shown before the phone is resolved asynchronously; the parent form's error
		// handler receives a failure at the end of this chain.
		startProgress();
		getNewPhone().then(new DoneCallback<NewPhone>() {
			@Override
			public void onDone(final NewPhone newPhone) {
				// The source tag separates numbers picked from the address book from numbers typed
				// in.
				newPhone.setSource(isContactFromAB ? "AddressBook-DirectLogin" : "DirectLogin");
				eventsService.track(new EventsService.Event().withName("DirectLogin - Input Phone")
						.withProperty("Source", isContactFromAB ? "Address Book" : "Manual"));

				final String fullPhoneNumber = newPhone.getFormattedNumber();
				// Shared by every later routing step: after the error service handles the error,
				// the home screen opens together with the screen for this phone.
				final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
					@Override
					public void onFail(Throwable error) {
						if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
							errorService.onError(error).done(new DoneCallback<Void>() {
								@Override
								public void onDone(Void result) {
									if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
										routerService.startHomeActivity(getActivity(),
												new Intent[]{routerService.getPhoneIntent(getActivity(), newPhone)});
									}
								}
							});
						}
					}
				};
				// Runs once the user is authenticated, either right after directSignUp succeeds or
				// straight away when already logged in.
				final DoneCallback<com.obvatia.android.services.AuthenticationService.State> doneTail = new DoneCallback<com.obvatia.android.services.AuthenticationService.State>() {
					@Override
					public void onDone(com.obvatia.android.services.AuthenticationService.State result) {
						if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
							trackingService.trackRegistration();

							Uri uri = null;
							// The stored install URI is URL-decoded before parsing; if decoding
							// fails, uri stays null and the flow falls through to the providers
							// screen.
							String s = preferencesService.getInstallUri();
							if (s != null) {
								try {
									uri = Uri.parse(URLDecoder.decode(s, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									// do nothing
								}
							}
							// Without a usable URI, or below Honeycomb, the providers screen
							// opens. Boolean.parseBoolean is true only for "true" in any case, so
							// a missing or other "step" value opens just the home screen.
							if (uri != null && Utils.hasHoneycomb()) {
								if (Boolean.parseBoolean(uri.getQueryParameter("step"))) {
									routerService.getProvidersOrPricesIntent(getActivity(), newPhone, true)
											.then(new DoneCallback<Intent>() {
												@Override
												public void onDone(final Intent result) {
													if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
														// A non-null routed intent opens home with both the
														// providers intent and the routed intent; a null one
														// falls back to the providers screen.
														routerService.getRoutedIntent(getActivity()).then(new DoneCallback<Intent>() {
																@Override
																public void onDone(Intent intent) {
																	if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
																		if (intent != null) {
																			routerService.startHomeActivity(getActivity(), result, intent);
																		} else {
																			startProvidersActivity(newPhone, failCallback);
																		}
																	}
																}
															}, failCallback);
														}
													}
												}, failCallback);
											} else
												routerService.startHomeActivity(getActivity());
									} else {
										startProvidersActivity(newPhone, failCallback);
									}
								}
						}
					};

						// A user who is already logged in skips sign-up and reuses the current
						// state.
						if (authenticationService.isLogged()) {
							doneTail.onDone(authenticationService.getState());
						} else {
							authenticationService.directSignUp(selectedEmail, randomPassword, fullPhoneNumber, "DirectSignUpRecarga")
									.then(doneTail, new FailCallback<Throwable>() {
										@Override
										public void onFail(final Throwable error) {
											if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
												// This runs after the error service finishes,
												// whatever its outcome. Only a network response with
												// status 403 redirects to login; other errors leave
												// the user on the form.
												errorService.onError(error)
														.always(new AlwaysCallback<Void, Throwable>() {
															@Override
															public void onAlways(Promise.State state, Void resolved,
																				 Throwable rejected) {
																if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
																	if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
																		switch (((VolleyError) error).networkResponse.statusCode) {
																			case 403:
																				startLoginActivity();
																				break;
																		}
																	}
																}
															}
														});
											}
										}
									});
						}

					}
				}, errorService);
	}

	/**
	 * Opens the providers or prices screen for the phone on top of this activity without finishing
	 * it; a routing failure goes to the caller's failCallback.
	 */
	private void startProvidersActivity(NewPhone newPhone, final FailCallback<Throwable> failCallback) {
		if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
			uiLifecycleHelper.startProgress();
			routerService.getProvidersOrPricesIntent(getActivity(), newPhone, true).then(new DoneCallback<Intent>() {
				@Override
				public void onDone(final Intent providerIntent) {
					if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						getActivity().startActivity(providerIntent);
					}
				}
			}, failCallback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful return from the login screen finishes this activity as well.
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		} else if (requestCode == CHANGE_EMAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			final String newEmail = data.getStringExtra("selected_email");
			eventsService.track(
					new EventsService.Event().withName("DirectLogin - ChangeEmail")
							.withProperty("From", selectedEmail).withProperty("To", newEmail)
			);
			// The previous choice returns to the pool before the new one is removed. With selected
			// a and available [b, c], picking c gives available [b, a] and selected c.
			availableEmails.add(selectedEmail);
			selectedEmail = newEmail;
			availableEmails.remove(newEmail);
			emailLabel.setText(Html.fromHtml(getString(R.string.direct_login_email_label, selectedEmail,
					getString(R.string.direct_login_change_account))));
		}
	}

	@Override
	protected boolean preloadCreditCards() {
		// This screen does not preload credit cards.
		return false;
	}

	@Override
	protected void trackClickPickContact() {
		super.trackClickPickContact();
		// This screen's own event is recorded after the parent's tracking.
		eventsService.track("DirectLogin - Click Choose Contact");
	}
}
