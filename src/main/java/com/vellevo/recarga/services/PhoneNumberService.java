/*
 * Turns raw phone numbers, contact URIs and SIM line data into NewPhone or Phone records, and
 * looks up contact labels for numbers. Most public methods return a jdeferred Promise, either
 * resolved or rejected at once or finished on a background task. Numbers are parsed with
 * libphonenumber: getNewPhoneSync splits the number into an area code and a subscriber part, and
 * the private five-argument getNewPhone builds the record. getPhonesFromSim chains getPhone for
 * each SIM line, then keeps only phones whose country is enabled. The PhoneNumberUtil instance is
 * created lazily and shared by every method.
 */
package com.vellevo.recarga.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.obvatia.android.services.UserCanceledException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vellevo.payments.android.model.Country;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.TelephonyInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;

@Singleton
public class PhoneNumberService {

	@Inject
	Context context;

	@Inject
	TrackingService trackingService;

	@Inject
	PreferencesService preferencesService;

	@Inject
	ContextService contextService;

	@Inject
	AndroidDeferredManager deferredManager;

	/**
	 * Stays null until the first successful getPhoneUtil call; every parsing path reads it through
	 * that method.
	 */
	private PhoneNumberUtil _phoneUtil;

	public Promise<NewPhone, Throwable, Void> getNewPhone(final String rawNumber, final String isoCountryCode, final String rawLabel) {
		PhoneNumberUtil phoneUtil = getPhoneUtil();
		// Rejects synchronously without starting a task when there is nothing to parse or
		// libphonenumber failed to load.
		if (TextUtils.isEmpty(rawNumber) || phoneUtil == null)
			return new org.jdeferred.impl.DeferredObject<NewPhone, Throwable, Void>().reject(new UserCanceledException(context.getString(R.string.phone_parse_error)));

		return deferredManager.when(new DeferredAsyncTask<Void, Void, NewPhone>() {
			@Override
			protected NewPhone doInBackgroundSafe(Void... voids) throws Exception {
				try {
					return getNewPhoneSync(rawNumber, isoCountryCode, rawLabel);
				} catch (Exception ex) {
					// Any parse failure is wrapped with the localized error message, so callers
					// always get a UserCanceledException on rejection.
					throw new UserCanceledException(context.getString(R.string.phone_parse_error), ex);
				}
			}
		});

	}

	public Promise<NewPhone, Throwable, Void> getNewPhone(final Uri contactUri, final String isoCountryCode) {

		return deferredManager.when(new DeferredAsyncTask<Void, Void, NewPhone>() {
			@Override
			protected NewPhone doInBackgroundSafe(Void... params) throws Exception {
				Cursor cursor = null;
				try {
					try {
						// Reads only the number and display-name columns of the first matching
						// row, and the finally block closes the cursor on both success and
						// failure.
						cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							String rawNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							String rawLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
							return getNewPhoneSync(rawNumber, isoCountryCode, rawLabel);
						} else {
							// A null or empty cursor is turned into an exception so it falls into
							// the same UserCanceledException rejection as a parse error.
							throw new RuntimeException(context.getString(R.string.phone_parse_error));
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (Exception ex) {
					throw new UserCanceledException(context.getString(R.string.phone_parse_error), ex);
				}
			}
		});
	}

	public Promise<String, Throwable, Void> getPhoneNumberLabel(final String address) {
		// Addresses of six characters or fewer resolve to null right away, with no contact lookup.
		if (address.length() > 6) {
			return deferredManager.when(new DeferredAsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackgroundSafe(Void... params) throws Exception {
					try {
						Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
						Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
						String name = null;
						if (cursor != null && cursor.moveToFirst()) {
							name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						} else {
							String myLine1 = preferencesService.getTelephonyInfo().getLine1Number();
							String myLine2 = preferencesService.getTelephonyInfo().getLine2Number();
							if ((myLine1 != null && myLine1.length() >= 8 && address.endsWith(myLine1.substring(myLine1.length() - 8, myLine1.length())))) {
								name = context.getString(R.string.phone_my_number);
							} else if (myLine2 != null && myLine2.length() >= 8 && address.endsWith(myLine2.substring(myLine2.length() - 8, myLine2.length()))) {
								name = context.getString(R.string.phone_my_number) + " 2";
							}
						}

						if (cursor != null) {
							cursor.close();
						}
						return name;
					} catch (Exception e) {
						trackingService.error("loadPhoneNumberLabel", e);
						// The error is reported to tracking first, and the promise then rejects
						// with a UserCanceledException that carries no message.
						throw new UserCanceledException();
					}
				}
			});
		} else
			return new org.jdeferred.impl.DeferredObject<String, Throwable, Void>().resolve(null);

	}

	public int getRegionCodeForNumber(String number) {
		PhoneNumberUtil phoneUtil = getPhoneUtil();
		return phoneUtil == null ? 0 : phoneUtil.getCountryCodeForRegion(number);
	}

	/**
	 * Runs on the caller's thread and throws on parse failure; callers run it inside a background
	 * task. phoneUtil must be non-null here.
	 */
	private NewPhone getNewPhoneSync(String rawNumber, String isoCountryCode, String rawLabel) throws Exception {
		PhoneNumberUtil phoneUtil = getPhoneUtil();
		Phonenumber.PhoneNumber pn = phoneUtil.parse(rawNumber, isoCountryCode);

		String countryCode = phoneUtil.getRegionCodeForNumber(pn);
		// Falls back to the caller's ISO code when libphonenumber cannot place the number in a
		// region.
		if (TextUtils.isEmpty(countryCode))
			countryCode = isoCountryCode;

		// Strip the 9 (or 15) for Argentina
		if (countryCode.equals("AR")) {
			String internationalFormat = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			// For example, "+54 9 11 2345-6789" becomes "54 11 2345-6789": the mobile 9 or 15
			// after the country code is dropped, and the rest is kept only if it is at least 8
			// characters long.
			String fixedInternationalFormat = internationalFormat.replaceAll("\\+?54 ?(?:9|15)(.{8,})", "54$1");
			// Re-parses into the same PhoneNumber instance
			phoneUtil.parse(fixedInternationalFormat, countryCode, pn);
		}

		String nationalNumber = phoneUtil.getNationalSignificantNumber(pn);
		String areaCode = "";

		// Splits the national number by destination-code length. For example, "1123456789" with
		// length 2 gives area "11" and number "23456789". A length of 0 leaves the area code
		// empty.
		int nationalDestinationCode = phoneUtil.getLengthOfNationalDestinationCode(pn);

		if (nationalDestinationCode > 0) {
			areaCode = nationalNumber.substring(0, nationalDestinationCode);
			nationalNumber = nationalNumber.substring(nationalDestinationCode, nationalNumber.length());
		}

		return getNewPhone(areaCode, nationalNumber, countryCode, rawLabel, pn);

	}

	public Promise<NewPhone, Throwable, Void> getNewPhone(final String areaCode, final String number, final String countryCode, final String rawLabel) {
		final PhoneNumberUtil phoneUtil = getPhoneUtil();
		if (TextUtils.isEmpty(number) || phoneUtil == null)
			return new org.jdeferred.impl.DeferredObject<NewPhone, Throwable, Void>().reject(new UserCanceledException(context.getString(R.string.phone_parse_error)));

		DeferredAsyncTask<Void, Void, NewPhone> deferred = new DeferredAsyncTask<Void, Void, NewPhone>() {
			@Override
			protected NewPhone doInBackgroundSafe(Void... voids) throws Exception {
				try {
					// Area code and number are joined before parsing so libphonenumber sees the
					// full national number for the given region.
					String rawNumber = TextUtils.isEmpty(areaCode) ? number : areaCode + number;
					Phonenumber.PhoneNumber pn = phoneUtil.parse(rawNumber, countryCode);
					return getNewPhone(areaCode, number, countryCode, rawLabel, pn);
				} catch (Exception e) {
					throw new UserCanceledException(context.getString(R.string.phone_parse_error));
				}
			}
		};
		// This overload starts the task itself and returns its promise, instead of going through
		// deferredManager.when as the other overloads do.
		deferred.execute();

		return deferred.promise();
	}

	/**
	 * Builds the record from parts already split by the caller; pn is used only to produce the
	 * national display format.
	 */
	private NewPhone getNewPhone(String areaCode, String nationalNumber, String countryCode, String rawLabel, Phonenumber.PhoneNumber pn) {
		NewPhone newPhone = new NewPhone();
		newPhone.setNumber(nationalNumber);
		newPhone.setAreaCode(areaCode);
		newPhone.setCountryCode(countryCode);

		String formatted = nationalNumber;
		try {
			formatted = getPhoneUtil().format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		} catch (Throwable t) {
			// Ignore formatting if number is invalid
			if (!TextUtils.isEmpty(areaCode)) {
				// When formatting throws, the display form falls back to area code plus number, or
				// to the number alone if there is no area code.
				formatted = areaCode + nationalNumber;
			}
		}
		newPhone.setFormattedNumber(formatted);

		if (!TextUtils.isEmpty(rawLabel)) {
			newPhone.setLabel(rawLabel);
		}

		return newPhone;
	}

	/**
	 * Collects a pending Phone for each SIM line that has a number (zero, one or two), waits for
	 * all of them, and then filters by enabled countries.
	 */
	public Promise<List<Phone>, Throwable, Void> getPhonesFromSim() {
		final List<Promise<Phone, Throwable, Void>> promises = new ArrayList<Promise<Phone, Throwable, Void>>();
		TelephonyInfo telephonyInfo = preferencesService.getTelephonyInfo();

		String myPhoneNumber = telephonyInfo.getLine1Number();
		if (!TextUtils.isEmpty(myPhoneNumber)) {
			String sim1CountryCode = preferencesService.parseSimCountryCode(telephonyInfo.getSim1CountryIso());
			promises.add(getPhone(myPhoneNumber, sim1CountryCode, telephonyInfo.getSim1OperatorName()));
		}
		String myPhoneNumber2 = telephonyInfo.getLine2Number();
		if (!TextUtils.isEmpty(myPhoneNumber2)) {
			String sim2OperatorName = telephonyInfo.getSim2OperatorName();
			String sim2CountryCode = preferencesService.parseSimCountryCode(telephonyInfo.getSim2CountryIso());
			promises.add(getPhone(myPhoneNumber2, sim2CountryCode, sim2OperatorName));
		}

		if (!promises.isEmpty()) {
			return deferredManager.when(promises.toArray(new Promise[promises.size()]))
					.then(new DonePipe<MultipleResults, List<Phone>, Throwable, Void>() {
						@Override
						public Promise<List<Phone>, Throwable, Void> pipeDone(final MultipleResults result) {
							return contextService.getEnabledCountries().then(new org.jdeferred.DoneFilter<Set<String>, List<Phone>>() {
								@Override
								public List<Phone> filterDone(Set<String> countryCodes) {
									List<Phone> phones = new ArrayList<Phone>();
									for (int i = 0; i < result.size(); i++) {
										// A result can be null when getPhone caught an error; such
										// entries are skipped, as are phones whose country is not
										// enabled, unless the enabled set is null.
										Phone phone = (Phone) result.get(i).getResult();
										if (phone != null && (countryCodes == null || countryCodes.contains(phone.getCountryCode()))) {
											phone.setSource("SIM");
											phones.add(phone);
										}
									}
									return phones;
								}
							});
						}
					}, new FailPipe<org.jdeferred.multiple.OneReject, List<Phone>, Throwable, Void>() {
						@Override
						public Promise<List<Phone>, Throwable, Void> pipeFail(org.jdeferred.multiple.OneReject result) {
							// If any single line's promise rejects, the whole result becomes an
							// empty list rather than a rejection.
							return new org.jdeferred.impl.DeferredObject<List<Phone>, Throwable, Void>().resolve(Collections.<Phone>emptyList());
						}
					});

		} else {
			return new org.jdeferred.impl.DeferredObject<List<Phone>, Throwable, Void>().resolve(Collections.<Phone>emptyList());
		}
	}

	public Promise<Phone, Throwable, Void> getPhone(final String number, final String isoCountryCode, final String operator) {
		// The label is always the localized SIM-detected text; the parsed NewPhone is copied field
		// by field into a Phone.
		return getNewPhone(number, isoCountryCode, context.getString(R.string.sim_detected_phone_label)).then(new DonePipe<NewPhone, Phone, Throwable, Void>() {
			@Override
			public Promise<Phone, Throwable, Void> pipeDone(final NewPhone newPhone) {

				try {
					final Phone phone = new Phone();
					phone.setNumber(newPhone.getNumber());
					phone.setAreaCode(newPhone.getAreaCode());
					phone.setCountryCode(newPhone.getCountryCode());
					phone.setFormattedNumber(newPhone.getFormattedNumber());
					phone.setLabel(newPhone.getLabel());
					phone.setOperator(operator);

					if (!TextUtils.isEmpty(operator)) {
						// With an operator name, the operator is replaced by the matched
						// provider's name, id and area-code prices only when a provider with a
						// non-null id is found; otherwise the SIM operator name stays.
						return contextService.getProviderFromSim(isoCountryCode, operator).then(new org.jdeferred.DoneFilter<Provider, Phone>() {
							@Override
							public Phone filterDone(Provider provider) {

								if (provider != null && provider.getId() != null) {
									phone.setOperator(provider.getName());
									phone.setOperatorId(provider.getId());
									phone.setPrices(contextService.getPrices(provider, phone.getAreaCode()));
								}

								return phone;

							}
						});
					} else {
						return new org.jdeferred.impl.DeferredObject<Phone, Throwable, Void>().resolve(phone);
					}
				} catch (Throwable throwable) {
					trackingService.error("addSimDetectedNumber", throwable);
					// Errors while building the Phone resolve with null instead of rejecting;
					// getPhonesFromSim drops null entries.
					return new org.jdeferred.impl.DeferredObject<Phone, Throwable, Void>().resolve(null);
				}

			}
		});
	}

	/**
	 * If getInstance throws, the error is tracked and null is returned, and the next call tries
	 * again because the field stays null.
	 */
	private PhoneNumberUtil getPhoneUtil() {
		if (_phoneUtil == null) {
			try {
				_phoneUtil = PhoneNumberUtil.getInstance();
			} catch (Throwable th) {
				trackingService.error("PhoneNumberUtil", th);
			}
		}
		return _phoneUtil;
	}

	/**
	 * Appends the dialing code to each country name, so "Brazil" with code "BR" becomes "Brazil
	 * (+55)". Countries with no code are added unchanged.
	 */
	public Promise<List<Country>, Throwable, Void> fillCountryNumber(final List<Country> countries) {
		final PhoneNumberUtil phoneUtil = getPhoneUtil();
		if (phoneUtil != null) {
			return deferredManager.when(new DeferredAsyncTask<Void, Void, List<Country>>() {
				@Override
				protected List<Country> doInBackgroundSafe(Void... voids) throws Exception {
					try {

						List<Country> list = new ArrayList<Country>();
						for (Country country : countries) {
							int countryCode = phoneUtil.getCountryCodeForRegion(country.getCode());
							if (countryCode > 0) {
								Country newCountry = new Country(country);
								newCountry.setName(String.format("%s (+%d)", country.getName(), countryCode));
								list.add(newCountry);
							} else {
								list.add(country);
							}
						}
						return list;
					} catch (Exception e) {
						// Any failure resolves with the input list, not a partially built one.
						return countries;
					}

				}
			});
		} else {
			// Without libphonenumber, the input list is resolved unchanged.
			return new org.jdeferred.impl.DeferredObject<List<Country>, Throwable, Void>().resolve(countries);
		}
	}
}
