/*
 * Fills a form from the cart's current delivery address and, on the next button, builds a new
 * address from the form and sends it with the cart to the orders service. The view and the
 * container are both set in onCreateView, and the field helpers read rootView, so they work only
 * after it has run. On success the server's cart replaces the container's cart before the step
 * advances. On failure progress stops and the error goes to the error service.
 */
package com.ixdelio.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import javax.inject.Inject;

import com.ixdelio.android.lib.entities.DeliveryAddress;
import com.ixdelio.android.lib.entities.ShoppingCart;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.ShoppingCartContainer;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * The delivery step: the user completes the address the cart is sent to, starting from what the
 * cart already knows (the zip code, and its city, state and town). Saving it goes on to the payment
 * methods. The hosting activity must implement ShoppingCartContainer.
 */
public class ShoppingCartDeliveryAddressFragment extends AbstractMainFragment {

    /**
     * Set by injection; save relies on it being set before the next button can be tapped.
     */
    @Inject protected OrdersService ordersService;

    private View rootView;
    private ShoppingCartContainer shoppingCartContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shopping_cart_delivery_address, container, false);
        // The cast throws ClassCastException if the hosting activity does not implement
        // ShoppingCartContainer. The container is kept for save and its callbacks.
        shoppingCartContainer = (ShoppingCartContainer) getActivity();

        DeliveryAddress delivery = shoppingCartContainer.getShoppingCart().getDelivery();
        // A cart without an address leaves every field as the layout defines it.
        if (delivery != null) {
            setFieldText(R.id.delivery_first_name, delivery.getFirstName());
            setFieldText(R.id.delivery_last_name, delivery.getLastName());
            setFieldText(R.id.delivery_phone, delivery.getPhone());
            setFieldText(R.id.delivery_document, delivery.getDocument());
            setFieldText(R.id.delivery_zip_code, delivery.getZipCode());
            setFieldText(R.id.delivery_state, delivery.getState());
            setFieldText(R.id.delivery_city, delivery.getCity());
            setFieldText(R.id.delivery_town, delivery.getTown());
            setFieldText(R.id.delivery_street_name, delivery.getStreetName());
            setFieldText(R.id.delivery_street_number, delivery.getStreetNumber());
            setFieldText(R.id.delivery_complement, delivery.getComplement());
            setFieldText(R.id.delivery_observations, delivery.getObservations());
        }

        rootView.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return rootView;
    }

    private void save() {
        // A fresh object rather than the cart's own address, so the cart in the container keeps
        // its old address until the server answers.
        DeliveryAddress address = new DeliveryAddress();
        // Each field is read as typed, so a blank field gives an empty string rather than null.
        address.setFirstName(fieldText(R.id.delivery_first_name));
        address.setLastName(fieldText(R.id.delivery_last_name));
        address.setPhone(fieldText(R.id.delivery_phone));
        address.setDocument(fieldText(R.id.delivery_document));
        address.setZipCode(fieldText(R.id.delivery_zip_code));
        address.setState(fieldText(R.id.delivery_state));
        address.setCity(fieldText(R.id.delivery_city));
        address.setTown(fieldText(R.id.delivery_town));
        address.setStreetName(fieldText(R.id.delivery_street_name));
        address.setStreetNumber(fieldText(R.id.delivery_street_number));
        address.setComplement(fieldText(R.id.delivery_complement));
        address.setObservations(fieldText(R.id.delivery_observations));

        // Progress starts before the request and is stopped in both callbacks, so it ends
        // whichever way the request finishes.
        uiLifecycleHelper.startProgress();
        ordersService.updateShoppingCartDeliveryAddress(shoppingCartContainer.getShoppingCart(), address).then(new DoneCallback<ShoppingCart>() {
            @Override
            public void onDone(ShoppingCart shoppingCart) {
                uiLifecycleHelper.stopProgress();
                // The cart returned by the server replaces the container's, so later steps see the
                // address as the server stored it.
                shoppingCartContainer.setShoppingCart(shoppingCart);
                // Names the payment methods step as the one the container shows next.
                shoppingCartContainer.nextStep("com.ixdelio.lib.android.PAYMENT_METHODS");
            }
        }, new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                // The form keeps what was typed, so the user can correct it and save again.
                uiLifecycleHelper.stopProgress();
                errorService.onError(throwable);
            }
        });
    }

    /**
     * Casts to EditText, so every id passed here must name an EditText inside rootView.
     */
    private void setFieldText(int id, String text) {
        ((EditText) rootView.findViewById(id)).setText(text);
    }

    /**
     * Same rule as setFieldText: the id must name an EditText, and rootView must already be
     * inflated.
     */
    private String fieldText(int id) {
        return ((EditText) rootView.findViewById(id)).getText().toString();
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        return context.getString(R.string.shopping_cart_delivery_address_title);
    }

    @Override
    protected String getViewName() {
        return "ShoppingCartDeliveryAddress";
    }
}
