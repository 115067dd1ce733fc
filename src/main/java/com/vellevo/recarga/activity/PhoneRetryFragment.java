/*
 * Retry screen for a top-up phone number, hosted only by PhoneRetryActivity. onAttach takes the
 * original cart and error from that activity, and onCreateView builds the form and prefills
 * country, area code and number from the cart. Each country selection goes through
 * syncUIToCountry, which waits for the superclass to load that country's context. It then refills
 * the operator list, selects the cart's provider, sets hints, length filters and watchers, and
 * ends in validateAreaCode, which chooses the price group matching the area code and hands its
 * prices to buildPrices. On recharge, validate checks the fields. save then continues with a new
 * cart when the amount is unchanged, or tracks the change and opens the prices screen.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.vellevo.payments.android.model.Country;
import com.vellevo.payments.android.widget.CountryAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.Error;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.PriceGroup;
import com.vellevo.recarga.entities.Provider;
import com.vellevo.recarga.entities.RegexValidation;
import com.vellevo.recarga.services.events.RecargaEventsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class PhoneRetryFragment extends AbstractPhoneFragment {
    /**
     * Country codes whose instructions row is shown; syncUIToCountry tests membership with
     * indexOf.
     */
    private List<String> countriesWithInstructions = Arrays.asList("AR");

    @Inject
    RecargaEventsService eventsService;

    /**
     * Taken from the host activity in onAttach and replaced by an empty Error when absent, so
     * buildUI can fall back to string resources for each text.
     */
    private Error error;
    /**
     * Original cart from the host activity; its number, country, price id, coupon and labels seed
     * the form and are copied into the cart built by getNewShoppingCart.
     */
    private NewShoppingCart newShoppingCart;
    private Spinner phoneCountry;
    private Spinner operatorSpinner;
    private EditText phoneNumberField;
    private EditText phoneAreaCode;
    protected Spinner amountSpinner;
    private Button rechargeButton;

    private ArrayAdapter<Provider> dataOperatorAdapter;
    private PhoneNumberUtil phoneUtil;
    private View instructionsRow;
    private TextView instructions;
    private CountryAdapter countryAdapter;
    /**
     * Filters the area code field had when buildUI ran; each sync starts from this copy and
     * appends one length filter, so length filters from earlier countries do not pile up.
     */
    private List<InputFilter> phoneAreaCodeFilters;
    /**
     * Kept so the previous watcher can be removed before one bound to the new country's config is
     * added.
     */
    private TextWatcher phoneAreaCodeTextWatcher;
    /**
     * Prices of the matched group, stored only when buildPrices gets a list while a cart price is
     * matched; getPhone passes this list on, which may be null or from an earlier sync.
     */
    private List<Price> prices;

    /**
     * Provider and price from the current operator list whose price id equals the cart's; set by
     * selectShoppingCardProvider and null when none matches.
     */
    private Provider newShoppingCardProvider = null;
    private Price newShoppingCardPrice = null;

    @Override
    protected String getViewName() {
        return "RetryPhone";
    }

    @Override
    protected boolean preloadCreditCards() {
        // Saved cards are not preloaded for this screen.
        return false;
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    protected void save() {
        // Bonus top-up mode skips the amount comparison and tracking and saves through the
        // superclass directly.
        if (isBonusTopupMode()) {
            super.save();
        } else {
            final Price price = (Price) amountSpinner.getSelectedItem();
            // No selected price, no matched cart price, or a different amount all route to the
            // prices screen for the edited phone; e.g. cart amount 10 with 20 selected opens
            // prices, while 10 selected tracks the retry and saves.
            if (price == null || newShoppingCardPrice == null || !price.getAmount().equals(newShoppingCardPrice.getAmount())) {
                Phone phone = getPhone();
                Provider operator = (Provider) operatorSpinner.getSelectedItem();
                eventsService.trackRetryPhoneAndOperator(phone, operator);
                routerService.startPricesActivity(getActivity(), phone);
            } else {
                eventsService.trackRetryPhone(getPhone());
                super.save();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.activity_phone_retry, container);

        // Without a cart nothing can be prefilled, so the error is tracked and reported, and
        // home() runs once the error promise settles, whatever its outcome.
        if (newShoppingCart == null) {
            trackingService.error("shoppingCart == null", getClass().getName());
            errorService.onError(new RuntimeException(getString(R.string.error_msg))).always(new AlwaysCallback<Void, Throwable>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, Throwable throwable) {
                    home();
                }
            });
        } else {
            // buildUI assigns the view fields and adapters that loadData, the listeners and the
            // selection below rely on.
            UIUtils.setupUI(getActivity(), view);
            buildUI(view);
            loadData();

            rechargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validate()) {
                        save();
                    }
                }
            });
            // The cart's country is selected and synced directly here; the listener attached
            // afterwards handles later selections.
            phoneCountry.setSelection(countryAdapter.getPosition(newShoppingCart.getCountryCode()));
            syncUIToCountry(newShoppingCart.getCountryCode());
            phoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Country selectedItem = countryAdapter.getItem(position);
                    syncUIToCountry(selectedItem.getCode());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting the host means any activity other than PhoneRetryActivity throws
        // ClassCastException here.
        newShoppingCart = ((PhoneRetryActivity) activity).getNewShoppingCart();
        error = ((PhoneRetryActivity) activity).getError();
        if (error == null) {
            error = new Error();
        }
    }

    private String getCountryCode() {
        // Requires a selected country; getCountryCode, getPhone and getNewShoppingCart all read
        // it.
        return ((Country) phoneCountry.getSelectedItem()).getCode();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void buildUI(View view) {
        operatorSpinner = ((Spinner) view.findViewById(R.id.phone_retry_operator));
        phoneCountry = ((Spinner) view.findViewById(R.id.phone_retry_country));
        phoneNumberField = ((EditText) view.findViewById(R.id.phone_retry_number));
        phoneAreaCode = ((EditText) view.findViewById(R.id.phone_retry_area_code));
        instructionsRow = view.findViewById(R.id.phone_retry_instructions_row_operator);
        instructions = (TextView) view.findViewById(R.id.phone_retry_instructions);
        getActivity().registerForContextMenu(phoneNumberField);
        amountSpinner = ((Spinner) view.findViewById(R.id.phone_retry_amount));
        rechargeButton = (Button) view.findViewById(R.id.phone_retry_button_recharge);
        View row = view.findViewById(R.id.phone_retry_table_row_label);

        // The cart number is parsed with the cart's country to split it by area code; on any
        // failure the raw number is split by position instead and the failure is tracked.
        try {
            phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(newShoppingCart.getCellNumber(), newShoppingCart.getCountryCode());
            loadNumber(parsed);
        } catch (Throwable throwable) {
            loadNumber(newShoppingCart.getCellNumber());
            trackingService.error("PhoneNumberUtil", throwable);
        }

        countryAdapter = new CountryAdapter(getActivity(), android.R.layout.simple_spinner_item);
        // Countries come from the context map's values, sorted by their natural order, so the
        // spinner order does not depend on map iteration.
        List<Country> values = new ArrayList<Country>(contextService.getCountriesMap().values());
        Collections.sort(values);
        countryAdapter.addAllCountries(values);
        phoneCountry.setAdapter(countryAdapter);

        dataOperatorAdapter = new ArrayAdapter<Provider>(getActivity(), android.R.layout.simple_spinner_item);
        dataOperatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(dataOperatorAdapter);

        phoneAreaCodeFilters = new ArrayList<InputFilter>();
        if (phoneAreaCode.getFilters() != null) {
            Collections.addAll(phoneAreaCodeFilters, phoneAreaCode.getFilters());
        }

        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears a validation error on the number as soon as it is edited.
                if (phoneNumberField.getError() != null) {
                    phoneNumberField.setError(null);
                }
            }
        });

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing operator reruns area code matching, which rebuilds the amount list for
                // that operator's price groups.
                validateAreaCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView action = (TextView) view.findViewById(R.id.phone_retry_action);
        // Texts from the error take precedence over the default string resources when present; the
        // same applies to the message and title below.
        action.setText(error.getAction() == null ? getActivity().getString(R.string.phone_retry_action) : error.getAction());

        TextView message = (TextView) view.findViewById(R.id.phone_retry_message);
        message.setText(error.getMessage() == null ? getActivity().getString(R.string.phone_retry_message) : error.getMessage());

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(error.getTitle() == null ? getActivity().getString(R.string.phone_retry_title) : error.getTitle());
        }

        // The label row and the amount spinner start hidden; only the operator spinner is shown.
        row.setVisibility(View.GONE);
        operatorSpinner.setVisibility(View.VISIBLE);
        amountSpinner.setVisibility(View.GONE);
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.phone_retry_title);
    }

    private void loadNumber(String phoneNumber) {
        // Fallback split used when parsing fails: the first two characters become the area code,
        // e.g. 1123456789 gives 11 and 23456789; fewer than two characters makes substring throw.
        loadNumber(phoneNumber.substring(0, 2), phoneNumber.substring(2));
    }

    private void loadNumber(String areaCode, String number) {
        // For BR an empty area code is taken from the first two digits of the number, e.g. ("",
        // 11987654321) becomes 11 and 987654321.
        if (newShoppingCart.getCountryCode().equals("BR") && TextUtils.isEmpty(areaCode)) {
            areaCode = number.substring(0, 2);
            number = number.substring(2);
        }
        phoneAreaCode.setText(areaCode);
        phoneNumberField.setText(number);
    }

    private void loadNumber(Phonenumber.PhoneNumber phoneNumber) {
        // Does nothing unless phoneUtil was obtained; old errors are cleared before the fields are
        // rewritten.
        if (phoneUtil != null) {
            if (phoneAreaCode.getError() != null) {
                phoneAreaCode.setError(null);
            }
            if (phoneNumberField.getError() != null) {
                phoneNumberField.setError(null);
            }
            String national = phoneUtil.getNationalSignificantNumber(phoneNumber);
            // Splits the national significant number at the geographical area code length, e.g.
            // 1123456789 with length 2 gives 11 and 23456789. With no area code or a hidden area
            // code field, the whole national number goes into the number field.
            int geographicalAreaCodeLength = phoneUtil.getLengthOfGeographicalAreaCode(phoneNumber);
            if (geographicalAreaCodeLength > 0 && phoneAreaCode.getVisibility() == View.VISIBLE) {
                String areaCode = national.substring(0, geographicalAreaCodeLength);
                String number = national.substring(geographicalAreaCodeLength, national.length());
                loadNumber(areaCode, number);
            } else {
                loadNumber("", national);
            }
        }
    }

    @Override
    protected Promise<Void, Throwable, Void> syncUIToCountry(final String country) {
        // The instructions row depends only on the list above and is set at once, before the
        // asynchronous context load finishes.
        boolean hasInstructions = countriesWithInstructions.indexOf(country) >= 0;
        instructionsRow.setVisibility(hasInstructions ? View.VISIBLE : View.GONE);
        return super.syncUIToCountry(country, true).then(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                // The promise can resolve after the fragment is detached, so the view updates stop
                // when there is no live activity.
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return; // nothing to do on a destroyed context
                }

                // Copies contextProviders, filled by the superclass sync, before the adapter is
                // refilled.
                List<Provider> providers = new ArrayList<Provider>(contextProviders);

                dataOperatorAdapter.clear();
                for (Provider provider : providers) {
                    dataOperatorAdapter.add(provider);
                }
                dataOperatorAdapter.notifyDataSetChanged();
                // Resets the amounts to the disabled placeholder until validateAreaCode picks a
                // price group at the end of this callback.
                buildPrices(null);

                // find the provider offering the shopping cart's price
                selectShoppingCardProvider(providers);

                // Selects the cart's provider when this country offers its price, otherwise the
                // first operator.
                if (newShoppingCardProvider != null) {
                    // set data provider from shopping card
                    operatorSpinner.setSelection(dataOperatorAdapter.getPosition(newShoppingCardProvider));
                } else {
                    operatorSpinner.setSelection(0);
                }

                if (TextUtils.isEmpty(generalContext.getConfig().getInstructions())) {
                    instructions.setText("");
                } else {
                    instructions.setText(generalContext.getConfig().getInstructions());
                }
                Map<String, String> placeholders = generalContext.getPlaceholders();
                if (placeholders != null) {
                    String prefix = placeholders.get("prefix");
                    if (TextUtils.isEmpty(prefix)) {
                        phoneAreaCode.setHint("");
                    } else {
                        phoneAreaCode.setHint(prefix);
                    }
                    String suffix = placeholders.get("suffix");
                    if (TextUtils.isEmpty(suffix)) {
                        phoneNumberField.setHint("");
                    } else {
                        phoneNumberField.setHint(suffix);
                    }
                }

                final CountryPreferences config = generalContext.getConfig();
                // A max length of zero hides and empties the area code field, which also makes
                // validate skip its length check and sends an empty area code onward.
                if (config.getAreaCodeMaxLength() == 0) {
                    phoneAreaCode.setVisibility(View.GONE);
                    phoneAreaCode.setText("");
                } else {
                    phoneAreaCode.setVisibility(View.VISIBLE);
                    // Starts from the saved base filters each time so only the current country's
                    // length limit applies.
                    List<InputFilter> filters = new ArrayList<InputFilter>(phoneAreaCodeFilters);
                    filters.add(new InputFilter.LengthFilter(config.getAreaCodeMaxLength()));
                    phoneAreaCode.setFilters(filters.toArray(new InputFilter[filters.size()]));
                }

                // The number field's filters are built from the same base set plus the number
                // length limit.
                List<InputFilter> filters = new ArrayList<InputFilter>();
                for (InputFilter inputFilter : phoneAreaCodeFilters) {
                    filters.add(inputFilter);
                }
                filters.add(new InputFilter.LengthFilter(config.getPhoneNumberMaxLength()));
                phoneNumberField.setFilters(filters.toArray(new InputFilter[filters.size()]));

                // Removes the watcher from the previous sync so only the one bound to the current
                // config runs.
                if (phoneAreaCodeTextWatcher != null) {
                    phoneAreaCode.removeTextChangedListener(phoneAreaCodeTextWatcher);
                }
                phoneAreaCodeTextWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Once the area code reaches the max length, e.g. 2 of 2 digits, focus
                        // moves to the number and the code is matched against price groups.
                        if (phoneAreaCode.getText().length() >= config.getAreaCodeMaxLength()) {
                            phoneAreaCode.clearFocus();
                            phoneNumberField.requestFocus();
                            validateAreaCode();
                        }
                    }
                };
                phoneAreaCode.addTextChangedListener(phoneAreaCodeTextWatcher);
                // Matches the prefilled area code at once so the amount list reflects it.
                validateAreaCode();
            }
        });
    }

    /**
     * The first provider and price whose price id equals the cart's price id win. If none matches,
     * both fields are cleared.
     */
    private void selectShoppingCardProvider(List<Provider> providers) {
        // Reset first so a match from an earlier country never survives a sync that finds none.
        newShoppingCardProvider = null;
        newShoppingCardPrice = null;
        // select provider and price from shopping card info
        for (Provider provider : providers) {
            for (PriceGroup group : provider.getPricesGroups()) {
                for (Price price : group.getPrices()) {
                    if (price.getPriceId().equals(newShoppingCart.getPriceId())) {
                        newShoppingCardProvider = provider;
                        newShoppingCardPrice = price;
                        // The return leaves all three loops at the first match.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Picks the amounts for the selected operator by checking its price groups in order. A group
     * with no area codes matches any input; otherwise a group matches when one of its codes, as a
     * decimal string, equals the typed area code exactly. The first match feeds buildPrices and
     * clears the field errors. With no match, the area code field gets an error and focus, which
     * later blocks validate. E.g. codes [11, 21] match input 21 but not 021.
     */
    protected void validateAreaCode() {
        if (operatorSpinner.getSelectedItem() == null) {
            return;
        }
        final Provider selectedProvider = (Provider) operatorSpinner.getSelectedItem();
        // Providers without an id get no matching and leave the amounts and errors as they are.
        if (selectedProvider.getId() == null) {
            return;
        }

        CharSequence value = getPhoneAreaCode();
        for (PriceGroup group : selectedProvider.getPricesGroups()) {
            if (group.getAreaCodes() == null || group.getAreaCodes().size() == 0) {
                buildPrices(group.getPrices());
                if (phoneAreaCode.getError() != null) {
                    phoneAreaCode.setError(null);
                }
                if (phoneNumberField.getError() != null) {
                    phoneNumberField.setError(null);
                }
                return;
            } else {
                for (Long code : group.getAreaCodes()) {
                    if (code.toString().equals(value.toString())) {
                        buildPrices(group.getPrices());
                        if (phoneAreaCode.getError() != null) {
                            phoneAreaCode.setError(null);
                        }
                        if (phoneNumberField.getError() != null) {
                            phoneNumberField.setError(null);
                        }
                        return;
                    }
                }
            }
        }
        phoneAreaCode.setError(getString(R.string.phone_area_code_not_found));
        phoneAreaCode.requestFocus();
    }

    /**
     * Rebuilds the amount spinner from the given prices, or from one disabled placeholder when
     * null. It selects the first price marked default, then, if a cart price is matched, the first
     * price with the cart's amount. E.g. amounts 10, 20, 50 with cart amount 20 select index 1;
     * with no equal amount, index 0 is selected even if another price is the default.
     */
    protected void buildPrices(List<Price> prices) {
        // Called from promise callbacks and listeners, so it returns when there is no live
        // activity.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return; // nothing to do on a destroyed context
        }

        List<Price> priceList = new ArrayList<Price>();
        if (prices != null) {
            priceList.addAll(prices);
            amountSpinner.setEnabled(true);
        } else {
            // without prices show a single placeholder entry and disable the spinner
            priceList.add(new Price(getActivity().getString(R.string.phone_amount)));
            amountSpinner.setEnabled(false);
        }

        ArrayAdapter<Price> adapter = new ArrayAdapter<Price>(getActivity(), android.R.layout.simple_spinner_item, priceList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(adapter);

        // Index 0 is used when no price is marked default.
        int selectedIndex = 0;
        for (int i = 0; i < priceList.size(); i++) {
            if (priceList.get(i).isDefaultPrice()) {
                selectedIndex = i;
                break;
            }
        }
        amountSpinner.setSelection(selectedIndex, true);

        // remember the prices for the phone and preselect the shopping cart's amount
        if (prices != null && newShoppingCardPrice != null) {
            // The list is stored only in this branch, so without a matched cart price the field
            // keeps its earlier value.
            this.prices = prices;

            selectedIndex = 0;
            for (int i = 0; i < prices.size(); i++) {
                if (prices.get(i).getAmount().equals(newShoppingCardPrice.getAmount())) {
                    selectedIndex = i;
                    break;
                }
            }

            amountSpinner.setSelection(selectedIndex, true);
        }
        adapter.setNotifyOnChange(true);
    }

    protected Phonenumber.PhoneNumber getParsedPhoneNumber() throws NumberParseException {
        // Area code and number are joined and parsed in the selected country; the library throws
        // NumberParseException when it rejects the result.
        final String number = phoneAreaCode.getText().toString() + phoneNumberField.getText().toString();
        return phoneUtil.parse(number, getCountryCode());
    }

    protected CharSequence getPhoneAreaCode() {
        return phoneAreaCode.getText();
    }

    protected CharSequence getPhoneNumber() {
        return phoneNumberField.getText();
    }

    /**
     * Checks these in order: a pending area code error, the area code length while the field is
     * visible, the number length, then every regex against area code plus number. The first
     * failure sets an error and focus and returns false; e.g. with min 8 and max 9, a 7-digit
     * number fails with the country's instructions as the error text.
     */
    protected boolean validate() {
        // Without a context, loadData is called and this attempt is rejected, so a further press
        // is needed.
        if (generalContext == null) {
            loadData();
            return false;
        }
        final CountryPreferences countryPreferences = generalContext.getConfig();

        // An unmatched area code left by validateAreaCode blocks saving.
        if (phoneAreaCode.getError() != null) {
            return false;
        }
        CharSequence areaCode = getPhoneAreaCode();
        CharSequence number = getPhoneNumber();

        if (phoneAreaCode.getVisibility() == View.VISIBLE &&
                (areaCode.length() > countryPreferences.getAreaCodeMaxLength() || areaCode.length() < countryPreferences.getAreaCodeMinLength())) {
            phoneAreaCode.setError(generalContext.getConfig().getInstructions());
            phoneAreaCode.requestFocus();
            return false;
        } else if (number.length() > countryPreferences.getPhoneNumberMaxLength() ||
                number.length() < countryPreferences.getPhoneNumberMinLength()) {
            phoneNumberField.setError(generalContext.getConfig().getInstructions());
            phoneNumberField.requestFocus();
            return false;
        }
        String numberString = areaCode.toString() + number.toString();
        // Each regex must match the whole string, since String.matches anchors at both ends.
        for (RegexValidation validation : generalContext.getRegexValidations()) {
            if (!numberString.matches(validation.getRegex())) {
                phoneNumberField.setError(validation.getMessage());
                phoneNumberField.requestFocus();
                return false;
            }
        }
        return true;
    }

    protected String getFormattedNumber(Phonenumber.PhoneNumber phoneNumber) {
        // NATIONAL format leaves out the country calling code.
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    @Override
    protected NewShoppingCart getNewShoppingCart() {
        // Builds a fresh cart from the form's price, operator id, number and country, keeping the
        // coupon, label, source and top-up mode of the original cart.
        NewShoppingCart result = new NewShoppingCart();
        result.setDiscountCoupon(newShoppingCart.getDiscountCoupon());
        Price price = (Price) amountSpinner.getSelectedItem();
        result.setPrice(price);
        Provider operator = (Provider) operatorSpinner.getSelectedItem();
        result.setOperator(operator.getId());
        final String phoneNumberString = getPhoneNumber().toString();
        // Area code and number are joined without a separator, e.g. 11 and 23456789 give
        // 1123456789.
        result.setCellNumber(getPhoneAreaCode().toString() + phoneNumberString);
        result.setCountryCode(getCountryCode());
        result.setCellLabel(newShoppingCart.getCellLabel());
        result.setCellSource(newShoppingCart.getCellSource());
        result.setTopupMode(newShoppingCart.getTopupMode());
        return result;
    }

    /**
     * Describes the edited number for tracking and for the prices screen, with the label from the
     * original cart.
     */
    private Phone getPhone() {
        Phone phone = new Phone();
        phone.setCountryCode(getCountryCode());
        final String phoneNumberString = getPhoneNumber().toString();
        phone.setNumber(phoneNumberString);
        final String areaCodeString = getPhoneAreaCode().toString();
        phone.setAreaCode(areaCodeString);
        phone.setCountryCode(getCountryCode());
        String numberString;
        try {
            Phonenumber.PhoneNumber phoneNumber = getParsedPhoneNumber();
            numberString = getFormattedNumber(phoneNumber);
        } catch (Throwable ignore) {
            // Any parse or format failure falls back to the plain concatenation, so a Phone is
            // still returned.
            numberString = areaCodeString + phoneNumberString;
        }
        phone.setFormattedNumber(numberString);
        phone.setLabel(newShoppingCart.getCellLabel());
        phone.setPrices(prices);
        return phone;
    }
}
