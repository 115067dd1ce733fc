/*
 * Lets the user pick a shipping option for the current cart, optionally after entering a postal
 * code. The cart's options are filtered to priced basic ones and split into two lists: those that
 * require a postal code and those that do not. A single selectedItemId drives the radio buttons in
 * both lists. Entering a new code calls the orders service, replaces the container's cart with the
 * result and rebuilds both lists. The next button saves the chosen option through the service and
 * moves the container on to either the address step or the payment step.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import javax.inject.Inject;

import com.ixdelio.android.lib.entities.DeliveryAddress;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.ShoppingCartContainer;
import com.ixdelio.android.lib.util.CustomCurrencyFormat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ShoppingCartDeliveryItemsFragment extends AbstractMainFragment {

    /**
     * Both services are set by the injection adapter, so they are null until injection has run.
     */
    @Inject protected OrdersService ordersService;
    @Inject protected PreferencesService preferencesService;

    private View rootView;
    private View nofocus;
    private TextInputLayout cep;
    private TextView cepError;
    private View calculateButton;
    /**
     * Holds the options whose zip code flag is true; cepIndependentAdapter holds the rest.
     * Together they show every option that passes filter.
     */
    private ShoppingCartDeliveryItemsAdapter adapter;
    private ShoppingCartDeliveryItemsAdapter cepIndependentAdapter;
    private View nextButton;
    private View searchCepButton;
    private TextView itemsHeader;
    private View itemsLayout;
    /**
     * This is the hosting activity, cast in onCreateView, so any activity that shows this fragment
     * must implement ShoppingCartContainer.
     */
    private ShoppingCartContainer shoppingCartContainer;
    /**
     * Local reference to the container's cart, reassigned only in updateShoppingCart after a
     * service call succeeds.
     */
    private ShoppingCart shoppingCart;
    private View deliveryEmpty;
    private TextView deliveryInstructions;
    /**
     * Compared by both adapters when they draw rows, so at most one radio button is checked across
     * the two lists.
     */
    private String selectedItemId;
    private View divider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_shopping_cart_delivery_items, container, false);
        shoppingCartContainer = (ShoppingCartContainer) getActivity();

        nofocus = rootView.findViewById(R.id.nofocus);
        cep = (TextInputLayout) rootView.findViewById(R.id.cep);
        cepError = (TextView) rootView.findViewById(R.id.cep_error);
        calculateButton = rootView.findViewById(R.id.calculate_button);
        nextButton = rootView.findViewById(R.id.next_button);
        searchCepButton = rootView.findViewById(R.id.search_cep);
        deliveryEmpty = rootView.findViewById(R.id.shopping_cart_delivery_empty);
        deliveryInstructions = (TextView) rootView.findViewById(R.id.shopping_cart_delivery_instructions);
        itemsLayout = rootView.findViewById(R.id.shopping_cart_delivery_items_layout);
        itemsHeader = (TextView) rootView.findViewById(R.id.shopping_cart_delivery_header);
        divider = rootView.findViewById(R.id.divider);

        // Both adapters must exist before updateAdapters runs, because updateSelectedItemId reads
        // them. renderWidgets runs after it because it reads cepIndependentAdapter's count.
        shoppingCart = shoppingCartContainer.getShoppingCart();
        ListView list = (ListView) rootView.findViewById(R.id.delivery_items);
        adapter = new ShoppingCartDeliveryItemsAdapter(getActivity(), new ArrayList<ShoppingCart.DeliveryItem>());
        list.setAdapter(adapter);

        ListView cepIndependentList = (ListView) rootView.findViewById(R.id.cep_independent);
        cepIndependentAdapter = new ShoppingCartDeliveryItemsAdapter(getActivity(), new ArrayList<ShoppingCart.DeliveryItem>());
        cepIndependentList.setAdapter(cepIndependentAdapter);

        List<ShoppingCart.DeliveryItem> deliveryItems = filter(shoppingCart.getDeliveryOptions());
        updateAdapters(deliveryItems);
        renderWidgets(deliveryItems);
        cep.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit makes the code recalculable again and clears an earlier bad-format
                // error.
                calculateButton.setEnabled(true);
                cep.setError(null);
                cepError.setVisibility(View.GONE);
            }
        });

        cep.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's send action is treated as a calculate request; other actions
                // return false so the default handling still applies.
                if (i == EditorInfo.IME_ACTION_SEND) {

                    // perform the same action of the calculate button
                    calculateButton.performClick();

                    handled = true;
                }
                return handled;
            }
        });

        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cep != null) {

                    // This local String shadows the cep field, which is why the field is reached
                    // through the outer instance.
                    String cep = ShoppingCartDeliveryItemsFragment.this.cep.getEditText().getText().toString();
                    DeliveryAddress delivery = shoppingCart.getDelivery();

                    // vai chamar a api de atualizar o endereço de entrega
                    if (!TextUtils.isEmpty(cep) &&
                            (delivery == null || !cep.equals(delivery.getZipCode()))) {
                        recalculateCep();
                    }
                }
            }
        });

        searchCepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress indicator started before leaving for the browser is stopped by
                // onResume when the user comes back.
                startProgress();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.buscacep.correios.com.br/")));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItemId != null) {
                    // The lookup uses the full option list, not the filtered one, matching by id.
                    final ShoppingCart.DeliveryItem deliveryItem = findDeliveryItem(shoppingCart.getDeliveryOptions(), selectedItemId);
                    save(deliveryItem);
                }
                else {
                    // Reached when no option exists in either list, since updateSelectedItemId
                    // otherwise picks one.
                    errorService.onError(R.string.shopping_cart_delivery_selector_notselected_title);
                }
            }
        });

        // seta o cep atual
        DeliveryAddress delivery = shoppingCart.getDelivery();
        if (delivery != null && !TextUtils.isEmpty(delivery.getZipCode())) {
            // setText fires the TextWatcher, which enables the button, so it has to be disabled
            // after this line and not before.
            cep.getEditText().setText(delivery.getZipCode());
            calculateButton.setEnabled(false);

            // para evitar abrir o teclado
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Moving focus to a dummy view keeps the prefilled field from grabbing focus.
            nofocus.requestFocus();
        }
        else {
            cep.getEditText().requestFocus();
        }

        return rootView;
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.shopping_cart_delivery_items_title);
    }

    /**
     * Inner class, so getView can read the fragment's selectedItemId and resources.
     */
    private class ShoppingCartDeliveryItemsAdapter extends ArrayAdapter<ShoppingCart.DeliveryItem> {
        private LayoutInflater inflater;
        private ShoppingCartContainer shoppingCartContainer;

        public ShoppingCartDeliveryItemsAdapter(Context context, List<ShoppingCart.DeliveryItem> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The context passed in is the activity, which is cast here to read the cart currency.
            shoppingCartContainer = (ShoppingCartContainer) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Android may hand back a recycled row, so every branch below has to set or hide each
            // view again.
            if (convertView == null) {
                view = inflater.inflate(R.layout.ixdelio_shopping_cart_delivery_item, parent, false);
            }
            else {
                view = convertView;
            }

            final ShoppingCart.DeliveryItem item = getItem(position);

            // preenche o título do item
            TextView deliveryItemTitle = (TextView) view.findViewById(R.id.delivery_item_title);
            if (!TextUtils.isEmpty(item.getTitle())) {
                deliveryItemTitle.setVisibility(View.VISIBLE);
                deliveryItemTitle.setText(item.getTitle());
            }
            else {
                deliveryItemTitle.setVisibility(View.GONE);
            }

            // preenche o detalhes do item
            TextView deliveryItemDescription = (TextView) view.findViewById(R.id.delivery_item_details);
            if (!TextUtils.isEmpty(item.getDescription())) {
                deliveryItemDescription.setVisibility(View.VISIBLE);
                deliveryItemDescription.setText(item.getDescription());
            }
            else {
                deliveryItemDescription.setVisibility(View.GONE);
            }

            // preenche o valor do item
            Double totalPrice = item.getTotalPrice();
            TextView shoppingCartAmount = (TextView) view.findViewById(R.id.delivery_item_amount);
            // A null price hides the amount, a positive price is formatted in the cart's currency,
            // and zero shows the free label in green.
            if (totalPrice == null) {
                shoppingCartAmount.setVisibility(View.GONE);
            }
            else if (totalPrice > 0 && !TextUtils.isEmpty(totalPrice.toString())) {
                String price = CustomCurrencyFormat.format(shoppingCartContainer.getShoppingCart().getCurrency(), totalPrice);
                shoppingCartAmount.setText(price);
                shoppingCartAmount.setTextColor(getResources().getColor(R.color.secondary_text));
                shoppingCartAmount.setVisibility(View.VISIBLE);
            }
            else if (totalPrice == 0d) {
                shoppingCartAmount.setText(R.string.shopping_cart_free_price);
                shoppingCartAmount.setTextColor(getResources().getColor(R.color.green_download));
                shoppingCartAmount.setVisibility(View.VISIBLE);
            }

            // preenche a opção selecionado
            RadioButton deliveryItemSelected = (RadioButton) view.findViewById(android.R.id.checkbox);
            // Recomputed on each draw from the shared id rather than stored per row.
            boolean selected = (selectedItemId != null && item.getId().equals(selectedItemId));
            deliveryItemSelected.setChecked(selected);
            deliveryItemSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting a row redraws both lists so the previously checked button, even in
                    // the other list, is unchecked.
                    setSelectedItemId(item);
                }
            });

            return view;
        }
    }

    /**
     * Keeps the cart's saved choice if there is one. Otherwise it takes the first zip-code option,
     * then the first option without a zip code, then null. For example, with no saved choice and
     * an empty first list, the first item of cepIndependentAdapter wins.
     */
    private void updateSelectedItemId() {
        ShoppingCart.DeliveryItem deliveryItem = shoppingCart.getSelectedDeliveryItem();
        if (deliveryItem != null) {
            selectedItemId = deliveryItem.getId();
        }
        else if (!adapter.isEmpty()) {
            selectedItemId = adapter.getItem(0).getId();
        }
        else if (!cepIndependentAdapter.isEmpty()){
            selectedItemId = cepIndependentAdapter.getItem(0).getId();
        }
        else {
            selectedItemId = null;
        }
    }

    /**
     * Returns null for a null list or when no id matches; deliveryId must be non-null because
     * equals is called on it.
     */
    private ShoppingCart.DeliveryItem findDeliveryItem(List<ShoppingCart.DeliveryItem> items, String deliveryId) {
        if (items != null) {
            for (ShoppingCart.DeliveryItem deliveryItem : items) {
                if (deliveryId.equals(deliveryItem.getId())) {
                    return deliveryItem;
                }
            }
        }

        return null;
    }


    private List<ShoppingCart.DeliveryItem> getCepDependent(List<ShoppingCart.DeliveryItem> items) {
        return getByCepDependence(items, true);
    }

    private List<ShoppingCart.DeliveryItem> getCepIndependent(List<ShoppingCart.DeliveryItem> items) {
        return getByCepDependence(items, false);
    }

    /**
     * Keeps the input order and returns a new list, leaving the argument untouched.
     */
    private List<ShoppingCart.DeliveryItem> getByCepDependence(List<ShoppingCart.DeliveryItem> items, boolean cepDependent) {
        List<ShoppingCart.DeliveryItem> deliveryItems = new LinkedList<ShoppingCart.DeliveryItem>();

        for (ShoppingCart.DeliveryItem item : items) {

            if (item.getZipCodeRequired() == cepDependent) {
                deliveryItems.add(item);
            }
        }

        return deliveryItems;
    }

    /**
     * The field check repeats the caller's guard, so this method is also safe to call by itself
     * with an empty box.
     */
    private void recalculateCep() {
        if (cep != null && !TextUtils.isEmpty(cep.getEditText().getText())) {
            hideSoftKeyboard();
            uiLifecycleHelper.startProgress();
            // The service returns a promise; exactly one of the two callbacks below runs when it
            // settles.
            ordersService.updateShoppingCartDeliveryAddress(shoppingCart, getCep()).then(new DoneCallback<ShoppingCart>() {
                @Override
                public void onDone(ShoppingCart shoppingCart) {
                    updateShoppingCart(shoppingCart);
                    // Runs after updateShoppingCart's setText has re-enabled the button through
                    // the watcher, so the button ends up disabled.
                    calculateButton.setEnabled(false);
                    nofocus.requestFocus();
                    List<ShoppingCart.DeliveryItem> deliveryItems = filter(ShoppingCartDeliveryItemsFragment.this.shoppingCart.getDeliveryOptions());
                    updateAdapters(deliveryItems);
                    renderWidgets(deliveryItems);
                    uiLifecycleHelper.stopProgress();
                }
            }, new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable throwable) {
                    uiLifecycleHelper.stopProgress();
                    errorService.onError(throwable);
                    // Any failure, whatever its cause, is shown as a bad zip code format under the
                    // field.
                    handleInvalidCep();
                }
            });
        }
    }

    /**
     * Shows the lists, header and next button only when at least one option remains after
     * filtering. Otherwise it shows either the empty message or the instructions, but never both.
     */
    private void renderWidgets(List<ShoppingCart.DeliveryItem> deliveryItems) {
        if (deliveryItems != null && !deliveryItems.isEmpty()) {
            deliveryEmpty.setVisibility(View.GONE);
            itemsLayout.setVisibility(View.VISIBLE);
            itemsHeader.setVisibility(View.VISIBLE);
            itemsHeader.setText(getItemsHeader(shoppingCart.getDelivery()));
            nextButton.setVisibility(View.VISIBLE);
        }
        else {
            itemsLayout.setVisibility(View.GONE);

            if (!isShowInstructions()) {
                deliveryEmpty.setVisibility(View.VISIBLE);
            }
            else {
                deliveryEmpty.setVisibility(View.GONE);
            }

            itemsHeader.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        if (isShowInstructions()) {
            deliveryInstructions.setVisibility(View.VISIBLE);
        }
        else {
            deliveryInstructions.setVisibility(View.GONE);
        }

        // The divider only makes sense when the second list has rows.
        if (cepIndependentAdapter.getCount() > 0) {
            divider.setVisibility(View.VISIBLE);
        }
        else {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cart has no delivery address or its zip code is empty, meaning no code has
     * been applied yet.
     */
    private boolean isShowInstructions() {
        return shoppingCart.getDelivery() == null || TextUtils.isEmpty(shoppingCart.getDelivery().getZipCode());
    }

    /**
     * Selection is recomputed after both adapters are refilled, so it can fall back to their first
     * items, and before the redraw so the rows show it.
     */
    private void updateAdapters(List<ShoppingCart.DeliveryItem> items) {
        adapter.clear();

        for (ShoppingCart.DeliveryItem item : getCepDependent(items)) {
            adapter.add(item);
        }

        cepIndependentAdapter.clear();

        for (ShoppingCart.DeliveryItem item : getCepIndependent(items)) {
            cepIndependentAdapter.add(item);
        }

        updateSelectedItemId();
        adapter.notifyDataSetChanged();
        cepIndependentAdapter.notifyDataSetChanged();
    }

    /**
     * Builds "town, city - state" from the parts that are present. For example, town Centro, city
     * Recife and state PE give "Centro, Recife - PE", and a missing city gives "Centro, PE". If
     * all three are empty it uses the no-code header.
     */
    private String getItemsHeader(DeliveryAddress delivery) {
        if (delivery == null || (TextUtils.isEmpty(delivery.getTown()) && TextUtils.isEmpty(delivery.getCity()) && TextUtils.isEmpty(delivery.getState()))) {
            return getString(R.string.shopping_cart_delivery_header_no_cep);
        }
        else {
            StringBuilder sb = new StringBuilder("");

            if (!TextUtils.isEmpty(delivery.getTown())) {
                sb.append(delivery.getTown());
                sb.append(", ");
            }

            if (!TextUtils.isEmpty(delivery.getCity())) {
                sb.append(delivery.getCity());
                sb.append(" - ");
            }

            if (!TextUtils.isEmpty(delivery.getState())) {
                sb.append(delivery.getState());
            }

            return getString(R.string.shopping_cart_delivery_header, sb.toString());
        }
    }

    private void handleInvalidCep() {
        cepError.setText(R.string.address_zipcode_badformat);
        cepError.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the cart back from the container instead of keeping the parameter, so the fragment and
     * the activity refer to the same object.
     */
    private void updateShoppingCart(ShoppingCart _shoppingCart) {
        shoppingCartContainer.setShoppingCart(_shoppingCart);
        shoppingCart = shoppingCartContainer.getShoppingCart();

        if (shoppingCart.getDelivery() != null && !TextUtils.isEmpty(shoppingCart.getDelivery().getZipCode())) {
            // Fires the TextWatcher, which re-enables the calculate button and clears the error
            // views.
            cep.getEditText().setText(shoppingCart.getDelivery().getZipCode());
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Keeps only items with a price whose targetType is null or "basic". For example, a priced
     * item with targetType "express" or an unpriced basic item is dropped.
     */
    private List<ShoppingCart.DeliveryItem> filter(List<ShoppingCart.DeliveryItem> deliveryItems) {
        List<ShoppingCart.DeliveryItem> filtered = new LinkedList<ShoppingCart.DeliveryItem>();

        for (int i = 0; i < deliveryItems.size(); i++) {
            ShoppingCart.DeliveryItem deliveryItem = deliveryItems.get(i);

            // só entram itens com preço e sem `targetType` ou do tipo `basic`
            if (deliveryItem.getTotalPrice() != null &&
                    (deliveryItem.getTargetType() == null || "basic".equals(deliveryItem.getTargetType()))) {

                filtered.add(deliveryItem);
            }
        }

        return filtered;
    }

    @Override
    protected String getViewName() {
        return "ShoppingCartDeliveryItems";
    }

    /**
     * Builds an address carrying only the typed zip code, which is sent to the service as the new
     * delivery address.
     */
    private DeliveryAddress getCep() {
        DeliveryAddress address = new DeliveryAddress();
        if (cep != null) {
            address.setZipCode(cep.getEditText().getText().toString());
        }
        return address;
    }

    private void setSelectedItemId(ShoppingCart.DeliveryItem deliveryItem) {
        selectedItemId = deliveryItem.getId();
        cepIndependentAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();


    }

    /**
     * Saves the option on the container's current cart. On success it stores the returned cart and
     * picks the next step from the chosen item's targetType.
     */
    private void save(final ShoppingCart.DeliveryItem deliveryItem) {
        uiLifecycleHelper.startProgress();
        ordersService.setShoppingCartDeliveryItem(shoppingCartContainer.getShoppingCart(), deliveryItem).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart shoppingCart) {
                updateShoppingCart(shoppingCart);

                // A non-null targetType with a price leads to the address step; with a null price
                // no step is taken and only the progress indicator is stopped.
                if (deliveryItem.getTargetType() != null) {
                    if (deliveryItem.getTotalPrice() != null) {
                        shoppingCartContainer.nextStep("com.ixdelio.lib.android.DELIVERY_ADDRESS");
                    }
                }
                else {

                    // sem `targetType` segue direto para as formas de pagamento
                    shoppingCartContainer.nextStep("com.ixdelio.lib.android.PAYMENT_METHODS");
                }

                uiLifecycleHelper.stopProgress();
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                uiLifecycleHelper.stopProgress();
                errorService.onError(throwable);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops the indicator started before opening the external browser, and any left from an
        // earlier step.
        stopProgress();
    }
}
