/*
 * A form for area code and number that turns into a NewPhone and routes onward. NEW_PHONE is read
 * in onCreate and again each time the page becomes visible, prefilling the fields. The address
 * book picker refills them through onActivityResult. Continue runs PhoneInputController
 * validation, then save() parses the fields with PhoneNumberService, copies the passed-in phone's
 * international data onto the result, and asks the router for providers or prices. Progress starts
 * before each async step, and both fail callbacks stop it.
 */
package com.vellevo.recarga.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.NewPhone;
import com.vellevo.recarga.services.PhoneNumberService;
import com.vellevo.recarga.util.PhoneInputController;

import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The phone form: area code and number, optionally filled from the address book. Continue resolves
 * the typed number into a NewPhone and opens the providers or prices for it. Subclasses (direct
 * sign-up) replace save() and the layout, and keep the form.
 *
 * <p>Arguments: NEW_PHONE (NewPhone JSON: prefill and international context), SHOW_ADDRESS_BOOK
 * (default true), ACTION_BAR_MENU (default true), USE_TABS (default false), NEW_USER_MODE (default
 * true; hosts that add a number set it false).
 */
public class PhoneFragment extends AbstractPhoneFragment {

    /**
     * Each key is prefixed with the class name, so it can sit in a bundle merged with other
     * extras, as NewPhoneActivity does with its intent extras.
     */
    public static final String NEW_PHONE = PhoneFragment.class.getName() + ".NEW_PHONE";
    public static final String SHOW_ADDRESS_BOOK = PhoneFragment.class.getName() + ".SHOW_ADDRESS_BOOK";
    public static final String ACTION_BAR_MENU = PhoneFragment.class.getName() + ".ACTION_BAR_MENU";
    public static final String USE_TABS = PhoneFragment.class.getName() + ".USE_TABS";
    public static final String NEW_USER_MODE = PhoneFragment.class.getName() + ".NEW_USER_MODE";

    /**
     * onActivityResult matches this code to tell the contact pick apart from other results
     * reaching the fragment.
     */
    private static final int ADDRESS_BOOK_REQUEST_CODE = 1346;

    @Inject
    PhoneNumberService phoneNumberService;

    /**
     * True once the number came from the address book.
     */
    protected boolean isContactFromAB;

    /**
     * The phone handed in through NEW_PHONE; its international attributes carry over to the result.
     */
    private NewPhone newPhone;

    /**
     * The contact label from NEW_PHONE or from a picked contact, passed to PhoneNumberService
     * along with the typed number.
     */
    private String label;

    private EditText areaCodeField;

    private EditText numberField;

    /**
     * The country's area-code, length and pattern rules for the two fields, as on the other phone
     * forms: Continue goes on only with a number they accept.
     */
    private final PhoneInputController phoneInputController = new PhoneInputController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs in onCreate, before onCreateView attaches the views and syncs the country.
        phoneInputController.init((RecargaApplication) getActivity().getApplication());
        readNewPhone();
    }

    private void readNewPhone() {
        // Without a NEW_PHONE string, newPhone keeps its earlier value; a later call never clears
        // it.
        if (getArguments() != null && getArguments().getString(NEW_PHONE) != null) {
            try {
                newPhone = preferencesService.fromJson(getArguments().getString(NEW_PHONE), NewPhone.class);
            } catch (Exception e) {
                trackingService.error(e);
            }
        }
    }

    private void fillForm() {
        // When newPhone is set, this overwrites whatever is typed, on each call from onCreateView
        // or setUserVisibleHint.
        if (newPhone != null) {
            areaCodeField.setText(newPhone.getAreaCode());
            numberField.setText(newPhone.getNumber());
            label = newPhone.getLabel();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In the tabs pager the contacts page writes NEW_PHONE into these arguments before it
        // switches here, after this page was created.
        if (isVisibleToUser && areaCodeField != null) {
            readNewPhone();
            fillForm();
        }
    }

    private boolean getBooleanArgument(String key, boolean defaultValue) {
        return getArguments() != null ? getArguments().getBoolean(key, defaultValue) : defaultValue;
    }

    @Override
    protected String getViewName() {
        // NewPhoneActivity started with ACTION_INSERT sets NEW_USER_MODE false, so this screen is
        // tracked as "NewPhone" and titled as adding a new number.
        return getBooleanArgument(NEW_USER_MODE, true) ? "HomeNewUser" : "NewPhone";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(getBooleanArgument(NEW_USER_MODE, true) ? R.string.recharge_title : R.string.contacts_new_add_new_number);
    }

    @Override
    protected int getActionBarMenuId() {
        return getBooleanArgument(ACTION_BAR_MENU, true) ? super.getActionBarMenuId() : 0;
    }

    @Override
    protected boolean showTabs() {
        return getBooleanArgument(USE_TABS, false);
    }

    /**
     * onCreateView looks up phone_area_code, phone_number, phone_continue and phone_address_book
     * in this layout, so an overriding layout needs those ids.
     */
    protected int getContentViewId() {
        return R.layout.fragment_phone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.wrapLayout(inflater, getContentViewId(), container);
        UIUtils.setupUI(getActivity(), v);

        areaCodeField = ((TextInputLayout) v.findViewById(R.id.phone_area_code)).getEditText();
        numberField = ((TextInputLayout) v.findViewById(R.id.phone_number)).getEditText();
        final View continueButton = v.findViewById(R.id.phone_continue);
        phoneInputController.attachViews(v);
        phoneInputController.addListeners(continueButton);
        phoneInputController.syncUIToCountry(preferencesService.getCountryCode());

        fillForm();

        View addressBook = v.findViewById(R.id.phone_address_book);
        if (getBooleanArgument(SHOW_ADDRESS_BOOK, true)) {
            addressBook.setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClickPickContact();
                    startActivityForResult(new Intent(getActivity(), AddressBookActivity.class), ADDRESS_BOOK_REQUEST_CODE);
                }
            }));
        } else {
            addressBook.setVisibility(View.GONE);
        }

        continueButton.setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save() runs only when the controller accepts the fields; otherwise the form
                // stays as it is.
                if (phoneInputController.validate()) {
                    save();
                }
            }
        }));

        return v;
    }

    private String getCountryCode() {
        // A passed-in phone with its own country code wins over the preferences country, for typed
        // numbers and picked contacts alike.
        return newPhone != null && newPhone.getCountryCode() != null ? newPhone.getCountryCode() : preferencesService.getCountryCode();
    }

    /**
     * Resolves the form into a NewPhone, or rejects with a parse error for an empty or invalid
     * number.
     */
    protected Promise<NewPhone, Throwable, Void> getNewPhone() {
        return phoneNumberService.getNewPhone(areaCodeField.getText().toString().trim(),
                numberField.getText().toString().trim(), getCountryCode(), label)
                .then(new DoneFilter<NewPhone, NewPhone>() {
                    @Override
                    public NewPhone filterDone(NewPhone result) {
                        // The copy carries the international flag, source country, provider and
                        // card over from the handed-in phone. Without NEW_PHONE they stay as
                        // PhoneNumberService set them.
                        if (newPhone != null) {
                            result.setIsInternational(newPhone.isInternational());
                            result.setSourceCountryCode(newPhone.getSourceCountryCode());
                            result.setProviderId(newPhone.getProviderId());
                            result.setCardId(newPhone.getCardId());
                        }
                        return result;
                    }
                });
    }

    @Override
    protected void save() {
        startProgress();
        // One callback serves both the parse step and the routing promise, so either failure stops
        // progress and reports the error.
        final FailCallback<Throwable> failCallback = new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                stopProgress();
                errorService.onFail(error);
            }
        };
        getNewPhone().then(new DoneCallback<NewPhone>() {
            @Override
            public void onDone(NewPhone phone) {
                // A number picked from contacts is tagged with source "AddressBook" before
                // routing; a typed number keeps whatever source PhoneNumberService gave it.
                if (isContactFromAB) {
                    phone.setSource("AddressBook");
                }
                routerService.startProvidersOrPricesActivity(getActivity(), phone).fail(failCallback);
            }
        }, failCallback);
    }

    protected void trackClickPickContact() {
        trackingService.event("Nav", "PickContact", "Click");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this fragment's request code, an OK result and an intent carrying a contact
        // URI; a cancelled pick changes nothing.
        if (requestCode == ADDRESS_BOOK_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            startProgress();
            phoneNumberService.getNewPhone(data.getData(), getCountryCode()).then(new DoneCallback<NewPhone>() {
                @Override
                public void onDone(NewPhone phone) {
                    // Progress is stopped before the readiness check, so it clears even while the
                    // fragment is leaving; the fields are written only when it is ready.
                    stopProgress();
                    if (!notReadyOrFinishing()) {
                        areaCodeField.setText(phone.getAreaCode());
                        numberField.setText(phone.getNumber());
                        label = phone.getLabel();
                        isContactFromAB = true;
                    }
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable error) {
                    stopProgress();
                    errorService.onFail(error);
                }
            });
        }
    }
}
