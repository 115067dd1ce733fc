/*
 * Takes a postal code from a text field and looks it up through LocationService. The country comes
 * from the arguments or, failing that, from the stored preference. The result becomes an Address
 * handed to the host listener. The keyboard's search action and the search button both run the
 * same find, and a progress indicator spans the request. The listener is bound in onCreate, before
 * onCreateView wires the views, so a result arriving later has somewhere to go.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.Utils;
import com.vellevo.payments.android.model.Person;
import com.vellevo.payments.android.service.LocationService;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Address;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Asks for a postal code and looks up its address (street, neighborhood, city, state) in the
 * country given by COUNTRY_CODE_ARGUMENT. The address found goes to the host (parent fragment or
 * activity), which must implement AddressFinderChangeListener.
 */
public class AddressFinderFragment extends AbstractRecargaFragment {

    /**
     * When this argument is absent, or there are no arguments at all, the lookup uses the country
     * saved in preferencesService.
     */
    public static final String COUNTRY_CODE_ARGUMENT = "com.vellevo.recarga.AddressFinderFragment.countryCode";

    public interface AddressFinderChangeListener {
        void onFound(Address address);
    }

    @Inject
    LocationService locationService;

    private AddressFinderChangeListener listener;

    private TextInputLayout zipCode;

    @Override
    protected String getViewName() {
        return "AddressFinder";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.address_finder_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.action_bar_empty;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that does not implement the listener fails here with ClassCastException.
        if (getParentFragment() != null)
            listener = (AddressFinderChangeListener) getParentFragment();
        else
            listener = (AddressFinderChangeListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_address_finder, container);

        zipCode = (TextInputLayout) view.findViewById(R.id.address_finder_zipcode);
        Utils.addTextListener(zipCode);
        // Only the search action starts a lookup, and returning true consumes it. Any other action
        // returns false so its default handling still runs.
        zipCode.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    find();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.address_finder_search).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find();
            }
        }));

        return view;
    }

    /**
     * Prefers the argument. For example, a fragment created without arguments searches in the
     * user's saved country.
     */
    private String getCountryCode() {
        String countryCode = getArguments() != null ? getArguments().getString(COUNTRY_CODE_ARGUMENT) : null;
        return countryCode != null ? countryCode : preferencesService.getCountryCode();
    }

    private void find() {
        // The text is trimmed, so a code of only spaces counts as empty. It gets the
        // required-field error without any request being made.
        final String code = zipCode.getEditText().getText().toString().trim();
        if (Utils.isEmpty(code)) {
            zipCode.setError(getString(R.string.address_field_required));
            return;
        }
        // The country is taken once and captured, so the Address built in the callback carries the
        // same country that was searched.
        final String countryCode = getCountryCode();
        startProgress();
        locationService.getLocation(countryCode, code).then(new DoneCallback<Person>() {
            @Override
            public void onDone(Person person) {
                // Progress is stopped before the readiness check, so it ends even when the result
                // is then dropped because the fragment is detached or its activity is finishing.
                stopProgress();
                if (notReadyOrFinishing()) return;
                // An unknown code resolves with null.
                if (person == null) {
                    zipCode.setError(getString(R.string.address_zipcode_badformat));
                    return;
                }
                Address address = new Address();
                // Uses the zip the service returns when it has one, otherwise the trimmed code the
                // user typed.
                address.setPostalCode(person.getZip() != null ? person.getZip() : code);
                address.setCountryCode(countryCode);
                address.setStreet(person.getStreet());
                address.setNeighborhood(person.getNeighborhood());
                address.setCity(person.getCity());
                address.setState(person.getState());
                listener.onFound(address);
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable error) {
                // On failure only the shared error service reports it; the zip field gets no
                // error.
                stopProgress();
                errorService.onFail(error);
            }
        });
    }
}
