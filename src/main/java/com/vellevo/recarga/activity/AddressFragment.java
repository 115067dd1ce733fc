package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatia.android.util.Utils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Address;

/**
 * Form for the user's address. The postal code is shown, not edited: "change" asks the host to
 * find the address of another code. The host (parent fragment or activity) must implement
 * AddressChangeListener.
 */
public class AddressFragment extends AbstractRecargaFragment {

    /**
     * The field name that stands for the address in the profile's required fields.
     */
    public static final String ADDRESS_FIELD = "address";

    /**
     * Implemented by the parent fragment or activity. It supplies the address shown and receives
     * the edited copy.
     */
    public interface AddressChangeListener {
        Address getAddress();

        void onChanged(Address address);

        /**
         * Asks for the address of another postal code, in the given country.
         */
        void changeZipCode(String countryCode);
    }

    private AddressChangeListener listener;

    private TextInputLayout street, number, complement, neighborhood, city, state;

    @Override
    protected String getViewName() {
        return "Address";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.address_title);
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
            listener = (AddressChangeListener) getParentFragment();
        else
            listener = (AddressChangeListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.wrapLayout(inflater, R.layout.fragment_address, container);

        street = (TextInputLayout) view.findViewById(R.id.address_street);
        number = (TextInputLayout) view.findViewById(R.id.address_number);
        complement = (TextInputLayout) view.findViewById(R.id.address_complement);
        neighborhood = (TextInputLayout) view.findViewById(R.id.address_neighborhood);
        city = (TextInputLayout) view.findViewById(R.id.address_city);
        state = (TextInputLayout) view.findViewById(R.id.address_state);

        final Address address = listener.getAddress();
        if (address != null) {
            ((TextView) view.findViewById(R.id.address_zipcode)).setText(address.getPostalCode());
            street.getEditText().setText(address.getStreet());
            number.getEditText().setText(address.getNumber());
            complement.getEditText().setText(address.getComplement());
            neighborhood.getEditText().setText(address.getNeighborhood());
            city.getEditText().setText(address.getCity());
            state.getEditText().setText(address.getState());
        }

        for (TextInputLayout input : new TextInputLayout[]{street, number, neighborhood, city, state}) {
            Utils.addTextListener(input);
        }

        view.findViewById(R.id.address_change_zipcode).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.changeZipCode(address != null ? address.getCountryCode() : preferencesService.getCountryCode());
            }
        }));

        view.findViewById(R.id.next_button).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done(address);
            }
        }));

        return view;
    }

    private void done(Address address) {
        boolean valid = true;
        // The complement is the only optional field; every empty required field shows its error.
        for (TextInputLayout input : new TextInputLayout[]{street, number, neighborhood, city, state}) {
            if (Utils.isEmpty(input.getEditText().getText())) {
                input.setError(getString(R.string.address_field_required));
                valid = false;
            }
        }
        if (!valid) {
            return;
        }

        Address newAddress = new Address();
        if (address != null) {
            newAddress.setUserAddressid(address.getUserAddressid());
            newAddress.setPostalCode(address.getPostalCode());
            newAddress.setCountryCode(address.getCountryCode());
        }
        newAddress.setStreet(text(street));
        newAddress.setNumber(text(number));
        newAddress.setComplement(text(complement));
        newAddress.setNeighborhood(text(neighborhood));
        newAddress.setCity(text(city));
        newAddress.setState(text(state));
        listener.onChanged(newAddress);
    }

    private static String text(TextInputLayout input) {
        return input.getEditText().getText().toString().trim();
    }
}
