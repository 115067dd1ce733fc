/*
 * Shows a tappable list of top-up prices, taken either from a phone passed in the launching Intent
 * or, when no phone is given, from a price array for an offline payment. loadData reads the Intent
 * extras into the phone and newOfflinePayment fields and filters the prices by user type and
 * hidden IDs. Once syncUIToCountry resolves, it sets the adapter, wrapped in a one-section header
 * adapter in the offline case. A tap stores the chosen price, then either calls save for a phone
 * or posts an offline payment or shopping cart and routes to the next screen. A non-null phone
 * field selects the phone path both when loading and when handling a tap.
 */
package com.vellevo.recarga.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.inject.Inject;

import com.obvatia.android.util.UIUtils;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.R;
import com.vellevo.recarga.entities.Bonus;
import com.vellevo.recarga.entities.NewOfflinePayment;
import com.vellevo.recarga.entities.NewShoppingCart;
import com.vellevo.recarga.entities.OfflinePayment;
import com.vellevo.recarga.entities.PaymentMethod;
import com.vellevo.recarga.entities.Phone;
import com.vellevo.recarga.entities.Price;
import com.vellevo.recarga.entities.ShoppingCart;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.FormatUtils;
import com.vellevo.recarga.widget.PricesAdapter;
import com.vellevo.recarga.widget.SimpleSectionedAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

public class PricesFragment extends AbstractPhoneFragment implements RecyclerViewArrayAdapter.OnItemClickListener<Price> {

    /**
     * Intent extra key whose value is a comma-separated list of price IDs to leave out of the
     * list, for example "3,7".
     */
    public static final String HIDE_PRICES = "com.vellevo.recarga.HidePrices";

    private Phone phone;
    private Price price;
    private RecyclerView recyclerView;
    /**
     * Read from the Intent in loadData and used when no phone was passed; onItemClick overwrites
     * its amount with the tapped price.
     */
    private NewOfflinePayment newOfflinePayment;

    @Inject
    PreferencesService preferencesService;
    @Inject
    RecargaEventsService eventsService;

    /**
     * Offline-topup mode takes precedence over an offline payment. An offline payment is named by
     * its financial intermediary when that is non-empty, otherwise by its payment method, giving
     * names such as "Offline Prices - " followed by the method.
     */
    @Override
    protected String getViewName() {
        String name;

        if (isOfflineTopupMode()) {
            name = "PricesOffline";
        } else if (newOfflinePayment != null) {

            String paymentMethod = newOfflinePayment.getPaymentMethod();
            String tag = newOfflinePayment.getFinancialIntermediary();

            if (!TextUtils.isEmpty(tag)) {
                name = "Offline Prices - " + tag;
            } else {
                name = "Offline Prices - " + paymentMethod;
            }
        } else {
            name = "Prices";
        }

        return name;
    }

    /**
     * With an offline payment the title comes from its payment method; otherwise the fixed prices
     * title is used.
     */
    @Override
    public CharSequence getActionBarTitle(Context context) {
        if (newOfflinePayment != null) {
            return PaymentMethod.getTitle(context, newOfflinePayment.getPaymentMethod());
        }

        return context.getString(R.string.prices_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstance) {

        View view = super.wrapLayout(inflater, R.layout.activity_purchase_list_items, group);

        UIUtils.setupUI(getActivity(), view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(getRecyclerViewLayoutManager(recyclerView));

        view.findViewById(R.id.offline_message_stub).setVisibility(isOfflineTopupMode() ? View.VISIBLE : View.GONE);

        View bonusStub = view.findViewById(R.id.bonus_message_stub);
        // Only acts if the layout has the bonus stub. In bonus mode its text is replaced by the
        // active bonus message when that message exists and is non-empty; otherwise the layout's
        // own text stays.
        if (bonusStub != null) {
            if (isBonusTopupMode()) {
                bonusStub.setVisibility(View.VISIBLE);

                TextView view2 = (TextView) view.findViewById(R.id.bonus_advice_message);

                Bonus bonus = preferencesService.getActiveBonus();
                if (bonus != null && view2 != null && !TextUtils.isEmpty(bonus.getMessage())) {
                    view2.setText(bonus.getMessage());
                }
            } else {
                bonusStub.setVisibility(View.GONE);
            }
        }

        // Called after recyclerView is assigned, because the deferred callback in loadData sets
        // the adapter on it.
        loadData();

        return view;
    }

    @Override
    protected void loadData() {
        super.loadData();

        Intent intent = getActivity().getIntent();

        // Both values are read again on every load; the code below treats a null phone as the
        // offline-payment case.
        phone = preferencesService.fromJson(intent.getStringExtra(Phone.class.getName()), Phone.class);
        newOfflinePayment = preferencesService.fromJson(intent.getStringExtra(NewOfflinePayment.class.getName()), NewOfflinePayment.class);

        final List<Price> prices;
        final String finalHeader;

        if (phone != null) {
            prices = phone.getPrices();
            finalHeader = null;

        } else {

            // Offline path: this screen has no phone, so the action bar title is set from the
            // payment method.
            CharSequence sequence = getActionBarTitle(getActivity());
            if (sequence != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(sequence);
                }
            }

            Price[] priceArray = preferencesService.fromJson(intent.getStringExtra(Price[].class.getName()), Price[].class);
            // Without a price array the error is reported, and whether that report resolves or
            // rejects, the user is sent to the home screen; nothing else loads.
            if (priceArray == null) {
                errorService.onError(new RuntimeException()).always(new AlwaysCallback<Void, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Throwable rejected) {
                        routerService.startHomeActivity(getActivity());
                    }
                });
                return;
            }

            prices = Arrays.asList(priceArray);
            // Header text for the single section placed above the prices.
            finalHeader = PaymentMethod.getPriceHeader(getActivity(), newOfflinePayment.getPaymentMethod());

            trackingService.event("Nav", "OfflinePaymentPrices", "View-" + newOfflinePayment.getPaymentMethod());
        }

        // Filtering is done before the country sync, so the callback only has to build adapters.
        final List<Price> filteredPrices = filterPrices(prices, getHidePricesIds(intent));

        // The adapter is built only when this promise is done; nothing here handles a rejection,
        // so in that case no adapter is set.
        super.syncUIToCountry(preferencesService.getCountryCode()).then(new DoneCallback<Void>() {
            public void onDone(Void resolved) {

                PricesAdapter pricesAdapter = new PricesAdapter(getActivity(), filteredPrices, preferencesService, generalContext.getPricesInfo(), isOfflineTopupMode());
                pricesAdapter.setOnItemClickListener(PricesFragment.this);

                RecyclerView.Adapter listAdapter;
                if (finalHeader != null) {
                    List<SimpleSectionedAdapter.Section> sections = new ArrayList<>();
                    // A section at position 0 puts the header before the first price.
                    sections.add(new SimpleSectionedAdapter.Section(0, finalHeader));

                    SimpleSectionedAdapter simpleSectionedAdapter = new SimpleSectionedAdapter(getActivity(), pricesAdapter);
                    simpleSectionedAdapter.setSections(sections);
                    listAdapter = simpleSectionedAdapter;
                } else {
                    listAdapter = pricesAdapter;
                }

                recyclerView.setAdapter(listAdapter);
            }
        });
    }

    /**
     * Splits the extra on commas and parses each piece as a Long, so "3,7" gives [3, 7]. A piece
     * that fails to parse stops the loop without error and keeps only the IDs before it: "3,x,7"
     * gives [3]. An absent or empty extra gives an empty list.
     */
    private List<Long> getHidePricesIds(Intent intent) {
        String priceIdsExtra = intent.getStringExtra(HIDE_PRICES);
        List<Long> priceIds = new ArrayList<>();
        if (!TextUtils.isEmpty(priceIdsExtra)) {

            try {
                List<String> priceIdStrings = Arrays.asList(priceIdsExtra.split(","));
                for (String priceIdString : priceIdStrings) {
                    priceIds.add(Long.valueOf(priceIdString));
                }
            } catch (Exception e) {
                // Do Nothing
            }
        }
        return priceIds;
    }

    // Keeps prices aimed at all users or at the current user type, minus the hidden ones
    private List<Price> filterPrices(List<Price> prices, List<Long> hidePriceIds) {

        List<Price> filteredPrices = new ArrayList<>();

        boolean isTarget;
        // Users with no user data or no user type are matched as "unknown", so they mostly see
        // only prices whose target is "all".
        String userType = (preferencesService.getUserData() != null && preferencesService.getUserData().getUser_type() != null) ? preferencesService.getUserData().getUser_type() : "unknown";
        for (Price price : prices) {

            isTarget = "all".equals(price.getTarget()) || userType.equals(price.getTarget());
            if (isTarget && !hidePriceIds.contains(price.getPriceId())) {
                filteredPrices.add(price);
            }
        }

        return filteredPrices;
    }

    /**
     * A loaded phone selects the phone cart; otherwise the cart is built from the offline payment.
     */
    @Override
    protected NewShoppingCart getNewShoppingCart() {
        return phone != null ? getNewShoppingCart(phone) : getNewShoppingCart(newOfflinePayment);
    }

    /**
     * Copies the coupon, number, country, label, source, phone id and the tapped price into the
     * cart. The coupon, label and source are set only when non-empty.
     */
    private NewShoppingCart getNewShoppingCart(Phone phone) {
        NewShoppingCart newShoppingCart = new NewShoppingCart();

        if (!TextUtils.isEmpty(preferencesService.getDiscountCoupon())) {
            newShoppingCart.setDiscountCoupon(preferencesService.getDiscountCoupon());
        }

        // With an area code the cell number is the area code followed by the number, so "55" and
        // "1234" give "551234"; without one, only the number is used.
        String phoneNumber = phone.getAreaCode() + phone.getNumber();
        if (phone.getAreaCode() != null) {
            newShoppingCart.setCellNumber(phoneNumber);
        } else {
            newShoppingCart.setCellNumber(phone.getNumber());
        }

        newShoppingCart.setCountryCode(phone.getCountryCode());

        if (!TextUtils.isEmpty(phone.getLabel())) {
            newShoppingCart.setCellLabel(phone.getLabel());
        }

        if (!TextUtils.isEmpty(phone.getSource())) {
            newShoppingCart.setCellSource(phone.getSource());
        }

        newShoppingCart.setPhoneId(phone.getId());
        newShoppingCart.setPrice(price);

        return newShoppingCart;
    }

    /**
     * Carries only country, currency and amount; the amount is the one onItemClick parsed from the
     * tapped price.
     */
    private NewShoppingCart getNewShoppingCart(NewOfflinePayment newOfflinePayment) {
        NewShoppingCart newShoppingCart = new NewShoppingCart();

        newShoppingCart.setCountryCode(newOfflinePayment.getCountry());
        newShoppingCart.setCurrency(newOfflinePayment.getCurrency());
        newShoppingCart.setAmount(newOfflinePayment.getAmount());

        return newShoppingCart;
    }

    @Override
    public void onItemClick(View view, final Price price) {
        // Kept in a field because save and getNewShoppingCart read it later.
        this.price = price;

        eventsService.trackSelectedPrice(price);

        // The phone path ends here with the inherited save.
        if (phone != null) {
            save();
            return;
        }

        try {
            // Converts the price's amount text for the payment currency. If parsing fails, the
            // error is tracked, the payment keeps its previous amount and the flow continues.
            float amount = FormatUtils.parseAmount(this.price.getAmount(), newOfflinePayment.getCurrency());
            newOfflinePayment.setAmount(amount);

        } catch (ParseException e) {
            trackingService.error("PriceFragment-PostOfflinePayment", e);
        }

        trackingService.event("Nav", "OfflinePaymentPrices", "Click-" + this.price.getAmount());

        // A repeating payment is posted and its result opens the instructions screen. A payment
        // with an intermediary opens a form. Any other payment posts a shopping cart and opens it.
        // Errors from both posts go to errorService.
        if (newOfflinePayment.isRepeat()) {
            userService.postNewOfflinePayment(newOfflinePayment)
                    .then(new DoneCallback<OfflinePayment>() {
                        @Override
                        public void onDone(OfflinePayment offlinePayment) {
                            // Attaches the request to the server's response before routing, so the
                            // next screen has both.
                            offlinePayment.setNewOfflinePayment(newOfflinePayment);
                            routerService.startOfflineInstructionsActivity(getActivity(), offlinePayment, true);
                        }
                    }, errorService);
        } else {
            if (newOfflinePayment.getFinancialIntermediary() != null) {
                routerService.startOfflineFormActivity(getActivity(), newOfflinePayment);

            } else {

                userService.postShoppingCart(getNewShoppingCart())
                        .then(new DoneCallback<ShoppingCart>() {
                            public void onDone(ShoppingCart shoppingCart) {
                                routerService.startShoppingCartActivity(getActivity(), shoppingCart);
                            }
                        }, errorService);
            }
        }


    }
}
