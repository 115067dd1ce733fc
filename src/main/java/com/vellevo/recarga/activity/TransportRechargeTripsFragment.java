/*
 * Lets the user type, or step with plus and minus, a number of trips for a transport product,
 * shows the total price in BRL, and posts a shopping cart for that total. onCreateView reads the
 * card id and product from the arguments and wires the continue button, a text watcher and the two
 * step buttons. Each text change runs setFinalAmount, which checks the count against the product's
 * min and max and recomputes finalAmount as trips times unit price. The step buttons clamp the
 * count into range and write it back into the field, which fires the watcher again. saveIfValid,
 * reached from the continue button or the done menu item, rechecks the text and posts a cart with
 * the stored finalAmount.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.util.Utils;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.entities.TransportProduct;
import com.vellevo.recarga.util.FormatUtils;

import org.jdeferred.DoneCallback;

public class TransportRechargeTripsFragment extends AbstractRecargaFragment {

    private int cardId;
    private EditText tripsAmountTxt;
    private TextView finalAmountTxt;
    private TransportProduct product;
    /**
     * Last valid total computed by setFinalAmount; saveIfValid sends this value, so it must be
     * kept in step with the text field.
     */
    private float finalAmount;
    private TextInputLayout inputLayout;

    public static TransportRechargeTripsFragment newInstance(int cardId, TransportProduct product) {
        Bundle args = new Bundle();
        args.putInt("TransportCard", cardId);
        args.putSerializable("TransportProduct", product);
        TransportRechargeTripsFragment fragment = new TransportRechargeTripsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = wrapLayout(inflater, R.layout.fragment_transport_recharge_trips, container);
        UIUtils.setupUI(getActivity(), view);

        this.cardId = getArguments().getInt("TransportCard");
        this.product = (TransportProduct) getArguments().getSerializable("TransportProduct");

        this.tripsAmountTxt = (EditText) view.findViewById(R.id.trips_amount);
        this.finalAmountTxt = (TextView) view.findViewById(R.id.amount_total);
        this.inputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);

        Button btn = (Button) view.findViewById(R.id.continue_btn);
        ImageButton btnPlus = (ImageButton) view.findViewById(R.id.btn_plus);
        ImageButton btnMinus = (ImageButton) view.findViewById(R.id.btn_minus);

        // Fills the total line before any input; with an empty field it shows a formatted 0.
        setFinalAmount();
        setActionBarTitle();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveIfValid();
            }
        });

        tripsAmountTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Runs on every edit, including the setText calls made by the plus and minus
                // buttons, so the total always follows the field.
                setFinalAmount();
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TransportRechargeTripsFragment.this.validateAmount(true);
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TransportRechargeTripsFragment.this.validateAmount(false);
            }
        });

        return view;
    }

    /**
     * The error is cleared first and only set again when the current text fails. For example, with
     * a unit price of 4.5, min 1 and max 10, the text "3" gives 3 × 4.5 = 13.5, while "12" shows
     * the error and leaves both the total text and finalAmount at their last values.
     */
    private void setFinalAmount() {
        try {
            inputLayout.setError(null);
            String value = tripsAmountTxt.getText().toString();
            if (!Utils.isEmpty(value)) {

                if (validate()) {
                    // Float parsing is used here, but validate has already required the text to
                    // parse as an integer in range.
                    finalAmount = Float.parseFloat(value) * product.getUnit_price();
                    finalAmountTxt.setText(formatAmount(finalAmount));
                } else {
                    setError();
                }
            } else {
                finalAmountTxt.setText(formatAmount(0));
            }
        } catch (Exception e) {
            // Any other failure while parsing or formatting is shown as an invalid amount.
            setError();
        }
    }

    private String formatAmount(final float amount) {
        // Fills the single placeholder of transport_final_price with the amount formatted by
        // FormatUtils as BRL.
        return String.format(getString(R.string.transport_final_price), FormatUtils.formatAmount(amount, "BRL"));
    }

    private void saveIfValid() {
        // validate checks the current text again, so a stale finalAmount from an earlier valid
        // value is not sent for invalid text.
        if (validate()) {
            startProgress();
            // Hides the soft keyboard so it does not stay over the progress indicator or the next
            // screen.
            com.vellevo.recarga.util.Utils.hideKeyboardFromCurrentFocus(getActivity());
            NewShoppingCart shoppingCart = NewShoppingCart.newInstance(cardId, finalAmount, product);
            userService.postShoppingCart(shoppingCart).then(new DoneCallback<ShoppingCart>() {
                @Override
                public void onDone(ShoppingCart result) {
                    // Navigation is skipped if the fragment was detached while the request was
                    // running.
                    if (getActivity() != null) {
                        TransportRechargeTripsFragment.this.routerService.startShoppingCartActivity(getActivity(), result);
                    }
                }
            }, errorService);
        } else {
            setError();
        }
    }

    private void setError() {
        inputLayout.setError(getString(R.string.request_credit_amount_invalid));
    }

    /**
     * Returns true only for integer text within the product's range. Empty text, "2.5" or "abc"
     * make parseInt throw, which leaves ret false.
     */
    private boolean validate() {
        boolean ret = false;
        try {
            int amount = Integer.parseInt(tripsAmountTxt.getText().toString());
            ret = isAmountValid(amount);
        } catch (Exception e) {
            // not a number: treated as invalid
        }

        return ret;
    }

    private boolean isAmountValid(final int amount) {
        // Both bounds are inclusive: with min 1 and max 10, both 1 and 10 are valid.
        return product.getMin() <= amount && amount <= product.getMax();
    }

    private void setActionBarTitle() {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(getActivity()));
        }
    }

    /**
     * Steps the count by one and clamps it into range. With min 1 and max 10: "10" plus gives 11,
     * which is above max, so "10" is written back; "1" minus gives 0, so "1" is written back; a
     * typed "50" plus gives 51, so it becomes "10". Each setText triggers setFinalAmount through
     * the watcher.
     */
    private void validateAmount(final boolean isPlus) {
        inputLayout.setError(null);
        if (!Utils.isEmpty(tripsAmountTxt.getText().toString())) {
            int amount;
            try {
                amount = Integer.parseInt(tripsAmountTxt.getText().toString());
            } catch (NumberFormatException e) {
                // Text that is not an integer is reported as invalid and left unchanged.
                setError();
                return;
            }

            if (isPlus) {
                ++amount;
            } else {
                --amount;
            }

            if (isAmountValid(amount)) {
                tripsAmountTxt.setText(String.valueOf(amount));
            } else if (amount < product.getMin()) {
                tripsAmountTxt.setText(String.valueOf(product.getMin()));
            } else if (amount > product.getMax()) {
                tripsAmountTxt.setText(String.valueOf(product.getMax()));
            }
        } else {
            // An empty field starts at the product minimum, whichever button was pressed.
            tripsAmountTxt.setText(String.valueOf(product.getMin()));
        }
    }

    @Override
    public CharSequence getActionBarTitle(final Context context) {
        return context.getString(R.string.transport_recharge_trips_title);
    }

    @Override
    protected String getViewName() {
        return "TransportRechargeAmountMoney";
    }

    @Override
    protected int getActionBarMenuId() {
        // This menu supplies action_done, which is handled in onOptionsItemSelected.
        return R.menu.done;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                saveIfValid();
                break;
        }
        // Returns false in every case, so the selection is not reported as consumed.
        return false;
    }
}
