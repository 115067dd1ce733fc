/*
 * Form for requesting credit from someone else: a spinner of amounts with a prompt item first,
 * plus an optional message. A button tap runs validate(), then a two-stage promise that fetches
 * country preferences and pipes them into userService.newCreditRequest. On success, the returned
 * ShareData is serialized to JSON and passed to CreditRequestShareFragment, which replaces
 * content_frame. Failures go to errorService.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.CountryPreferences;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.ShareData;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;

public class CreditRequestFragment extends AbstractRecargaFragment {

    @Inject
    UserService userService;

    @Inject
    ContextService contextService;

    @Inject
    ShareService shareService;

    private Spinner amountView;

    private EditText optionalMsgView;

    @Override
    protected String getViewName() {
        return "CreditRequest";
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.request_credit_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.wrapLayout(inflater, R.layout.activity_request_credit, container);

        amountView = (Spinner) result.findViewById(R.id.request_money_amount);

        optionalMsgView = (EditText) result.findViewById(R.id.request_money_message);

        // The prices are copied into a new list so the prompt item can be inserted without
        // changing the list getPrices returned.
        List<Price> prices = new ArrayList<>(getPrices());

        // The prompt sits at index 0, so the spinner opens showing it instead of an amount.
        prices.add(0, new Price(getString(R.string.request_credit_amount)));

        ArrayAdapter<Price> priceArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prices);
        priceArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountView.setAdapter(priceArrayAdapter);

        optionalMsgView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only Enter key events are handled. For IME action buttons keyEvent is null, so
                // false is returned and default handling applies.
                if ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Enter hides the soft keyboard, and returning true consumes the key so no
                    // newline is added.
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });

        result.findViewById(R.id.request_credit_button).setOnClickListener(buildSafeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && (getActivity() != null) && (!getActivity().isFinishing())) {
                    next();
                }

            }
        }));

        return result;
    }

    private void next() {
        if (validate()) {
            startProgress();
            // errorService is passed as the FailCallback, so any failure in either pipeline stage
            // reaches it.
            newCreditRequest().then(new DoneCallback<ShareData>() {
                @Override
                public void onDone(ShareData shareData) {
                    CreditRequestShareFragment fragment = new CreditRequestShareFragment();
                    final Bundle args = new Bundle();
                    // ShareData travels as JSON under its class name, and the share fragment reads
                    // it back with that key.
                    args.putString(ShareData.class.getName(), preferencesService.toJson(shareData));
                    fragment.setArguments(args);
                    routerService.replaceFrameIn(fragment, getActivity(), R.id.content_frame, getViewName());
                    stopProgress();
                }
            }, errorService);
        }
    }


    private List<Price> getPrices() {
        List<Price> prices = new ArrayList<>();

        // Two fixed amounts, so the spinner holds three items including the prompt.
        prices.add(new Price("R$15"));
        prices.add(new Price("R$30"));

        return prices;
    }

    private boolean validate() {
        Price amount = (Price) amountView.getSelectedItem();

        // A null selection, or an item whose value is null, stops the request with a toast and
        // focuses the spinner.
        if (amount == null || amount.getValue() == null) {
            Toast.makeText(getActivity(), getString(R.string.request_credit_amount_empty), Toast.LENGTH_SHORT).show();
            amountView.requestFocus();
            return false;
        }

        return true;
    }

    private Promise<ShareData, Throwable, Void> newCreditRequest() {
        Price amount = (Price) amountView.getSelectedItem();
        String msg = optionalMsgView.getText().toString();

        // The recipient name is passed as null. This relies on validate() having run first, since
        // a null value would throw here.
        return newCreditRequest(null, amount.getValue().toString(), msg);
    }

    private Promise<ShareData, Throwable, Void> newCreditRequest(final String name, final String amount, final String optionalMsg) {

        // The country preferences must resolve before the request is sent, because their currency
        // ISO code goes into it. If that first promise fails, the pipe is skipped and the failure
        // goes to the caller's fail callback.
        return contextService.getCountryPreferences().then(new DonePipe<CountryPreferences, ShareData, Throwable, Void>() {
            @Override
            public Promise<ShareData, Throwable, Void> pipeDone(CountryPreferences result) {
                // The phone country code comes from stored preferences, not from the resolved
                // CountryPreferences.
                String countryPhoneCode = preferencesService.getCountryCode();
                return userService.newCreditRequest(result.getCurrencyISOCode(), countryPhoneCode, amount, name, optionalMsg);
            }
        });
    }

}
